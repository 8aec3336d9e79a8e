/*
 * Lets the user name and save the current look. The save button copies the live image into a
 * preview and opens a name dialog; OK checks the name, writes the preview as a JPEG temp file,
 * hands it to the looks manager, then shares it through the social network manager and finishes.
 * An empty name or a name already in use reopens the dialog, the second with a warning. Two
 * overlays frame the preview with circular holes set up in onCreate, and their bitmaps are
 * released in onDestroy. Countly records close, success and failure events.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.miscutilsandroid.TransparentHoleView;

import java.io.File;
import java.io.FileOutputStream;

import ly.count.android.api.Countly;

public class SaveLookActivity extends LiveActivity {

    //==============================================================================================
    // Private/Protected Data
    //==============================================================================================

    ImageView previewImageView;
    private TransparentHoleView whiteOverlay;
    private TransparentHoleView blackOverlay;

    //==============================================================================================
    // Private Methods
    //==============================================================================================

    private boolean addLookToLooksManager(String lookName) {
        // Stays true only if both the JPEG compression and the looks manager's save succeed.
        boolean success = false;
        File tempFile = null;
        // Requires the preview to hold a BitmapDrawable, which onSaveLookButtonPressed puts there
        // before the name dialog can appear.
        Bitmap image = ((BitmapDrawable)previewImageView.getDrawable()).getBitmap();
        // Write the look's thumbnail to a temp file
        try {
            // createTempFile picks a unique name with this prefix and suffix in the default temp
            // directory.
            tempFile = File.createTempFile("LooksThumbnail", ".jpg");
            FileOutputStream output = new FileOutputStream(tempFile);
            try {
                // Quality 90 on the 0–100 scale that JPEG compression takes.
                success = image.compress(Bitmap.CompressFormat.JPEG, 90, output);
            } finally {
                // The stream is closed even when compress throws.
                output.close();
            }
        } catch(Exception e) {
            success = false;
            e.printStackTrace();
        }

        if(success) {
            // The manager is only called once the thumbnail file has been written.
            success = this.getLooksManager().saveCurrentLook(lookName, tempFile);
        }

        return success;
    }

    //==============================================================================================
    // Public MEthods
    //==============================================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Every result is also passed to the social network manager.
		this.getSocialNetworkManager().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Countly.sharedInstance().recordEvent("SaveLook-Close", 1);
        super.onBackPressed();
    }

    //==============================================================================================
    // Protected Methods
    //==============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_save_look);
        this.setDisplayImage(LiveActivity.DisplayImage.FacePaintImage );
        // Get references to the views
        this.previewImageView = (ImageView)this.findViewById(R.id.previewImageView);
        this.whiteOverlay = (TransparentHoleView)this.findViewById(R.id.whiteOverlay);
        this.blackOverlay = (TransparentHoleView)this.findViewById(R.id.blackOverlay);
        // Configure overlays
        this.whiteOverlay.holeIsCircle = true;
        this.blackOverlay.holeIsCircle = true;
        this.blackOverlay.drawColor = 0xff000000;
        // Example: on a 1000 × 1000 view, the black hole is 900 × 720 and the white hole is 850 ×
        // 690.
        this.blackOverlay.holeWidthAsPercentageOfViewWidth = 0.90f;
        this.whiteOverlay.holeWidthAsPercentageOfViewWidth = 0.85f;
        this.blackOverlay.holeHeightAsPercentageOfViewHeight = 0.72f;
        this.whiteOverlay.holeHeightAsPercentageOfViewHeight = 0.69f;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up any bitmaps we've loaded into the transparent hole views
        this.whiteOverlay.recycle();
        this.blackOverlay.recycle();
        // Just to be sure...
        System.gc();
    }

    private void onOkClicked(String lookName) {
        // An empty name reopens the dialog with the normal message.
        if(lookName.isEmpty()) {
            this.showLookNameAlertView(false);
        }
        else {
            // A name already in use reopens the dialog with the warning text.
            if(getLooksManager().userLookExists(lookName)) {
                //Name already exists
                this.showLookNameAlertView(true);
            }
            else {
                boolean success = this.addLookToLooksManager(lookName);
                if(success) {
                    Countly.sharedInstance().recordEvent("SaveLook-Success", ImmutableMap.of("LookName", lookName), 1);
					// The activity finishes only when this callback fires, and it finishes whether
					// or not the boolean reports success.
					this.getSocialNetworkManager().createLook(this, this.getLooksManager().getCurrentLook(), new AbstractSocialNetworkManager.CompleteCallback() {
						@Override
						public void onAuthorizationChanged(boolean succeeeded) {
                            SaveLookActivity.this.finishInternalActivity();
						}
					});
                }
                else {
                    // Every save failure is recorded with this reason, whatever actually went
                    // wrong.
                    Countly.sharedInstance().recordEvent("SaveLook-Fail", ImmutableMap.of("Reason", "Not enough room on device"), 1);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setIcon(R.drawable.ic_launcher);
                    dialog.setTitle(this.getString(R.string.alert_error_title));
                    dialog.setMessage(this.getString(R.string.save_look_alert_error_message));
                    dialog.setPositiveButton(this.getString(R.string.alert_ok), null);
                    dialog.show();
                }
            }
        }
    }

    //==============================================================================================
    // Public Callbacks
    //==============================================================================================

    public void onSaveLookButtonPressed(View v) {
        // Copy the current look image over to the preview image
        Bitmap liveImage = ((BitmapDrawable)this.liveImageView.getDrawable()).getBitmap();
        // An immutable copy keeps the preview fixed while the live image keeps changing.
        this.previewImageView.setImageBitmap(liveImage.copy(liveImage.getConfig(), false));
        this.previewImageView.setVisibility(View.VISIBLE);
        // Show alert view for name
        this.showLookNameAlertView(false);
    }

    private void showLookNameAlertView(boolean warnNameAlreadyUsed) {
        String title, message;

        if(warnNameAlreadyUsed) {
            title = this.getString(R.string.alert_warning_title);
            message = this.getString(R.string.save_look_alert_warning_message);
        } else {
            title = this.getString(R.string.app_name);
            message = this.getString(R.string.save_look_alert_message);
        }

        final EditText input = new EditText(this);
        // Prefilled with a name the looks manager reports as free.
        input.setText(this.getLooksManager().getFreeLookName());
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence filteredString;

                // Rejects any single inserted chunk longer than 50 characters, such as a long
                // paste; it does not cap the total length.
                if(source.length() > 50) return "";

                String illegalFileNameCharacters = "/\\?%*|\"<>";
                StringBuilder filteredStringBuilder = new StringBuilder();
                for(int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    // Drops path and wildcard characters and newlines, e.g. typing "a/b" leaves
                    // "ab".
                    if(illegalFileNameCharacters.indexOf(currentChar) == -1 && currentChar != '\n') {
                        filteredStringBuilder.append(currentChar);
                    }
                }
                filteredString = filteredStringBuilder.toString();
                return filteredString;
            }
        };
        input.setFilters(new InputFilter[]{filter});

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(R.drawable.ic_launcher);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setView(input);

        alert.setPositiveButton(this.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Each OK runs the checks again; a rejected name opens a fresh dialog.
                SaveLookActivity.this.onOkClicked(input.getText().toString());
            }
        });

        alert.setNegativeButton(this.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel only hides the preview; nothing is saved.
                SaveLookActivity.this.previewImageView.setVisibility(View.GONE);
            }
        });

        alert.show();
    }

}
