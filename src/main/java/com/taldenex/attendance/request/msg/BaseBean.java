/*
 * Receives the status fields common to every server reply. LoginBean extends it with a data
 * payload, and BaseRequest passes any decoded body to onSuccess without looking at errCode.
 */
package com.taldenex.attendance.request.msg;

/**
 * 服务器返回的公共部分，errCode 为 0 表示成功
 */
public class BaseBean {
    private int errCode;
    private String errMsg;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
