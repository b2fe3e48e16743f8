/*
 * Holds the account and project saved after a successful login as one xUtils-mapped row of the
 * activation table, and writes itself through the shared DbUtils singleton. The getters and
 * setters only move values in and out. save inserts the row and reports the outcome, and
 * DbUtils.selectActivation reads back the first stored row. Nothing here updates earlier rows.
 */
package com.taldenex.attendance.bean;

import com.taldenex.attendance.tools.db.DbUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 激活信息：登录成功后保存的账号与项目
 */
@Table(name = "activation")
public class Activation {
    /**
     * The database fills this in on insert because autoGen is set; a newly built object keeps 0
     * until it is saved.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "attendanceUserName")
    private String attendanceUserName;
    @Column(name = "attendancePassword")
    private String attendancePassword;
    //人员数据下载地址
    @Column(name = "dataUrl")
    private String dataUrl;
    @Column(name = "projectId")
    private String projectId;
    @Column(name = "teamId")
    private String teamId;

    /**
     * Returns true once DbUtils has written the row, and false when the database raised an error,
     * which DbUtils has already logged.
     */
    public boolean save() {
        return DbUtils.getInstance().save(this);
    }

    public String getAttendanceUserName() {
        return attendanceUserName;
    }

    public void setAttendanceUserName(String attendanceUserName) {
        this.attendanceUserName = attendanceUserName;
    }

    public String getAttendancePassword() {
        return attendancePassword;
    }

    public void setAttendancePassword(String attendancePassword) {
        this.attendancePassword = attendancePassword;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }
}
