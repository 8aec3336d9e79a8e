/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served): the SWIG module
 * class that creates and destroys renderer instances. The licence string is handed to the
 * renderer as given; the stand-in has no licence logic and judges no licence string.
 */
package com.ellerix.facepaintsdk;

public class FacePaintSDKJava {

	public static IFacePaint CreateFacePaint(String licenseString) {
		return new IFacePaint(licenseString);
	}

	public static void DestroyFacePaint(IFacePaint facePaint) {
		facePaint.destroy();
	}
}
