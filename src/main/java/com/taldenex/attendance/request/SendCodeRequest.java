/*
 * Sends the code request through the registration base class, using its requestBody rather than
 * responseBody. Outcomes go directly to the Response callback.
 */
package com.taldenex.attendance.request;

import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.RegisterBaseRequest;

import java.util.Map;

import retrofit2.Call;

public class SendCodeRequest extends RegisterBaseRequest {

    Response response;

    /**
     * Private so construction always supplies parameters and a callback.
     */
    private SendCodeRequest() {

    }

    public SendCodeRequest(Map<String, String> params, Response response) {
        this.map = (Map<String, Object>) (Map) params;
        this.response = response;

    }

    @Override
    public void startRequestApi() {
        requestApi.sendCode(requestBody).enqueue(mCallback);
    }

    @Override
    protected void onFailure(Call call, String errorMsg) {
        response.fail(errorMsg);
    }

    @Override
    protected void onSuccess(BaseBean message) {
        response.success(message);
    }

    @Override
    protected void onResponseError(int code) {
        // The HTTP code is not passed on; the callback sees fail(null).
        response.fail(null);
    }

    public interface Response {
        public void success(BaseBean loginBean);

        public void fail(String errorMsg);
    }
}
