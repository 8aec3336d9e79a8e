package com.ellerix.miscutilsandroid.build;

/**
 * Build metadata held as compile-time constants, so other classes copy these values in when they
 * compile. Changing a value means recompiling every caller. The version strings are typed out by
 * hand: 3.1.2 plus revision 3322 gives 3.1.2.3322.
 */
public final class MiscUtilsAndroidVersion {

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
     * The trailing 3.1 equals VERSION_MAJOR.VERSION_MINOR. Keep the two in step.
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
