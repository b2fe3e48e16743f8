/*
 * Enum with one detect model, RGB, whose getModel returns 1.
 */
package com.taldenex.face.enums;

public enum DetectModel {
    RGB(1);

    private final int model;

    DetectModel(int model) {
        this.model = model;
    }

    public int getModel() {
        return model;
    }
}
