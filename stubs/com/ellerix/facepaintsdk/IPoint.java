/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served): a 2D point.
 */
package com.ellerix.facepaintsdk;

public class IPoint {
	private final float x;
	private final float y;

	IPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float GetValueX() {
		return x;
	}

	public float GetValueY() {
		return y;
	}
}
