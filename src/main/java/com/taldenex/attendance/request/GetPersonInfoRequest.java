/*
 * Asks the server for person data on behalf of the face activity and reports straight into that
 * activity's fields and methods. On error code zero with data, the activity gets the data URL
 * through resetPersonInfo. Every other outcome goes through fail, preceded by a toast when the
 * server sent a message.
 */
package com.taldenex.attendance.request;

import android.view.View;
import android.widget.Toast;

import com.taldenex.attendance.activity.FaceActivity;
import com.taldenex.attendance.bean.LoginBean;
import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.BaseRequest;
import com.taldenex.attendance.tools.ToastUtil;
import com.taldenex.attendance.utils.MyLogUtils;

import java.util.Map;

import retrofit2.Call;

public class GetPersonInfoRequest extends BaseRequest {

    private final String TAG = getClass().getSimpleName();

    public FaceActivity mActivity;

    public GetPersonInfoRequest(FaceActivity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Ends the loading view on failure: hides the loading panel and still sets loadingFaceSuccess
     * to true.
     */
    private void fail(){
        mActivity.relativeLoadPerson.setVisibility(View.GONE);
        mActivity.loadingFaceSuccess = true;
    }

    public void setData(Map<String, String> params) {
        // The raw cast lets the string map stand in for the base class's object map; its values
        // remain strings.
        this.map = (Map<String, Object>) (Map) params;
    }

    @Override
    public void startRequestApi() {
        requestApi.getPersonInfo(responseBody).enqueue(mCallback);
    }

    @Override
    protected void onFailure(Call call, String errorMsg) {
        MyLogUtils.d(TAG, "onResponseError: " + errorMsg);
        fail();
    }

    @Override
    protected void onSuccess(BaseBean message) {
        if (message.getErrCode() == 0) {
            // Assumes the success reply is parsed as a LoginBean; the checks after it cover a
            // reply without data.
            LoginBean loginBean = (LoginBean) message;
            if (loginBean != null && loginBean.getData() != null) {
                mActivity.resetPersonInfo(loginBean.getData().getDataUrl());
            } else {
                fail();
            }
        } else {
            if (message.getErrMsg() != null) {
                ToastUtil.showToast(mActivity, message.getErrMsg(), Toast.LENGTH_LONG);
            }
            fail();
        }
    }

    @Override
    protected void onResponseError(int code) {
        MyLogUtils.d(TAG, "onResponseError: " + code);
        fail();
    }

}
