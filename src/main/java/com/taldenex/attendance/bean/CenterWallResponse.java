package com.taldenex.attendance.bean;

/**
 * 考勤范围的圆心与半径（米），scope 不大于 0 时不按圆形判断
 */
public class CenterWallResponse {
    private int scope;
    private String longitude;
    private String latitude;

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
}
