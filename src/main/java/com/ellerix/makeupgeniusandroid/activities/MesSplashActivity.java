/*
 * Starts app initialization on a background thread, then opens calibration and finishes once
 * calibration returns. onCreate records the start time and spawns a thread that runs
 * backgroundLoad. backgroundLoad registers one subscriber under the DataModel Refreshed and
 * RefreshFailed keys and calls the application's backgroundInit. A Refreshed notification
 * unsubscribes it and calls foregroundLoad(null), which runs foregroundInit and starts
 * CalibrationActivity with request code 2. RefreshFailed shows a retry dialog and keeps the
 * subscriber registered. An exception from either init stage ends in a non-cancelable error dialog
 * whose dismissal finishes the activity.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.miscutilsandroid.PropertyTree;

/**
 * The MesSplashActivity is the first activity displayed in the Mes skin. App initialization is
 * performed at this point. Upon completion of app initialization, the app is transitioned to the Calibration UI.
 *
**/
public class MesSplashActivity extends CameraActivity {
    private static final boolean NDK_DEBUGGING = false;
    private static final String TAG = "MesSplashActivity";
    /**
     * Set in onCreate and read in foregroundLoad, so the logged total covers both the background
     * and foreground stages.
     */
    private long initTimer;

    /**
     *  @brief This method is called on a background thread. It subscribes to the DataModel refresh
     *  notifications and starts the background initialization; on failure the error is reported on the UI thread.
     */
    private void backgroundLoad() {
        Log.d(TAG, TAG + "::backgroundLoad start");
        String dataModelErrorMessage = null;
        // Times only backgroundLoad itself; the whole-initialization time comes from initTimer.
        long startTimer = System.currentTimeMillis();



        try {
            // The subscriptions are made before backgroundInit runs, so a refresh notification
            // published while it runs already has a listener.
            getPropertyTree().subscribe("/Application/DataModel/Refreshed", monolithicRefreshSubscriber);
            getPropertyTree().subscribe("/Application/DataModel/RefreshFailed", monolithicRefreshSubscriber);
            Log.d(TAG, "--> LOrealParisAndroidApplication::backgroundLoadInit");
            LOrealParisAndroidApplication.getInstance().backgroundInit();
        }  catch (Exception e) {
           dataModelErrorMessage = e.getMessage();

            // One subscriber object is registered under both keys, and this call passes that same
            // object.
            getPropertyTree().unSubscribe(monolithicRefreshSubscriber);
        }


        if (dataModelErrorMessage != null) {
            // The anonymous Runnable below can only capture a final local, so the message is
            // copied here.
            final String tmpMessage = dataModelErrorMessage;
            // foregroundLoad builds and shows dialogs, so it is posted to the UI thread rather
            // than called from this worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "--> backgroundLoad failed with error:" + tmpMessage);
                    foregroundLoad(tmpMessage);
                }
            });
        }
        
        // Milliseconds divided by 1000.0 give seconds as a double, e.g. 2350 ms logs 2.35.
        Log.d(TAG, "--> backgroundLoad elapsed time: " + ((System.currentTimeMillis()-startTimer) / 1000.0));
        Log.d(TAG, TAG + "::backgroundLoad end");
    }

    /**
     * A null message means the data model loaded, so foreground init and calibration follow. A
     * non-null message, or one thrown by foregroundInit, skips straight to the error dialog.
     */
    private void foregroundLoad(String failureMessage)
    {
        if (failureMessage == null) {
            try {
                LOrealParisAndroidApplication.getInstance().foregroundInit();
                Log.d(TAG, "--> initialization elapsed time: " + ((System.currentTimeMillis() - initTimer) / 1000.0));
                Log.d(TAG, "====================== end initialization ====================");

                startCalibrationActivity();
                // Returning here keeps the error dialog below from showing on success.
                return;
            } catch (Exception e) {
                failureMessage = e.getMessage();
            }
        }

        // The dialog is not cancelable and is closed with its OK button. Whenever it is dismissed,
        // the activity finishes.
        AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(failureMessage)
                            .setIcon(R.drawable.ic_launcher)
                            .setPositiveButton(R.string.alert_ok, null)
                            .setCancelable(false).create();

        // The OK button has a null listener, so the dialog just dismisses itself and this listener
        // finishes the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishInternalActivity();
            }
        });

        dialog.show();
    }

    /*
     * Property Tree Subscribers
     */
    private PropertyTree.Subscriber monolithicRefreshSubscriber = new PropertyTree.Subscriber() {
        @Override
        public void onValueChanged(String key, Object val) {
            // The literal is on the left of equals, so a null key matches neither branch and is
            // ignored.
            if("/Application/DataModel/Refreshed".equals(key)) {
                Log.i(TAG, TAG + " monolithicRefreshSubscriber refresh success");

                IMAnalytics.TrackEvent("Splash-Load", ImmutableMap.<String, Object>of("Result", "Success"));
                // Here "this" is the anonymous subscriber, not the activity, so only this listener
                // is removed.
                getPropertyTree().unSubscribe(this);
                foregroundLoad(null);
            } else if("/Application/DataModel/RefreshFailed".equals(key)) {
                Log.i(TAG, TAG + " monolithicRefreshSubscriber refresh fail");

                IMAnalytics.TrackEvent("Splash-Load", ImmutableMap.<String, Object>of("Result", "Failed"));
                // The subscriber stays registered on failure, so the result of the retry started
                // from the dialog still reaches it.
                throwRefreshFailedDialog();
            }
        }
    };

    /*
     * Overridden Methods
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The number 2 matches the request code used in startCalibrationActivity. The result code
        // is ignored, so any return from calibration finishes this screen.
        if (2 == requestCode) {
            finishInternalActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mes_splash);

        // set up finish timer
        initTimer = System.currentTimeMillis();
        Log.d(TAG, "====================== start initialization ====================");

        // hide the debug load button
        Button theDebugLoadButton = (Button) findViewById(R.id.splashDebugLoadButton);
        theDebugLoadButton.setVisibility(View.GONE);

        // complete the initialization process for the UI
        startInitialization();
    }

    /*
     * UI Control Methods
     */

    /**
     * Launches the Calibration UI which involves starting a new instance of CalibrationActivity.
     * This activity finishes when the Calibration UI returns.
     */

    private void startCalibrationActivity() {
        boolean allowCancel = false;
        // Cancelling is allowed in every environment except Production, and the flag is passed to
        // calibration as the "AllowBack" extra.
        if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
            allowCancel = true;
        }

        Intent calibrationIntent = new Intent(this, CalibrationActivity.class);
        calibrationIntent.putExtra("AllowBack", allowCancel);
        startInternalActivityForResult(calibrationIntent, 2);
    }

    private void startInitialization() {
        // This is a plain thread not tied to the activity lifecycle. Its failure path re-enters
        // the UI thread through runOnUiThread.
        Thread backgroundInitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                backgroundLoad();
            }
        });
        backgroundInitThread.start();
    }

    private void throwRefreshFailedDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.network_error)
                .setMessage(R.string.splash_no_connection)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries the refresh for the current country code. The still-registered
                        // subscriber handles whichever of the two keys is published next.
                        getDataModelManager().refresh(LOrealParisAndroidApplication.getInstance().getCountryCode());
                    }
                })
                .show();
    }
}
