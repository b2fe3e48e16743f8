/*
 * Fetches settings and reports the result to a SettingResponseCallBack. Unlike the other wrappers,
 * it takes its parameters through setRequestParams instead of the constructor.
 */
package com.taldenex.attendance.request;

import android.content.Context;

import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.BaseRequest;

import java.util.Map;

import retrofit2.Call;

public class SettingRequest extends BaseRequest {

    SettingResponseCallBack settingResponseCallBack;

    Context mContext;

    public SettingRequest(Context context, SettingResponseCallBack settingResponseCallBack) {
        this.settingResponseCallBack = settingResponseCallBack;
        this.mContext = context;
    }

    public void setRequestParams(Map<String, String> params) {
        // Raw cast so the string map fits the base class's object map.
        this.map = (Map<String, Object>) (Map) params;
    }

    @Override
    public void startRequestApi() {
        requestApi.getSetting(responseBody).enqueue(mCallback);
    }


    @Override
    protected void onSuccess(BaseBean message) {
        settingResponseCallBack.onSuccess(message);
    }

    @Override
    protected void onFailure(Call call, String errorMsg) {
        // Network failures and HTTP errors both end in onFail, which carries no message or code,
        // so the callback cannot tell them apart.
        settingResponseCallBack.onFail();
    }

    @Override
    protected void onResponseError(int code) {
        settingResponseCallBack.onFail();

    }

    public interface SettingResponseCallBack {
        public void onSuccess(BaseBean baseBean);

        public void onFail();
    }
}
