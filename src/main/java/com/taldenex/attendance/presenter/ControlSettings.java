/*
 * Holds one shared instance, created on the first getInstance call; it has no state.
 */
package com.taldenex.attendance.presenter;

public class ControlSettings {

    public static ControlSettings controlSettings;

    public static ControlSettings getInstance() {
        if(controlSettings == null) controlSettings = new ControlSettings();
        return controlSettings;
    }

}
