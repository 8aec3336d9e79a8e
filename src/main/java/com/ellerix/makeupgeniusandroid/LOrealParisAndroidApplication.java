/*
 * Acts as the process-wide Application object that builds and owns the app's managers and connects
 * the camera to the face paint engine. onCreate constructs the property tree, camera, face paint,
 * profile, repository and analytics objects and subscribes to property tree keys. backgroundInit
 * then seeds the download cache, refreshes the data model, registers for push, extracts model
 * assets and starts face painting, and foregroundInit starts the camera preview and marks the app
 * initialized. Each camera frame reaches onNewFrame and is rotated and flipped before it goes to
 * the face paint manager. Property tree events for data refresh and look changes rebuild product
 * definitions and the applied look on AsyncTask threads.
 */
package com.ellerix.makeupgeniusandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.raldabex.core.PrimoScan;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.ellerix.appsflyeranalyticsengineandroid.AppsFlyerAnalyticsEngine;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.countlyanalyticsengineandroid.CountlyAnalyticsEngine;
import com.ellerix.facebookanalyticsengineandroid.FacebookAnalyticsEngine;
import com.ellerix.facepaintsdk.FacePaintManagerInternal;
import com.ellerix.factoricsanalyticsengineandroid.FactoricsAnalyticsEngine;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.activities.TryItOnActivity;
import com.ellerix.makeupgeniusandroid.datamodels.AppActionManager;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.LOrealModelDataDownloader;
import com.ellerix.makeupgeniusandroid.datamodels.MonolithicModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.datamodels.RenderOverrideModel;
import com.ellerix.makeupgeniusandroid.repositories.RepositoryManager;
import com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository.GsonModelRepositoryManager;
import com.ellerix.makeupgeniusandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.makeupgeniusandroid.userprofile.FacebookManager;
import com.ellerix.makeupgeniusandroid.userprofile.FavoritesManager;
import com.ellerix.makeupgeniusandroid.userprofile.LooksManager;
import com.ellerix.makeupgeniusandroid.userprofile.MakeupRecorder;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;
import com.ellerix.makeupgeniusandroid.userprofile.UserProfileManager;
import com.ellerix.makeupgeniusandroid.userprofile.WeiboManager;
import com.ellerix.miscutilsandroid.AssetHelpers;
import com.ellerix.miscutilsandroid.CameraManager;
import com.ellerix.miscutilsandroid.LogCatCollector;
import com.ellerix.miscutilsandroid.PathHelpers;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;
import com.fenbenor.primo.gcm.GcmListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives preview frames and camera errors through the CameraManager callbacks and push events
 * through GcmListener; the static instance is the handle other code uses to reach the managers
 * built in onCreate.
 */
public final class LOrealParisAndroidApplication extends Application implements CameraManager.NewFrameCallback, CameraManager.ErrorCallback, GcmListener {
    public static final int CAMERA_GPS_PERMISSION_REQUEST_CODE = 0;
    public static final int MICROPHONE_PERMISSION_REQUEST_CODE = 1;

    /**
     * Preference key holding the text of the seed version asset that was last used to seed the
     * download cache.
     */
    private static final String SEEDED_CACHE_VERSION_KEY = "SeededCacheVersionKey";
    /**
     * Preference key for the chosen country code; getCountryCode reads it unless the flavor fixes
     * the code.
     */
    private static final String COUNTRY_CODE_KEY = "CountryCodeKey";

    /**
     * Asset folder that initAssets extracts into the cache directory and that getTrackingModelPath
     * searches for the tracking model.
     */
    private static final String MODELS_ASSET_FOLDER_NAME = "Models";

    private static final String TAG = "LOPApplication";

    /**
     * Set in onCreate, so it stays null until the framework has created the application.
     */
    private static LOrealParisAndroidApplication instance = null;

    public static LOrealParisAndroidApplication getInstance()
    {
        return instance;
    }

    /**
     * Passed to the FacePaintManagerInternal constructor in onCreate.
     */
    private static final String FPSDKLIC = "YOUR_FACEPAINT_LICENSE_KEY"; // Put your Face Paint license string here

    private RepositoryManager repoManager;

