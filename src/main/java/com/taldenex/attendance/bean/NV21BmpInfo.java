/*
 * Bundles an NV21 frame with its pixel size; the array length is not checked against width and
 * height, although a 640x480 NV21 frame needs 460800 bytes (width × height × 3/2).
 */
package com.taldenex.attendance.bean;

/**
 *  nv21图像的binary数据和宽和高
 */

public class NV21BmpInfo {
    private byte[] bmpNV21;
    private int widthBmp;
    private int heightBmp;

    public byte[] getBmpNV21() {
        return bmpNV21;
    }

    public void setBmpNV21(byte[] bmpNV21) {
        this.bmpNV21 = bmpNV21;
    }

    public int getWidthBmp() {
        return widthBmp;
    }

    public void setWidthBmp(int widthBmp) {
        this.widthBmp = widthBmp;
    }

    public int getHeightBmp() {
        return heightBmp;
    }

    public void setHeightBmp(int heightBmp) {
        this.heightBmp = heightBmp;
    }
}
