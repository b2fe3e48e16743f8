/*
 * Holds the OSS bucket, endpoint, public image URL prefix and access key pair, and derives the
 * object name of an attendance image.
 */
package com.taldenex.attendance.tools.alibaba;

import com.taldenex.attendance.tools.DateUtil;

/**
 * 阿里云 OSS 配置。ENDPOINT 与 STORAGE_URL 不是常量，运行时可以改指别的服务器
 */
public class UploadConfig {
    public static final String BUCKET_NAME = "attend-img";
    public static String ENDPOINT = "https://oss.service.example";
    //图片访问地址前缀，以 / 结尾
    public static String STORAGE_URL = "https://attend-img.oss.service.example/";
    public static final String ACCESS_KEY_ID = "attend-app";
    public static final String ACCESS_KEY_SECRET = "attend-app-secret";

    /**
     * 考勤图片的对象名：attend/日期/人员编号_时间戳.jpg
     */
    public static String getObjectKey2Alibaba(String cardno, long datetime) {
        // The folder comes from datetime formatted with DateUtil.FORMAT_DAY, which groups images
        // by day. Card number 123 and time t give attend/<day of t>/123_t.jpg, and two images of
        // one card share a key only if their datetime values are equal.
        return "attend/" + DateUtil.timeStamp2Date(datetime, DateUtil.FORMAT_DAY) + "/" + cardno + "_" + datetime + ".jpg";
    }
}
