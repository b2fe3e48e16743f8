/*
 * Names the JSON keys that requests put into BaseRequest.map before it is serialised. Each value
 * is the field name sent to the server, so changing one changes the request body.
 */
package com.taldenex.attendance.request.msg;

/**
 * 请求体中的键
 */
public class Params {
    public static final String ATTEND_CODE = "attendCode";
    public static final String ATTEND_PWD = "attendPwd";
    public static final String ANDROID_ID = "androidId";
    public static final String PROJECT_ID = "projectId";
    public static final String TEAM_ID = "teamId";
    public static final String ATTEND_ID = "attendId";
    public static final String ATTEND_IMAGE = "attendImage";
    public static final String CARDNO = "cardno";
    public static final String DATE_TIME = "datetime";
    public static final String SIMILARITY = "similarity";
}