    private DataModelManager dataModelManager;
    private CameraManager cameraManager;
    private FacePaintManagerInternal facePaintManager;
    /**
     * onCreate subscribes to keys of this tree; each subscriber below receives the key and the
     * value that was set.
     */
    private PropertyTree propertyTree;
    private PushNotificationManager pushNotificationManager;
    private DeepLinkingHandler deepLinkingHandler;
    private Reachability reachability;
    private RecordingManager recordingManager;
    private UserProfileManager userProfileManager;
    private AppActionManager appActionManager;
    private MakeupRecorder makeupRecorder;

    /**
     * Set only by foregroundInit, after the camera preview has started.
     */
    private boolean initialized = false;

    /**
     * -1 marks the rotation as not yet computed; getDisplayRotation fills it in degrees.
     */
    private int displayRotation = -1;


    /**
     * Created lazily by getSocialNetworkManager and replaced when the country code calls for the
     * other network.
     */
    private AbstractSocialNetworkManager socialNetworkManager;



    public FacePaintManagerInternal getFacePaintManager() {
        return facePaintManager;
    }

    private AppsFlyerAnalyticsEngine appsFlyerAnalyticsEngine;
    public AppsFlyerAnalyticsEngine getAppsFlyerAnalyticsEngine() {
        return this.appsFlyerAnalyticsEngine;
    }

    private CountlyAnalyticsEngine countlyAnalyticsEngine;
    public CountlyAnalyticsEngine getCountlyAnalyticsEngine() {
        return this.countlyAnalyticsEngine;
    }

    private FactoricsAnalyticsEngine factoricsAnalyticsEngine;
    public FactoricsAnalyticsEngine getFactoricsAnalyticsEngine() { return this.factoricsAnalyticsEngine; }

    private FacebookAnalyticsEngine facebookAnalyticsEngine;
    public FacebookAnalyticsEngine getFacebookAnalyticsEngine() { return this.facebookAnalyticsEngine; }

    /**
     * onFatalError uses this as the dialog context when it is set.
     */
    private TryItOnActivity tryItOnActivity;

    private PrimoScan primoscan;

    /**
     * Runs the longer startup steps in a fixed order and lets any failure propagate to the caller.
     * Assets must be extracted before the face paint manager starts, because getTrackingModelPath
     * builds the model path inside the extracted folder.
     */
    public void backgroundInit() throws Exception {

        seedCache();

        // The country code can still be null here if none has been saved yet.
        dataModelManager.refresh(this.getCountryCode());

        registerPushNotification();

        initAssets();

        initFacePaintManager();
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    @SuppressLint("NewApi")
    private int calcMaxResolutionForDevice() {
        // Pixel counts offered as maximum capture resolutions; the chosen one goes into
        // CameraSettings.maxResolutionInPixels.
        int CIF = 101376;
        int VGA = 307200;

        // NUM cores
        int numCores = Runtime.getRuntime().availableProcessors();

        // RAM
        int ramInMb = 0;
        // The first line of /proc/meminfo gives total memory in kB; e.g. "MemTotal: 2048000 kB"
        // splits on spaces and colons into MemTotal, 2048000 and kB, giving 2048000/1024 = 2000
        // MB. Any failure leaves ramInMb at 0, which only removes this test from the choice below.
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            reader.close();

            String[] tokens = load.split("[\\s:]+");
            ramInMb = Integer.parseInt(tokens[1])/1024;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // BOGOMIPS
        float m_bogoMipsSpeed = 0.0f;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
            // Stops at the first line whose first token is BogoMIPS and takes its last token, so
            // "BogoMIPS : 38.40" yields 38.40; if no such line exists the speed stays 0.
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                String[] tokens = line.split("[\\s:]+");

                if (tokens.length <= 1)
                {
                    continue;
                }

                if ("BogoMIPS".equals(tokens[0]))
                {
                    m_bogoMipsSpeed = Float.parseFloat(tokens[tokens.length-1]);
                    break;
                }
            }
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Cpu frequency
        float maxFreqMhz = 0.0f;
        try {
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String line = reader.readLine();
            // The file holds kHz, so 1800000 becomes 1800 MHz.
            maxFreqMhz = Float.parseFloat(line) / 1000.0f;
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Screen resolution
        Point deviceDisplaySize = new Point();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize exists only from API 13; older releases use the separate width and
        // height getters.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            wm.getDefaultDisplay().getSize(deviceDisplaySize);
        } else {
            // Code for old devices
            deviceDisplaySize.x = wm.getDefaultDisplay().getWidth();
            deviceDisplaySize.y = wm.getDefaultDisplay().getHeight();
        }

        int resolution = 0;

        // This determines which resolution we try to capture in:
        // VGA for capable devices or large screens, CIF otherwise
        if (m_bogoMipsSpeed > 1800.0f
                || maxFreqMhz > 1500.0f
                || numCores > 2
                || ramInMb > 1500
                || deviceDisplaySize.x * deviceDisplaySize.y >= 2073600)
        {
            // Passing any single test is enough, e.g. a device with more than two cores gets VGA
            // even if every /proc and /sys read failed.
            resolution = VGA;
        } else {
            resolution = CIF;
        }

        return resolution;
    }


