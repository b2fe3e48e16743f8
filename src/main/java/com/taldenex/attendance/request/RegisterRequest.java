/*
 * Wraps the register call: it sends the given parameters and forwards every outcome to the
 * Response callback given at construction.
 */
package com.taldenex.attendance.request;

import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.BaseRequest;

import java.util.Map;

import retrofit2.Call;

public class RegisterRequest extends BaseRequest {

    Response response;

    /**
     * Private so an instance always carries parameters and a callback.
     */
    private RegisterRequest() {

    }

    public RegisterRequest(Map<String, String> params, Response response) {
        this.map = (Map<String, Object>) (Map) params;
        this.response = response;

    }

    @Override
    public void startRequestApi() {
        requestApi.register(responseBody).enqueue(mCallback);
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
        // An HTTP error code arrives at the callback as a null message.
        response.fail(null);
    }

    public interface Response {
        public void success(BaseBean loginBean);

        public void fail(String errorMsg);
    }
}
