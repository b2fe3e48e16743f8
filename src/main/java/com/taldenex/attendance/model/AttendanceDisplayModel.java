/*
 * Data side of the attendance upload loop: it reads pending records from the local database and
 * sends each one out in two separate steps. uploadAttendanceImg2OSS puts the record's image file
 * into the object storage bucket. When the result carries an ETag, it writes the image URL and the
 * success status to the row. uploadAttendance hands the record's fields to an asynchronous HTTP
 * request, and that request's callback updates the row later. The presenter creates this model and
 * calls both steps from its background thread.
 */
package com.taldenex.attendance.model;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.taldenex.attendance.bean.Attendance;
import com.taldenex.attendance.presenter.AttendanceDisplayPresenter;
import com.taldenex.attendance.request.AttendUpload;
import com.taldenex.attendance.tools.LogUtil;
import com.taldenex.attendance.tools.alibaba.UploadConfig;
import com.taldenex.attendance.tools.db.DbUtils;

public class AttendanceDisplayModel implements IAttendanceDisplayModel {
    AttendanceDisplayPresenter attendanceDisplayPresenter;

    public AttendanceDisplayModel(AttendanceDisplayPresenter attendanceDisplayPresenter) {
        this.attendanceDisplayPresenter = attendanceDisplayPresenter;
    }

    public Attendance getAttendanceOSSFirst() {
        // Gives the first record whose image is still marked not uploaded; the presenter treats
        // null as nothing pending.
        return DbUtils.getInstance().selectAttendanceFromOSS(Attendance.OSS_IMG_NOT_UPLOAD);
    }

    public Attendance getNotUploadAttendanceFirst() {
        return DbUtils.getInstance().selectNotUploadAttendance();
    }

    public void uploadAttendance(Attendance attendance) {
        // A new AttendUpload per record, because that request keeps the row id in its own field
        // for its callback; this returns before the server answers.
        new AttendUpload().uploadAttendRecord(
                attendance.getId(),
                attendance.getProjectId(),
                attendance.getAttendId(),
                attendance.getAttendImage(),
                attendance.getCardno(),
                attendance.getDatetime(),
                attendance.getSimilarity()
        );
    }

    public void uploadAttendanceImg2OSS(OSSClient ossClient, Attendance attendance) {
        String bucketName = UploadConfig.BUCKET_NAME;
        String objectName = attendance.generateStorageAlibaba();
        String attentImgSdcardPath = attendance.getAttentImgSdcardPath();
        // The object key is built by the record itself, and the file is read from the record's
        // local path on the device.
        PutObjectRequest put = new PutObjectRequest(bucketName, objectName, attentImgSdcardPath);

        PutObjectResult putResult = null;
        try {
            putResult = ossClient.putObject(put);
            String eTag = putResult.getETag();
            // A null ETag counts as failure: the row keeps its status and gets no URL.
            if (null != eTag) {
                String imgUrl = UploadConfig.STORAGE_URL +
                        UploadConfig.getObjectKey2Alibaba(attendance.getCardno(), Long.parseLong(attendance.getDatetime()));
                DbUtils.getInstance().updateAttendanceOssStatusAndImgUrl(attendance.getId(), Attendance.OSS_IMG_UPLOAD_SUCCESS, imgUrl);
            }else {
                LogUtil.d("上传失败考勤图片OSS");
            }
        } catch (ClientException | ServiceException e) {
            LogUtil.d("上传失败考勤图片OSS", e);
        }
    }
}
