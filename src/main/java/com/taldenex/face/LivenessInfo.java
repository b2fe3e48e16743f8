/*
 * Holds one liveness result, starting at UNKNOWN (-1); the copy constructor also gives UNKNOWN
 * when the source is null.
 */
package com.taldenex.face;

public class LivenessInfo {
    public static final int UNKNOWN = -1;

    int liveness;

    public LivenessInfo() {
        this.liveness = UNKNOWN;
    }

    public LivenessInfo(LivenessInfo info) {
        this.liveness = info == null ? UNKNOWN : info.getLiveness();
    }

    public int getLiveness() {
        return liveness;
    }
}
