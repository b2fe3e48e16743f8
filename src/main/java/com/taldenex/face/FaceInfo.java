/*
 * Holds a face box and its orientation; the copy constructor copies the Rect into a new one, and a
 * null source gives an empty box with orientation 0.
 */
package com.taldenex.face;

import android.graphics.Rect;

public class FaceInfo {
    // Filled by the native engine: the face box and its orientation.
    Rect rect;
    int orient;

    public FaceInfo() {
        this.rect = new Rect();
    }

    public FaceInfo(FaceInfo info) {
        this.rect = info == null ? new Rect() : new Rect(info.getRect());
        this.orient = info == null ? 0 : info.getOrient();
    }

    public Rect getRect() {
        return rect;
    }

    public int getOrient() {
        return orient;
    }
}
