/*
 * Declares each server call as a POST of a JSON RequestBody to a path from Constant, resolved
 * against whatever base URL BaseRequest.createApi was given. The return type chooses the fastjson
 * decoding: login and getPersonInfo both decode into LoginBean, getSetting decodes into
 * LimitResponse, and the remaining calls decode into the plain BaseBean status.
 */
package com.taldenex.attendance.request.msg;

import com.taldenex.attendance.bean.LimitResponse;
import com.taldenex.attendance.bean.LoginBean;
import com.taldenex.attendance.tools.Constant;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 服务器接口，请求体均为 JSON
 */
public interface RequestApi {
    @POST(Constant.API_INIT)
    Call<BaseBean> init(@Body RequestBody body);

    @POST(Constant.API_LOGIN)
    Call<LoginBean> login(@Body RequestBody body);

    @POST(Constant.API_REGISTER)
    Call<BaseBean> register(@Body RequestBody body);

    @POST(Constant.API_GET_PERSON)
    Call<LoginBean> getPersonInfo(@Body RequestBody body);

    @POST(Constant.API_GET_SETTING)
    Call<LimitResponse> getSetting(@Body RequestBody body);

    @POST(Constant.API_SYN_ATTEND_RECORD)
    Call<BaseBean> uploadAttendRecord(@Body RequestBody body);

    @POST(Constant.API_SEND_SMS)
    Call<BaseBean> sendCode(@Body RequestBody body);

    @POST(Constant.API_VERIFY_SMS)
    Call<BaseBean> veriCode(@Body RequestBody body);
}
