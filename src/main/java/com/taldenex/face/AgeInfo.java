/*
 * Holds one age value; the copy constructor turns a null source into UNKNOWN_AGE, which is 0.
 */
package com.taldenex.face;

public class AgeInfo {
    public static final int UNKNOWN_AGE = 0;

    int age;

    public AgeInfo() {
        this.age = UNKNOWN_AGE;
    }

    public AgeInfo(AgeInfo info) {
        this.age = info == null ? UNKNOWN_AGE : info.getAge();
    }

    public int getAge() {
        return age;
    }
}
