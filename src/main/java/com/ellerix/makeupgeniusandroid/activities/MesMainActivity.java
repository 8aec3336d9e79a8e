/*
 * Runs the main live-camera screen of a Messenger-launched makeup try-on. It reads the Messenger
 * share context from the launching intent, applies a first look, lets the user swipe between
 * looks, and takes a snapshot on a tap or records up to fifteen seconds of video on a long press.
 * The capture then goes to a share screen and on to Messenger. Looks come from the data model
 * manager and are applied through the looks manager, and a property-tree subscription refreshes
 * the look and designer labels whenever the current look changes. Sub-screens are started for
 * results, and onActivityResult routes each request code back into the flow. Two preference flags
 * remember whether the user has ever taken a photo and a video, and they decide whether the
 * instruction text is shown.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.MesShareContext;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.RecordingManager;
import com.ellerix.makeupgeniusandroid.datamodels.DesignerModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.MesContextMetadata;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MesMainActivity extends LiveActivity implements PropertyTree.Subscriber {

    /**
     * MIME types for the Messenger share parameters; shareToMessenger picks the image type in
     * snapshot mode and the video type otherwise.
     */
    private static final String SHARE_INTENT_TYPE_IMAGE = "image/*";
    private static final String SHARE_INTENT_TYPE_VIDEO = "video/*";

    /**
     * Default shared-preference keys for the flags that record whether the user has ever captured
     * a photo or a video; both read as false until first set.
     */
    private static final String MESSENGER_USER_CAPTURE_IMAGE_KEY = "MessengerUserCaptureImage";
    private static final String MESSENGER_USER_CAPTURE_VIDEO_KEY = "MessengerUserCaptureVideo";


    private String TAG = "MesMainActivity";

    /**
     * Static, so the swipe hint animation plays once per process rather than once per activity
     * instance; later calls to showSwipeHint go straight to the instruction text.
     */
    private static boolean isSwipeHintShown = false;
    /**
     * Set by setInitialLook when a look from a Messenger reply is applied. showFriendShareText
     * reveals the reply text only while this is true, and hideFriendShareText clears it for good.
     */
    private boolean isFriendShareTextShown = false;

    private TextView recordingTimerTextView;
    private TextView lookNameTextView;
    private TextView designerNameTextView;
    private ImageButton toggleCameraButton;
    private TextView instructionalTextView;
    private LinearLayout looksButton;
    private Button captureButton;
    private LinearLayout calibrateButton;
    private ImageView swipeHintView;
    private TextView friendShareTextView;

    /**
     * Mirrors the UI recording state; changed only through setRecording, which also swaps the
     * visible controls.
     */
    private boolean recording;
    /**
     * Created fresh on each startRecording; stopRecording uses it to cancel the pending timer
     * tick.
     */
    private Handler handler;
    /**
     * Wall-clock start of the video capture, used for the timer text and for the duration reported
     * to analytics.
     */
    private long captureStartTime;
    private Runnable captureDurationCallback;
    /**
     * Messenger thread and picking state parsed from the launching intent; refreshed in
     * onNewIntent and read by setInitialLook and shareToMessenger.
     */
    private MesShareContext shareContext;

    /**
     * Request code shared by the splash screen and the Messenger share launch. Both results land
     * in the same onActivityResult branch, which reruns setupLookAndHints.
     */
    private static final int SHARE_TO_MESSENGER_REQUEST_CODE = 1;
    /**
     * Length of the swipe hint's fade-in and fade-out, and of the instruction text's fade-in.
     */
    private static final int SWIPE_HINT_ANIMATION_DURATION = 500; //ms
    /**
     * How long the swipe hint stays fully visible between its fade-in and fade-out.
     */
    private static final int SWIPE_HINT_DISPLAY_DURATION = 3000; //ms

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before initializeUI calls setContentView, so
        // the inflated views pick up the title-bar overlay style.
        super.setTheme(R.style.AppTheme_TitleBarOverlay);

        // Parsed before setupLookAndHints, which reads it to pick a reply look.
        shareContext = MesShareContext.fromIntent(getIntent());
        // initializeUI must run before initGestureListeners and initEasterEggListener, since they
        // attach listeners to views found there.
        initializeUI();
        subscribeProperties();
        initGestureListeners();
        initEasterEggListener();
        // If the application is not ready yet, look setup is deferred: the splash screen is
        // started for a result, and onActivityResult runs setupLookAndHints when it returns.
        if (LOrealParisAndroidApplication.getInstance().isInitialized()) {
            setupLookAndHints();
        }
        else {
            startSplashActivity();
        }
        
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent so getIntent returns the new one; the share context
        // is then reparsed and the look and hints are set up again for the new Messenger context.
        setIntent(intent);
        shareContext = MesShareContext.fromIntent(getIntent());
        setupLookAndHints();
    }

    private void startSplashActivity() {
        Intent intent = new Intent(this, MesSplashActivity.class);
        startInternalActivityForResult(intent, SHARE_TO_MESSENGER_REQUEST_CODE);
    }

    /**
     * Order matters: setInitialLook sets isFriendShareTextShown, which showFriendShareText then
     * reads.
     */
    private void setupLookAndHints() {
        setInitialLook();
        showSwipeHint();
        showFriendShareText();
    }

    /**
     * Property-tree callback. Only the current-look-changed path is handled, and it refreshes the
     * look and designer labels; the subscription is made in subscribeProperties and removed in
     * onDestroy.
     */
    @Override
    public void onValueChanged(String path, Object newVal) {
        if (path.equals("/Application/UserProfile/LooksManager/CurrentLookChanged")) {
            Log.i(TAG, "Current look changed. Updating look name");
            updateLookName();
        }
    }

    protected void subscribeProperties() {
        PropertyTree propertyTree = getPropertyTree();
        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookChanged", this);
    }


    /**
     * Starts video capture on long press. It switches the UI to recording mode, sets the video
     * flag, starts a once-per-second timer tick, then tells the recording manager to record in
     * video mode.
     */
    private void startRecording() {
        setRecording(true);
        captureButton.setBackgroundResource(R.drawable.mes_main_capture_recording);
        // Always force capture video to be true when user triggers video recording
        if (!getUserCaptureVideo()) {
            setUserCaptureVideo(true);
        }
        handler = new Handler();

        getRecordingManager().setRecordingMode(RecordingManager.RecordingMode.Video);

        captureStartTime = System.currentTimeMillis();
        // Each tick redraws the timer and reposts itself one second later until fifteen whole
        // seconds have passed, then stops and shares the recording. For example, 7400 ms elapsed
        // gives 7 and the text 0:07 / 0:15; at 15000 ms the else branch calls
        // stopRecording(false).
        captureDurationCallback = new Runnable() {
            public void run() {
                long timeSinceStart = System.currentTimeMillis() - captureStartTime;
                long durationInSeconds = timeSinceStart / 1000;

                if (durationInSeconds < 15) {
                    handler.postDelayed(captureDurationCallback, 1000);
                    String timeText = String.format(Locale.US,"0:%02d / 0:%02d", durationInSeconds % 60, 15);
                    recordingTimerTextView.setText(timeText);
                } else {
                    Log.i(TAG, "CaptureActivity record timeup");
                    stopRecording(false);
                }
            }
        };
        // Running the tick once right away shows 0:00 / 0:15 and schedules the next tick before
        // recording begins.
        captureDurationCallback.run();
        getRecordingManager().startRecording();
    }


    private boolean isRecording() {
        return recording;
    }


    /**
     * Leaves recording mode and cancels the pending tick; only if the manager is still recording
     * does it stop it and inspect the output file. With cancel true an existing file is deleted;
     * otherwise success and the duration in seconds are logged and the share screen opens. Returns
     * true only when the file existed; a missing file logs a failure and shows an error dialog.
     */
    private boolean stopRecording(boolean cancel) {
        setRecording(false);
        captureButton.setBackgroundResource(R.drawable.mes_main_capture);
        // handler is assigned in the same startRecording call as the callback, so a non-null
        // callback means handler is set.
        if (captureDurationCallback != null) {
            handler.removeCallbacks(captureDurationCallback);
        }
        if (getRecordingManager().isRecording()) {
            getRecordingManager().stopRecording();
            File capturedFile = new File(getRecordingManager().getCapturePath());
            if (capturedFile.exists()) {
                if(cancel) {
                	capturedFile.delete();
                	return true;
                } else {
                    IMAnalytics.TrackEvent("Main-Record", ImmutableMap.<String, Object>of(
							"Result", "Success", "Type", "Movie", "Duration", (System.currentTimeMillis() - captureStartTime) / 1000));
                    startShareActivity();
                    return true;
                }
            } else {
				IMAnalytics.TrackEvent("Main-Record", ImmutableMap.<String, Object>of(
						"Result", "Fail", "Type", "Movie"));
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(getString(R.string.alert_error_title))
                        .setMessage(getString(R.string.capture_video_fail_message))
                        .setPositiveButton(getString(R.string.alert_ok), null)
                        .show();
            }
        }
        return false;
    }


    /**
     * Inflates the layout, sets the live display image and action bar, and looks up every view
     * this activity keeps. It starts in non-recording mode with the instruction text hidden until
     * showSwipeHint or setRecording reveals it.
     */
    private void initializeUI() {
        setContentView(R.layout.activity_mes_main);

        setDisplayImage(DisplayImage.FacePaintImage);

        setupActionBar();

        TextView runtimeEnvironmentTextView = (TextView)findViewById(R.id.runtimeEnvironmentTextView);

        // The runtime environment label is shown only outside production, where it displays the
        // enum name.
        if(LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT == LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
            runtimeEnvironmentTextView.setVisibility(View.GONE);
        }
        else {
            runtimeEnvironmentTextView.setText(LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT.name());
        }

        lookNameTextView = (TextView)findViewById(R.id.mesMainLookName);
        designerNameTextView = (TextView)findViewById(R.id.mesMainDesignerName);
        toggleCameraButton = (ImageButton)findViewById(R.id.toggleCameraButton);
        instructionalTextView = (TextView)findViewById(R.id.mesMainInstructionalText);
        looksButton = (LinearLayout)findViewById(R.id.mesMainLooksButtonLayout);
        captureButton = (Button)findViewById(R.id.mesMainCaptureButton);
        calibrateButton = (LinearLayout)findViewById(R.id.mesMainCalibrateButtonLayout);
        recordingTimerTextView = (TextView)findViewById(R.id.mesMainRecordingTimer);
        swipeHintView = (ImageView) findViewById(R.id.mesMainSwipHint);
        friendShareTextView = (TextView)findViewById(R.id.mesMainFriendShare);

        // setRecording(false) runs after all views are found because it touches each of them.
        setRecording(false);
        instructionalTextView.setVisibility(View.INVISIBLE);

        // Hide the toggle camera button if we only have one camera
        if (getCameraManager().getNumberOfCameras() == 1) {
            findViewById(R.id.toggleCameraButton).setVisibility(View.INVISIBLE);
        }

        updateLookName();

    }

    /**
     * Shows the reply text only while the flag is set; it never sets the flag itself.
     */
    private void showFriendShareText() {
        if (isFriendShareTextShown) {
            friendShareTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Clearing the flag keeps later setRecording(false) calls from showing the text again after
     * the user swipes or opens the looks list.
     */
    private void hideFriendShareText() {
        if (isFriendShareTextShown) {
            isFriendShareTextShown = false;
            friendShareTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The first call in a process fades the hint in over 500 ms, holds it for 3000 ms and fades it
     * out over 500 ms, about four seconds in total. It then hides the hint and shows the
     * instruction text. Later calls skip the hint and show the instruction text at once.
     */
    private void showSwipeHint() {
        if (!isSwipeHintShown) {
            isSwipeHintShown = true;
            swipeHintView.setVisibility(View.VISIBLE);
            swipeHintView.setAlpha(0);
            swipeHintView.animate()
                    .setDuration(SWIPE_HINT_ANIMATION_DURATION)
                    .alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The second animation is chained from the end of the first, so the
                            // hold delay starts only once the hint is fully visible.
                            swipeHintView.animate()
                                    .setStartDelay(SWIPE_HINT_DISPLAY_DURATION)
                                    .setDuration(SWIPE_HINT_ANIMATION_DURATION)
                                    .alpha(0)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            hideSwipeHint();
                                            showCaptureInstructionText();
                                        }
                                    });
                        }
                    });
        }
        else {
            showCaptureInstructionText();
        }
    }

    /**
     * Fades the instruction text in unless a recording is in progress or the user has already
     * taken both a photo and a video. For example, a photo taken but no video yet still shows it.
     */
    private void showCaptureInstructionText() {
        if ((!this.getUserCaptureImage() || !this.getUserCaptureVideo()) && !recording) {
            instructionalTextView.setVisibility(View.VISIBLE);
            instructionalTextView.setAlpha(0);
            instructionalTextView.animate()
                    .setDuration(SWIPE_HINT_ANIMATION_DURATION)
                    .alpha(1);
        }
    }


    /**
     * A long press starts a video recording; the touch listener then ends it when the gesture
     * finishes.
     */
    private void initGestureListeners() {
        initSwipeListener();
        captureButton.setLongClickable(true);
        captureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startRecording();
                return true;
            }
        });
        captureButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While recording, lifting the finger stops and shares the video, and a cancelled
				// gesture stops it and deletes the file. Returning false leaves the event
				// unconsumed, so the button's own click and long-click handling still run.
				if(isRecording()) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						stopRecording(false);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						stopRecording(true);
					}
				}
				return false;
			}

        });
    }



    /**
     * Outside production, ten quick taps on the transparent overlay open the app info screen.
     */
    private void initEasterEggListener() {
        if(LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
            View transparentOverlay = findViewById(R.id.transparentOverlay);
            transparentOverlay.setOnTouchListener(new View.OnTouchListener() {
                int numberOfClicks = 0;
                // Times are kept in whole seconds, so the gap check below is coarse. Taps at 10.9
                // s and 12.1 s become 10 and 12, a gap of 2, so the count restarts even though
                // only 1.2 s passed.
                long timeOfLastClick = 0;


                private void resetTimer() {
                    Date date = new Date();
                    timeOfLastClick = date.getTime()/1000;
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN counts as a tap, so each touch adds at most one.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(numberOfClicks == 0) {
                            // first tap
                            numberOfClicks = 1;
                            resetTimer();
                        } else {
                            Date date = new Date();
                            Long now = date.getTime()/1000;

                            // A tap less than two seconds after the previous one extends the
                            // streak; a slower tap starts a new streak at 1.
                            if((now - timeOfLastClick) < 2) {
                                // still within the time window
                                numberOfClicks++;
                                timeOfLastClick = now;
                            } else {
                                // too late
                                numberOfClicks = 1;
                                resetTimer();
                            }
                        }

                        // After the tenth tap the screen opens and the count resets, so the next
                        // tap starts from one.
                        if(numberOfClicks >= 10) {
                            startInternalActivity(new Intent(MesMainActivity.this, AppInfoActivity.class));
                            numberOfClicks = 0;
                            resetTimer();
                        }

                    }
                    // Returning false leaves the event unconsumed, so this counter never swallows
                    // touches.
                    return false;
                }
            });
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session starts and stops with the activity's resume and pause.
        IMAnalytics.OnStart();
    }


    @Override
    protected void onPause() {
        super.onPause();
        IMAnalytics.OnStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the property-tree subscription made in subscribeProperties, so the destroyed
        // activity gets no more callbacks.
        getPropertyTree().unSubscribe(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SHARE_TO_MESSENGER_REQUEST_CODE:
                setupLookAndHints();
                break;

            case 3:
                if (resultCode == RESULT_OK) {
                    Log.i(TAG, "LookActivity returned. Applying look");
                    // LooksActivity returns the chosen look id; an unknown id finds no look, and
                    // nothing is applied.
                    String lookId = data.getStringExtra("SelectedLookId");
                    LookModel selectedLook = getDataModelManager().getLookById(lookId);
                    if (selectedLook != null) {
                        // The source string User goes to the looks manager, and the try is logged
                        // to two analytics engines.
                        getLooksManager().applyLook(selectedLook, "User");
                        IMAnalytics.TrackEvent(ImmutableMap.<String, Object>of("look_tried",selectedLook.identifier),
                                LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());

						IMAnalytics.TrackEvent("Looks-SelectLook", ImmutableMap.<String, Object>of(
								"LookId", selectedLook.identifier),
								LOrealParisAndroidApplication.getInstance().getFacebookAnalyticsEngine());
                    }
                }
                break;
            case 4:
                if (resultCode ==  RESULT_OK) {
                    shareToMessenger();
                }
            default:
                break;
        }
    }

    /**
     * If the camera switch succeeds, notes which way the new camera faces and asks whether to
     * recalibrate. Either answer is logged with a Recalibrate flag of 1 or 0 and the camera name,
     * and yes opens calibration. Nothing happens if toggleCamera returns false.
     */
    public void onToggleCameraButtonClick(View v) {
        Log.i(TAG, "Toggle camera button click");

        if (getCameraManager().toggleCamera()) {

			String tmp = "Back camera";
			if(getCameraManager().getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { tmp = "Front camera"; }
			// A final copy is needed because the dialog listeners below capture it.
			final String cameraParam = tmp;

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.main_toggle_camera_fit_mask_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					IMAnalytics.TrackEvent("Main-TouchToggleCamera", ImmutableMap.<String, Object>of(
							"Recalibrate", "1", "Camera", cameraParam));
                    startCalibrationActivity();
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					IMAnalytics.TrackEvent("Main-TouchToggleCamera", ImmutableMap.<String, Object>of(
							"Recalibrate", "0", "Camera", cameraParam));
                }
            });
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.main_camera_toggle_message)
                    .setIcon(R.drawable.ic_launcher);

            final AlertDialog dialog = builder.create();
            dialog.show();

        }
    }


    /**
     * Applies a uniformly random look with source Launch; returns without change when there are no
     * looks.
     */
    private void setRandomLook() {
        ArrayList<LookModel> allLooks = Lists.newArrayList(getDataModelManager().getLooks());
        if(allLooks.size() == 0) return;
        int index=new Random().nextInt(allLooks.size());
        LookModel randomLook=allLooks.get(index);
        if (randomLook != null) {
            getLooksManager().applyLook(randomLook, "Launch");
            IMAnalytics.TrackEvent(ImmutableMap.<String, Object>of("look_tried",randomLook.identifier),
                    LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
        }
    }

    /**
     * Prefers the look id carried in the Messenger thread metadata, applied as a reply and marking
     * the reply text to be shown. Otherwise a random look replaces the current one unless the
     * current look has variants, and the reply text flag is cleared.
     */
    void setInitialLook() {
        LookModel lookToBeApplied = null;
        if (shareContext.threadParams != null && shareContext.threadParams.metadata != null) {
            MesContextMetadata contextMetadata = MesContextMetadata.metadataWithContextString(shareContext.threadParams.metadata);
            if (contextMetadata != null) {
                lookToBeApplied = getDataModelManager().getLookById(contextMetadata.lookId);
            }
        }
        if (lookToBeApplied != null) {
        	// Found a look in meta data, apply it.
            getLooksManager().applyLook(lookToBeApplied, "Reply");
            IMAnalytics.TrackEvent(ImmutableMap.<String, Object>of("look_tried",lookToBeApplied.identifier),
                    LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
            // show the reply hint text
            isFriendShareTextShown = true;
        }
        else {
            // Apply a random look only if the current look has no variants.
            if (!getLooksManager().getCurrentLook().hasVariants()) {
                setRandomLook();    
            }
            
            isFriendShareTextShown = false;
        }
        
    }

    /**
     * Opening the looks list also hides the reply text for good.
     */
    public void onLooksButtonClick(View v) {
        Log.i(TAG, "Looks button click. Starting Looks Activity");
        IMAnalytics.TrackEvent("Main-LooksTapped");
        hideFriendShareText();
        startLooksActivity();
    }


    /**
     * A tap takes a snapshot in the background and logs success or failure. Back on the UI thread
     * it opens the share screen or shows an error dialog.
     */
    public void onCaptureButtonClick(View v) {

        Log.i(TAG, "Capture button click. Taking snapshot");

        // Ignore on capture button click event if recording has started
        // The touch listener will stop the recording when this happens
        if (recording) {
            return;
        }

        // Always force capture image to be true when user triggers image snapshot.
        if (!getUserCaptureImage()) {
            setUserCaptureImage(true);
        }

        // Snapshot mode is set before the capture, so getExternalCacheFilename and
        // shareToMessenger later treat the output as an image.
        getRecordingManager().setRecordingMode(RecordingManager.RecordingMode.Snapshot);

        new AsyncTask<Void, Void, Void>() {

            // Written by doInBackground and read by onPostExecute, which the AsyncTask runs
            // afterwards on the UI thread.
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                // A null result from takeSnapshot counts as failure.
                succeeded = getRecordingManager().takeSnapshot() != null;

				if(succeeded) {
						IMAnalytics.TrackEvent("Main-Record", ImmutableMap.<String, Object>of(
										"Result", "Success", "Type", "Picture"));
				} else {
						IMAnalytics.TrackEvent("Main-Record", ImmutableMap.<String, Object>of(
										"Result", "Fail", "Type", "Picture"));
				}

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (succeeded) {
                    Log.i(TAG, "Snapshot succeeded. Starting share activity");
                    startShareActivity();
                }
                else {
                    Log.e(TAG, "Snapshot failed.");
                    new AlertDialog.Builder(MesMainActivity.this)
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle(getString(R.string.alert_error_title))
                            .setMessage(getString(R.string.capture_picture_fail_message))
                            .setPositiveButton(getString(R.string.alert_ok), null)
                            .show();
                }
            }
        }.execute();
    }


    /**
     * Calibration opens from this button or after a camera toggle when the user agrees.
     */
    public void onCalibrateButtonClick(View v) {
        IMAnalytics.TrackEvent("Main-CalibrateTapped");
        startCalibrationActivity();
    }


    /**
     * Replaces the default action bar home icon and title with an inflated custom layout; skipped
     * when the window has no action bar.
     */
    private void setupActionBar() {
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_mes_main_action_bar, null);

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(actionBarLayout);
        }
    }


    /**
     * Refreshes both labels from the current look. The look name is upper-cased in the default
     * locale, or a placeholder string is used. The designer name is used when present; if the
     * inner look, its designer or the name is null, the company name string replaces it. The
     * designer string is inserted into a format resource and the whole result is upper-cased
     * again.
     */
    private void updateLookName() {
        Log.i(TAG, "Updating look name");

        UserLook currentLook = getLooksManager().getCurrentLook();

        String lookNameString;

        if (currentLook.getName() != null) {
            lookNameString = currentLook.getName().toUpperCase(Locale.getDefault());
        }
        else {
            lookNameString = getResources().getString(R.string.try_it_on_empty_look_name);
        }

        String designerNameString;

        if (currentLook.getInnerLook() != null) {
            DesignerModel designerModel = currentLook.getInnerLook().designer;
            if (designerModel != null && designerModel.name != null) {
                designerNameString = designerModel.name.toUpperCase(Locale.getDefault());
            }
            else {
                designerNameString = getResources().getString(R.string.company_name);
            }
        }
        else {
            designerNameString = getResources().getString(R.string.company_name);
        }

        String designerNameFormatString = getResources().getString(R.string.try_it_on_designer_name, designerNameString);

        String designerFullyFormattedName = designerNameFormatString.toUpperCase(Locale.getDefault());

        designerNameTextView.setText(designerFullyFormattedName);
        designerNameTextView.setVisibility(View.VISIBLE);

        lookNameTextView.setText(lookNameString);
    }


    private void startCalibrationActivity() {
        Intent intent = new Intent(this, CalibrationActivity.class);
        startInternalActivity(intent);
    }


	/**
	 * Request code 3 makes the chosen look come back through onActivityResult.
	 */
	private void startLooksActivity() {
        Intent intent = new Intent(this, LooksActivity.class);
        startInternalActivityForResult(intent, 3);
    }


    /**
     * Request code 4 makes an OK result from the share screen trigger shareToMessenger.
     */
    private void startShareActivity() {
        Intent intent = new Intent(this, MesShareActivity.class);
        startInternalActivityForResult(intent, 4);
    }


    /**
     * GONE rather than INVISIBLE, so the hint stops taking layout space.
     */
    private void hideSwipeHint() {
        swipeHintView.setVisibility(View.GONE);
    }


    /**
     * Recording hides the look labels, camera toggle, looks and calibrate buttons, instruction and
     * reply texts and the swipe hint, and shows the timer. Leaving recording reverses this, but
     * keeps the camera toggle hidden on single-camera devices and shows the reply and instruction
     * texts only under their own conditions.
     */
    private void setRecording(boolean r) {
        recording = r;
        if (recording) {
            lookNameTextView.setVisibility(View.INVISIBLE);
            designerNameTextView.setVisibility(View.INVISIBLE);
            toggleCameraButton.setVisibility(View.INVISIBLE);
            looksButton.setVisibility(View.INVISIBLE);

            recordingTimerTextView.setVisibility(View.VISIBLE);
            calibrateButton.setVisibility(View.INVISIBLE);
            instructionalTextView.setVisibility(View.INVISIBLE);
            friendShareTextView.setVisibility(View.INVISIBLE);

            hideSwipeHint();
        }
        else {
            lookNameTextView.setVisibility(View.VISIBLE);
            designerNameTextView.setVisibility(View.VISIBLE);
            toggleCameraButton.setVisibility(getCameraManager().getNumberOfCameras() == 1 ?
                    View.INVISIBLE : View.VISIBLE);
            looksButton.setVisibility(View.VISIBLE);

            recordingTimerTextView.setVisibility(View.INVISIBLE);
            calibrateButton.setVisibility(View.VISIBLE);

            showFriendShareText();

            // Only show the instruction text if either video or image is not recorded.
            if (!this.getUserCaptureImage() || !this.getUserCaptureVideo()) {
                instructionalTextView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Swiping left moves to the next look and swiping right to the previous one; the id logged is
     * that of the look just applied.
     */
    protected void onSwipeLeft() {
        selectNextLookWithOffset(1);
        IMAnalytics.TrackEvent("Main-SwipeNewLook", ImmutableMap.<String, Object>of(
					"Direction", "Left", "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier));
    }

    protected void onSwipeRight() {
        selectNextLookWithOffset(-1);
        IMAnalytics.TrackEvent("Main-SwipeNewLook", ImmutableMap.<String, Object>of(
						"Direction", "Right", "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier));
    }

    /**
     * Changes the look to next look
     * @param offset 1 for next look. -1 for previous look
     */
    private void selectNextLookWithOffset(int offset) {
        // Any swipe hides the hint and the reply text before the look changes.
        hideSwipeHint();
        hideFriendShareText();
        ArrayList<LookModel> allLooks = Lists.newArrayList(getDataModelManager().getLooks());
        LookModel curLookModel = getLooksManager().getCurrentLook().getInnerLook();
        int curIndex = allLooks.indexOf(curLookModel);

        // Adding the size before the modulo keeps the index non-negative, so the list wraps both
        // ways. With 5 looks, index 4 plus 1 gives 0 and index 0 minus 1 gives 4. If the current
        // look is not in the list, indexOf gives -1, so next is 0 and previous is 3.
        int newNumIdx = (((curIndex + offset) + allLooks.size()) % allLooks.size());
        LookModel newLookModel = allLooks.get(newNumIdx);
        if (newLookModel != null) {
            getLooksManager().applyLook(newLookModel, "User");
            IMAnalytics.TrackEvent(ImmutableMap.<String, Object>of("look_tried",newLookModel.identifier),
                    LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
        }
    }

    /**
     * Only left and right swipes on the live image change looks; up and down swipes are ignored.
     */
    private void initSwipeListener() {
        liveImageView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeTop() {
            }

            @Override
            public void onSwipeRight() {
                MesMainActivity.this.onSwipeRight();
            }

            @Override
            public void onSwipeLeft() {
                MesMainActivity.this.onSwipeLeft();
            }

            @Override
            public void onSwipeBottom() {
            }
        });
    }


    /**
     * The flags default to false, so a fresh install shows the instruction text until both a photo
     * and a video are taken.
     */
    private boolean getUserCaptureImage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(MESSENGER_USER_CAPTURE_IMAGE_KEY, false);
    }


    private boolean getUserCaptureVideo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(MESSENGER_USER_CAPTURE_VIDEO_KEY, false);
    }


    /**
     * apply writes to disk asynchronously but updates the in-memory values at once, so the getters
     * see the new value immediately.
     */
    private void setUserCaptureImage(boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(MESSENGER_USER_CAPTURE_IMAGE_KEY, value);
        editor.apply();
    }


    private void setUserCaptureVideo(boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(MESSENGER_USER_CAPTURE_VIDEO_KEY, value);
        editor.apply();
    }


    /**
     * Builds a name in the external cache dir from the current time to the second: VID_ and .mp4
     * in video mode, IMG_ and .jpg otherwise. Two calls within the same second give the same name.
     */
    private File getExternalCacheFilename() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File externalCacheFilename;

        if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
            externalCacheFilename = new File(getExternalCacheDir(), "VID_" + timeStamp + ".mp4");
        }
        else {
            externalCacheFilename = new File(getExternalCacheDir(), "IMG_" + timeStamp + ".jpg");
        }

        return externalCacheFilename;
    }

    /**
     * Copies the latest capture to the external cache file and shares a file Uri to it, with the
     * current look id as Messenger metadata. In picking mode the result goes back to Messenger
     * through finishShareToMessenger; otherwise Messenger is launched with request code 1. The
     * share is then logged with its type, the origin taken from the thread params, and the look
     * id.
     */
    private void shareToMessenger() {

        File tempFile = getExternalCacheFilename();

        Log.i(TAG, "External cache filename is " + tempFile.getAbsolutePath());

        // A leftover file with the same timestamped name is removed before copying.
        if (tempFile.exists()) {
            Log.i(TAG, "External cache file exists. Deleting");
            tempFile.delete();
        }

        File capturedMediaFile = new File(getRecordingManager().getCapturePath());
        boolean capturedMediaFileExists = capturedMediaFile.exists();

        // Each stage (copy, Uri, Messenger call and analytics) logs on failure and shows an error
        // dialog.
        try {
            // When no capture file exists, nothing is shared and no dialog is shown.
            if (capturedMediaFileExists) {

                Log.i(TAG, "Copying captured media to temp external cache");
                Files.copy(capturedMediaFile, tempFile);
                Log.i(TAG, "Copying captured media successful");

                try {
                    Uri uri = Uri.fromFile(tempFile);
                    try {
                        LookModel currentLookModel = getLooksManager().getCurrentLook().getInnerLook();
                        MesContextMetadata contextMetadata = MesContextMetadata.metadataWithLookId(currentLookModel.identifier);
                        String intentType = getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Snapshot ? SHARE_INTENT_TYPE_IMAGE : SHARE_INTENT_TYPE_VIDEO;
                        ShareToMessengerParams shareToMessengerParams =
                                ShareToMessengerParams.newBuilder(uri, intentType)
                                                      .setMetaData(contextMetadata.metadataString())
                                                      .build();

                        if (shareContext.picking) {
                            MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
                        } else {
                            MessengerUtils.shareToMessenger(this, SHARE_TO_MESSENGER_REQUEST_CODE, shareToMessengerParams);
                        }
                        
                        // UserLaunch stays when there are no thread params or the origin matches
                        // neither flow.
                        String origin = "UserLaunch";
                        if (shareContext.threadParams != null) {
                            switch (shareContext.threadParams.origin) {
                                case REPLY_FLOW:
                                    origin = "Reply";
                                    break;
                                case COMPOSE_FLOW:
                                    origin = "Compose";
                                    break;
                            }
                        }
						IMAnalytics.TrackEvent("Share-Messenger", ImmutableMap.<String, Object>of(
								"Type", getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video?"Video":"Photo",
								"Origin", origin, "LookId", currentLookModel.identifier));
                        IMAnalytics.TrackEvent(ImmutableMap.<String, Object>of(getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video ? "share_vid" : "share_pic",
                                        "FacebookMessenger"),
                                LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
                    } catch (Exception e) {
                        Log.e(TAG, "Failed starting Messenger Share activity", e);
                        showShareFailedAlert();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed creating Uri for tempFile", e);
                    showShareFailedAlert();
                }
            }
        } catch (Exception e) {

            Log.e(TAG, "Error copying captured media to temp file", e);
            showShareFailedAlert();
        }
    }

    /**
     * The error dialog has a title and an OK button but no message.
     */
    private void showShareFailedAlert() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getString(R.string.alert_error_title))
                .setPositiveButton(getString(R.string.alert_ok), null)
                .show();
    }


}
