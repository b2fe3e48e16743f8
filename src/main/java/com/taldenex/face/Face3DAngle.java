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
            this.yaw = angle.getYaw();
            this.roll = angle.getRoll();
            this.pitch = angle.getPitch();
            this.status = angle.getStatus();
        }
    }

    public float getYaw() {
        return yaw;
    }

    public float getRoll() {
        return roll;
    }

    public float getPitch() {
        return pitch;
    }

    public int getStatus() {
        return status;
    }
}
