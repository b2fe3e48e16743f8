/*
 * Immutable pair of liveness thresholds, one for RGB images and one for IR images, set once in the
 * constructor and read through the getters.
 */
package com.taldenex.face;

public class LivenessParam {
    private final float rgbThreshold;
    private final float irThreshold;

    public LivenessParam(float rgbThreshold, float irThreshold) {
        this.rgbThreshold = rgbThreshold;
        this.irThreshold = irThreshold;
    }

    public float getRgbThreshold() {
        return rgbThreshold;
    }

    public float getIrThreshold() {
        return irThreshold;
    }
}
