/*
 * Sets up the application-wide managers in onCreate and then splits the rest of startup into
 * foregroundInit, which opens a camera preview, and backgroundInit, which seeds the download
 * cache, refreshes the data model, registers for push, extracts model assets and starts the face
 * paint manager. Camera frames reach onNewFrame and are passed to the face paint manager together
 * with a rotation computed from the sensor and display orientation and a mirroring flag. A
 * PropertyTree holds the shared state. The subscribers registered in onCreate rebuild the product
 * definitions when the data model refreshes, and push the current look to the face paint manager
 * on background tasks. Push callbacks are relayed to the optional public gcmListener. getInstance
 * exposes the single object stored in onCreate.
 */
package com.ellerix.lorealparisandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.google.common.io.CharStreams;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.facepaintsdk.FacePaintManagerInternal;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;
import com.ellerix.lorealparisandroid.datamodels.LOrealModelDataDownloader;
import com.ellerix.lorealparisandroid.datamodels.MonolithicModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.datamodels.RenderOverrideModel;
import com.ellerix.lorealparisandroid.repositories.RepositoryManager;
import com.ellerix.lorealparisandroid.repositories.gsonmodelrepository.GsonModelRepositoryManager;
import com.ellerix.lorealparisandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.lorealparisandroid.userprofile.FacebookManager;
import com.ellerix.lorealparisandroid.userprofile.FavoritesManager;
import com.ellerix.lorealparisandroid.userprofile.LooksManager;
import com.ellerix.lorealparisandroid.userprofile.UserLook;
import com.ellerix.lorealparisandroid.userprofile.UserProfileManager;
import com.ellerix.lorealparisandroid.userprofile.WeiboManager;
import com.ellerix.lorealwebservicesupportandroid.CrashReportUploader;
import com.ellerix.miscutilsandroid.AssetHelpers;
import com.ellerix.miscutilsandroid.CameraManager;
import com.ellerix.miscutilsandroid.PathHelpers;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;
import com.fenbenor.primo.Primo;
import com.fenbenor.primo.gcm.GcmListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;

import ly.count.android.api.Countly;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Crash reports are announced with a toast using resToastText, and the logcat section is filtered
 * to this process id. The report sender itself is replaced in setupCrashReporting.
 */
