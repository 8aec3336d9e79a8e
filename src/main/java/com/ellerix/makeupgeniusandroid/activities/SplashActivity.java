/*
 * Drives app startup from a splash screen. It first asks the app action manager for a startup
 * action; the reply comes back as a Message through StartupActionHandler and may show a blocking
 * notice dialog before startup goes on. continueInitialization then either waits for the user to
 * accept a country in the picker or goes straight to a worker thread running backgroundLoad, which
 * subscribes monolithicRefreshSubscriber to the data-model refresh paths and runs the
 * application's background init. A successful refresh sets monolithicRefreshed and calls
 * foregroundLoad, which checks the camera permission, runs foreground init and starts calibration
 * through startCalibrationActivityIfReady; the calibration result then leads to the landing
 * activity, or finishes this screen during a deep link. Download progress reaches onValueChanged
 * through the property tree, and fatal errors end in showAlertAndExit, which kills the process.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.AppActionManager;
import com.ellerix.makeupgeniusandroid.datamodels.AppActionModel;
import com.ellerix.makeupgeniusandroid.datamodels.CountryModel;
import com.ellerix.makeupgeniusandroid.repositories.RepositoryManager;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.PermissionUtils;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the country picker's delegate, as the property-tree subscriber for the download Total
 * and Progress paths, and as the receiver of the camera and location permission answer.
 */