    /**
     * Degrees the preview frame must turn to match the screen. The front camera adds the display
     * rotation and the back camera subtracts it: with camera orientation 270 and display rotation
     * 90, front gives (270+90)%360 = 0 and back gives (270-90+360)%360 = 180. The +360 keeps the
     * back camera sum non-negative, e.g. camera 90 and display 270 gives 180 rather than -180.
     */
    private int calcSampleRotation() {
        int cameraRotation = getCameraRotation();
        int displayRotation = getDisplayRotation();

        int sampleRotation = 0;
        if (cameraManager.getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            sampleRotation = (cameraRotation + displayRotation) % 360;
        } else {
            sampleRotation = (cameraRotation - displayRotation + 360) % 360;
        }

        return sampleRotation;
    }

    /**
     * A thrown exception from the camera start leaves initialized false.
     */
    public void foregroundInit() throws Exception {

        initializeCameraManager();

        this.initialized = true;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    private int getCameraRotation() {
        return cameraManager.getCurrentCameraInfo().orientation;
    }

    /**
     * Calls calcMaxResolutionForDevice, so building the settings reads /proc and /sys files during
     * onCreate.
     */
    private CameraManager.CameraSettings getCameraSettings() {
        CameraManager.CameraSettings settings = new CameraManager.CameraSettings();
        settings.maxResolutionInPixels = calcMaxResolutionForDevice();
        settings.frameRate = 30;

        return settings;
    }

    /**
     * The Messenger flavor always reports US; other flavors return the stored code, or null when
     * none has been saved.
     */
    public String getCountryCode() {
        if (LOrealParisAndroidConstants.APP_FLAVOR ==  LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger) {
            return "US";
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            return preferences.getString(COUNTRY_CODE_KEY, null);
        }
    }


    public DataModelManager getDataModelManager() {
        return dataModelManager;
    }

    public AppActionManager getAppActionManager() {
        return appActionManager;
    }

    public MakeupRecorder getMakeupRecorder() {
        return makeupRecorder;
    }

    public DeepLinkingHandler getDeepLinkingHandler() {return deepLinkingHandler;}

    /**
     * Turns the display rotation constant (0 to 3) into degrees, e.g. 1 becomes 90. The value is
     * computed on the first call and kept in the field, so every later frame reuses it.
     */
    private int getDisplayRotation() {
        if (displayRotation == -1) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            // On emulators, rotation will have a 1 subtracted from it.
            if (android.os.Build.FINGERPRINT.contains("vbox")) {
                // Emulator
                displayRotation = (display.getRotation() - 1) * 90;
            } else {
                // Regular device
                displayRotation = display.getRotation() * 90;
            }

        }

        return displayRotation;
    }

    public FavoritesManager getFavoritesManager() {
        return this.userProfileManager.getFavoritesManager();
    }

    public LooksManager getLooksManager() {
        return this.userProfileManager.getLooksManager();
    }

    public PropertyTree getPropertyTree() {
        return propertyTree;
    }

    public Reachability getReachability() {
        return reachability;
    }

    public RecordingManager getRecordingManager() {
        return recordingManager;
    }

