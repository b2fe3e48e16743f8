/*
 * Wraps the downloaded face data file, whose single data field carries the person list as JSON
 * text to be parsed separately.
 */
package com.taldenex.attendance.bean;

/**
 * 人脸数据文件的外层，data 为人员列表的 JSON 文本
 */
public class BaseInfo {
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
