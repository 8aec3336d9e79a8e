/*
 * Base for camera screens that share one camera manager from the application object. A
 * transitioningActivity flag marks pauses caused by moving between the app's own screens; onPause
 * pauses the camera only when the flag is false and then clears it. Every internal start or finish
 * helper, and a back press, sets the flag first, so the camera keeps running across those moves,
 * while onResume always resumes it.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;

public abstract class CameraActivity extends BaseActivity {

    protected boolean transitioningActivity = false;

    private static final String TAG = CameraActivity.class.getName();

    public void finishInternalActivity() {

        transitioningActivity = true;
        finish();

    }

    @Override
    public void onBackPressed() {
        // In the Messenger flavor, back from MesMainActivity leaves the app, so the camera must be
        // paused.
        if(LOrealParisAndroidConstants.APP_FLAVOR == LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger && this instanceof MesMainActivity) {
            //handle going back to Messenger
            transitioningActivity = false;
        }
        else {
            transitioningActivity = true;
        }
        super.onBackPressed();
    }
    
    @Override
    protected void onPause() {

        super.onPause();


        Log.d(TAG, "onPause called for " + getLocalClassName());

        if (transitioningActivity == false) {
            // the camera is only paused when not switching between this app's own activities
            LOrealParisAndroidApplication.getInstance().getCameraManager().pause();
        }

        // Cleared after each pause so a later pause not preceded by an internal move (for example
        // going home) does pause the camera.
        transitioningActivity = false;

    }

    @Override
    protected void onResume() {

        super.onResume();

        Log.d(TAG, "onResume called for " + getLocalClassName());

        // Failures while resuming the camera are printed and swallowed, so the screen still
        // resumes.
        try {
            LOrealParisAndroidApplication.getInstance().getCameraManager().resume();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode, Bundle options) {
        transitioningActivity = true;
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }
    
    public void startInternalActivity(Intent intent) {

        transitioningActivity = true;

        super.startActivity(intent);

    }

    public void startInternalActivityForResult(Intent intent, int requestCode) {

        transitioningActivity = true;

        super.startActivityForResult(intent, requestCode);

    }

}
