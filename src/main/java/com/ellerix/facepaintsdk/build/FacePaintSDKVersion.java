/*
 * Fixed build metadata for this SDK. The strings are literals, not built from the numbers, so when
 * any number changes VERSION_STRING must be kept equal to MAJOR.MINOR.POINT (1.6.0) and
 * FULL_VERSION_STRING must add REVISION (1.6.0.23625).
 */
package com.ellerix.facepaintsdk.build;

public final class FacePaintSDKVersion
{
	public static final int VERSION_MAJOR = 1;
	public static final int VERSION_MINOR = 6;
	public static final int VERSION_POINT = 0;
	public static final String VERSION_RELEASE = "";
	public static final int VERSION_REVISION = 23625;
	public static final String VERSION_STRING = "1.6.0";
	public static final String FULL_VERSION_STRING = "1.6.0.23625";
	public static final String VERSION_CHANGESET = "bf0ece5242be";
	public static final String RUNTIME_ENVIRONMENT = "Production";
	public static final String DEPLOY_TAG = "23625";
	public static final String [] LABELS = new String[] 
	{
		"Production",
"GooglePlay",
		"LiveDriverSDKInternal",
		"Deployment"
	};
}
