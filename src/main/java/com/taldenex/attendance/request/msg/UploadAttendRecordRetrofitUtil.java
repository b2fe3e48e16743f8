/*
 * Builds a new RequestApi on every call against the current Constant.BASEURL, sharing
 * BaseRequest's client and main-thread callbacks.
 */
package com.taldenex.attendance.request.msg;

import com.taldenex.attendance.tools.Constant;

/**
 * 考勤记录上传使用的接口实例
 */
public class UploadAttendRecordRetrofitUtil {

    public static RequestApi getHttpServiceInstance() {
        return BaseRequest.createApi(Constant.BASEURL);
    }
}
