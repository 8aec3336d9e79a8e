/*
 * Runs the main camera screen: a live preview with the current look applied, where horizontal
 * swipes cycle looks, a tap takes a snapshot and a long press records video of up to 15 seconds. A
 * capture opens MesShareActivity, and an OK result from it copies the capture to the external
 * cache and sends it to Messenger with metadata holding the current look id. The screen reads that
 * same metadata from an incoming Messenger thread and applies the named look. The recording flag,
 * the share context parsed from the intent and two stored "has captured" preference flags drive
 * which controls and hints are visible. Look setup and hints run only once the application reports
 * it is initialized; otherwise they wait for the splash screen to return.
 */
package com.ellerix.lorealparisandroid.activities;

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

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.MesShareContext;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.RecordingManager;
import com.ellerix.lorealparisandroid.datamodels.DesignerModel;
import com.ellerix.lorealparisandroid.datamodels.LookModel;
import com.ellerix.lorealparisandroid.datamodels.MesContextMetadata;
import com.ellerix.lorealparisandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import ly.count.android.api.Countly;

/**
 * Subscribes to the property tree so the look and designer labels refresh whenever the current
 * look changes.
 */
public class MesMainActivity extends LiveActivity implements PropertyTree.Subscriber {
  private String TAG = "MesMainActivity";

  private TextView lookNameTextView;
  private TextView designerNameTextView;
  private TextView friendShareTextView;
  private ImageButton toggleCameraButton;
  private TextView instructionalTextView;
  private Button captureButton;
  private LinearLayout looksButton;
  private LinearLayout calibrateButton;

  private ImageView swipeHintView;

  private TextView recordingTimerTextView;
  private Handler handler;
  private long captureStartTime;
  private Runnable captureDurationCallback;
  private boolean recording;

  /**
   * Static, so the swipe hint animates at most once per process, even across new instances of this
   * activity.
   */
  private static boolean isSwipeHintShown = false;
  /**
   * Set true only when the initial look came from Messenger thread metadata. Hiding it clears the
   * flag, so it does not come back later.
   */
  private boolean isFriendShareTextShown = false;

  /**
   * Parsed from the launching intent and replaced in onNewIntent. It supplies the thread params
   * and the picking mode used when sharing.
   */
  private MesShareContext shareContext;

  /**
   * Preference keys for whether the user has ever captured an image or a video. Until both are
   * true, the instructional text keeps appearing.
   */
  private final static String MESSENGER_USER_CAPTURE_IMAGE_KEY = "MessengerUserCaptureImage";
  private final static String MESSENGER_USER_CAPTURE_VIDEO_KEY = "MessengerUserCaptureVideo";
  private final static String SHARE_INTENT_TYPE_IMAGE = "image/*";
  private final static String SHARE_INTENT_TYPE_VIDEO = "video/*";

  /**
   * Request code passed to the Messenger SDK when this screen starts Messenger itself, rather than
   * finishing a Messenger-initiated flow.
   */
  private final static int SHARE_TO_MESSENGER_REQUEST_CODE = 1;

  private AppEventsLogger fbLogger;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before initializeUI calls setContentView, so the layout inflates with this theme.
    super.setTheme(R.style.AppTheme_TitleBarOverlay);

    shareContext = MesShareContext.fromIntent(getIntent());

    fbLogger = AppEventsLogger.newLogger(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);

    initializeUI();
    subscribeProperties();
    initGestureListeners();
    initEasterEggListener();

    // Setting up the look needs the application initialized. Otherwise the splash screen runs with
    // request code 1, and onActivityResult calls setupLookAndHints when it returns.
    if(LOrealParisAndroidApplication.getInstance().isInitialized()){
      setupLookAndHints();
    }
    else{
      startSplashActivity();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // setIntent makes later getIntent calls see the new intent; the share context and initial look
    // are then recomputed from it.
    setIntent(intent);
    shareContext = MesShareContext.fromIntent(getIntent());
    setupLookAndHints();
  }

