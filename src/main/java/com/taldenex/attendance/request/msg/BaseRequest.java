/*
 * Runs one JSON POST per request object. A subclass fills map and calls request; request turns map
 * into a JSON body, builds a RequestApi for Constant.BASEURL and hands over to the subclass's
 * startRequestApi, which issues the call with mCallback. All instances share one OkHttpClient and
 * one main-thread Handler. Retrofit posts every callback through that Handler, so onSuccess,
 * onResponseError and onFailure always run on the main thread.
 */
package com.taldenex.attendance.request.msg;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.taldenex.attendance.tools.Constant;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 请求基类：map 转为 JSON 请求体，发往 Constant.BASEURL，结果在主线程回调
 */
public abstract class BaseRequest {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected Map<String, Object> map;
    protected RequestApi requestApi;
    protected RequestBody responseBody;

    /**
     * An HTTP failure status or an empty body goes to onResponseError with the status code.
     * Transport and conversion errors go to onFailure with the throwable's message, which may be
     * null. Checking errCode is left to onSuccess.
     */
    protected Callback mCallback = new Callback<BaseBean>() {
        @Override
        public void onResponse(Call<BaseBean> call, Response<BaseBean> response) {
            if (response.isSuccessful() && response.body() != null) {
                onSuccess(response.body());
            } else {
                onResponseError(response.code());
            }
        }

        @Override
        public void onFailure(Call<BaseBean> call, Throwable t) {
            BaseRequest.this.onFailure(call, t.getMessage());
        }
    };

    /**
     * The base URL is read on every request, so it can be changed at run time.
     */
    static RequestApi createApi(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(CLIENT)
                .callbackExecutor(MAIN::post)
                .addConverterFactory(new Retrofit2ConverterFactory())
                .build()
                .create(RequestApi.class);
    }

    static RequestBody createBody(Map<String, Object> map) {
        return RequestBody.create(JSON_TYPE, JSON.toJSONString(map));
    }

    /**
     * The body and the api are set before startRequestApi because the subclass reads responseBody
     * and requestApi there.
     */
    public void request() {
        responseBody = createBody(map);
        requestApi = createApi(Constant.BASEURL);
        startRequestApi();
    }

    public abstract void startRequestApi();

    protected abstract void onSuccess(BaseBean message);

    protected abstract void onResponseError(int code);

    protected abstract void onFailure(Call call, String errorMsg);
}
