package com.taldenex.face.enums;

public enum DetectFaceOrientPriority {
    OP_0_ONLY(1),
    OP_90_ONLY(2),
    OP_270_ONLY(3),
    OP_180_ONLY(4),
    OP_ALL_OUT(5);

    private final int priority;

    DetectFaceOrientPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
