/*
 * Enum with one compare model, LIFE_PHOTO, whose getModel returns 1.
 */
package com.taldenex.face.enums;

public enum CompareModel {
    LIFE_PHOTO(1);

    private final int model;

    CompareModel(int model) {
        this.model = model;
    }

    public int getModel() {
        return model;
    }
}
