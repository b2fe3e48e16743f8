/*
 * Sends the same JSON body to Constant.REGISTER_BASEURL but stores it in requestBody and leaves
 * the inherited responseBody unset, so subclasses must pass requestBody to their call.
 */
package com.taldenex.attendance.request.msg;

import com.taldenex.attendance.tools.Constant;

import okhttp3.RequestBody;

/**
 * 注册服务器的请求基类：请求体为 requestBody，发往 Constant.REGISTER_BASEURL
 */
public abstract class RegisterBaseRequest extends BaseRequest {
    protected RequestBody requestBody;

    @Override
    public void request() {
        requestBody = createBody(map);
        requestApi = createApi(Constant.REGISTER_BASEURL);
        startRequestApi();
    }
}
