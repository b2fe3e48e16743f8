/*
 * Enum with one detect mode, DETECT_MODE_VIDEO, whose getMode returns the long 0.
 */
package com.taldenex.face.enums;

public enum DetectMode {
    DETECT_MODE_VIDEO(0x00000000L);

    private final long mode;

    DetectMode(long mode) {
        this.mode = mode;
    }

    public long getMode() {
        return mode;
    }
}
