package com.ellerix.facepaintsdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayDeque;
import java.util.List;

/**
 * One painted output frame as handed to the frame-available handlers. Frames are pooled so their
 * bitmaps can be reused: get() takes a frame out of the pool, every holder takes a reference with
 * ref() and gives it back with release(), and the frame returns to the pool when the last
 * reference is released.
 */
public class FacePaintFrame {

	/** Free frames kept for reuse; more than this are left to the garbage collector. */
	private static final int MAX_POOLED_FRAMES = 4;

	private static final ArrayDeque<FacePaintFrame> pool = new ArrayDeque<FacePaintFrame>();

	public boolean facePaintSucceeded;
	/** Microseconds, when the input frame was handed to the renderer. */
	public long timeStamp;
	public long imageNumber;
	public double videoFps;
	public double outputFps;
	/** Microseconds the renderer spent on this frame. */
	public long processingTime;
	public Bitmap image;
	public List<PointF> trackingPoints;
	public RectF faceBox;

	private int refCount;

	private FacePaintFrame() {
	}

	/** A frame that nobody references, with the image of its previous use (or none). */
	public static FacePaintFrame get() {
		synchronized(pool) {
			FacePaintFrame frame = pool.poll();
			return frame != null ? frame : new FacePaintFrame();
		}
	}

	public void ref() {
		synchronized(pool) {
			refCount++;
		}
	}

	public void release() {
		synchronized(pool) {
			if(refCount <= 0) {
				throw new IllegalStateException("FacePaintFrame released more often than referenced");
			}
			refCount--;
			if(refCount == 0 && pool.size() < MAX_POOLED_FRAMES) {
				pool.push(this);
			}
		}
	}
}