  private void startSplashActivity(){
    Intent splashIntent = new Intent(this, MesSplashActivity.class);
    startInternalActivityForResult(splashIntent, 1);
  }

  private void setupLookAndHints(){
    setInitialLook();
    showSwipeHint();
    showFriendShareText();
  }

  @Override
  public void onValueChanged(String path, Object newVal) {
    // Handle look change
    if(path.equals("/Application/UserProfile/LooksManager/CurrentLookChanged")) {
      Log.i(TAG, "Current look changed. Updating look name");
      updateLookName();
    }
  }

  protected void subscribeProperties() {
    PropertyTree propertyTree = getPropertyTree();

    // Handle look change
    propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookChanged", this);
  }

  /**
   * Order matters: the UI switches to recording state first, the video-captured flag is stored,
   * and the manager is put into Video mode. The timer tick starts, and the recording itself starts
   * last.
   */
  private void startRecording() {
    setRecording(true);

    captureButton.setBackgroundResource(R.drawable.mes_main_capture_recording);

    if(!getUserCaptureVideo()){
      setUserCaptureVideo(true);
    }

    // A fresh Handler per recording, on the thread that handles the long click; stopRecording uses
    // this same handler to cancel the pending tick.
    handler = new Handler();

    getRecordingManager().setRecordingMode(RecordingManager.RecordingMode.Video);
    captureStartTime = System.currentTimeMillis();
    captureDurationCallback = new Runnable() {
      @Override
      public void run() {
        // Elapsed whole seconds, truncated by integer division; for example, 7900 ms gives 7.
        long currentRecordingTime = (System.currentTimeMillis() - captureStartTime) / 1000;
        // The tick reschedules itself every second until 15 seconds pass, showing e.g. "0:07 /
        // 0:15". At 15 it stops as not cancelled, so the clip goes on to sharing.
        if (currentRecordingTime < 15) {
          handler.postDelayed(captureDurationCallback, 1000);
          String timerString = String.format(Locale.US, "0:%02d / 0:%02d", currentRecordingTime %
              60, 15);
          recordingTimerTextView.setText(timerString);
        } else {
          Log.i(TAG, "CaptureActivity record timeup");
          stopRecording(false);
        }
      }
    };
    // The first tick runs immediately, so the timer reads "0:00 / 0:15" before recording starts.
    captureDurationCallback.run();

    getRecordingManager().startRecording();
  }

  private boolean isRecording(){
    return recording;
  }

  /**
   * Sets state of the app to not recording and stops recording if the recordingManager is recording.
   * If cancelled, we delete the file
   * @param isCancelled This flag determines whether we save or delete the file
   */
  private boolean stopRecording(boolean isCancelled) {
    // Returns true whenever a capture file exists after stopping, whether it was kept or deleted.
    // It returns false if the manager was not recording or the file is missing.
    boolean isRecordingSuccessful = false;
    setRecording(false);

    captureButton.setBackgroundResource(R.drawable.mes_main_capture);

    // Removing the pending tick stops it from rescheduling and calling stopRecording again when 15
    // seconds elapse.
    if (captureDurationCallback != null) {
      handler.removeCallbacks(captureDurationCallback);
    }

    // When the manager is not recording, only the UI state is reset; no file is touched and
    // nothing is logged.
    if (getRecordingManager().isRecording()) {
      getRecordingManager().stopRecording();
      File file = new File(getRecordingManager().getCapturePath());
      if (file.exists()) {
        if(isCancelled){
          file.delete();
        }
        else {
          // The duration is logged in whole seconds measured from captureStartTime.
          Countly.sharedInstance().recordEvent("Main-Record", ImmutableMap.of("Result", "Success",
              "Type", "Movie", "Duration", (System.currentTimeMillis() - captureStartTime)/1000), 1);
          startShareActivity();
        }
        isRecordingSuccessful = true;
      }
      else {
        // A missing file after stopping counts as a failed recording: it is logged to analytics
        // and the user sees an error dialog.
        Countly.sharedInstance().recordEvent("Main-Record", ImmutableMap.of("Result", "Fail",
            "Type", "Movie"), 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher)
            .setTitle(getString(R.string.alert_error_title))
            .setMessage(getString(R.string.capture_video_fail_message))
            .setPositiveButton(getString(R.string.alert_ok), null).show();
      }
    }
    return isRecordingSuccessful;
  }