    /**
     * Keeps the current manager while its type fits the country: CN needs a WeiboManager and any
     * other code a FacebookManager, so a country change replaces it. With no country set the
     * manager is dropped and null is returned.
     */
    public AbstractSocialNetworkManager getSocialNetworkManager() {


        if (this.isCountryCodeSet()) {
            if ("CN".equals(getCountryCode())) {
                // China
                if (!(socialNetworkManager instanceof WeiboManager)) {
                    socialNetworkManager = new WeiboManager(this, LOrealParisAndroidConstants.WEIBO_APP_ID);
                }
            } else {
                if (!(socialNetworkManager instanceof FacebookManager)) {
                    socialNetworkManager = new FacebookManager(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);
                }
            }
        } else {
            socialNetworkManager = null;
        }

        return socialNetworkManager;
    }

    /**
     * Returns the cache path where initAssets places the first .imbin file listed in the Models
     * assets, joined as cacheDir, Models, file name, so the file is there only after extraction.
     * Returns an empty string when no such asset exists or listing throws.
     */
    private String getTrackingModelPath() {
        String path = "";

        try {

            AssetManager asm = this.getResources().getAssets();
            String resourcePath = MODELS_ASSET_FOLDER_NAME;

            String[] files = asm.list(resourcePath);

            for(String fileName : files) {
                if(fileName.endsWith(".imbin")) {
                    path = PathHelpers.combine(PathHelpers.combine(getCacheDir().getAbsolutePath(), resourcePath), fileName);
                    break;
                }
            }

        } catch(IOException ex) {
            ex.printStackTrace();
        }

        return path;
    }

