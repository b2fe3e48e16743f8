/*
 * Wraps the login call: the given parameters go to the server, and each outcome goes to the
 * LoginResponse given at construction.
 */
package com.taldenex.attendance.request;

import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.BaseRequest;

import java.util.Map;

import retrofit2.Call;

public class LoginRequest extends BaseRequest {

    LoginResponse loginResponse;

    /**
     * Private so no instance lacks parameters or a callback.
     */
    private LoginRequest() {

    }

    public LoginRequest(Map<String, String> params, LoginResponse loginResponse) {
        this.map = (Map<String, Object>) (Map) params;
        this.loginResponse = loginResponse;

    }

    @Override
    public void startRequestApi() {
        requestApi.login(responseBody).enqueue(mCallback);
    }

    @Override
    protected void onFailure(Call call, String errorMsg) {
        loginResponse.fail(errorMsg);
    }

    @Override
    protected void onSuccess(BaseBean message) {
        loginResponse.success(message);
    }

    @Override
    protected void onResponseError(int code) {
        // The status code is dropped; fail gets null here, while a network failure passes its
        // message.
        loginResponse.fail(null);
    }

    public interface LoginResponse {
        public void success(BaseBean loginBean);

        public void fail(String errorMsg);
    }
}
