package com.taldenex.attendance.tools.face;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Holds one detected face: its box and landmark points, in adjusted and raw form, plus a
 * confidence score. toString prints only the box.
 */
public class FaceRect {
	/**
	 * 人脸框
	 */
	public Rect bound = new Rect();
	/**
	 * 五官点
	 */
	public Point[] point;

	/**
	 * 原始人脸框
	 */
	public Rect raw_bound = new Rect();
	/**
	 * 原始五官点
	 */
	public Point[] raw_point;
	/**
	 * 置信度
	 */
	public float score;

	public String toString() {
		return bound.toString();
	}
}
