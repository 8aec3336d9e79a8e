/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served): the SWIG
 * director class through which the renderer announces a finished output frame.
 */
package com.ellerix.facepaintsdk;

public class FacePaintOutputCallback {

	public interface OutputCallbackListener {
		void onFrameAvailable();
	}

	private final OutputCallbackListener listener;

	public FacePaintOutputCallback(OutputCallbackListener listener) {
		this.listener = listener;
	}

	public void OnFrameAvailable() {
		listener.onFrameAvailable();
	}
}
