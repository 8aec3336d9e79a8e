/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served): the tracking
 * points of an output frame.
 */
package com.ellerix.facepaintsdk;

import java.util.ArrayList;
import java.util.List;

public class IPointList {
	private final List<IPoint> points = new ArrayList<IPoint>();

	IPointList() {
	}

	void set(IPointList other) {
		points.clear();
		points.addAll(other.points);
	}

	void add(float x, float y) {
		points.add(new IPoint(x, y));
	}

	void clear() {
		points.clear();
	}

	public int GetCount() {
		return points.size();
	}

	public IPoint GetPoint(int index) {
		return points.get(index);
	}
}