  /**
   * Initializes the UI.
   */
  private void initializeUI() {
    setContentView(R.layout.activity_mes_main);
    setDisplayImage(DisplayImage.FacePaintImage);

    setupActionBar();

    //Find UI elements
    lookNameTextView = (TextView) findViewById(R.id.mesMainLookName);
    designerNameTextView = (TextView) findViewById(R.id.mesMainDesignerName);
    toggleCameraButton = (ImageButton) findViewById(R.id.toggleCameraButton);
    instructionalTextView = (TextView) findViewById(R.id.mesMainInstructionalText);
    looksButton = (LinearLayout) findViewById(R.id.mesMainLooksButtonLayout);
    captureButton = (Button) findViewById(R.id.mesMainCaptureButton);
    calibrateButton = (LinearLayout) findViewById(R.id.mesMainCalibrateButtonLayout);
    recordingTimerTextView = (TextView) findViewById(R.id.mesMainRecordingTimer);
    swipeHintView = (ImageView) findViewById(R.id.mesMainSwipHint);
    friendShareTextView = (TextView) findViewById(R.id.mesMainFriendShare);

    // Sets the visibility baseline for every control. The instruction text is then hidden so that
    // showCaptureInstructionText can fade it in after the swipe hint.
    setRecording(false);
    instructionalTextView.setVisibility(View.INVISIBLE);

    // Runs after setRecording(false), which shows the toggle button only with more than one
    // camera. A device with one camera has it hidden here as well.
    if (getCameraManager().getNumberOfCameras() == 1) {
      findViewById(R.id.toggleCameraButton).setVisibility(View.INVISIBLE);
    }

    // Fills the labels from whatever look is current now. Later look changes arrive through
    // onValueChanged.
    updateLookName();
  }

  private void showFriendShareText(){
    // Also called from setRecording(false), which restores the friend text after a recording when
    // the flag is still set.
    if(isFriendShareTextShown){
      friendShareTextView.setVisibility(View.VISIBLE);
    }
  }

  private void hideFriendShareText(){
    // Clearing the flag keeps the text hidden when later recordings end and call
    // showFriendShareText.
    if(isFriendShareTextShown){
      isFriendShareTextShown = false;
      friendShareTextView.setVisibility(View.INVISIBLE);
    }
  }

