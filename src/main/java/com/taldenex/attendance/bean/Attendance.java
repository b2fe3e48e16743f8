/*
 * xUtils-mapped row of the attendance table: one record per attendance capture, with card number,
 * time, similarity, direction, image paths and the OSS upload state. type takes one of the TYPE_
 * constants and ossStatus one of the OSS_IMG_ constants. save writes the row through DbUtils.
 * makeAttendId builds an id from the device number, the time and the current row count, and
 * generateStorageAlibaba derives the remote object key from cardno and datetime.
 */
package com.taldenex.attendance.bean;

import com.taldenex.attendance.tools.DateUtil;
import com.taldenex.attendance.tools.alibaba.UploadConfig;
import com.taldenex.attendance.tools.db.DbUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 考勤记录
 *
 */
@Table(name = "attendance")
public class Attendance {
    /**
     * Primary key generated by the database on insert.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    //考勤ID
    @Column(name = "attendId")
    private String attendId;
    //用户考勤编号
    @Column(name = "cardno")
    private String cardno;
    //考勤时间
    @Column(name = "datetime")
    private String datetime;
    //相似度
    @Column(name = "similarity")
    private String similarity;
    //阿里云下载地址路径
    @Column(name = "attendImage")
    private String attendImage;
    //考勤方向
    @Column(name = "direction")
    private String direction;
    //类型(0:全部，1:上传成功考勤，2:未上传考勤，3:未识别的抓拍考勤,4:验证失败考勤)
    @Column(name = "type")
    private int type;
    //备注信息
    @Column(name = "notes")
    private String notes;
    //所属项目Id
    @Column(name = "projectId")
    private String projectId;
    @Column(name = "ossStatus")//0:初始状态，1:OSS上传成功
    private int ossStatus;

    //考勤图片保存路径
    @Column(name = "attentImgSdcardPath")
    private String attentImgSdcardPath;

    //人员名称
    private String memberName;

    //上传阿里图片状态：未上传  上传成功
    public static final int OSS_IMG_NOT_UPLOAD = 0;
    public static final int OSS_IMG_UPLOAD_SUCCESS = 1;

    //类型(0:全部，1:上传成功考勤，2:未上传考勤，3:未识别的抓拍考勤,4:验证失败考勤)
    public static final int TYPE_ALL = 0;
    public static final int TYPE_UPLOAD_SUCCESS_ATTENDANCE = 1;
    public static final int TYPE_NOT_UPLOAD_ATTENDANCE = 2;
    public static final int TYPE_NOT_RECOGNITION = 3;
    public static final int TYPE_FAIL_ATTENDANCE = 4;

    public Attendance() {

    }


    public boolean save() {
        // Returns whatever DbUtils reports for storing this row.
        return DbUtils.getInstance().save(this);
    }

    public String getAttentImgSdcardPath() {
        return attentImgSdcardPath;
    }

    public void setAttentImgSdcardPath(String attentImgSdcardPath) {
        this.attentImgSdcardPath = attentImgSdcardPath;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAttendId() {
        return attendId;
    }

    public void setAttendId(String attendId) {
        this.attendId = attendId;
    }

    public String getCardno() {
        return cardno;
    }

    public void setCardno(String cardno) {
        this.cardno = cardno;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getSimilarity() {
        return similarity;
    }

    public void setSimilarity(String similarity) {
        this.similarity = similarity;
    }

    public String getAttendImage() {
        return attendImage;
    }

    public void setAttendImage(String attendImage) {
        this.attendImage = attendImage;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public int getOssStatus() {
        return ossStatus;
    }

    public void setOssStatus(int ossStatus) {
        this.ossStatus = ossStatus;
    }

    public static String makeAttendId(String deviceNo, long timeStamp) {
        String suffix;
        // The suffix is the row count plus one, zero-padded to five digits. For example, 12
        // existing rows give 13 and the suffix 00013, appended right after the 14-digit
        // yyyyMMddHHmmss time. Counts of 100000 or more are appended unpadded, so the id gets
        // longer.
        int count = DbUtils.getInstance().selectAllSizeAttendance() + 1;
        if (count < 10) {
            suffix = "0000" + count;
        } else if (count < 100) {
            suffix = "000" + count;
        } else if (count < 1000) {
            suffix = "00" + count;
        } else if (count < 10000) {
            suffix = "0" + count;
        } else {
            suffix = "" + count;
        }
        return deviceNo + "_" + DateUtil.timeStamp2Date(timeStamp, "yyyyMMddHHmmss") + suffix;
    }

    /**
     * Sets the record's category and its explanatory note in one call.
     */
    public void setTypeAndNotes(int type, String notes) {
        this.setType(type);
        this.setNotes(notes);

    }

    public String generateStorageAlibaba() {
        // datetime must hold a numeric timestamp string; Long.parseLong throws
        // NumberFormatException otherwise, including when datetime is null.
        return UploadConfig.getObjectKey2Alibaba(cardno, Long.parseLong(datetime));
    }
}
