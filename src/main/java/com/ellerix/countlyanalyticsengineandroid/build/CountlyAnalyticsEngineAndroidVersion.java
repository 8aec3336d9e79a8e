package com.ellerix.countlyanalyticsengineandroid.build;

/**
 * The IMCountlyAnalyticsEngineAndroid version used in a specific deployment.
 */
public final class CountlyAnalyticsEngineAndroidVersion {
    //! The human-readable version string for this version.
    public static final java.lang.String VERSION_STRING = "3.1.2";
    //! The human-readable release string for this version.
    public static final java.lang.String VERSION_RELEASE = "";
    //! The human-readable full version string for this version.
    public static final java.lang.String FULL_VERSION_STRING = "3.1.2.3322";
    //! The major version number.
    public static final int VERSION_MAJOR = 3;
    //! The minor version number.
    public static final int VERSION_MINOR = 1;
    //! The version point number.
    public static final int VERSION_POINT = 2;
    //! The version revision number.
    public static final int VERSION_REVISION = 3322;
    //! The changeset.
    public static final java.lang.String VERSION_CHANGESET = "a0af5a15e7f6";
    //! The labels which have been set on this version.
    public static final java.lang.String[] LABELS = {"Production", "MakeupGeniusAndroid", "GooglePlay", "Deployment"};
    //! The runtime environment for this build.
    public static final java.lang.String RUNTIME_ENVIRONMENT = "Production";
    //! The deploy tag from which this version was built.
    public static final java.lang.String DEPLOY_TAG = "MakeupGenius-Android-3.1";
}
