/*
 * Sends one attendance record to the server and writes the outcome back to its local row.
 * uploadAttendRecord puts the fields and the device's Android ID into the request map, keeps the
 * row id and calls the base class's request(). The reply arrives through the callbacks. Error code
 * zero marks the row uploaded and any other code marks it failed. A network or HTTP error is only
 * logged.
 */
package com.taldenex.attendance.request;

import com.taldenex.attendance.app.MyApplication;
import com.taldenex.attendance.bean.Attendance;
import com.taldenex.attendance.event.NotUploadKqEvent;
import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.BaseRequest;
import com.taldenex.attendance.request.msg.Params;
import com.taldenex.attendance.request.msg.UploadAttendRecordRetrofitUtil;
import com.taldenex.attendance.tools.db.DbUtils;
import com.taldenex.attendance.utils.MyLogUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class AttendUpload extends BaseRequest {

    /**
     * Row id of the record being sent; a second call on the same instance would overwrite it
     * before the first reply.
     */
    private int mId;
    private final String TAG = getClass().getSimpleName();

    public void uploadAttendRecord(int mId, String projectId, String attendId, String attendImage, String cardno,
                                   String datetime, String similarity) {
        Map<String, Object> map = new HashMap<>();
        map.put(Params.PROJECT_ID, projectId);
        map.put(Params.ATTEND_ID, attendId);
        map.put(Params.ATTEND_IMAGE, attendImage);
        map.put(Params.CARDNO, cardno);
        map.put(Params.DATE_TIME, datetime);
        map.put(Params.SIMILARITY, similarity);
        map.put(Params.ANDROID_ID, MyApplication.getInstance().getAndroidId());
        this.map = map;
        this.mId = mId;
        request();
    }

    @Override
    public void startRequestApi() {
        // Uses the upload-specific Retrofit service in place of the inherited requestApi.
        requestApi = UploadAttendRecordRetrofitUtil.getHttpServiceInstance();
        requestApi.uploadAttendRecord(responseBody).enqueue(mCallback);
    }

    @Override
    protected void onSuccess(BaseBean message) {
        if (message.getErrCode() == 0) {
            DbUtils.getInstance().updateAttendType(mId, Attendance.TYPE_UPLOAD_SUCCESS_ATTENDANCE);
        } else {
            DbUtils.getInstance().updateAttendType(mId, Attendance.TYPE_FAIL_ATTENDANCE);
        }
        // Posted whether the row was marked uploaded or failed.
        EventBus.getDefault().post(new NotUploadKqEvent());
    }

    @Override
    protected void onFailure(Call call, String errorMsg) {
        // Nothing is written to the row here, so its type stays unchanged.
        MyLogUtils.d(TAG, "onResponseError: " + errorMsg);
    }

    @Override
    protected void onResponseError(int code) {
        MyLogUtils.d(TAG, "onResponseError: " + code);
    }

}
