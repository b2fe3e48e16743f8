package com.taldenex.attendance.bean;

import com.taldenex.face.FaceFeature;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 人员：人脸数据文件中的一项
 */
@Table(name = "person")
public class Person {
    /**
     * The database assigns this on insert, and the class has no getter or setter for it.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "idCard")
    private String idCard;
    @Column(name = "personName")
    private String personName;
    //Base64 编码的特征码
    @Column(name = "faceFeatures")
    private String faceFeatures;
    //由 faceFeatures 解码，不存库
    private FaceFeature faceFeature;

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getFaceFeatures() {
        return faceFeatures;
    }

    public void setFaceFeatures(String faceFeatures) {
        this.faceFeatures = faceFeatures;
    }

    public FaceFeature getFaceFeature() {
        return faceFeature;
    }

    public void setFaceFeature(FaceFeature faceFeature) {
        this.faceFeature = faceFeature;
    }
}
