/*
 * Compile-time build constants: a deployment flag, labels, and a version given both as separate
 * numeric parts and as joined strings.
 */
package com.ellerix.lorealparisandroidresources.build;

public final class LOrealParisAndroidResourcesVersion
{
    public static final boolean DEPLOYMENT = true;

    public static final String[] LABELS = {"Deployment", "LOrealParisChinaAndroid"};

    public static final String VERSION_STRING = "1.0.0";

    public static final int VERSION_MAJOR = 1;

    public static final int VERSION_MINOR = 0;

    public static final int VERSION_POINT = 0;

    public static final String VERSION_RELEASE = "";

    public static final int VERSION_REVISION = 31503;

    /**
     * Joins VERSION_STRING and VERSION_REVISION with a dot (1.0.0 + 31503); nothing in code links
     * them, so each literal must be kept in step by hand.
     */
    public static final String FULL_VERSION_STRING = "1.0.0.31503";

    public static final String DEPLOY_TAG = "IMR_MakeupGeniusCNAndroid1.0.0RC1";

    public static final String VERSION_CHANGESET = "c56b08549fab";

}
