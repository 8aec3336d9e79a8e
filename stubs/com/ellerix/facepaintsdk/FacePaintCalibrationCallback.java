/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served): the SWIG
 * director class through which the renderer reports calibration to Java.
 */
package com.ellerix.facepaintsdk;

public class FacePaintCalibrationCallback {

	public interface CalibrationCallbackListener {
		void onCalibrationStarted();
		void onCalibrationSucceeded();
		void onCalibrationReset();
	}

	private final CalibrationCallbackListener listener;

	public FacePaintCalibrationCallback(CalibrationCallbackListener listener) {
		this.listener = listener;
	}

	public void OnCalibrationStarted() {
		listener.onCalibrationStarted();
	}

	public void OnCalibrationSucceeded() {
		listener.onCalibrationSucceeded();
	}

	public void OnCalibrationReset() {
		listener.onCalibrationReset();
	}
}
