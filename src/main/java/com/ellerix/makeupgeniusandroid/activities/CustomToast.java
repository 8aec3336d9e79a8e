package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.ellerix.makeupgeniusandroid.R;

/**
 * The app's styled toast. Only one is on screen at a time: showing a new one cancels the last,
 * which stays reachable through {@link #toast} so that a caller can cancel it early.
 */
public class CustomToast {
    public static Toast toast;

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    public static void show(Context context, String message) {
        if (toast != null) {
            toast.cancel();
        }

        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(context.getResources().getColor(R.color.text_light));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.toast_background);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        textView.setPadding(padding * 2, padding, padding * 2, padding);

        Toast newToast = new Toast(context.getApplicationContext());
        newToast.setView(textView);
        newToast.setDuration(Toast.LENGTH_SHORT);
        newToast.setGravity(Gravity.CENTER, 0, 0);
        toast = newToast;
        newToast.show();
    }
}
