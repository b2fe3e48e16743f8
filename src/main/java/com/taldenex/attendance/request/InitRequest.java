/*
 * Thin wrapper for the init call: the constructor takes the parameters and a callback, and each
 * base-class outcome is forwarded to that callback unchanged.
 */
package com.taldenex.attendance.request;

import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.BaseRequest;

import java.util.Map;

import retrofit2.Call;

public class InitRequest extends BaseRequest {

    InitResponse initResponse;

    /**
     * Private so every instance has its parameters and callback.
     */
    private InitRequest() {

    }

    public InitRequest(Map<String, String> params, InitResponse initResponse) {
        this.map = (Map<String, Object>) (Map) params;
        this.initResponse = initResponse;

    }

    @Override
    public void startRequestApi() {
        requestApi.init(responseBody).enqueue(mCallback);
    }

    @Override
    protected void onFailure(Call call, String errorMsg) {
        initResponse.fail(errorMsg);
    }

    @Override
    protected void onSuccess(BaseBean message) {
        initResponse.success(message);
    }

    @Override
    protected void onResponseError(int code) {
        // The HTTP code is dropped and the callback gets fail(null), so it must accept a null
        // message.
        initResponse.fail(null);
    }

    public interface InitResponse {
        public void success(BaseBean loginBean);

        public void fail(String errorMsg);
    }
}
