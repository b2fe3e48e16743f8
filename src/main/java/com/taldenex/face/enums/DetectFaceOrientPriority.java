/*
 * Enum with one orientation priority, OP_ALL_OUT, whose getPriority returns 5.
 */
package com.taldenex.face.enums;

public enum DetectFaceOrientPriority {
    OP_ALL_OUT(5);

    private final int priority;

    DetectFaceOrientPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
