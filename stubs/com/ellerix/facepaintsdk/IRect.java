/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served): a rectangle
 * (the face box of an output frame).
 */
package com.ellerix.facepaintsdk;

public class IRect {
	private float left;
	private float top;
	private float width;
	private float height;

	IRect() {
	}

	void set(float left, float top, float width, float height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public float GetValueLeft() {
		return left;
	}

	public float GetValueTop() {
		return top;
	}

	public float GetValueWidth() {
		return width;
	}

	public float GetValueHeight() {
		return height;
	}
}