    public UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }

    /**
     * Unregisters every engine first, so IMAnalytics holds exactly these four afterwards. The
     * Countly engine gets the current country code, which may be null until setCountryCode runs.
     */
    private void initAnalytics() {
        IMAnalytics.UnRegisterAllEngines();

        countlyAnalyticsEngine = new CountlyAnalyticsEngine(this, LOrealParisAndroidConstants.COUNTLY_HOST, LOrealParisAndroidConstants.COUNTLY_APP_KEY);
        countlyAnalyticsEngine.SetCountryCode(this.getCountryCode());

        IMAnalytics.RegisterEngine(countlyAnalyticsEngine);

        appsFlyerAnalyticsEngine = new AppsFlyerAnalyticsEngine(this.getApplicationContext(), LOrealParisAndroidConstants.APPSFLYER_DEVKEY);
        IMAnalytics.RegisterEngine(appsFlyerAnalyticsEngine);

        factoricsAnalyticsEngine = new FactoricsAnalyticsEngine(this, LOrealParisAndroidConstants.GOOGLE_CLOUD_MESSAGING_SENDER_ID, R.drawable.ic_push, this);
        IMAnalytics.RegisterEngine(factoricsAnalyticsEngine);

        facebookAnalyticsEngine = new FacebookAnalyticsEngine(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);
        IMAnalytics.RegisterEngine(facebookAnalyticsEngine);
    }

    /**
     * Clears the Models output folder in the cache directory and extracts the assets again on
     * every call; a failure is logged and rethrown with the localized splash error text, keeping
     * the cause.
     */
    private void initAssets() throws Exception {

        try {
            Log.d(TAG, "initAssets start");
            AssetHelpers.cleanupAssetOutputFolder(MODELS_ASSET_FOLDER_NAME, this.getCacheDir(), this.getAssets());
            AssetHelpers.extractAssetsRecursive(MODELS_ASSET_FOLDER_NAME, this.getCacheDir(), this.getAssets(), false);
            Log.d(TAG, "initAssets end");

        } catch(Exception ex) {
            Log.e(TAG, "Failed to extract assets", ex);
            throw new Exception(this.getResources().getString(R.string.splash_extracting_failed), ex);
        }
    }

    /**
     * Throttling and the tracking model are set before start, and the model path depends on
     * initAssets having run. Failures are rethrown with the same splash error text as asset
     * extraction.
     */
    private void initFacePaintManager() throws Exception {
        try {
            Log.d(TAG, "initFacePaintManager start");
            facePaintManager.setThrottleInput(true);
            facePaintManager.setTrackingModel(getTrackingModelPath());
            facePaintManager.start();
            Log.d(TAG, "initFacePaintManager end");

        } catch(Exception ex) {
            Log.e(TAG, "Failed to initialize face paint manager", ex);
            throw new Exception(this.getResources().getString(R.string.splash_extracting_failed), ex);
        }
    }

    /**
     * Throws when the device reports no cameras; otherwise it prefers the front camera and falls
     * back to the back one. Once previewing starts, frames arrive in onNewFrame.
     */
    private void initializeCameraManager() throws Exception {

        CameraManager cmgr = this.getCameraManager();

        if (cmgr.getNumberOfCameras() == 0) {
            Log.e(TAG, "Device has no cameras");
            throw new Exception("Your device has no cameras. This application requires that your device have at least one camera");
        }


        int desiredCameraDirection = Camera.CameraInfo.CAMERA_FACING_FRONT;

        if (!cmgr.hasCameraFacingDirection(desiredCameraDirection)) {
            desiredCameraDirection = Camera.CameraInfo.CAMERA_FACING_BACK;
        }


        cmgr.startPreviewing(desiredCameraDirection);
    }

    /**
     * True only for a non-null, non-empty code; the Messenger flavor therefore always counts as
     * set.
     */
    public boolean isCountryCodeSet() {

        return !Strings.isNullOrEmpty(this.getCountryCode());
    }

    /**
     * Crash reporting is registered before super.onCreate and before any other object is built.
     * Construction order matters: the property tree must exist before subscribeProperties, the
     * face paint manager before the recording manager that receives it, and the repository manager
     * before the two managers built on it.
     */
    @Override
    public void onCreate() {

        setupCrashReporting();

        super.onCreate();

        instance = this;

        propertyTree = new PropertyTree();

        reachability = new Reachability(this, LOrealParisAndroidConstants.REACHABILITY_URL, 5000);

        facePaintManager = new FacePaintManagerInternal(FPSDKLIC);

        cameraManager = new CameraManager(this, this, this.getCameraSettings());

        recordingManager = new RecordingManager(facePaintManager);

        this.userProfileManager = new UserProfileManager(this);
        this.pushNotificationManager = new PushNotificationManager();

        this.deepLinkingHandler = new DeepLinkingHandler();

        subscribeProperties();

        propertyTree.set("/Activities/TryItOn/FirstShow", true);

        repoManager = new GsonModelRepositoryManager(LOrealParisAndroidConstants.WEB_SERVICES_BASE_URL.toString(), LOrealParisAndroidConstants.APP_ACTION_BASE_URL.toString(), LOrealParisAndroidConstants.BRAND_CODE);
        dataModelManager = new DataModelManager(repoManager);
        appActionManager = new AppActionManager(repoManager);

        makeupRecorder = new MakeupRecorder();

        // Four download threads, three retries and a 10 second timeout are set before
        // CachedHttpDownloader.init; seedCache later relies on this init having run.
        CachedHttpDownloader.NUM_DOWNLOAD_THREADS = 4;
        CachedHttpDownloader.MAX_RETRIES = 3;
        CachedHttpDownloader.TIME_OUT_MS = 10000;
        CachedHttpDownloader.init(this);

        // Runs last; setCountryCode and the analytics getters need the engines it creates.
        initAnalytics();
    }

    @Override
    public void onDeleteMessageReceived(Intent intent) {
    }

    /**
     * The dialog uses the try-it-on activity as context when one is registered, otherwise the
     * application. It cannot be cancelled, and dismissing it by any means ends the process.
     */
    @Override
    public void onFatalError() {
        Context dialogContext = (tryItOnActivity != null) ? tryItOnActivity : this;
        AlertDialog dialog = new AlertDialog.Builder(dialogContext)
                .setTitle(R.string.app_name)
                .setMessage(R.string.app_camera_fatal_error_message)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        dialog.show();
    }

    @Override
    public void onGcmRegistrationIdReceived(String gcmRegistrationId) {
        Log.d(TAG, "onGcmRegistrationIdReceived");
        // The registration id is handed to the push notification manager as soon as it arrives.
        this.pushNotificationManager.setGoogleRegistrationId(gcmRegistrationId);
    }

    @Override
    public void onMessageReceived(Intent intent) {
    }

    @Override
    public void onNewFrame(byte[] data, Camera.Size previewSize, int previewFormat) {
        // Pass the camera frame on to the face paint manager


        int rotation = calcSampleRotation();

        boolean hFlip = (cameraManager.getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

        facePaintManager.processVideoSample(data,
                previewSize,
                previewFormat,
                rotation,
                hFlip);
    }

    @Override
    public boolean onPrimoMessageReceived(Intent intent, String notification, String PRI, String LID)
    {

        return false;
    }

    @Override
    public void onSendErrorMessageReceived(Intent intent) {
    }

    /**
     * Called from backgroundInit; the registration id is delivered separately to
     * onGcmRegistrationIdReceived.
     */
    public void registerPushNotification()
    {
        this.pushNotificationManager.register();
    }


    /**
     * Seeds the download cache from the Seed assets only when the bundled seedVersion.txt text
     * differs from the stored one, which includes the first launch when nothing is stored. The
     * version is saved only after seeding returns, so an exception skips the save and seeding is
     * tried again on the next launch; all exceptions are caught and printed.
     */
    private void seedCache() {
        try {
            Log.d(TAG, "seedCache start");
            InputStream inputStream = getAssets().open("Seed/seedVersion.txt");
            String check = CharStreams.toString(new InputStreamReader(inputStream));
            inputStream.close();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            String alreadySeeded = preferences.getString(SEEDED_CACHE_VERSION_KEY, null);
            if (!check.equals(alreadySeeded)) {
                Log.d(TAG, "Seeding cache!");
                CachedHttpDownloader.seedCache("Seed", "seedList.txt");

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(SEEDED_CACHE_VERSION_KEY, check);
                editor.apply();
            }

            Log.d(TAG, "seedCache end");


        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * commit writes synchronously, so getCountryCode sees the new value as soon as this returns.
     * The Countly engine is updated as well, which requires onCreate to have run initAnalytics.
     */
    @SuppressLint("CommitPrefEdits")
    public void setCountryCode(String countryCode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(COUNTRY_CODE_KEY, countryCode);
        edit.commit();

        countlyAnalyticsEngine.SetCountryCode(countryCode);
    }

    /**
     * Crashes are uploaded without asking, with the collected logcat text as description; if
     * collecting it throws a RuntimeException the description is null.
     */
    private void setupCrashReporting() {
        CrashManager.register(this, LOrealParisAndroidConstants.HOCKEYAPP_URL, LOrealParisAndroidConstants.HOCKEYAPP_APP_ID, new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }

            @Override
            public String getDescription() {
                String logcat = null;

                try {
                    logcat = LogCatCollector.collectLogCat(null);
                } catch (RuntimeException ex) {
                    // Do nothing
                }

                return logcat;
            }
        });
    }

    /**
     * Both look change keys share one subscriber; each event rebuilds the whole current look on an
     * AsyncTask and hands it to the face paint manager as JSON.
     */
    private void subscribeCurrentLookChange() {
        PropertyTree.Subscriber subscriber = new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String key, Object val) {


                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        UserLook currentLook = LOrealParisAndroidApplication.this.userProfileManager.getLooksManager().getCurrentLook();

                        Map<String, String> productToRegionMap = new HashMap<String, String>();


                        // Only pro looks supply region overrides; in other looks every product
                        // gets an empty regionID.
                        if (currentLook.isProLook()) {


                            if (currentLook.getInnerLook().renderOverrides != null) {



                                // If a product appears in two overrides, the later region wins.
                                for(RenderOverrideModel renderOverride : currentLook.getInnerLook().renderOverrides) {

                                    productToRegionMap.put(renderOverride.productId, renderOverride.regionId);
                                }
                            }
                        }


                        Iterable<ProductVariantModel> variants = currentLook.getProductVariants();

                        JSONArray productRegionPairs = new JSONArray();


                        for (ProductVariantModel variant : variants) {


                            if (variant.renderParameters == null) {
                                android.util.Log.e(TAG, "Looks object contained a null set of render parameters");
                                continue;
                            }

                            // Each render parameter is parsed as JSON and must hold an ID; one
                            // that fails is printed and skipped while the rest continue. With an
                            // override P1 to R3 and parameters with IDs P1 and P2, the pairs are
                            // productID P1 with regionID R3 and productID P2 with an empty
                            // regionID.
                            for (String currentRP : variant.renderParameters) {
                                try {

                                    JSONObject rpjson = new JSONObject(currentRP);



                                    String productId = rpjson.getString("ID");


                                    JSONObject product = new JSONObject();

                                    product.put("productName", "");
                                    product.put("regionID", "");
                                    product.put("productID", productId);

                                    if (productToRegionMap.containsKey(productId)) {

                                        product.put("regionID", productToRegionMap.get(productId));
                                    }

                                    productRegionPairs.put(product);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }


                        }


                        // The look JSON carries the pairs, structuretype makeuplook and an empty
                        // lookName.
                        try {
                            JSONObject topLevelLook = new JSONObject();

                            topLevelLook.put("productRegionPairs", productRegionPairs);
                            topLevelLook.put("structuretype", "makeuplook");
                            topLevelLook.put("lookName", "");

                            String lookJson = topLevelLook.toString();

                            LOrealParisAndroidApplication.this.facePaintManager.applyLookToModel(lookJson);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                        return null;
                    }
                }.execute();


            }
        };

        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookChanged", subscriber);
        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged", subscriber);

    }

    /**
     * Each refresh reloads all product definitions on an AsyncTask; exceptions are printed and
     * dropped.
     */
    private void subscribeDataModelRefresh() {
        propertyTree.subscribe("/Application/DataModel/Refreshed", new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String key, Object val) {

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            updateMakeupDefinition();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return null;
                    }
                }.execute();
            }
        });

    }

    private void subscribeProperties() {

        subscribeDataModelRefresh();
        subscribeCurrentLookChange();

        // Only the MakeupGenius flavor downloads these images. The value published under this key
        // must be a MonolithicModel, or the cast throws. The tree delivers this on the main thread.
        if(LOrealParisAndroidConstants.APP_FLAVOR == LOrealParisAndroidConstants.AppFlavor.MakeupGenius) {
            getPropertyTree().subscribe("/Application/DataModel/InternalMonolithicRefreshedKey",  new PropertyTree.Subscriber() {
                @Override
                public void onValueChanged(String key, Object val) {
                    Log.d(TAG, "LOrealParisAndroidApplication::InternalMonolithicRefreshedKey start");

                    MonolithicModel monolithicModel = (MonolithicModel)val;

                    LOrealModelDataDownloader dataDownloader = new LOrealModelDataDownloader();
                    Log.d(TAG, "-->call LOrealModelDataDownloader::downloadAppDataImages");
                    dataDownloader.downloadAppDataImages(monolithicModel.country.appData);

                    Log.d(TAG, "-->call LOrealModelDataDownloader::downloadCategoryThumbnails");
                    dataDownloader.downloadCategoryThumbnails(monolithicModel.categories);


                    Log.d(TAG, "LOrealParisAndroidApplication::InternalMonolithicRefreshedKey end");

                }
            });
        }

    }

    /**
     * Joins the raw render parameter strings of every variant into one products array without
     * parsing them, e.g. strings A and B give {"products":[A,B]} and no strings give
     * {"products":[]}. The first flag puts a comma before every entry except the first; variants
     * with null parameters are skipped.
     */
    private void updateMakeupDefinition() {
        StringBuilder stringBuilder = new StringBuilder(1024);

        stringBuilder.append("{\"products\":[");

        boolean first = true;

        for (ProductVariantModel currentVariant : dataModelManager.getProductVariants()) {
            if (currentVariant.renderParameters != null) {
                for (String currentRP : currentVariant.renderParameters) {
                    if (!first) {
                        stringBuilder.append(",");
                    }

                    first = false;

                    stringBuilder.append(currentRP);
                }
            }

        }

        stringBuilder.append("]}");

        facePaintManager.addProductDefinitions(stringBuilder.toString());

        // Purge any cached texture
        facePaintManager.purgeTextureCache();


        // getDir creates these private directories when missing, so both paths exist even before
        // any region or texture has been stored.
        File regionsDir = getDir("regions", MODE_PRIVATE);
        File texturesDir = getDir("textures", MODE_PRIVATE);

        facePaintManager.addRegionAssets(regionsDir.getAbsolutePath());
        facePaintManager.addTextureAssets(texturesDir.getAbsolutePath());
    }

    public TryItOnActivity getTryItOnActivity() {
        return tryItOnActivity;
    }

    /**
     * Kept as a plain reference; onFatalError uses it whenever it is not null.
     */
    public void setTryItOnActivity(TryItOnActivity tryItOnActivity) {
        this.tryItOnActivity = tryItOnActivity;
    }

    public PrimoScan getPrimoscan() {
        return primoscan;
    }

    public void setPrimoscan(PrimoScan primoscan) {
        this.primoscan = primoscan;
    }
}
