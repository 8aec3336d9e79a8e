/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served): the SWIG
 * director class through which the renderer hands its log lines to Java.
 */
package com.ellerix.facepaintsdk;

public class FacePaintLoggingCallback {

	public interface LoggingCallbackListener {
		void onLogInfo(String message);
		void onLogWarning(String message);
		void onLogError(String message);
	}

	private final LoggingCallbackListener listener;

	public FacePaintLoggingCallback(LoggingCallbackListener listener) {
		this.listener = listener;
	}

	public void OnLogInfo(String message) {
		listener.onLogInfo(message);
	}

	public void OnLogWarning(String message) {
		listener.onLogWarning(message);
	}

	public void OnLogError(String message) {
		listener.onLogError(message);
	}
}
