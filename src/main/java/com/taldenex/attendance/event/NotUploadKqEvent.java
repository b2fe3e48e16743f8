package com.taldenex.attendance.event;

/**
 * 未上传考勤数量有变化
 */
public class NotUploadKqEvent {
}