@ReportsCrashes(
        formKey = "",
        forceCloseDialogAfterToast = false,
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        logcatFilterByPid = true
)
public final class LOrealParisAndroidApplication
extends Application
implements
CameraManager.ErrorCallback,
CameraManager.NewFrameCallback,
GcmListener
{
    /**
     * Passed unchanged to the FacePaintManagerInternal constructor in onCreate.
     */
    private static final String FPSDKLIC =
            "jxVba3HIn/zVaklwHoFvS8C3+M1+bgpyc+oOrrfEvOA/FrSxJFYfDUH7/hegrR6wwH1HPAqiTxoFLYynwI3zxl2B/Oy1GHSX7CxvOWqkwvkFLYynwI3zxo7zKdlP2tOIg1Hpt4JvrEba5lbD78hrLAJzDQJz7V8kY+L9FoYNfVJWbSeNuZULDX5eEIFBJiR0oS0HRLDKVSY=";

    /**
     * SharedPreferences key under which setCountryCode stores, and getCountryCode reads, the
     * user's country code.
     */
    private static final String COUNTRY_CODE_KEY = "CountryCodeKey";
    /**
     * SharedPreferences key that holds the seed version last applied by seedCache. When it differs
     * from the bundled version, the cache is seeded again.
     */
    private static final String SEEDED_CACHE_VERSION_KEY = "SeededCacheVersionKey";

    private static final String TAG = "LOPApplication";

    /**
     * Returns the object stored in onCreate. It is null until onCreate has run.
     */
    public static LOrealParisAndroidApplication getInstance() {
        return instance;
    }

    /**
     * This method finishes the full initialization of the application.
     */
    public void backgroundInit() throws Exception {
        // The steps run in a fixed order. initAssets must come before initFacePaintManager,
        // because getTrackingModelPath points into the cache directory that extraction fills.
        // Failures in seedCache are swallowed, while failures in initAssets and
        // initFacePaintManager propagate to the caller with a localized message.
        seedCache();
        dataModelManager.refresh(getCountryCode());

        pushNotificationManager.register();

        initAssets();
        
        // Configure and start the face paint manager.
        initFacePaintManager();
    }

    /**
     * Convenience method to tell the caller whether or not the application, specifically the
     * foregroundInit function, has already been called.
     *
     * @return Returns true if the foregroundInit method has been called, and false otherwise.
     * */
    public boolean isInitialized() {
        // Set only at the end of foregroundInit. If initializeCameraManager throws, it stays
        // false.
        return this.initialized;
    }

    //////////////////////////////////////////////////////////////////////////

    @SuppressLint("NewApi")
    private int calcMaxResolutionForDevice() {
        // The default budget is 480 × 640 = 307200 pixels. It is returned unless the device is
        // classified as low-end below.
        int ret = 480 * 640;

        int cpuCount = Runtime.getRuntime().availableProcessors();

        int ram = 0;
        try {
            // The first line of /proc/meminfo splits on whitespace and colons into a name, a
            // number and a unit. Field 1 divided by 1024 gives the value in MB; for example
            // 2048000 gives 2000. On any failure ram stays 0, which counts as low RAM.
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            reader.close();

            String[] fields = line.split("[\\s:]+");
            ram = Integer.parseInt(fields[1])/1024;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        float bogoMips = 0.0f;
        try {
            // A missing BogoMIPS line or a read failure leaves bogoMips at 0, which passes the
            // low-end test.
            RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
            while (true) {
                String line = reader.readLine();
                if (null == line) {
                    break;
                }

                String[] fields = line.split("[\\s:]+");
                if (fields.length > 1) {
                    if ("BogoMIPS".equals(fields[0])) {
                        // Use the first BogoMIPS entry
                        bogoMips = Float.parseFloat(fields[fields.length-1]);
                        break;
                    }
                }
            }

            reader.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        float maxFreq = 0.0f;
        try {
            // cpufreq reports kHz, so dividing by 1000 gives MHz; for example 1512000 becomes
            // 1512.0. A failure leaves 0.
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String line = reader.readLine();
            maxFreq = Float.parseFloat(line) / 1000.0f;
            reader.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        Point size = new Point();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize exists only from API 13. Older versions fall back to getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            windowManager.getDefaultDisplay().getSize(size);
        }
        else {
            size.x = windowManager.getDefaultDisplay().getWidth();
            size.y = windowManager.getDefaultDisplay().getHeight();
        }

        // The device is low-end only when all five checks hold: at most 2 cores, at most 1500 MB
        // of RAM, BogoMIPS not above 1800, a maximum frequency not above 1500 MHz, and fewer
        // screen pixels than 1920 × 1080 = 2073600. Example: 2 cores, 1000 MB, 1200 BogoMIPS, 1200
        // MHz and an 800 × 480 screen give 352 × 288 = 101376 pixels. Any device with 4 cores
        // keeps 307200.
        final boolean lowExpcetations = (cpuCount <= 2) && (ram <= 1500) && !(bogoMips > 1800.0f) && !(maxFreq > 1500.0f) && (size.x * size.y < 2073600);   // ie., 1080p device or smaller

        // Use a lower resolution on low-end devices
        if (lowExpcetations) {
            return 352 * 288;
        }
        else {
            return ret;
        }
    }

    /**
     * Combines the sensor orientation with the display rotation, both in degrees. A front camera
     * adds them: 270 + 90 gives (360) % 360 = 0. A back camera subtracts them, and the +360 keeps
     * the result non-negative: sensor 0 with display 270 gives (0 − 270 + 360) % 360 = 90.
     */
    private int calcSampleRotation() {
        int sampleRotation;
        int cameraRotation = getCameraRotation();
        int displayRotation = getDisplayRotation();

        if (cameraManager.getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            sampleRotation = (cameraRotation + displayRotation) % 360;
        } else {
            sampleRotation = (cameraRotation - displayRotation + 360) % 360;
        }

        return sampleRotation;
    }

    /**
     * This method initializes essential parts of the application.
     *
     */
    public void foregroundInit() throws Exception {
        // If this throws, for example on a device with no camera, initialized stays false.
        initializeCameraManager();

        initialized = true;
    }

    /**
     * Accessor method to the camera manager used to manage the camera hardware
     * @return The camera manager wrapping the camera used to record video
     */
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    private int getCameraRotation() {
        return cameraManager.getCurrentCameraInfo().orientation;
    }

    /**
     * Called once from onCreate while the CameraManager is built, so the device probing in
     * calcMaxResolutionForDevice happens at startup. The frame rate is fixed at 30.
     */
    private CameraManager.CameraSettings getCameraSettings() {
        CameraManager.CameraSettings settings = new CameraManager.CameraSettings();
        settings.maxResolutionInPixels = calcMaxResolutionForDevice();
        settings.framerate = 30;
        return settings;
    }

    /**
     * The messenger flavor always reports "US". Every other flavor returns the stored value, which
     * is null until setCountryCode has been called.
     */
    public String getCountryCode() {
        if (LOrealParisAndroidConstants.APP_FLAVOR == LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger) {
            return "US";
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString(COUNTRY_CODE_KEY, null);
    }

    public DataModelManager getDataModelManager() {
        return dataModelManager;
    }

    private int getDisplayRotation() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        // getRotation returns an index from 0 to 3. Multiplying by 90 turns it into 0, 90, 180 or
        // 270 degrees for calcSampleRotation.
        return rotation * 90;
    }

    public FacePaintManagerInternal getFacePaintManager() {
        return facePaintManager;
    }

    public FavoritesManager getFavoritesManager() {
        return userProfileManager.getFavoritesManager();
    }

    public LooksManager getLooksManager() {
        return userProfileManager.getLooksManager();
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
     * Call only after a country code is set, because the code is dereferenced. "CN" gets a
     * WeiboManager and every other code gets a FacebookManager. An existing manager is reused
     * while its type still matches, and is replaced when the country changes which type is needed.
     */
    public AbstractSocialNetworkManager getSocialNetworkManager() {
        String code = this.getCountryCode();
        if (code.equals("CN")) { // Weibo
            if (!(socialNetworkManager instanceof WeiboManager)) {
                socialNetworkManager = new WeiboManager(this, LOrealParisAndroidConstants.WEIBO_APP_ID);
            }
        } else { // Facebook all other countries
            if (!(socialNetworkManager instanceof FacebookManager)) {
                socialNetworkManager = new FacebookManager(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);
            }
        }
        return socialNetworkManager;
    }

    /**
     * Lists the Models asset folder and takes the first name ending in ".imbin". It returns the
     * path of that name inside cacheDir/Models, for example <cacheDir>/Models/x.imbin. If nothing
     * matches or listing fails, it returns an empty string.
     */
    private String getTrackingModelPath() {
        String modelPath = "";
        try {
            String folder = MODELS_ASSET_FOLDER_NAME;
            String[] fileList = getResources().getAssets().list(folder);
            for(String assetFile : fileList) {
                if(assetFile.endsWith(".imbin")) {
                    // It's a tracking model; the assets are extracted into the cache folder.
                    modelPath = PathHelpers.combine(PathHelpers.combine(getCacheDir().getAbsolutePath(), folder), assetFile);
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return modelPath;
    }

    public UserProfileManager getUserProfileManager() {
        return this.userProfileManager;
    }

    private void initAnalytics() {
        // Initialize countly
        Countly.sharedInstance().init(
                this,
                LOrealParisAndroidConstants.COUNTLY_HOST,
                LOrealParisAndroidConstants.COUNTLY_APP_KEY
        );

        Countly.sharedInstance().setLoggingEnabled(true);
        // The code may still be null here, before a country has been chosen. setCountryCode
        // updates it later.
        Countly.sharedInstance().setCountryCode(this.getCountryCode());

        // Initialize AppsFlyer
        AppsFlyerLib.setAppsFlyerKey(LOrealParisAndroidConstants.APPSFLYER_DEVKEY);
        AppsFlyerLib.sendTracking(getApplicationContext());
    }

    private void initAssets() throws Exception {
        // Load the assets
        try {
            Log.d(TAG, "initAssets start");
            String assetInputFolder = MODELS_ASSET_FOLDER_NAME;
            File assetOutputDirectory = this.getCacheDir();
            // Both helpers work on the Models asset folder and the cache directory. The cleanup
            // runs first, then extraction writes the files that getTrackingModelPath later points
            // to.
            AssetHelpers.cleanupAssetOutputFolder(assetInputFolder, assetOutputDirectory, this.getAssets());
            AssetHelpers.extractAssetsRecursive(
                    assetInputFolder,
                    assetOutputDirectory,
                    this.getAssets(),
                    false);
            Log.d(TAG, "initAssets end");
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to extract assets", e);

            String failureInformation = getResources().getString(R.string.splash_extracting_failed);
            // The localized splash failure text becomes the message and the original exception
            // becomes the cause, so the caller can show the text to the user.
            throw new Exception(failureInformation, e);
        }
    }

    private void initFacePaintManager() throws Exception {
        try {
            Log.d(TAG, "initFacePaintManager start");
            FacePaintManagerInternal facePaintManagerBase = this.getFacePaintManager();
            facePaintManagerBase.setThrottleInput(true);
            String trackingModelPath = getTrackingModelPath();
            // The path may be empty if no .imbin asset exists. It is passed on as is.
            facePaintManagerBase.setTrackingModel(trackingModelPath);

            // start the face paint manager
            facePaintManagerBase.start();
            Log.d(TAG, "initFacePaintManager end");
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to initialize face paint manager", e);

            String failureInformation = getResources().getString(R.string.splash_extracting_failed);
            // Reuses the same localized failure text as initAssets.
            throw new Exception(failureInformation, e);
        }
    }

    private void initializeCameraManager() throws Exception {
        CameraManager cameraManager = getCameraManager();

        // Check number of cameras
        int cameras = cameraManager.getNumberOfCameras();
        // The exception propagates through foregroundInit, so initialized stays false.
        if (0 == cameras) {
            Log.e(TAG, "Device has no cameras");
            throw new Exception("Your device has no cameras. This application requires that your device have at least one camera");
        }

        // Prefer front-facing camera
        int cameraFacingDirection = Camera.CameraInfo.CAMERA_FACING_BACK;
        if (cameraManager.hasCameraFacingDirection(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
            cameraFacingDirection = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        cameraManager.startPreviewing(cameraFacingDirection);
    }

    public boolean isCountryCodeSet() {
        return getCountryCode() != null;
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate and everything else, so the crash reporter is in place for
        // the rest of startup.
        setupCrashReporting();

        super.onCreate();

        // From here on getInstance no longer returns null.
        instance = this;

        propertyTree = new PropertyTree();

        reachability = new Reachability(this, LOrealParisAndroidConstants.REACHABILITY_URL, 5000);

        // Created before RecordingManager, which is constructed with it.
        facePaintManager = new FacePaintManagerInternal(FPSDKLIC);
        // getCameraSettings probes the CPU, memory and display at this point.
        cameraManager = new CameraManager(this, this, getCameraSettings());

        recordingManager = new RecordingManager(facePaintManager);
        userProfileManager = new UserProfileManager(this);
        pushNotificationManager = new PushNotificationManager();

        // Subscriptions are registered before any property is set and before any data refresh, so
        // later change notifications reach them.
        subscribeProperties();

        propertyTree.set("/Activities/TryItOn/FirstShow", true);

        repoManager = new GsonModelRepositoryManager(LOrealParisAndroidConstants.WEB_SERVICES_BASE_URL.toString(), LOrealParisAndroidConstants.BRAND_CODE);

        // Depends on repoManager, which is built on the line above.
        dataModelManager = new DataModelManager(repoManager);

        // Initialize the cached HTTP downloader with sane values
        CachedHttpDownloader.NUM_DOWNLOAD_THREADS = 4;
        // These static limits are assigned before init is called: 4 threads, 3 retries and a 10000
        // ms timeout.
        CachedHttpDownloader.MAX_RETRIES = 3;
        CachedHttpDownloader.TIME_OUT_MS = 10000;
        CachedHttpDownloader.init(this);

        // Setup analytics tracking
        initAnalytics();

        // Setup Primo for push notifications
        String senderId = LOrealParisAndroidConstants.GOOGLE_CLOUD_MESSAGING_SENDER_ID;
        int smallNotificationIcon = R.drawable.ic_launcher;
        // Registers this object as the push listener. Its callbacks are relayed to gcmListener.
        Primo.enablePushWithSenderId(this, senderId, smallNotificationIcon, this);
    }

    @Override
    public void onDeleteMessageReceived(Intent intent) {
        // Every push callback follows this pattern: it is forwarded when gcmListener is set and
        // dropped when it is null.
        if (this.gcmListener != null) {
            this.gcmListener.onDeleteMessageReceived(intent);
        }
    }

    @Override
    public void onFatalError() {
        // The dialog cannot be cancelled. Once it is dismissed, the whole process is killed.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.app_camera_fatal_error_message)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        alertDialog.show();
    }

    @Override
    public void onGcmRegistrationIdReceived(String gcmRegistrationId) {
        if (this.gcmListener != null) {
            this.gcmListener.onGcmRegistrationIdReceived(gcmRegistrationId);
        }
    }

    @Override
    public void onMessageReceived(Intent intent) {
        if (this.gcmListener != null) {
            this.gcmListener.onMessageReceived(intent);
        }
    }

    @Override
    public void onNewFrame(byte[] data, Camera.Size size, int format) {
        // The rotation is recomputed for each frame, so a change in display rotation takes effect
        // on the next frame. Front-camera frames are flagged as mirrored.
        int sampleRotation = calcSampleRotation();
        boolean isMirrored = cameraManager.getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? true : false;
        facePaintManager.processVideoSample(data, size, format, sampleRotation, isMirrored);
    }

    @Override
    public boolean onPrimoMessageReceived(Intent intent, String message, String pri, String lid) {
        if (this.gcmListener != null) {
            this.gcmListener.onPrimoMessageReceived(intent, message, pri, lid);
        }
        // Returns false whether or not a listener is set.
        return false;
    }

    @Override
    public void onSendErrorMessageReceived(Intent intent) {
        if (this.gcmListener != null) {
            this.gcmListener.onSendErrorMessageReceived(intent);
        }
    }

    public void registerPushNotification() {
        pushNotificationManager.register();
    }

    /**
     * Compares Seed/seedVersion.txt from the assets with the stored version. On a mismatch,
     * including the first run when nothing is stored, it seeds from Seed/seedList.txt. The version
     * is saved only after seeding returns. Any exception is logged and swallowed without saving,
     * so the next launch tries again.
     */
    private void seedCache() {
        try {
            Log.d(TAG, "seedCache start");

            InputStream inputStream = this.getAssets().open("Seed/seedVersion.txt");
            String seedVersion = CharStreams.toString(new InputStreamReader(inputStream));
            inputStream.close();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String currentSeedVersion = preferences.getString(SEEDED_CACHE_VERSION_KEY, null);
            if (!seedVersion.equals(currentSeedVersion)) {
                Log.d(TAG, "Seeding cache!");
                CachedHttpDownloader.seedCache("Seed", "seedList.txt");

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(SEEDED_CACHE_VERSION_KEY, seedVersion);
                // apply writes asynchronously, unlike the commit in setCountryCode.
                editor.apply();
            }

            Log.d(TAG, "seedCache end");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    @SuppressLint("CommitPrefEdits")
    public void setCountryCode(String code) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(COUNTRY_CODE_KEY, code);
        // commit writes to disk before returning, and analytics then receives the same code.
        editor.commit();

        Countly.sharedInstance().setCountryCode(code);
    }

    private void setupCrashReporting() {
        // Build the full crash report upload URL path
        Uri.Builder uriBuilder = new Uri.Builder();
        // Only the scheme, authority and path of the base URL are copied into the upload address.
        // Any query or fragment is left out.
        uriBuilder.scheme(LOrealParisAndroidConstants.CRASH_REPORT_UPLOAD_BASE_URL.getProtocol()).
                authority(LOrealParisAndroidConstants.CRASH_REPORT_UPLOAD_BASE_URL.getAuthority()).
                path(LOrealParisAndroidConstants.CRASH_REPORT_UPLOAD_BASE_URL.getPath());
        Uri uri = uriBuilder.build();
        String uploadUrl = uri.toString();

        ACRA.init(this);
        CrashReportUploader uploader = new CrashReportUploader(
                this,
                uploadUrl,
                LOrealParisAndroidConstants.WEB_SERVICES_ACCESS_KEY_ID);
        // The uploader is configured with the upload address and the access key id.
        ACRA.getErrorReporter().setReportSender(uploader);
    }

    private void subscribeCurrentLookChange() {
        // One subscriber serves both look-change keys. Each notification starts a new AsyncTask,
        // so the rebuild runs off the notifying thread.
        PropertyTree.Subscriber lookChangeSubscriber = new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String key, Object val) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        UserLook look = userProfileManager.getLooksManager().getCurrentLook();

                        HashMap<String, String> productToRegionMap = new HashMap<String, String>();
                        // Region overrides apply only to pro looks that have renderOverrides. The
                        // map goes from product id to region id, and for a repeated product id the
                        // last override wins.
                        if (look.isProLook() && (look.getInnerLook().renderOverrides != null) ) {
                            for (RenderOverrideModel rom : look.getInnerLook().renderOverrides) {
                                productToRegionMap.put(rom.productId, rom.regionId);
                            }
                        }

                        Iterable<ProductVariantModel> modelSet = look.getProductVariants();
                        JSONArray jsonArray = new JSONArray();

                        for (ProductVariantModel pvm : modelSet) {
                            if (null == pvm.renderParameters) {
                                Log.e(TAG, "Looks object contained a null set of render parameters");
                                continue;
                            }

                            // Each render-parameter string is parsed as JSON and only its "ID" is
                            // used. Example: {"ID":"P1",...} with an override P1→R2 becomes
                            // {"productName":"","regionID":"R2","productID":"P1"}. An entry that
                            // fails to parse is skipped.
                            for (String productJsonString : pvm.renderParameters) {
                                try {
                                    JSONObject productJsonObj = new JSONObject(productJsonString);

                                    String productID = productJsonObj.getString("ID");

                                    JSONObject pjo = new JSONObject();
                                    pjo.put("productName", "");
                                    pjo.put("regionID", "");
                                    pjo.put("productID", productID);

                                    // use the region id overridden by the pro look, if any
                                    if (productToRegionMap.containsKey(productID)) pjo.put("regionID", productToRegionMap.get(productID));

                                    jsonArray.put(pjo);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        try {
                            JSONObject lookJsonObj = new JSONObject();
                            // The look sent to the face paint manager has the shape
                            // {"productRegionPairs":[...],"structuretype":"makeuplook","lookName":""}.
                            lookJsonObj.put("productRegionPairs", jsonArray);
                            lookJsonObj.put("structuretype", "makeuplook");
                            lookJsonObj.put("lookName", "");

                            String json = lookJsonObj.toString();
                            facePaintManager.applyLookToModel(json);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return null;
                    }
                }.execute();
            }
        };

        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookChanged", lookChangeSubscriber);
        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged", lookChangeSubscriber);
    }

    private void subscribeDataModelRefresh() {
        propertyTree.subscribe("/Application/DataModel/Refreshed", new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String key, Object val) {
                // Runs updateMakeupDefinition on a background task. Exceptions are only printed.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            updateMakeupDefinition();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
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

        // Only the MakeupGenius flavor subscribes. The value is cast to MonolithicModel, and both
        // downloads run directly on the notifying thread.
        if (LOrealParisAndroidConstants.APP_FLAVOR == LOrealParisAndroidConstants.AppFlavor.MakeupGenius) {
            getPropertyTree().subscribe("/Application/DataModel/InternalMonolithicRefreshedKey",
                    new PropertyTree.Subscriber() {
                        @Override
                        public void onValueChanged(String key, Object val) {
                            Log.d(TAG, "LOrealParisAndroidApplication::InternalMonolithicRefreshedKey start");
                            MonolithicModel monolithicModel = (MonolithicModel) val;
                            LOrealModelDataDownloader lOrealModelDataDownloader = new LOrealModelDataDownloader();
                            Log.d(TAG, "-->call LOrealModelDataDownloader::downloadAppDataImages");
                            lOrealModelDataDownloader.downloadAppDataImages(monolithicModel.country.appData);
                            Log.d(TAG, "-->call LOrealModelDataDownloader::downloadCategoryThumbnails");
                            lOrealModelDataDownloader.downloadCategoryThumbnails(monolithicModel.categories);
                            Log.d(TAG, "LOrealParisAndroidApplication::InternalMonolithicRefreshedKey end");
                        }
                    }
            );
        }
    }

    /**
     * Joins the raw render-parameter strings of all product variants, with commas only between
     * entries. Example: variants with ["A"] and ["B","C"] give {"products":[A,B,C]}. Variants
     * whose render parameters are null are skipped, and with no entries the result is
     * {"products":[]}.
     */
    private void updateMakeupDefinition() {
        // Construct a JSON definition of the product list and pass it to the facepaint manager
        StringBuilder productDefinition = new StringBuilder(1024);
        productDefinition.append("{\"products\":[");
        boolean first = true;
        for (ProductVariantModel pvm : dataModelManager.getProductVariants()) {
            if (null != pvm.renderParameters) {
                for (String p : pvm.renderParameters) {
                    if (first == false) productDefinition.append(",");
                    first = false;
                    productDefinition.append(p);
                }
            }
        }
        productDefinition.append("]}");
        facePaintManager.addProductDefinitions(productDefinition.toString());

        // Ensure we flush everything else that was already being rendered
        facePaintManager.purgeTextureCache();

        // Reconfigure the asset location for regions and textures....
        File regionDir = this.getDir("regions", MODE_PRIVATE);
        File textureDir = this.getDir("textures", MODE_PRIVATE);
        facePaintManager.addRegionAssets(regionDir.getAbsolutePath());
        facePaintManager.addTextureAssets(textureDir.getAbsolutePath());
    }

    /**
     * Public hook for push callbacks. While it is null, those callbacks are discarded.
     */
    public GcmListener gcmListener = null;

    private CameraManager cameraManager;
    private RecordingManager recordingManager;
    private RepositoryManager repoManager;
    private FacePaintManagerInternal facePaintManager;
    private DataModelManager dataModelManager;
    private static LOrealParisAndroidApplication instance;
    /**
     * Becomes true only in foregroundInit.
     */
    private boolean initialized = false;
    private PropertyTree propertyTree;
    private Reachability reachability;
    private UserProfileManager userProfileManager;
    private PushNotificationManager pushNotificationManager;
    /**
     * Created on demand by getSocialNetworkManager and swapped when the required network changes.
     */
    private AbstractSocialNetworkManager socialNetworkManager;
    /**
     * Names both the asset folder that is extracted and its copy under the cache directory, which
     * getTrackingModelPath searches.
     */
    private static final String MODELS_ASSET_FOLDER_NAME = "Models";

}
