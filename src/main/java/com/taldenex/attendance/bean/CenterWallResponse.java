/*
 * Reuses WallResponse's longitude and latitude strings as the circle's centre and adds an integer
 * radius.
 */
package com.taldenex.attendance.bean;

/**
 * 考勤范围的圆心与半径（米），scope 不大于 0 时不按圆形判断
 */
public class CenterWallResponse extends WallResponse {
    private int scope;

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
