/*
 * Holds one map-unit coordinate pair; it is Serializable so it can travel inside a serialized
 * Booth's points.
 */
package com.talnora.android.followme.DataTypes;

import java.io.Serializable;

/** A point in map units. */
public class Point implements Serializable {
	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
