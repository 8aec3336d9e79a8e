/*
 * Lets the user freeze the current live picture and save it as a named look.
 * onSaveLookButtonPressed copies the live bitmap into previewImageView and opens the naming
 * dialog, whose OK button calls onOkClicked. onOkClicked reopens the dialog for an empty or taken
 * name; otherwise it writes the preview as a JPEG and hands it to the looks manager. After a
 * successful save, the social network manager's createLook runs and the activity finishes from its
 * callback; a failed save shows an error alert and leaves the activity open.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.miscutilsandroid.TransparentHoleView;

import java.io.File;
import java.io.FileOutputStream;

public class SaveLookActivity extends LiveActivity {

    /**
     * Holds the frozen copy of the live image that gets saved.
     */
    ImageView previewImageView;
    private TransparentHoleView whiteOverlay;
    private TransparentHoleView blackOverlay;

    /**
     * Add the provided look name to the LooksManager and set the provided previewImageView as
     * thumbnail.
     *
     * @param lookName: The name that will be associated with the new look.
     * @return true if lookName was successfully added to the LooksManager with the preview image as its
     *         icon.
     */
    private boolean addLookToLooksManager(String lookName) {

        boolean success = false;
        // file stays null if createTempFile throws; success is then false, so the looks manager is
        // never called with it.
        File file = null;

        // Requires previewImageView to hold a BitmapDrawable, as set by onSaveLookButtonPressed.
        Bitmap bitmap = ((BitmapDrawable) previewImageView.getDrawable()).getBitmap();
        try {
            // Created in the platform temp directory with a generated name between the prefix and
            // the ".jpg" suffix.
            file = File.createTempFile("LooksThumbnail", ".jpg");
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                // Quality 90. compress returns false when the bitmap cannot be written, and that
                // also skips saving the look.
                success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            } finally {
                // Closed in finally so the stream is released even if compress throws.
                fOut.close();
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        if (success)
            success = getLooksManager().saveCurrentLook(lookName, file);

        return success;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded, with no filtering on requestCode.
        getSocialNetworkManager().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        IMAnalytics.TrackEvent("SaveLook-Close");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
            // When the application is not initialised, the activity ends without a layout and the
            // view fields stay null; onDestroy checks for that.
            finishInternalActivity();
        } else {

            setContentView(R.layout.activity_save_look);

            setDisplayImage(DisplayImage.FacePaintImage);

            previewImageView = (ImageView) findViewById(R.id.previewImageView);

            whiteOverlay = (TransparentHoleView) findViewById(R.id.whiteOverlay);
            blackOverlay = (TransparentHoleView) findViewById(R.id.blackOverlay);
            // Both overlays get circular holes. The black overlay's hole is larger in each
            // direction: 0.9 against 0.85 of the width and 0.72 against 0.69 of the height.
            whiteOverlay.holeIsCircle = true;
            blackOverlay.holeIsCircle = true;
            blackOverlay.drawColor = Color.BLACK;
            blackOverlay.holeWidthAsPercentageOfViewWidth = 0.9f;
            whiteOverlay.holeWidthAsPercentageOfViewWidth = 0.85f;
            blackOverlay.holeHeightAsPercentageOfViewHeight = 0.72f;
            whiteOverlay.holeHeightAsPercentageOfViewHeight = 0.69f;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (whiteOverlay != null)
            whiteOverlay.recycle();

        if (blackOverlay != null)
            blackOverlay.recycle();

        System.gc();
    }

    private void onOkClicked(String lookName) {

        // Each rejected name reopens the dialog, which pre-fills a fresh free name rather than the
        // text the user entered.
        if (lookName.isEmpty()) {
            // Look name is empty

            showLookNameAlertView(false);

        } else if (getLooksManager().userLookExists(lookName)) {
            // Look name already exists in looks, warn the user and retry

            showLookNameAlertView(true);

        } else {
            // Look name isn't used so add the look

            boolean success = addLookToLooksManager(lookName);

            if (success) {
                // Add look success

                IMAnalytics.TrackEvent("SaveLook-Success", ImmutableMap.of("LookName", lookName));

                // The activity finishes whatever value succeeded has.
                getSocialNetworkManager().createLook(this, getLooksManager().getCurrentLook(), new AbstractSocialNetworkManager.CompleteCallback() {
                    @Override
                    public void onAuthorizationChanged(boolean succeeded) {
                        finishInternalActivity();
                    }
                });

            } else {
                // Add look failed

                IMAnalytics.TrackEvent("SaveLook-Fail", ImmutableMap.of("Reason", "Not enough room on device"));
                // The alert only offers OK and the activity stays open, so the user can press save
                // again.
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(getString(R.string.alert_error_title)).setMessage(getString(R.string.save_look_alert_error_message)).setPositiveButton(getString(R.string.alert_ok), null).show();
            }
        }
    }

    public void onSaveLookButtonPressed(View v) {

        // Requires liveImageView to hold a BitmapDrawable. The copy is a separate immutable
        // bitmap, so later changes to the live bitmap do not alter the preview that gets saved.
        Bitmap bitmap = ((BitmapDrawable) liveImageView.getDrawable()).getBitmap();
        previewImageView.setImageBitmap(bitmap.copy(bitmap.getConfig(), false));
        previewImageView.setVisibility(View.VISIBLE);

        // The first prompt is always the normal one, without the duplicate warning.
        showLookNameAlertView(false);

    }


    /**
     * Private helper method that creates and presents a alert view that the user uses to add a new
     * look to the LooksManager.
     *
     * @param warnNameAlreadyUsed If true the alert shows the warning that the name is already in
     *                            use.
     */
    private void showLookNameAlertView(boolean warnNameAlreadyUsed) {
        String title;
        String message;

        if (warnNameAlreadyUsed) {
            title = getString(R.string.alert_warning_title);
            message = getString(R.string.save_look_alert_warning_message);
        } else {
            title = getString(R.string.app_name);
            message = getString(R.string.save_look_alert_message);
        }

        final EditText input = new EditText(this);
        // Pre-filled with the looks manager's free name. setText runs before setFilters, so this
        // text is not filtered.
        input.setText(getLooksManager().getFreeLookName());

        // Drop characters not allowed in file names and overly long input
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // source is only the text inserted by this edit. A paste longer than 50 characters
                // is dropped whole, but typed text can still grow past 50.
                if (source.length() > 50) {
                    return "";
                } else {
                    final String illegalFileNameCharacters = "/\\?%*|\"<>";
                    StringBuilder filteredStringBuilder = new StringBuilder();

                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);
                        // Keeps a character unless it is one of / \ ? % * | " < > or a newline;
                        // for example, entering "My/Look?" yields "MyLook".
                        if (!(illegalFileNameCharacters.indexOf(currentChar) != -1 || currentChar == '\n')) {
                            filteredStringBuilder.append(currentChar);
                        }
                    }
                    return filteredStringBuilder.toString();
                }
            }
        };

        input.setFilters(new InputFilter[]{filter});

        new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(title).setMessage(message).setView(input).setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is checked only after OK, and the dialog closes either way.
                onOkClicked(input.getText().toString());
            }
        }).setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel hides the preview; nothing is saved.
                previewImageView.setVisibility(View.GONE);
            }
        }).show();

    }
}
