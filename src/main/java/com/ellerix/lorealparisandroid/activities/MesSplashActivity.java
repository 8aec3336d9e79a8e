/*
 * Runs app start-up behind a splash screen. onCreate starts a worker thread that subscribes to the
 * data model refresh keys in the property tree and then calls the application's background init. A
 * Refreshed value leads to the foreground init and then to the calibration screen, which is
 * launched for a result with request code 2; when that result returns, this screen finishes. An
 * exception from either init is shown in a non-cancelable dialog, and dismissing it finishes the
 * screen, while a RefreshFailed value shows a retry dialog that asks the data model manager to
 * refresh again.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.miscutilsandroid.PropertyTree;

import ly.count.android.api.Countly;

public class MesSplashActivity extends CameraActivity
{
    private static final String TAG = "MesSplashActivity";
    private static final boolean NDK_DEBUGGING = false;
    /**
     * Set in onCreate so that foregroundLoad can log the time from here to the end of
     * initialization.
     */
    private long initTimer;

    /**
     * Registered for both refresh keys, and it tells them apart by the key passed in.
     */
    private PropertyTree.Subscriber monolithicRefreshSubscriber = new PropertyTree.Subscriber()
    {
        @Override
        public void onValueChanged(String key, Object val)
        {
            if ("/Application/DataModel/Refreshed".equals(key))
            {
                Log.i(TAG, "MesSplashActivity monolithicRefreshSubscriber refresh success");
                Countly.sharedInstance().recordEvent("Splash-Load",
                        ImmutableMap.of(
                                "Result",
                                "Success"
                        ),
                        1);
                // Unsubscribing before foregroundLoad keeps a later refresh from running the
                // foreground init a second time.
                getPropertyTree().unSubscribe(this);
                foregroundLoad(null);
            }
            else if ("/Application/DataModel/RefreshFailed".equals(key))
            {
                Log.i(TAG, "MesSplashActivity monolithicRefreshSubscriber refresh fail");
                Countly.sharedInstance().recordEvent("Splash-Load",
                        ImmutableMap.of(
                                "Result",
                                "Failed"
                        ),
                        1);
                // The subscription is kept on failure so that the refresh started from the retry
                // dialog is still observed.
                throwRefreshFailedDialog();
            }
        }
    };

    private void backgroundLoad()
    {
        Log.d(TAG, "MesSplashActivity::backgroundLoad start");
        long startTimer = System.currentTimeMillis();
        String message = null;
        try
        {
            // Subscribing before backgroundInit means the subscriber is already registered for any
            // refresh outcome produced during that call.
            getPropertyTree().subscribe("/Application/DataModel/Refreshed", monolithicRefreshSubscriber);
            getPropertyTree().subscribe("/Application/DataModel/RefreshFailed", monolithicRefreshSubscriber);

            Log.d(TAG, "--> LOrealParisAndroidApplication::backgroundLoadInit");
            LOrealParisAndroidApplication.getInstance().backgroundInit();
        }
        catch (Exception e)
        {
            message = e.getMessage();
            // On failure the subscriber is removed, so only the error path below continues the
            // start-up.
            getPropertyTree().unSubscribe(monolithicRefreshSubscriber);
        }

        // A null message means the init call returned and the refresh keys now drive the next
        // step, so only an error is handled here.
        if (message != null)
        {
            final String tmpMessage = message;

            // Moves to the UI thread because foregroundLoad builds and shows a dialog.
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "--> backgroundLoad failed with error:" + tmpMessage);
                    foregroundLoad(tmpMessage);
                }
            });
        }

        Log.d(TAG, "--> backgroundLoad elapsed time: " + ((System.currentTimeMillis() - startTimer)/1000.0));
        Log.d(TAG, "MesSplashActivity::backgroundLoad end");
    }

    /**
     * A null failureMessage runs the foreground init and goes on to calibration; otherwise, or if
     * that init throws, the message is shown and the screen finishes once the dialog is dismissed.
     */
    private void foregroundLoad(String failureMessage)
    {
        if (failureMessage == null)
        {
            try
            {
                LOrealParisAndroidApplication.getInstance().foregroundInit();

                Log.d(TAG, "--> initialization elapsed time: " + ((System.currentTimeMillis() - initTimer)/1000.0));
                Log.d(TAG, "====================== end initialization ====================");

                startCalibrationActivity();

                // Returning here skips the error dialog below.
                return;
            }
            catch(Exception e)
            {
                failureMessage = e.getMessage();
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(failureMessage)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.alert_ok, null)
                .setCancelable(false)
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                finishInternalActivity();
            }
        });

        dialog.show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Matches the request code used in startCalibrationActivity, so the splash ends once
            // calibration returns with any result.
            case 2:
                finishInternalActivity();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mes_splash);

        initTimer = System.currentTimeMillis();
        Log.d(TAG, "====================== start initialization ====================");

        Button splashDebugLoadButton = (Button)findViewById(R.id.splashDebugLoadButton);
        splashDebugLoadButton.setVisibility(View.GONE);

        startInitialization();
    }

    private void startCalibrationActivity()
    {
        boolean allowCancel = false;

        // Back is allowed on the calibration screen only outside the production runtime
        // environment.
        if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production)
        {
            allowCancel = true;
        }

        Intent calibrationIntent = new Intent(this,CalibrationActivity.class);

        calibrationIntent.putExtra("AllowBack", allowCancel);

        // This activity finishes when the results are returned
        startInternalActivityForResult(calibrationIntent, 2);
    }

    private void startInitialization()
    {
        // Initialization runs on a plain thread so the UI thread stays free while backgroundInit
        // works.
        Thread backgroundInitThread = new Thread(new Runnable() {
            public void run() {
                backgroundLoad();
            }
        });

        backgroundInitThread.start();
    }

    private void throwRefreshFailedDialog()
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.network_error)
                .setMessage(R.string.splash_no_connection)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries the refresh for the app's country code, and the still-registered
                        // subscriber reacts to the outcome.
                        getDataModelManager().refresh(LOrealParisAndroidApplication.getInstance().getCountryCode());
                    }
                })
                .show();
    }
}
