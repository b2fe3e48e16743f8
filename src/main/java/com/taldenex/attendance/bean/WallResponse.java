/*
 * Carries one vertex of the attendance polygon, with longitude and latitude kept as strings that
 * callers must parse before any geometry; CenterWallResponse extends it with a radius.
 */
package com.taldenex.attendance.bean;

/**
 * 考勤范围多边形的一个顶点
 */
public class WallResponse {
    private String longitude;
    private String latitude;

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
