package com.ellerix.slidingdrawerandroid.build;

/**
 * Compile-time constants, copied into callers when they compile, so any change needs those callers
 * rebuilt. Every value here matches MiscUtilsAndroidVersion field for field. FULL_VERSION_STRING
 * is VERSION_STRING plus the revision, giving 3.1.2.3322.
 */
public final class SlidingDrawerAndroidVersion {

    /***
     * Build environment type
     */
    public static final String RUNTIME_ENVIRONMENT = "Production";

    /***
     * List of build labels
     */
    public static final String[] LABELS = new String[] {
              "Production"
            , "MakeupGeniusAndroid"
            , "GooglePlay"
            , "Deployment"
        };

    /**
     * The trailing 3.1 must follow VERSION_MAJOR and VERSION_MINOR.
     */
    public static final String DEPLOY_TAG = "MakeupGenius-Android-3.1";

    /***
     * Major version/milestone
     */
    public static final int VERSION_MAJOR = 3;

    /***
     * Minor version/feature level
     */
    public static final int VERSION_MINOR = 1;
    
    /***
     * Point version/maintenance level
     */
    public static final int VERSION_POINT = 2;

    /***
     * Any more detailed release designators
     */
    public static final String VERSION_RELEASE = "";

    /***
     * Build revision
     */
    public static final int VERSION_REVISION = 3322;

    /***
     * Build changeset
     */
    public static final String VERSION_CHANGESET = "a0af5a15e7f6";

    /***
     * Full version string, including all parts and components
     */
    public static final String FULL_VERSION_STRING = "3.1.2.3322";

    /***
     * Version string excluding labels and environment
     */
    public static final String VERSION_STRING = "3.1.2";
}
