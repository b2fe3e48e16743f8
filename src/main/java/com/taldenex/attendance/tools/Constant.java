/*
 * Holds app-wide settings: server base URLs, API paths, size and timing numbers, and storage
 * directory paths. isDebug and the two base URLs are not final, so other code can reassign them at
 * runtime; everything else is fixed.
 */
package com.taldenex.attendance.tools;

import java.io.File;

public class Constant {
    public static boolean isDebug= false;

    public static String BASEURL="https://api.service.example/";
    public static String REGISTER_BASEURL="https://pro.api.service.example/";

    /**
     * Paths start with "/" and are used with BASEURL or REGISTER_BASEURL.
     */
    public static final String API_REGISTER = "/appuser/register";
    public static final String API_INIT = "/device/appDeviceInit";
    public static final String API_LOGIN = "/device/v5/login";
    public static final String API_SEND_SMS = "/sms";
    public static final String API_VERIFY_SMS = "/verifySms";
    public static final String API_GET_PERSON = "/device/person/syn";
    public static final String API_GET_SETTING = "/device/v2/projectDatePersonLimitCheck";
    public static final String API_AREA = "/general/query/Province/city/area";
    public static final String API_LOCATION = "/attend/isInside";
    public static final String API_SYN_ATTEND_RECORD = "/attend/attendapp/syncAttendRecord";
    public static final String API_PROTOCOL = "https://static.service.example/app/attend/protocol.html";
    public static final String API_PRIVATE_POLICY = "https://static.service.example/app/attend/policy.html";

    /**
     * 1024 * 1024 * 500 = 524288000 bytes (500 MiB), which still fits in an int.
     */
    public static final int MIN_MEMORY = 1024 * 1024 * 500;
    public static final int ALL_FACE_SIZE = 6000;
    public static final String WEB_URL = "web_url";
    public static final String TITLE = "title";

    public static final int UPLOAD_ATTENDANCE_HTTP = 3000;
    /**
     * Declared long, while the two neighbouring values with the same number are int.
     */
    public static final long UPLOAD_ATTENDANCE_TIMER = 3000;
    public static final int UPLOAD_ATTENDANCE_OSS = 3000;
    /**
     * The same pattern as DateUtil.FORMAT_DAY.
     */
    public static final String FORMAT_DATE = "yyyy-MM-dd";

    public static final String BASE_DIR = "TaldeNex_Attend/";

    /**
     * Each directory starts with File.separator and ends with "/". On Android DIR_ATTEND_IMG is
     * "/TaldeNex_Attend/AttendImage/", so file names can be appended directly.
     */
    public static final String DIR_ATTEND_IMG = File.separator + BASE_DIR+"AttendImage/";
    public static final String DIR_ROOT = File.separator + BASE_DIR;
    public static final String DIR_DB=File.separator + BASE_DIR + "data/";
    
    public static final String DIR_DOWNLOAD=File.separator + BASE_DIR + "download/";

    /**
     * Settings key names are grouped here and read as Constant.SettingsKey.PROJECT_NAME.
     */
    public static class SettingsKey{
        public static final String PROJECT_NAME="projectName";
    }


}
