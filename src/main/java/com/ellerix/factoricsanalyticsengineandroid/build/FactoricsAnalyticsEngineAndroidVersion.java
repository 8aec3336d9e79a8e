/*
 * Fixed build metadata for this analytics engine module. Nothing derives the strings from the
 * integers: VERSION_STRING 3.1.2 mirrors MAJOR, MINOR and POINT, and FULL_VERSION_STRING
 * 3.1.2.3322 appends REVISION, so editing one number means editing both strings.
 */
package com.ellerix.factoricsanalyticsengineandroid.build;

public final class FactoricsAnalyticsEngineAndroidVersion
{
	public static final int VERSION_MAJOR = 3;
	public static final int VERSION_MINOR = 1;
	public static final int VERSION_POINT = 2;
	public static final String VERSION_RELEASE = "";
	public static final int VERSION_REVISION = 3322;
	public static final String VERSION_STRING = "3.1.2";
	public static final String FULL_VERSION_STRING = "3.1.2.3322";
	public static final String VERSION_CHANGESET = "a0af5a15e7f6";
	public static final String RUNTIME_ENVIRONMENT = "Production";
	public static final String DEPLOY_TAG = "MakeupGenius-Android-3.1";
	public static final String [] LABELS = new String[] 
	{
		"Production",
"MakeupGeniusAndroid",
"GooglePlay",
		"Deployment"
	};
}
