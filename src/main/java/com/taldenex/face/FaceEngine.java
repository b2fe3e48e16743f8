/*
 * Wraps a native face analysis library behind Java calls that check their arguments and return int
 * status codes. active loads a license from the app assets. init creates the native engine handle
 * and preallocates result buffers of length maxFaceNum for the features set in combinedMask, and
 * unInit releases the handle. Each frame method checks format, size, nulls, data length and the
 * handle, then passes the buffers and an ErrorInfo to native code and returns that ErrorInfo's
 * code. Detection and getter methods copy the leading buffer entries into the caller's list, so
 * the buffers can be reused on the next call.
 */
package com.taldenex.face;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.taldenex.face.enums.CompareModel;
import com.taldenex.face.enums.DetectFaceOrientPriority;
import com.taldenex.face.enums.DetectMode;
import com.taldenex.face.enums.DetectModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FaceEngine {
    private static final String TAG = "FaceEngine";
    /**
     * Feature bits are OR-ed into combinedMask; for example FACE_DETECT | AGE | GENDER gives 0x19,
     * and init then allocates only the face, age and gender buffers.
     */
    public final static int NONE = 0x00000000;
    /**
     * 人脸检测，结构体为 {@link com.taldenex.face.FaceInfo}
     */
    public final static int FACE_DETECT = 0x00000001;
    /**
     * 年龄检测，结构体为 {@link com.taldenex.face.AgeInfo}
     */
    public final static int AGE = 0x00000008;
    /**
     * 性别检测，结构体为 {@link com.taldenex.face.GenderInfo}
     */
    public final static int GENDER = 0x00000010;
    /**
     * 人脸3D角度，结构体为 {@link com.taldenex.face.Face3DAngle}
     */
    public final static int FACE3DANGLE = 0x00000020;
    /**
     * 彩色摄像头活体，结构体为 {@link com.taldenex.face.LivenessInfo}
     */
    public final static int LIVENESS = 0x00000080;
    /**
     * 人脸识别，结构体为 {@link com.taldenex.face.FaceFeature}
     */
    public final static int FACE_RECOGNITION = 0x00000004;
    /**
     * 图像质量检测
     */
    public final static int IMAGEQUALITY = 0x00000200;
    /**
     * IR活体，结构体为 {@link com.taldenex.face.LivenessInfo}
     */
    public final static int IR_LIVENESS = 0x00000400;

    /**
     * 颜色格式： NV21
     */
    public static final int CP_PAF_NV21 = 2050;
    /**
     * 颜色格式： BGR24
     */
    public static final int CP_PAF_BGR24 = 513;
    /**
     * 颜色格式： GRAY
     */
    public static final int CP_PAF_GRAY = 1793;
    /**
     * 颜色格式： DEPTH_U16
     */
    public static final int CP_PAF_DEPTH_U16 = 3074;

    // 数据长度与格式不匹配（或格式未知）时返回 true
    private static boolean isImageDataInvalid(byte[] imageData, int width, int height, int format) {
        // Each clause is false only for a matching format whose length fits, and one false clause
        // makes the whole result false. For example, NV21 at 640x480 needs 460800 bytes, BGR24
        // needs 921600, GRAY needs 307200 and DEPTH_U16 needs 614400. An NV21 frame with an odd
        // height such as 481 never passes.
        return (format != CP_PAF_NV21 || (height & 1) != 0 || imageData.length != width * height * 3 / 2)
                && (format != CP_PAF_BGR24 || imageData.length != width * height * 3)
                && (format != CP_PAF_GRAY || imageData.length != width * height)
                && (format != CP_PAF_DEPTH_U16 || imageData.length != width * height * 2);
    }

    /**
     * Each ErrorInfo is the reused out-parameter for one group of native calls. getAge, getGender,
     * getFace3DAngle and getLiveness share processError with process. getIrLiveness shares
     * processIrError with processIr, and compareFaceFeature shares frError with
     * extractFaceFeature.
     */
    private final ErrorInfo initError = new ErrorInfo();
    private final ErrorInfo detectError = new ErrorInfo();
    private final ErrorInfo processError = new ErrorInfo();
    private final ErrorInfo processIrError = new ErrorInfo();
    private final ErrorInfo detectQualityError = new ErrorInfo();
    private final ErrorInfo frError = new ErrorInfo();

    /**
     * Native engine handle; 0 means not initialised, and every frame, compare, getter and
     * liveness-parameter method returns 5 while it is 0.
     */
    private long handle = 0;

    /**
     * Reusable result buffers of length maxFaceNum; init allocates each one only when its bit is
     * in combinedMask, and it stays null otherwise.
     */
    private AgeInfo[] mAgeInfoArray;
    private GenderInfo[] mGenderInfoArray;
    private Face3DAngle[] mFaceAngleArray;
    private FaceInfo[] mFaceInfoArray;
    private LivenessInfo[] mLivenessInfoArray;
    private LivenessInfo[] mIrLivenessInfoArray;
    private float[] imageQualityArray;
    

    static {
        // Runs once when the class is initialised, so the library is linked before any native
        // method can be called; if the library is missing, class initialisation fails.
        System.loadLibrary("face_auth");
    }

    public int active(Context context) {
        // 从 assets 加载 face-license.txt
        int retCode = 0;
        try {
            InputStream assetInputStream = context.getAssets().open("face-license.txt");
            // The buffer is sized from available() and filled by a single read call.
            byte[] licenseBytes = new byte[assetInputStream.available()];
            // If the license file is empty, the native call is skipped and the method returns 0.
            if (assetInputStream.read(licenseBytes) > 0) {
                retCode = nativeActive(licenseBytes);
            }
        } catch (IOException e) {
            Log.w(TAG, "face-license.txt 授权文件不存在", e);
            // An IOException is logged as a warning and mapped to 70111.
            retCode = 70111;
        }
        return retCode;
    }

    /**
     * Must succeed before any frame call. A second call while a handle is held returns 5 without
     * touching the engine, and a null context or enum returns 2.
     */
    public int init(Context context, DetectMode detectMode, DetectFaceOrientPriority detectFaceOrientPriority, int scale, int maxFaceNum, int combinedMask) {
        if (handle != 0) {
            return 5;
        }
        if (context == null || detectMode == null || detectFaceOrientPriority == null) {
            return 2;
        }
        // The handle is stored whatever the outcome; success is judged by initError's code, which
        // is also the value init returns.
        handle = nativeInitFaceEngine(context, detectMode.getMode(), detectFaceOrientPriority.getPriority(), scale, maxFaceNum, combinedMask, initError);
        if (initError.getCode() == 0) {
            // Buffers are built only after a successful init, and each slot gets a default object
            // before any native call receives the array.
            if ((combinedMask & FACE_DETECT) != 0) {
                mFaceInfoArray = new FaceInfo[maxFaceNum];
                for (int i = 0; i < maxFaceNum; i++) {
                    mFaceInfoArray[i] = new FaceInfo();
                }
            }
            if ((combinedMask & AGE) != 0) {
                mAgeInfoArray = new AgeInfo[maxFaceNum];
                for (int i = 0; i < maxFaceNum; i++) {
                    mAgeInfoArray[i] = new AgeInfo();
                }
            }
            if ((combinedMask & GENDER) != 0) {
                mGenderInfoArray = new GenderInfo[maxFaceNum];
                for (int i = 0; i < maxFaceNum; i++) {
                    mGenderInfoArray[i] = new GenderInfo();
                }
            }
            if ((combinedMask & FACE3DANGLE) != 0) {
                mFaceAngleArray = new Face3DAngle[maxFaceNum];
                for (int i = 0; i < maxFaceNum; i++) {
                    mFaceAngleArray[i] = new Face3DAngle();
                }
            }
            if ((combinedMask & LIVENESS) != 0) {
                mLivenessInfoArray = new LivenessInfo[maxFaceNum];
                for (int i = 0; i < maxFaceNum; i++) {
                    mLivenessInfoArray[i] = new LivenessInfo();
                }
            }
            if ((combinedMask & IR_LIVENESS) != 0) {
                mIrLivenessInfoArray = new LivenessInfo[maxFaceNum];
                for (int i = 0; i < maxFaceNum; i++) {
                    mIrLivenessInfoArray[i] = new LivenessInfo();
                }
            }
            // Quality scores use a primitive float array of length maxFaceNum, which
            // imageQualityDetect reads back.
            if ((combinedMask & IMAGEQUALITY) != 0) {
                imageQualityArray = new float[maxFaceNum];
                for (int i = 0; i < maxFaceNum; i++) {
                    imageQualityArray[i] = 0f;
                }
            }
        }
        return initError.getCode();
    }

    /**
     * Returns 5 if nothing is initialised. The handle is cleared only when the native release
     * returns 0, so after a failed release the engine still counts as initialised and init keeps
     * returning 5.
     */
    public int unInit() {
        int ret = 5;
        if (handle != 0) {
            ret = nativeUnInitFaceEngine(handle);
            if (ret == 0) {
                handle = 0;
            }
        }
        return ret;
    }

    public int detectFaces(byte[] nv21Data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        // Defaults the detect model to DetectModel.RGB.
        return detectFaces(nv21Data, width, height, format, DetectModel.RGB, faceInfoList);
    }

    public int detectFaces(byte[] nv21Data, int width, int height, int format, DetectModel detectModel, List<FaceInfo> faceInfoList) {
        // Checks run in a fixed order: format, size, nulls, data length, then handle. So a null
        // array with an unknown format reports 90126 rather than 2.
        if (format != FaceEngine.CP_PAF_NV21 && format != FaceEngine.CP_PAF_BGR24 && format != FaceEngine.CP_PAF_GRAY && format != FaceEngine.CP_PAF_DEPTH_U16) {
            return 90126;
        }
        if (width <= 0 || height <= 0) {
            return 90127;
        }
        if (faceInfoList == null || nv21Data == null || detectModel == null) {
            return 2;
        }
        if (isImageDataInvalid(nv21Data, width, height, format)) {
            return 86021;
        }
        if (handle == 0) {
            return 5;
        }
        // The caller's list is cleared only after every check passes, so on an early error it
        // keeps its previous contents.
        faceInfoList.clear();
        // The returned count decides how many leading entries of mFaceInfoArray are copied out; a
        // count of 0 or less adds nothing.
        int faceNum = nativeDetectFaces(handle, nv21Data, width, height, format, detectModel.getModel(), mFaceInfoArray, detectError);
        if (faceNum > 0) {
            for (int i = 0; i < faceNum; i++) {
                // Each face is copied, so the caller's list does not alias the buffer that the
                // next detectFaces call reuses.
                faceInfoList.add(new FaceInfo(mFaceInfoArray[i]));
            }
        }
        return detectError.getCode();
    }

    public int process(byte[] nv21Data, int width, int height, int format, List<FaceInfo> faceInfoList, int combinedMask) {
        // Accepts only NV21 and BGR24, while detectFaces also takes GRAY and DEPTH_U16.
        if (format != FaceEngine.CP_PAF_NV21 && format != FaceEngine.CP_PAF_BGR24) {
            return 90126;
        }
        if (width <= 0 || height <= 0) {
            return 90127;
        }
        if (faceInfoList == null || nv21Data == null) {
            return 2;
        }
        if (isImageDataInvalid(nv21Data, width, height, format)) {
            return 86021;
        }
        if (handle == 0) {
            return 5;
        }
        // The list becomes an array holding the same FaceInfo objects; nothing is cleared or
        // copied back into the list here.
        nativeProcess(handle, nv21Data, width, height, format, faceInfoList.toArray(new FaceInfo[0]), combinedMask, processError);
        return processError.getCode();
    }

    public int processIr(byte[] nv21Data, int width, int height, int format, List<FaceInfo> faceInfoList, int combinedMask) {
        // The IR path accepts NV21, GRAY and DEPTH_U16 but not BGR24.
        if (format != FaceEngine.CP_PAF_NV21 && format != FaceEngine.CP_PAF_GRAY && format != FaceEngine.CP_PAF_DEPTH_U16) {
            return 90126;
        }
        if (width <= 0 || height <= 0) {
            return 90127;
        }
        if (faceInfoList == null || nv21Data == null) {
            return 2;
        }
        if (isImageDataInvalid(nv21Data, width, height, format)) {
            return 86021;
        }
        if (handle == 0) {
            return 5;
        }
        // Writes its status into processIrError, the same ErrorInfo that getIrLiveness passes on
        // and returns.
        nativeProcessIr(handle, nv21Data, width, height, format, faceInfoList.toArray(new FaceInfo[0]), combinedMask, processIrError);
        return processIrError.getCode();
    }

    public int imageQualityDetect(byte[] imageData, int width, int height, int format, List<FaceInfo> faceInfoList, List<Float> qualityConfidenceList) {
        // Size is checked before nulls and format here, which differs from detectFaces. For
        // example, null data with an unknown format returns 2 here but 90126 in detectFaces.
        if (width <= 0 || height <= 0) {
            return 90127;
        } else if (faceInfoList == null || imageData == null) {
            return 2;
        } else if (format != FaceEngine.CP_PAF_NV21 && format != FaceEngine.CP_PAF_GRAY && format != FaceEngine.CP_PAF_BGR24) {
            return 90126;
        } else if (isImageDataInvalid(imageData, width, height, format)) {
            return 86021;
        } else if (handle == 0) {
            return 5;
        }
        // Only qualityConfidenceList is cleared; the Java side reads faceInfoList but does not
        // change it.
        qualityConfidenceList.clear();
        // The detect model is fixed to RGB. Scores come back through imageQualityArray, which init
        // allocates only when IMAGEQUALITY is in the mask.
        int faceNum = nativeImageQualityDetect(handle, imageData, width, height, format, faceInfoList.toArray(new FaceInfo[0]), imageQualityArray, DetectModel.RGB.getModel(), this.detectQualityError);
        if (faceNum > 0) {
            for (int i = 0; i < faceNum; i++) {
                // Scores for the first faceNum faces are copied out of the reused array.
                qualityConfidenceList.add(imageQualityArray[i]);
            }
        }
        return detectQualityError.getCode();
    }

    public int extractFaceFeature(byte[] nv21Data, int width, int height, int format, FaceInfo faceInfo, int mask, FaceFeature faceFeature) {
        if (format != FaceEngine.CP_PAF_NV21 && format != FaceEngine.CP_PAF_BGR24 && format != FaceEngine.CP_PAF_GRAY) {
            return 90126;
        }
        if (width <= 0 || height <= 0) {
            return 90127;
        }
        // The output buffer must already hold at least FEATURE_SIZE (1032) bytes. A new
        // FaceFeature() meets this, while one built from a shorter array returns 2.
        if (faceFeature == null || faceFeature.getFeatureData() == null || faceFeature.getFeatureData().length < FaceFeature.FEATURE_SIZE || faceInfo == null || nv21Data == null) {
            return 2;
        }
        if (isImageDataInvalid(nv21Data, width, height, format)) {
            return 86021;
        }
        if (handle == 0) {
            return 5;
        }
        // The caller's byte array is passed itself, not a copy, so whatever native code writes
        // lands in the caller's FaceFeature. Only the rect and orient are taken from faceInfo.
        nativeExtractFaceFeature(handle, nv21Data, width, height, format, faceInfo.getRect(), faceInfo.getOrient(), mask, faceFeature.getFeatureData(), frError);
        return frError.getCode();
    }

    public int extractFaceFeature(byte[] nv21Data, int width, int height, int format, FaceInfo faceInfo, FaceFeature faceFeature) {
        // Passes mask 1 and otherwise behaves like the full overload.
        return extractFaceFeature(nv21Data, width, height, format, faceInfo, 1, faceFeature);
    }

    /**
     * 用于两张人的人脸相似度比较
     *
     * @param faceFeature1  人脸特征1
     * @param faceFeature2  人脸特征2
     * @param faceSimilarity 用于存放人脸相似度的值
     * @return 错误码
     */
    public int compareFaceFeature(FaceFeature faceFeature1, FaceFeature faceFeature2, FaceSimilar faceSimilarity) {
        // Defaults the comparison model to CompareModel.LIFE_PHOTO.
        return compareFaceFeature(faceFeature1, faceFeature2, CompareModel.LIFE_PHOTO, faceSimilarity);
    }

    public int compareFaceFeature(FaceFeature faceFeature1, FaceFeature faceFeature2, CompareModel compareModel, FaceSimilar faceSimilarity) {
        // Only null checks are made here; unlike extractFaceFeature, the feature lengths are not
        // compared with FEATURE_SIZE.
        if (faceFeature1 == null || faceFeature1.getFeatureData() == null || faceFeature2 == null || faceFeature2.getFeatureData() == null || faceSimilarity == null || compareModel == null) {
            return 2;
        }
        if (handle == 0) {
            return 5;
        }
        // The score is assigned before the code is returned, so it changes even when frError
        // reports a failure.
        faceSimilarity.score = nativePairMatching(handle, faceFeature1.getFeatureData(), faceFeature2.getFeatureData(), compareModel.getModel(), this.frError);
        return frError.getCode();
    }

    /**
     * 获取年龄
     */
    public int getAge(List<AgeInfo> ageInfoList) {
        if (ageInfoList == null) {
            return 2;
        }
        if (handle == 0) {
            return 5;
        }
        ageInfoList.clear();
        // Reads processError, the object process shares; ages are copied from the reused
        // mAgeInfoArray up to the returned count.
        int faceNum = nativeGetAge(handle, mAgeInfoArray, processError);
        if (faceNum > 0) {
            for (int i = 0; i < faceNum; i++) {
                ageInfoList.add(new AgeInfo(mAgeInfoArray[i]));
            }
        }
        return processError.getCode();
    }

    /**
     * 获取性别
     */
    public int getGender(List<GenderInfo> genderInfoList) {
        if (genderInfoList == null) {
            return 2;
        }
        if (handle == 0) {
            return 5;
        }
        genderInfoList.clear();
        // Same pattern as getAge, over mGenderInfoArray.
        int faceNum = nativeGetGender(handle, mGenderInfoArray, processError);
        if (faceNum > 0) {
            for (int i = 0; i < faceNum; i++) {
                genderInfoList.add(new GenderInfo(mGenderInfoArray[i]));
            }
        }
        return processError.getCode();
    }

    /**
     * 获取3D角度信息
     */
    public int getFace3DAngle(List<Face3DAngle> face3DAngleList) {
        if (face3DAngleList == null) {
            return 2;
        }
        if (handle == 0) {
            return 5;
        }
        face3DAngleList.clear();
        int faceNum = nativeGetFace3DAngle(handle, mFaceAngleArray, processError);
        // No faceNum > 0 guard is needed, because a count of 0 or less simply skips the loop.
        for (int i = 0; i < faceNum; i++) {
            face3DAngleList.add(new Face3DAngle(mFaceAngleArray[i]));
        }
        return processError.getCode();
    }

    /**
     * 设置活体阈值
     */
    public int setLivenessParam(LivenessParam param) {
        // Both thresholds must lie in the closed range 0 to 1. For example, 0 and 1 pass, while
        // 1.01 or -0.1 return 2.
        if (param == null || !(param.getIrThreshold() <= 1 && param.getIrThreshold() >= 0 && param.getRgbThreshold() <= 1 && param.getRgbThreshold() >= 0)) {
            return 2;
        }
        if (handle == 0) {
            return 5;
        }
        // Returns the native status directly; this call uses no ErrorInfo.
        return nativeSetLivenessParam(handle, param);
    }

    /**
     * 获取活体结果
     */
    public int getLiveness(List<LivenessInfo> livenessInfoList) {
        if (livenessInfoList == null) {
            return 2;
        }
        if (handle == 0) {
            return 5;
        }
        livenessInfoList.clear();
        // Colour liveness reads mLivenessInfoArray with processError, while getIrLiveness below
        // uses the separate IR buffer and processIrError.
        int faceNum = nativeGetLiveness(handle, mLivenessInfoArray, processError);
        for (int i = 0; i < faceNum; i++) {
            livenessInfoList.add(new LivenessInfo(mLivenessInfoArray[i]));
        }
        return processError.getCode();
    }

    /**
     * 获取红外活体结果
     */
    public int getIrLiveness(List<LivenessInfo> livenessInfoList) {
        if (livenessInfoList == null) {
            return 2;
        }
        if (handle == 0) {
            return 5;
        }
        livenessInfoList.clear();
        int faceNum = nativeGetIrLiveness(handle, mIrLivenessInfoArray, processIrError);
        for (int i = 0; i < faceNum; i++) {
            livenessInfoList.add(new LivenessInfo(mIrLivenessInfoArray[i]));
        }
        return processIrError.getCode();
    }

    /**
     * Needs no handle, so it can be called before init or after unInit; it returns 0 for any
     * non-null argument.
     */
    public int getVersion(VersionInfo versionInfo) {
        if (versionInfo == null) {
            return 2;
        }
        nativeGetVersion(versionInfo);
        return 0;
    }

    /**
     * Native entry points; each call that takes a handle receives the handle field, which the Java
     * wrappers first check is nonzero.
     */
    private native int nativeActive(byte[] licenseBytes);

    /**
     * The returned value is kept as the engine handle, and the status is read from errorInfo.
     */
    private native long nativeInitFaceEngine(Context context, long detectMode, int detectFaceOrientPriority, int scale, int maxFaceNum, int combinedMask, ErrorInfo errorInfo);

    private native int nativeUnInitFaceEngine(long handle);

    private native int nativeDetectFaces(long handle, byte[] nv21Data, int width, int height, int format, int detectModel, FaceInfo[] faceInfoList, ErrorInfo errorInfo);

    private native void nativeProcess(long handle, byte[] nv21Data, int width, int height, int format, FaceInfo[] faceInfoList, int combinedMask, ErrorInfo errorInfo);

    private native void nativeProcessIr(long handle, byte[] nv21Data, int width, int height, int format, FaceInfo[] faceInfoList, int combinedMask, ErrorInfo errorInfo);

    private native int nativeImageQualityDetect(long handle, byte[] imageData, int width, int height, int format, FaceInfo[] faceInfoList, float[] qualityConfidenceList, int detectModel, ErrorInfo errorInfo);

    private native void nativeExtractFaceFeature(long handle, byte[] nv21Data, int width, int height, int format, Rect faceRect, int faceOrient, int mask, byte[] feature, ErrorInfo errorInfo);

    private native float nativePairMatching(long handle, byte[] feature1, byte[] feature2, int compareModel, ErrorInfo errorInfo);

    private native int nativeGetAge(long handle, AgeInfo[] ageInfoList, ErrorInfo errorInfo);

    private native int nativeGetGender(long handle, GenderInfo[] genderInfoList, ErrorInfo errorInfo);

    private native int nativeGetFace3DAngle(long handle, Face3DAngle[] face3dAngleList, ErrorInfo errorInfo);

    private native int nativeSetLivenessParam(long handle, LivenessParam parm);

    private native int nativeGetLiveness(long handle, LivenessInfo[] livenessInfoList, ErrorInfo errorInfo);

    private native int nativeGetIrLiveness(long handle, LivenessInfo[] livenessInfoList, ErrorInfo errorInfo);

    private native void nativeGetVersion(VersionInfo version);
}
