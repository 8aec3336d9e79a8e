/*
 * Build constants for this library's release: the dotted version string is built from three
 * numbers, and the full form appends the revision. It also holds deployment labels and a runtime
 * environment name.
 */
package com.ellerix.lorealwebservicesupportandroid.build;

public final class LOrealWebServiceSupportAndroidVersion {

    public static final int VERSION_MAJOR = 1;
    public static final int VERSION_MINOR = 2;
    public static final int VERSION_POINT = 7;
    public static final String VERSION_STRING = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_POINT;
    public static final int VERSION_REVISION = 35773;
    public static final String DEPLOY_TAG = "35773";
    public static final String[] LABELS = { "LOrealParisGlobalAndroid", "LiveDriverSDKInternal", "Production", "Deployment" };
    public static final String RUNTIME_ENVIRONMENT = "Production";
    public static final String VERSION_RELEASE = "";
    public static final String VERSION_CHANGESET = "18f64878eb25";
    /**
     * With the values here this reads "1.2.7.35773".
     */
    public static final String FULL_VERSION_STRING = VERSION_STRING + "." + VERSION_REVISION;

}