  private void showSwipeHint(){
    // First showing: fade in over 500 ms, hold for 3000 ms, fade out over 500 ms, then hide it and
    // show the instructions. Later calls go straight to the instructions.
    if(!isSwipeHintShown){
      isSwipeHintShown = true;
      swipeHintView.setVisibility(View.VISIBLE);
      swipeHintView.setAlpha(0f);
      swipeHintView.animate().setDuration(500).alpha(1f).
          setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              swipeHintView.animate().setStartDelay(3000).setDuration(500).alpha(0f)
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
    else{
      showCaptureInstructionText();
    }
  }

  private void showCaptureInstructionText(){
    // Shown while either capture flag is unset and no recording is running. For example, an image
    // captured but no video yet still shows it.
    if((!getUserCaptureImage() || !getUserCaptureVideo()) && !recording){
      instructionalTextView.setVisibility(View.VISIBLE);
      instructionalTextView.setAlpha(0f);
      instructionalTextView.animate().setDuration(500).alpha(1f);
    }
  }

  /**
   * Sets up all gesture listeners including swipe, long press and finger lift.
   */
  private void initGestureListeners() {
    initSwipeListener();

    captureButton.setLongClickable(true);
    // Returning true consumes the long press, so lifting the finger does not also fire
    // onCaptureButtonClick and take a snapshot.
    captureButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        startRecording();
        return true;
      }
    });

    // ACTION_UP during recording keeps the clip and shares it; ACTION_CANCEL discards it.
    // Returning false leaves the button's own click and long-click handling working.
    captureButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (isRecording()) {
          if (event.getAction() == MotionEvent.ACTION_UP) {
            stopRecording(false);
          } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            stopRecording(true);
          }
        }
        return false;
      }
    });
  }

  private void initEasterEggListener() {
    // The hidden gesture is only installed outside the production environment.
    if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
      View overlay = findViewById(R.id.transparentOverlay);
      overlay.setOnTouchListener(new View.OnTouchListener() {
        // These counters live in the listener instance, so the count survives between touches.
        int numberOfClicks = 0;
        long timeOfLastClick = 0;

        private void resetTimer() {
          Date date = new Date();
          // Time is kept in whole seconds, truncated.
          timeOfLastClick = date.getTime() / 1000;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Long timeOfCurrentClick;
            if (numberOfClicks == 0) {
              numberOfClicks = 1;
              resetTimer();
            } else {
              Date date = new Date();
              timeOfCurrentClick = date.getTime() / 1000;
              // Compares truncated seconds, so touches at 10.9 s and 12.1 s become 10 and 12. The
              // difference of 2 fails the test and the count restarts at 1.
              if ((timeOfCurrentClick - timeOfLastClick) < 2) {
                numberOfClicks++;
                timeOfLastClick = timeOfCurrentClick;
              } else {
                numberOfClicks = 1;
                resetTimer();
              }
            }
            // Ten quick touches open AppInfoActivity, then the count and timer reset.
            if (numberOfClicks >= 10) {
              startInternalActivity(new Intent(MesMainActivity.this, AppInfoActivity.class));
              numberOfClicks = 0;
              resetTimer();
            }
          }
          // Returning false leaves the touch unconsumed. Only ACTION_DOWN events are counted.
          return false;
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Paired with deactivateApp in onPause so the Facebook SDK sees foreground and background
    // transitions.
    AppEventsLogger.activateApp(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AppEventsLogger.deactivateApp(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stop receiving property tree notifications
    getPropertyTree().unSubscribe(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request codes: 1 is the splash screen, 3 is LooksActivity, 4 is MesShareActivity.
    switch (requestCode) {
      case 1:
        setupLookAndHints();
        break;
      case 3:
        if (resultCode == RESULT_OK) {
          Log.i(TAG, "LookActivity returned. Applying look");
          // LooksActivity returns the chosen id under "SelectedLookId". If no look matches it,
          // nothing is applied or logged.
          String lookId = data.getStringExtra("SelectedLookId");
          LookModel look = getDataModelManager().getLookById(lookId);
          if (look != null) {
            getLooksManager().applyLook(look, "User");
            AppsFlyerLib.sendTrackingWithEvent(this, "look_tried", look.identifier);

            Bundle logParameters = new Bundle();
            logParameters.putString("LookId", look.identifier);
            fbLogger.logEvent("Looks-SelectLook", logParameters);
          }
        }
        break;
      case 4:
        if(resultCode == RESULT_OK){
          // Shares whatever capture the recording manager last wrote, in its current recording
          // mode.
          shareToMessenger();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Handles the button click to toggle the camera. Offers recalibration
   */
  public void onToggleCameraButtonClick(View v) {
    Log.i(TAG, "Toggle camera button click");

    // The dialog appears only when toggleCamera returns true. The analytics label comes from the
    // facing of the camera that is now current.
    if (getCameraManager().toggleCamera()) {
      String camera = "Back camera";
      if(getCameraManager().getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
        camera = "Front camera";
      }

      final String cameraParam = camera;
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Both buttons log the toggle, with Recalibrate "1" or "0"; only the positive button opens
      // calibration.
      builder.setPositiveButton(R.string.main_toggle_camera_fit_mask_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  Countly.sharedInstance().recordEvent("Main-TouchToggleCamera",
                      ImmutableMap.of("Recalibrate", "1", "Camera", cameraParam), 1);
                  startCalibrationActivity();
                }
              }
      );

      builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Countly.sharedInstance().recordEvent("Main-TouchToggleCamera",
              ImmutableMap.of("Recalibrate", "0", "Camera", cameraParam), 1);
        }
      });

      builder.setTitle(R.string.app_name)
          .setMessage(R.string.main_camera_toggle_message)
          .setIcon(R.drawable.ic_launcher);
      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }

  // Select a random Look from available Looks as default look on app launch
  private void setRandomLook() {
    // nextInt(size) picks an index from 0 to size-1; with 5 looks, any index 0 to 4. An empty
    // catalog leaves the current look as it is.
    ArrayList<LookModel> looks = Lists.newArrayList(getDataModelManager().getLooks());
    if(looks.size() != 0) {
      int idx = new Random().nextInt(looks.size());
      LookModel newLook = looks.get(idx);
      if (newLook != null) {
        // The source string "Launch" tells this apply apart from "User" and "Reply".
        getLooksManager().applyLook(newLook, "Launch");
        AppsFlyerLib.sendTrackingWithEvent(this, "look_tried", newLook.identifier);
      }
    }
  }

  // Apply the look from the Messenger metadata, or a random look if there is none
  void setInitialLook() {
    LookModel lookToApply = null;
    // The thread metadata string is decoded to a look id. lookToApply stays null when there are no
    // params, no metadata or no matching look.
    MessengerThreadParams threadParams = shareContext.threadParams;
    if (threadParams != null && threadParams.metadata != null) {
      MesContextMetadata metadata = MesContextMetadata.metadataWithContextString(threadParams.metadata);
      lookToApply = getDataModelManager().getLookById(metadata.lookId);
    }
    if(lookToApply != null)
    {
      getLooksManager().applyLook(lookToApply, "Reply");
      AppsFlyerLib.sendTrackingWithEvent(this, "look_tried", lookToApply.identifier);
      isFriendShareTextShown = true;
    }
    else
    {
      // Apply a random look if the current look doesnt have variants
      if (!getLooksManager().getCurrentLook().hasVariants()) {
        setRandomLook();
      }

      isFriendShareTextShown = false;
    }
  }

  /**
   * Handles the button click for the looks button. Starts up the looks activity
   */
  public void onLooksButtonClick(View v) {
    Log.i(TAG, "Looks button click. Starting Looks Activity");
    Countly.sharedInstance().recordEvent("Main-LooksTapped", 1);

    // Opening the looks list hides the friend-share text for good.
    hideFriendShareText();
    startLooksActivity();
  }

  /**
   * Handles the button click for the camera button. Captures a still image unless a video is
   * being recorded.
   */
  public void onCaptureButtonClick(View v) {
    Log.i(TAG, "Capture button click. Taking snapshot");

    // Handle capture still image
    if (!recording) {
      if(!getUserCaptureImage()){
        setUserCaptureImage(true);
      }

      getRecordingManager().setRecordingMode(RecordingManager.RecordingMode.Snapshot);

      // The snapshot is taken off the UI thread, and analytics are recorded there too.
      // onPostExecute then runs on the UI thread to open sharing or show the error.
      new AsyncTask<Void, Void, Void>() {
        boolean succeeded = false;

        @Override
        protected Void doInBackground(Void... params) {
          succeeded = getRecordingManager().takeSnapshot() != null;

          if(succeeded){
            Countly.sharedInstance().recordEvent("Main-Record", ImmutableMap.of("Result",
                "Success", "Type", "Picture"), 1);
          }
          else{
            Countly.sharedInstance().recordEvent("Main-Record", ImmutableMap.of("Result",
                "Fail", "Type", "Picture"), 1);
          }

          return null;
        }

        @Override
        protected void onPostExecute(Void v) {
          if (succeeded) {
            Log.i(TAG, "Snapshot succeeded. Starting share activity");
            startShareActivity();
          } else {
            Log.e(TAG, "Snapshot failed.");
            AlertDialog.Builder builder = new AlertDialog.Builder(MesMainActivity.this);
            builder.setIcon(R.drawable.ic_launcher)
                .setTitle(getString(R.string.alert_error_title))
                .setMessage(getString(R.string.capture_picture_fail_message))
                .setPositiveButton(getString(R.string.alert_ok), null).show();
          }
        }
      }.execute();
    }
  }

  /**
   * Handles the button click for the calibrate button. Starts up the calibration activity
   */
  public void onCalibrateButtonClick(View v) {
    Countly.sharedInstance().recordEvent("Main-CalibrateTapped", 1);
    startCalibrationActivity();
  }

  /**
   * Styles the action bar
   */
  private void setupActionBar() {
    // Inflated without a parent and installed as the action bar's custom view. If there is no
    // action bar, it is simply discarded.
    ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
        R.layout.layout_mes_main_action_bar,
        null);


    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowCustomEnabled(true);

      actionBar.setCustomView(actionBarLayout);
    }
  }

  /**
   * Updates the look and designer name
   */
  private void updateLookName() {
    Log.i(TAG, "Updating look name");
    UserLook currentLook = getLooksManager().getCurrentLook();

    String lookName;
    // The name is upper-cased in the default locale; a null name falls back to the empty-look
    // placeholder string.
    if (currentLook.getName() != null) {
      lookName = currentLook.getName()
          .toUpperCase(Locale.getDefault());
    } else {
      lookName = getResources().getString(R.string.try_it_on_empty_look_name);
    }

    String designerName;
    // Falls back to the company name when there is no inner look, no designer or no designer name.
    if (currentLook.getInnerLook() != null) {
      DesignerModel designer = currentLook
          .getInnerLook().designer;
      if (designer != null && designer.name != null) {
        designerName = designer.name.toUpperCase(Locale.getDefault());
      } else {
        designerName = getResources().getString(R.string.company_name);
      }
    } else {
      designerName = getResources().getString(R.string.company_name);
    }

    // The designer name is inserted into the template, and the whole result is upper-cased again.
    String designerFullText = getResources().getString(R.string.try_it_on_designer_name,
        designerName).toUpperCase(Locale.getDefault());
    designerNameTextView.setText(designerFullText);
    designerNameTextView.setVisibility(View.VISIBLE);
    lookNameTextView.setText(lookName);
  }

  /**
   * Starts up the face calibration activity
   */
  private void startCalibrationActivity() {
    startInternalActivity(new Intent(this,
        CalibrationActivity.class));
  }

  /**
   * Starts up the looks activity
   */
  private void startLooksActivity() {
    startInternalActivityForResult(new Intent(this, LooksActivity.class), 3);
  }

  /**
   * Starts up the share activity
   */
  private void startShareActivity() {
    startInternalActivityForResult(new Intent(this,
        MesShareActivity.class), 4);
  }

  /**
   * Hides the swipe hint
   */
  private void hideSwipeHint(){
    // GONE rather than INVISIBLE, so the hint stops taking layout space.
    swipeHintView.setVisibility(View.GONE);
  }

  /**
   * Sets the state of recording and updates the UI
   * @param isRecording State to set the recording state
   */
  private void setRecording(boolean isRecording){
    // Central visibility switch: recording hides every control except the timer and capture
    // button. Ending it restores them.
    recording = isRecording;

    if(recording){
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
    else{
      lookNameTextView.setVisibility(View.VISIBLE);
      designerNameTextView.setVisibility(View.VISIBLE);
      // Uses the same single-camera rule as initializeUI, so the toggle button stays hidden on
      // devices with one camera.
      toggleCameraButton.setVisibility(getCameraManager().getNumberOfCameras() == 1 ?
          View.INVISIBLE : View.VISIBLE);
      looksButton.setVisibility(View.VISIBLE);
      recordingTimerTextView.setVisibility(View.INVISIBLE);
      calibrateButton.setVisibility(View.VISIBLE);
      showFriendShareText();

      // This only ever shows the text. Once both flags are set it stays hidden, because entering
      // recording or initializeUI had already hidden it.
      if(!getUserCaptureImage() || !getUserCaptureVideo()){
        instructionalTextView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Swipe behavior: Look forward
   */
  protected void onSwipeLeft() {
    // The look id logged afterwards is that of the newly applied look.
    selectNextLookWithOffset(1);

    Countly.sharedInstance().recordEvent("Main-SwipeNewLook", ImmutableMap.of("Direction", "Left",
        "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier), 1);

    Bundle logParameters = new Bundle();
    logParameters.putString("Direction", "Left");
    logParameters.putString("LookId", getLooksManager().getCurrentLook().getInnerLook().identifier);
    fbLogger.logEvent("Main-SwipeNewLook", logParameters);
  }

  /**
   * Swipe behavior: Look back
   */
  protected void onSwipeRight() {
    selectNextLookWithOffset(-1);

    Countly.sharedInstance().recordEvent("Main-SwipeNewLook", ImmutableMap.of("Direction", "Right",
        "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier), 1);

    Bundle logParameters = new Bundle();
    logParameters.putString("Direction", "Right");
    logParameters.putString("LookId", getLooksManager().getCurrentLook().getInnerLook().identifier);
    fbLogger.logEvent("Main-SwipeNewLook", logParameters);
  }

  /**
   * Selects the next look based on an offset
   * @param offset Offset from the current look
   */
  private void selectNextLookWithOffset(int offset){
    hideSwipeHint();
    hideFriendShareText();

    ArrayList<LookModel> looks = Lists.newArrayList(getDataModelManager().getLooks());

    LookModel curLookModel = getLooksManager().getCurrentLook().getInnerLook();
    // Adding the size keeps the sum non-negative before the modulo. With 5 looks: index 0 and
    // offset -1 gives 4 (wraps to the last look). A current look missing from the list (index -1)
    // with offset 1 gives 0, and with offset -1 gives 3.
    int idx = looks.indexOf(curLookModel);

    idx = (looks.size() + idx + offset) % looks.size();
    LookModel newLook = looks.get(idx);
    if (newLook != null) {
      getLooksManager().applyLook(newLook, "User");
      AppsFlyerLib.sendTrackingWithEvent(this, "look_tried", newLook.identifier);
    }
  }

  /**
   * Initializes the swipe listener
   */
  private void initSwipeListener(){
    // Horizontal swipes on the live image change looks; vertical swipes are ignored.
    liveImageView.setOnTouchListener(new OnSwipeTouchListener(this) {
      public void onSwipeRight() {
        MesMainActivity.this.onSwipeRight();
      }

      public void onSwipeLeft() {
        MesMainActivity.this.onSwipeLeft();
      }

      public void onSwipeBottom() {
      }

      public void onSwipeTop() {
      }
    });
  }

  /**
   * Get the flag indicating whether the user has already captured an image
   * @return Whether the user has already captured an image
   */
  private boolean getUserCaptureImage(){
    // Defaults to false until the first capture stores true.
    return PreferenceManager.getDefaultSharedPreferences(this).
        getBoolean(MESSENGER_USER_CAPTURE_IMAGE_KEY, false);
  }

  /**
   * Get the flag indicating whether the user has already captured a video
   * @return Whether the user has already captured a video
   */
  private boolean getUserCaptureVideo(){
    return PreferenceManager.getDefaultSharedPreferences(this).
        getBoolean(MESSENGER_USER_CAPTURE_VIDEO_KEY, false);
  }

  /**
   * Set the flag indicating whether the user has already captured an image
   * @param value Whether the user has already captured an image
   */
  private void setUserCaptureImage(boolean value){
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean(MESSENGER_USER_CAPTURE_IMAGE_KEY, value);
    // apply updates the in-memory preferences at once and writes to disk in the background, so the
    // getters see the new value immediately.
    editor.apply();
  }

  /**
   * Set the flag indicating whether the user has already captured a video
   * @param value Whether the user has already captured a video
   */
  private void setUserCaptureVideo(boolean value){
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean(MESSENGER_USER_CAPTURE_VIDEO_KEY, value);
    editor.apply();
  }

  /**
   * Gets the filename of the temporary external cache file being captured
   * @return The temporary external cache file
   */
  private File getExternalCacheFilename() {
    // The timestamp has one-second resolution, and the prefix and extension follow the current
    // recording mode. The mode must still match the capture when this is called.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    File file;
    if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
      file = new File(getExternalCacheDir(), "VID_" + timeStamp +".mp4");
    } else {
      file = new File(getExternalCacheDir(), "IMG_" + timeStamp +".jpg");
    }
    return file;
  }

  /**
   * Shares the latest capture to Messenger
   */
  private void shareToMessenger(){
    File tmpFile = getExternalCacheFilename();
    Log.i(TAG, "External cache filename is " + tmpFile.getAbsolutePath());
    // A leftover file with the same name is deleted so the copy starts fresh.
    if(tmpFile.exists()) {
      Log.i(TAG, "External cache file exists. Deleting");
      tmpFile.delete();
    }

    // Reads the manager's latest capture path. If that file is missing, nothing is shared and no
    // error is logged.
    File capturedMedia = new File(getRecordingManager().getCapturePath());
    boolean capturedMediaExists = capturedMedia.exists();

    try {
      if(capturedMediaExists) {
        Log.i(TAG, "Copying captured media to temp external cache");
        Files.copy(capturedMedia, tmpFile);
        Log.i(TAG, "Copying captured media successful");

        // Create Uri to pass to Messenger
        try {
          Uri uri = Uri.fromFile(tmpFile);

          try {
            LookModel currentLook = getLooksManager().getCurrentLook().getInnerLook();

            // Create Messenger metadata
            MesContextMetadata metadata = MesContextMetadata.metadataWithLookId(currentLook.identifier);

            // Determine media type to pass to Messenger
            String mediaType ;
            if (getRecordingManager().getRecordingMode() ==
                RecordingManager.RecordingMode.Snapshot) {
              mediaType = MesMainActivity.SHARE_INTENT_TYPE_IMAGE;
            }
            else {
              mediaType = MesMainActivity.SHARE_INTENT_TYPE_VIDEO;
            }

            ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri,
                mediaType).setMetaData(metadata.metadataString()).build();

            // In picking mode this screen was opened by Messenger, so the result is returned to
            // it. Otherwise Messenger is started with SHARE_TO_MESSENGER_REQUEST_CODE.
            if (shareContext.picking) {
              MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
            } else {
              MessengerUtils.shareToMessenger(this, SHARE_TO_MESSENGER_REQUEST_CODE, shareToMessengerParams);
            }

            // Defaults to "UserLaunch" when not opened from a Messenger thread. Thread origins
            // other than reply and compose keep that default.
            String origin = "UserLaunch";
            if (shareContext.threadParams != null) {
              switch (shareContext.threadParams.origin) {
                case REPLY_FLOW:
                  origin = "Reply";
                  break;
                case COMPOSE_FLOW:
                  origin = "Compose";
                  break;
                default:
                  break;
              }
            }

            Countly.sharedInstance().recordEvent("Share-Messenger", ImmutableMap.of("Type",
                (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) ?
                    "Video" : "Photo",
                "Origin", origin, "LookId", currentLook.identifier), 1);

            AppsFlyerLib.sendTrackingWithEvent(this,
                getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video ?
                    "share_vid" : "share_pic", "FacebookMessenger");

            Bundle logParameters = new Bundle();
            logParameters.putString("Type",
                (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) ?
                    "Video" : "Photo");
            logParameters.putString("Origin", origin);
            logParameters.putString("LookId", currentLook.identifier);
            fbLogger.logEvent("Share-Messenger", logParameters);
          } catch (Exception e) {
            Log.e(TAG, "Failed starting Messenger Share activity", e);
          }
        } catch (Exception e) {
          Log.e(TAG, "Failed creating Uri for tempFile", e);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error copying captured media to temp file", e);
    }
  }
}