public class SplashActivity extends CameraActivity implements CountryPickerControl.CountryPickerControlDelegate,
                                                              PropertyTree.Subscriber,
                                                              ActivityCompat.OnRequestPermissionsResultCallback
{

    // Logging
    private final static String TAG = "SplashActivity";
    private static final boolean NDK_DEBUGGING = false;

    // Inner state
    private long initTimer;
    /**
     * True only after the Refreshed path has been seen; startCalibrationActivityIfReady requires
     * it together with the camera permission, and a RefreshFailed notification resets it.
     */
    private boolean monolithicRefreshed;
    /**
     * Request codes passed to startInternalActivityForResult; onActivityResult branches on them to
     * tell a finished calibration from a finished landing screen.
     */
    private static final int LANDING_REQUEST_CODE = 1;
    private static final int CALIBRATION_REQUEST_CODE = 2;

    // Widgets
    private ImageView flagImage;
    private Button currentCountryButton;
    private View selectCountryContainer;
    private View acceptCountryButton;
    private View busyProgressBar;
    private View busyTextView;
    private ProgressBar downloadProgressBar;
    private TextView downloadPercentageTextView;
    private CountryPickerControl countryPickerControl;

    // Property path subscription for the monolithic refresh
    private PropertyTree.Subscriber monolithicRefreshSubscriber = new PropertyTree.Subscriber() {
        public void onValueChanged(String path, Object newVal)
        {
            if ("/Application/DataModel/Refreshed".equals(path))
            {
                Log.i(TAG, "SplashActivity monolithicRefreshSubscriber refresh success");
                IMAnalytics.TrackEvent("Splash-CountrySelect",
                                       ImmutableMap.of("Result",
                                                       "Success",
                                                       "Choice",
                                                       LOrealParisAndroidApplication.getInstance().getCountryCode()));

                // Unsubscribed on success so a later Refreshed or RefreshFailed notification
                // cannot run foregroundLoad or the failure dialog again.
                getPropertyTree().unSubscribe(this);
                monolithicRefreshed = true;
                // A null message selects foregroundLoad's success path.
                foregroundLoad(null);
            }
            else if ("/Application/DataModel/RefreshFailed".equals(path))
            {
                Log.i(TAG, "SplashActivity monolithicRefreshSubscriber refresh fail");
                IMAnalytics.TrackEvent("Splash-CountrySelect",
                                       ImmutableMap.of("Result",
                                                       "Failed"));

                // Cleared so calibration cannot start until a retry from throwRefreshFailedDialog
                // succeeds.
                monolithicRefreshed = false;
                throwRefreshFailedDialog();
            }
        }
    };

    /**
     * Switches between the country panel and the busy spinner with its text; the download bar and
     * percentage are hidden in both states and come back only when onValueChanged receives
     * download stats.
     */
    private void allowCountrySelection(boolean allow)
    {
        selectCountryContainer.setVisibility(allow ? View.VISIBLE : View.GONE);
        busyProgressBar.setVisibility(allow ? View.GONE : View.VISIBLE);
        downloadProgressBar.setVisibility(View.GONE);
        downloadPercentageTextView.setVisibility(View.GONE);
        busyTextView.setVisibility(allow ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs on a worker thread started by continueInitialization. The subscriptions are made before
     * backgroundInit so a refresh result raised during or after it reaches
     * monolithicRefreshSubscriber; success is reported only through that subscriber, while a
     * thrown exception is reported here.
     */
    private void backgroundLoad()
    {
        Log.d(TAG, "SplashActivity::backgroundLoad start");
        String message = null;
        long startTimer = System.currentTimeMillis();
        try {
            getPropertyTree().subscribe("/Application/DataModel/Refreshed", monolithicRefreshSubscriber);
            getPropertyTree().subscribe("/Application/DataModel/RefreshFailed", monolithicRefreshSubscriber);
            Log.d(TAG, "--> LOrealParisAndroidApplication::backgroundLoadInit");
            LOrealParisAndroidApplication.getInstance().backgroundInit();
        }
        catch (Exception e) {
            message = e.getMessage();
            getPropertyTree().unSubscribe(monolithicRefreshSubscriber);
        }
        if (message != null) {
            final String tmpMessage = message; // Local final for use inside runnable
            // foregroundLoad builds dialogs and starts activities, so it is posted to the UI
            // thread instead of being called from this worker.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "--> backgroundLoad failed with error:" + tmpMessage);
                    foregroundLoad(tmpMessage);
                }
            });
        }
        // Milliseconds divided by 1000.0 give seconds, e.g. 2500 ms logs 2.5.
        Log.d(TAG, "--> backgroundLoad elapsed time: " + (System.currentTimeMillis() - startTimer)/1000.0);
        Log.d(TAG, "SplashActivity::backgroundLoad end");
    }

    /**
     * A null failureMessage means the refresh succeeded. With the camera already granted it runs
     * foreground init once and tries to start calibration; otherwise it asks for camera and coarse
     * location, and onRequestPermissionsResult carries on from there. An incoming message, or an
     * exception in either branch, ends in showAlertAndExit.
     */
    private void foregroundLoad(String failureMessage)
    {
        if (failureMessage == null)
        {
            // Measured from initTimer, set in onCreate, so it covers the startup query, any
            // country choice and the refresh.
            Log.d(TAG, "--> initialization elapsed time: " + (System.currentTimeMillis() - initTimer)/1000.0);
            Log.d(TAG, "====================== end initialization ====================");
            try
            {
                if (PermissionUtils.permissionGranted(SplashActivity.this, Manifest.permission.CAMERA))
                {
                    // Guarded because onRequestPermissionsResult runs the same check and init.
                    if (!LOrealParisAndroidApplication.getInstance().isInitialized())
                    {
                        LOrealParisAndroidApplication.getInstance().foregroundInit();
                    }
                    startCalibrationActivityIfReady();

                    return;
                }
                else
                {

                    // Both permissions are requested under one code, but only the camera answer
                    // decides whether startup continues.
                    PermissionUtils.requestPermissions(this, new String[] { Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION } , LOrealParisAndroidApplication.CAMERA_GPS_PERMISSION_REQUEST_CODE);
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                // Set the failure message and fall through
                failureMessage = e.getMessage();
            }
        }

        // Always fall through to showAlertAndExit on error
        showAlertAndExit(failureMessage);
    }

    /**
     * Called from both the refresh-success path and the permission-grant path; either condition
     * may arrive first, so calibration starts only once the second one is in place.
     */
    private void startCalibrationActivityIfReady()
    {
        if (monolithicRefreshed &&
            PermissionUtils.permissionGranted(SplashActivity.this, Manifest.permission.CAMERA))
        {
            startCalibrationActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results arriving before the application reports itself initialized are ignored.
        if (!LOrealParisAndroidApplication.getInstance().isInitialized()) { return; }

        if (CALIBRATION_REQUEST_CODE == requestCode)
        {
            if (LOrealParisAndroidApplication.getInstance().getDeepLinkingHandler().getIsHandlingDepLinking())
            {
                // If we are handling a deep link, don't start the landing activity, as we will start throwing
                // activities for the deep link.  Set result as OK and finish the splash activity.
                Intent resultIntent = new Intent();                                         // Create result intent
                EnumUtils.serialize(TryItOnActivity.InitialView.Undefined).to(resultIntent); // Tell TryItOnActivity we don't have an initial view
                setResult(RESULT_OK, resultIntent);                                         // We want to communicate an undefined initial view
                finishInternalActivity();                                                   // Finish the Splash activity
            }
            else
            {
                // Start the landing activity if we weren't handling a deep link
                startLandingActivity();
            }
        }
        else if (LANDING_REQUEST_CODE == requestCode)
        {
            // Any result other than RESULT_OK leaves the splash activity open; an OK result and
            // its data are passed on to whoever started this screen.
            if (resultCode == RESULT_OK)
            {
                setResult(RESULT_OK, data);
                finishInternalActivity();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the splash screen; it only hides the country
        // picker.
        countryPickerControl.hide();
    }

    /**
     * Picker delegate callback; a null or empty list is treated as a network failure, and the
     * dialog it raises lets the user query the list again.
     */
    public void onCountriesLoaded(List<CountryModel> countryList)
    {
        if (countryList != null && countryList.size() > 0)
        {
            currentCountryButton.setText(R.string.splash_select_country);
            currentCountryButton.setEnabled(true);

        }
        else
        {
            // If we had a failure talking to the server, just disable the country button and display a message.
            currentCountryButton.setText(R.string.network_error);
            currentCountryButton.setEnabled(false);
            throwUnableToQueryCountryListDialogBox();
        }
    }

    /**
     * A null country means the picker was dismissed; the button text then depends on whether the
     * picker still holds a non-empty list.
     */
    public void onCountrySelected(CountryModel selectedCountry)
    {
        if (selectedCountry != null)
        {
            flagImage.setImageResource(CountryPickerControl.getFlagIdForCountryCode(selectedCountry.code));
            // Upper-cased with the device's default locale, so case rules follow the user's
            // language.
            currentCountryButton.setText(selectedCountry.name.toUpperCase(Locale.getDefault()));
            currentCountryButton.setEnabled(true);
        }
        else
        {
            // Must have been canceled out of the dialog
            flagImage.setImageDrawable(null);

            List<CountryModel> countryList = countryPickerControl.getCountryList();
            if (countryList != null && countryList.size() > 0)
            {
                currentCountryButton.setText(R.string.splash_select_country);
                currentCountryButton.setEnabled(true);
            }
            else
            {
                // If the countryList is null, we might have had a failure talking to the server.  Disable the country button
                // and display a network error message
                currentCountryButton.setText(R.string.network_error);
                currentCountryButton.setEnabled(false);
            }
        }
    }

    /**
     * Finishes at once when the application is already initialized. Views are cached before the
     * property-tree subscriptions because onValueChanged writes to the download views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing to initialize if the application is already initialized
        if (LOrealParisAndroidApplication.getInstance().isInitialized()) {
            // Returns before setContentView, so no view fields are set on this path; onDestroy's
            // null check on countryPickerControl covers it.
            finishInternalActivity();
            return;
        }

        // Set our content
        setContentView(R.layout.activity_splash);

        // Start our timer
        initTimer = System.currentTimeMillis();
        Log.d(TAG, "====================== start initialization ====================");

        // Cache up the views
        flagImage = (ImageView)findViewById(R.id.flagImage);
        currentCountryButton = (Button)findViewById(R.id.currentCountryButton);
        selectCountryContainer = findViewById(R.id.selectCountryContainer);
        acceptCountryButton = findViewById(R.id.acceptCountryButton);
        countryPickerControl = (CountryPickerControl)findViewById(R.id.splashCountryPicker);
        busyProgressBar = findViewById(R.id.busyProgressBar);
        downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
        downloadPercentageTextView = (TextView)findViewById(R.id.downloadPercentageTextView);
        busyTextView = findViewById(R.id.busyTextView);

        // Configure our countryPickerControl
        countryPickerControl.setDelegate(this);

        // Subscribe for download stats
        getPropertyTree().subscribe("/Application/DataDownloader/Total", this);
        getPropertyTree().subscribe("/Application/DataDownloader/Progress", this);

        // Hide the debug button
        Button debugLoadButton = (Button)findViewById(R.id.splashDebugLoadButton);
        debugLoadButton.setVisibility(View.GONE);

        // Just start initializing the app again
        startInitialization();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (countryPickerControl != null)
        {
            countryPickerControl.setDelegate(null);
        }

        // Unsubscribe from the property tree
        getPropertyTree().unSubscribe(this);
        getPropertyTree().unSubscribe(monolithicRefreshSubscriber);
    }

    @Override
    protected void onResume() {
        // Skip the camera resume when returning to the splash screen
        skipCameraResumeOnce();
        super.onResume();
    }

	/**
	 * Only the camera grant is checked; the location answer does not affect startup. If the data
	 * refresh has not finished yet, startCalibrationActivityIfReady does nothing here and
	 * calibration starts later from the refresh-success path. A denial shows the permission
	 * message and exits.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode != LOrealParisAndroidApplication.CAMERA_GPS_PERMISSION_REQUEST_CODE) return;
			
		if (PermissionUtils.permissionGranted(Manifest.permission.CAMERA, permissions, grantResults))
		{
			try
            {
                if (!LOrealParisAndroidApplication.getInstance().isInitialized())
                {
                    LOrealParisAndroidApplication.getInstance().foregroundInit();
                }

                startCalibrationActivityIfReady();
            }
            catch (Exception e)
            {
                e.printStackTrace();

                showAlertAndExit(e.getMessage());
            }
		}
		else
		{
			showAlertAndExit(getString(R.string.camera_permission_required_message));
		}
	}

    /**
     * Handles the download-stat paths only; the refresh paths go to monolithicRefreshSubscriber.
     * Values are cast to Integer, so these paths must carry Integer values.
     */
    @Override
    public void onValueChanged(String path, Object newVal)
    {
        // Configure our progress information
        if (path.equals("/Application/DataDownloader/Total")) {
            downloadProgressBar.setMax((Integer)newVal);
        } else if (path.equals("/Application/DataDownloader/Progress")) {
            downloadProgressBar.setProgress((Integer)newVal);
        }
        // Integer arithmetic truncates: progress 50 of max 200 gives 50*100/200 = 25, shown as "25
        // %", and 1 of 3 gives 33.
        downloadPercentageTextView.setText(String.format("%d %%", downloadProgressBar.getProgress()*100/downloadProgressBar.getMax()));
        downloadPercentageTextView.setVisibility(View.VISIBLE);
        downloadProgressBar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the spinner's space in the layout;
        // allowCountrySelection makes it visible again.
        busyProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Records the press in analytics before opening the picker; the chosen country comes back
     * through onCountrySelected.
     */
    public void onCurrentCountryTextViewPressed(View v) {
        IMAnalytics.TrackEvent("Splash-CountryButtonPressed");
        countryPickerControl.show();
    }

    private void startCalibrationActivity()
    {
        boolean allowCancel = false;

        // Only non-production builds may back out of calibration
        if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
            allowCancel = true;
        }

        Intent calibrationIntent = new Intent(this, CalibrationActivity.class);
        // Read by CalibrationActivity under the AllowBack key.
        calibrationIntent.putExtra("AllowBack", allowCancel);
        // Its result comes back to onActivityResult under CALIBRATION_REQUEST_CODE.
        startInternalActivityForResult(calibrationIntent, CALIBRATION_REQUEST_CODE);
    }

    private void startInitialization()
    {
        /*
            Execute startup action if one is present
         */
        queryStartupAction();
    }

    /**
     * Decides whether the user must choose a country first. Either way backgroundLoad runs on a
     * new thread, so the UI thread stays free to draw the spinner and download progress.
     */
    private void continueInitialization()
    {
        if (!LOrealParisAndroidApplication.getInstance().isCountryCodeSet())
        {
            // We haven't set our country selection so show the country selection panel
            // with a handler for the accept button.
            allowCountrySelection(true);

            // Add our country selection handler
            acceptCountryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Get the selected country, or null if one cannot be selected
                    CountryModel country = countryPickerControl.getSelectedCountry();
                    // Tapping accept with nothing selected does nothing and keeps the listener in
                    // place.
                    if (country != null)
                    {
                        // Set up the country code
                        LOrealParisAndroidApplication.getInstance().setCountryCode(country.code);

                        // Disallow country selection
                        allowCountrySelection(false);

                        // Remove the country selection handler so we don't re-enter this method again
                        acceptCountryButton.setOnClickListener(null);

                        // Run the background load to monolithically refresh the data model
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                backgroundLoad();
                            }
                        }).start();
                    }
                }
            });
        }
        else
        {
            // We have a valid country set, don't allow country selection.
            allowCountrySelection(false);

            // Run the background load to monolithically refresh the data model
            new Thread(new Runnable() {
                @Override
                public void run() {
                    backgroundLoad();
                }
            }).start();
        }
    }

    /**
     * Starts a query to get the current startup action.
     */
    private void queryStartupAction() {

        // Hides the country panel and shows the spinner; this also runs on each retry from
        // throwStartupActionFailedDialog.
        allowCountrySelection(false);

        AppActionManager appActionManager = LOrealParisAndroidApplication.getInstance().getAppActionManager();
        // The reply arrives as a Message on a new StartupActionHandler, which forwards it to
        // handleStartupActionMessage.
        appActionManager.getStartupAppAction(new StartupActionHandler(this));
    }

    /**
     * Handles incoming messages from the AppActionManager regarding a startup action.
     */
    static class StartupActionHandler extends Handler {
        private final WeakReference<SplashActivity> parent;

        StartupActionHandler(SplashActivity parent) {
            this.parent = new WeakReference<SplashActivity>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = parent.get();
            if (activity != null) {
                activity.handleStartupActionMessage(msg);
            }
        }
    }

    /**
     * Handles incoming messages from the AppActionManager regarding a startup action.
     */
    protected void handleStartupActionMessage(Message msg) {
        // A successful query with no action object is handled like a failed query. An action is
        // shown only when its verb is not Unknown and the manager says it should run; otherwise
        // startup continues directly. Message codes other than these two are ignored.
        switch (msg.what) {
            case RepositoryManager.MESSAGE_GET_STARTUP_APP_ACTION_SUCCEEDED: // startup action query succeeded
                AppActionModel appAction = (AppActionModel)msg.obj;
                if (appAction == null) {
                    throwStartupActionFailedDialog();
                } else {
                    AppActionManager appActionManager = LOrealParisAndroidApplication.getInstance().getAppActionManager();

                    boolean isMessage = appAction.verb != AppActionModel.Verb.Unknown;
                    boolean shouldRun = appActionManager.shouldRunAppAction(appAction);
                    if (isMessage && shouldRun) {
                        showAppActionDialog(appAction);
                    } else {
                        continueInitialization();
                    }
                }
                break;
            case RepositoryManager.MESSAGE_GET_STARTUP_APP_ACTION_FAILED: // startup action query failed
                throwStartupActionFailedDialog();
                break;

            default: break;
        }
    }

    /**
     * The landing result comes back under LANDING_REQUEST_CODE.
     */
    private void startLandingActivity() {
        startInternalActivityForResult(new Intent(getApplicationContext(), LandingActivity.class), LANDING_REQUEST_CODE);
    }

    /**
     * Not cancelable by Back or an outside touch, so the only way out is OK, which asks the picker
     * to query the country list again on the UI thread.
     */
    private void throwUnableToQueryCountryListDialogBox()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.network_error)
                .setMessage(R.string.splash_no_connection)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                countryPickerControl.queryCountryList();
                            }
                        });
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void throwRefreshFailedDialog()
    {
        // Not cancelable, so OK is the only way out; it retries the refresh with the country
        // already stored, without reopening the picker.
        new AlertDialog.Builder(SplashActivity.this)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.network_error)
                .setMessage(R.string.splash_no_connection)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retries with the stored country. The result reaches
                        // monolithicRefreshSubscriber, which is still subscribed after a failure.
                        getDataModelManager().refresh(LOrealParisAndroidApplication.getInstance().getCountryCode());
                    }
                }).show();
    }

    /**
     * OK reruns queryStartupAction, which restarts the whole sequence from the startup-action
     * query.
     */
    private void throwStartupActionFailedDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.network_error)
                .setMessage(R.string.splash_no_connection)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SplashActivity.this.queryStartupAction();
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Only Verb.Message actions build a dialog. OK opens okAction as a URI in a viewing activity;
     * then, with allowCancel set, startup continues, and otherwise the same dialog is shown again
     * so startup cannot proceed past it. The Cancel button exists only with allowCancel set and
     * continues startup without opening the URI.
     */
    private void showAppActionDialog(final AppActionModel appAction) {
        if (appAction.verb == AppActionModel.Verb.Message) {
            final boolean allowCancel = appAction.allowCancel;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(appAction.text);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse(appAction.okAction);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);

                    // If we can cancel the dialog, do so.
                    if (allowCancel) {
                        continueInitialization();
                    } else {
                        showAppActionDialog(appAction);
                    }
                }
            });
            if (allowCancel) {
                builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        continueInitialization();
                    }
                });
            }
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * The dialog cannot be canceled, so only OK dismisses it; dismissal finishes the activity and
     * then kills the process, so the next launch starts in a new process.
     */
    private void showAlertAndExit(String failureMessage)
    {
        AlertDialog errorDialog = new AlertDialog.Builder(SplashActivity.this).setTitle(R.string.app_name).setMessage(failureMessage)
                .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.alert_ok, null).setCancelable(false).create();
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        errorDialog.show();
    }
}
