/*
 * Holds yaw, roll and pitch with a status flag; the copy constructor copies all four, and a null
 * source leaves them at their zero defaults.
 */
package com.taldenex.face;

public class Face3DAngle {
    float yaw;
    float roll;
    float pitch;
    // 0 when the angles are known, any other value when they are not.
    int status;

    public Face3DAngle() {
    }

    public Face3DAngle(Face3DAngle angle) {
        if (angle != null) {
            this.yaw = angle.yaw;
            this.roll = angle.roll;
            this.pitch = angle.pitch;
            this.status = angle.status;
        }
    }

    public int getStatus() {
        return status;
    }
}
