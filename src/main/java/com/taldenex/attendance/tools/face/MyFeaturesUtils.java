/*
 * Turns a Bitmap into a face feature in three steps. First the bitmap is aligned and converted to
 * NV21 bytes. Then faces are detected in those bytes. Finally a feature is extracted for the first
 * face found. Any failing step returns null.
 */
package com.taldenex.attendance.tools.face;

import android.graphics.Bitmap;

import com.taldenex.face.FaceEngine;
import com.taldenex.face.FaceFeature;
import com.taldenex.face.FaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 面部特征工具。
 */
public class MyFeaturesUtils {

    public static FaceFeature getFaceFeature(FaceEngine faceEngine, Bitmap bitmap) {
        Bitmap bmp = FaceImageUtil.alignBitmapForNv21(bitmap);
        if (bmp == null) {
            return null;
        }
        // Width and height come from the aligned bitmap, not the input, because the NV21 buffer is
        // built from the aligned one.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        byte[] nv21 = FaceImageUtil.bitmapToNv21(bmp, width, height);
        if (nv21 == null) {
            return null;
        }
        // 检测图中人脸
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int code = faceEngine.detectFaces(nv21, width, height, FaceEngine.CP_PAF_NV21, faceInfoList);
        // A nonzero engine code, or no face at all, counts as failure.
        if (code != 0 || faceInfoList.isEmpty()) {
            return null;
        }
        // 提取特征值
        FaceFeature faceFeature = new FaceFeature();
        // Only the first face in the detection list is used; any other faces are ignored.
        code = faceEngine.extractFaceFeature(nv21, width, height, FaceEngine.CP_PAF_NV21, faceInfoList.get(0), faceFeature);
        if (code != 0) {
            return null;
        }
        return faceFeature;
    }
}
