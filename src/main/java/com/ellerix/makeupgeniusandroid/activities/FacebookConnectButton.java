/*
 * Custom RelativeLayout that inflates its connect-button layout resource into itself, whether
 * built from code or from XML, so the control's look lives entirely in that resource.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.ellerix.makeupgeniusandroid.R;

/**
 * Control representing a "Connect to Facebook" button
 */
public class FacebookConnectButton extends RelativeLayout {
    public FacebookConnectButton(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's views as children of this control.
        inflater.inflate(R.layout.control_facebook_connect_button, this);
    }

    public FacebookConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_facebook_connect_button, this);
    }
}
