/*
 * Holds one face's gender code: MALE 0, FEMALE 1 or UNKNOWN -1. FaceEngine copies its reused
 * buffer entries into new instances through the copy constructor, which falls back to UNKNOWN on
 * null.
 */
package com.taldenex.face;

/**
 * 性别信息
 */
public class GenderInfo {
    /**
     * 男性
     */
    public static final int MALE = 0;
    /**
     * 女性
     */
    public static final int FEMALE = 1;
    /**
     * 未知
     */
    public static final int UNKNOWN = -1;

    /**
     * 性别，{@link com.taldenex.face.GenderInfo#MALE},{@link com.taldenex.face.GenderInfo#FEMALE},{@link com.taldenex.face.GenderInfo#UNKNOWN}
     */
    int gender;

    /**
     * A fresh buffer entry reads UNKNOWN until it is filled.
     */
    public GenderInfo() {
        this.gender = UNKNOWN;
    }

    public GenderInfo(GenderInfo info) {
        if (info == null) {
            this.gender = UNKNOWN;
        } else {
            this.gender = info.getGender();
        }
    }

    public int getGender() {
        return gender;
    }

    @Override
    public GenderInfo clone() {
        return new GenderInfo(this);
    }

    @Override
    public String toString() {
        return "GenderInfo{" +
                "gender=" + gender +
                '}';
    }
}
