/*
 * Runs the attendance upload loop on its own thread. Every three seconds it uploads one pending
 * image to object storage and then submits one pending record, both through the model. Call
 * initOSSClient before startUploadKq, because the loop passes the stored client on. onDestroy
 * stops the loop.
 */
package com.taldenex.attendance.presenter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSSClient;
import com.taldenex.attendance.bean.Attendance;
import com.taldenex.attendance.model.AttendanceDisplayModel;
import com.taldenex.attendance.tools.alibaba.OSSClientHelper;

public class AttendanceDisplayPresenter implements IAttendanceDisplayPresenter {
    private static final String TAG = "AttendanceDisplayPresenter";
    /**
     * Volatile so the loop thread sees the write from onDestroy; the loop then ends after
     * finishing its current pass.
     */
    volatile boolean kqUploading = false;
    AttendanceDisplayModel attendanceDisplayModel = new AttendanceDisplayModel(this);
    OSSClient ossClient;

    public void initOSSClient(Context context) {
        ossClient = OSSClientHelper.initOSSClient(context);
    }

    public boolean isKqUploading() {
        return kqUploading;
    }

    @Override
    public void startUploadKq() {
        kqUploading = true;
        Thread kqThread = new Thread(()-> {
            while (kqUploading) {
                try {
                    // The sleep comes first, so the first upload starts three seconds after
                    // startUploadKq. An interrupt is logged and the loop goes on while the flag
                    // stays true.
                    Thread.sleep(3000);

                    Attendance attendance = attendanceDisplayModel.getAttendanceOSSFirst();
                    if(attendance != null) {
                        attendanceDisplayModel.uploadAttendanceImg2OSS(ossClient, attendance);
                    }

                    Attendance attendance2 = attendanceDisplayModel.getNotUploadAttendanceFirst();
                    if(attendance2 != null) {
                        attendanceDisplayModel.uploadAttendance(attendance2);
                    }

                } catch (InterruptedException e) {
                    Log.d(TAG, "startUploadKq: ", e);
                }
            }
        });
        kqThread.start();
    }

    @Override
    public void onDestroy(Activity activity) {
        kqUploading = false;
    }
}
