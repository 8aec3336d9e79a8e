/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served): an output frame,
 * filled by IFacePaint.GetLatestOutput with the renderer's latest result.
 */
package com.ellerix.facepaintsdk;

public class IOutputFrameFacePaint {
	final IImage sourceImage = new IImage();
	final IImage facePaintImage = new IImage();
	final IPointList points = new IPointList();
	final IRect faceBox = new IRect();
	boolean facePaintSucceeded;
	long timeStamp;
	long imageNumber;
	long processingTime;

	IOutputFrameFacePaint() {
	}

	void set(IOutputFrameFacePaint other) {
		sourceImage.set(other.sourceImage);
		facePaintImage.set(other.facePaintImage);
		points.set(other.points);
		faceBox.set(other.faceBox.GetValueLeft(), other.faceBox.GetValueTop(), other.faceBox.GetValueWidth(), other.faceBox.GetValueHeight());
		facePaintSucceeded = other.facePaintSucceeded;
		timeStamp = other.timeStamp;
		imageNumber = other.imageNumber;
		processingTime = other.processingTime;
	}

	public boolean FacePaintSucceeded() {
		return facePaintSucceeded;
	}

	/** The input image as it was given, in its own format. */
	public IImage GetSourceImage() {
		return sourceImage;
	}

	/** The painted image, BGRX8888. */
	public IImage GetFacePaintImage() {
		return facePaintImage;
	}

	/** Microseconds, when the input frame was handed to Process. */
	public long GetTimeStamp() {
		return timeStamp;
	}

	public long GetImageNumber() {
		return imageNumber;
	}

	public IPointList GetPoints() {
		return points;
	}

	public IRect GetFaceBox() {
		return faceBox;
	}

	/** Microseconds spent painting this frame. */
	public long GetProcessingTime() {
		return processingTime;
	}
}
