/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served): an input frame,
 * the camera or file image to paint and an optional background image.
 */
package com.ellerix.facepaintsdk;

public class IInputFrameFacePaint {
	private final IImage sourceImage = new IImage();
	private final IImage backgroundImage = new IImage();

	IInputFrameFacePaint() {
	}

	public IImage SourceImage() {
		return sourceImage;
	}

	public IImage BackgroundImage() {
		return backgroundImage;
	}
}
