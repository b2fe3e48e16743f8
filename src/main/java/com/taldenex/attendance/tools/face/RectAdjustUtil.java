/*
 * Maps a face rectangle from detection coordinates onto a display surface. It first scales the
 * rectangle by the ratio between raw and surface size, then places it for the display rotation and
 * camera flag, and finally applies optional horizontal and vertical flips. Angles other than 0,
 * 90, 180 and 270 return an empty Rect.
 */
package com.taldenex.attendance.tools.face;

import android.graphics.Rect;

public class RectAdjustUtil {

    /**
     * 将目标矩形根据显示旋转角度、相机标识、水平镜像、垂直镜像的设置对矩形进行调整。
     *
     * @param src          源矩形（基于人脸识别参考宽高的原始人脸矩形）
     * @param rawWidth     矩形原始参考宽
     * @param rawHeight    矩形原始参考高
     * @param surfaceWidth 矩形目标参考宽
     * @param surfaceHeight 矩形目标参考高
     * @param displayOri    显示旋转角度
     * @param cameraOri     相机标识，为1时按镜像方式调整
     * @param hMirror       是否水平镜像
     * @param nTotalMatrix  与hMirror异或后决定是否水平翻转
     * @param vMirror       是否垂直镜像
     * @return 调整后的矩形
     */
    public static Rect adjustRect(Rect src, int rawWidth, int rawHeight,
                                  int surfaceWidth, int surfaceHeight, int displayOri, int cameraOri, boolean hMirror, boolean nTotalMatrix, boolean vMirror) {
        if (src == null) {
            return null;
        }
        // 将Rect缩放至实际显示的宽高
        float horizontalRatio;
        float verticalRatio;
        // At 90 or 270 degrees the surface is rotated, so raw width is matched to surface height.
        // For example, raw 640x480 on a 480x640 surface at 90 gives horizontalRatio 640/640 = 1.0
        // and verticalRatio 480/480 = 1.0.
        if (displayOri % 180 == 0) {
            horizontalRatio = (float) surfaceWidth / rawWidth;
            verticalRatio = (float) surfaceHeight / rawHeight;
        } else {
            horizontalRatio = (float) surfaceHeight / rawWidth;
            verticalRatio = (float) surfaceWidth / rawHeight;
        }
        // Scaled values are truncated toward zero by the int casts below.
        Rect newRect = new Rect(src);
        newRect.left = (int) (newRect.left * horizontalRatio);
        newRect.right = (int) (newRect.right * horizontalRatio);
        newRect.top = (int) (newRect.top * verticalRatio);
        newRect.bottom = (int) (newRect.bottom * verticalRatio);

        // 根据旋转角度、镜像等对Rect进行调整
        Rect drawRect = new Rect();
        switch (displayOri) {
            // At 0 degrees, cameraOri 1 mirrors the box across the surface width; other values
            // keep it as is.
            case 0:
                if (cameraOri == 1) {
                    drawRect.left = surfaceWidth - newRect.right;
                    drawRect.right = surfaceWidth - newRect.left;
                } else {
                    drawRect.left = newRect.left;
                    drawRect.right = newRect.right;
                }
                drawRect.top = newRect.top;
                drawRect.bottom = newRect.bottom;
                break;
            // The scaled top and bottom become distances from the right edge. With the ratios
            // above, src (100,50,200,150) at cameraOri 0 gives left 480-150 = 330, right 480-50 =
            // 430, top 100 and bottom 200.
            case 90:
                drawRect.right = surfaceWidth - newRect.top;
                drawRect.left = surfaceWidth - newRect.bottom;
                if (cameraOri == 1) {
                    drawRect.top = surfaceHeight - newRect.right;
                    drawRect.bottom = surfaceHeight - newRect.left;
                } else {
                    drawRect.top = newRect.left;
                    drawRect.bottom = newRect.right;
                }
                break;
            // At 180 degrees the box is always flipped vertically. It is flipped horizontally only
            // when cameraOri is not 1.
            case 180:
                drawRect.top = surfaceHeight - newRect.bottom;
                drawRect.bottom = surfaceHeight - newRect.top;
                if (cameraOri == 1) {
                    drawRect.left = newRect.left;
                    drawRect.right = newRect.right;
                } else {
                    drawRect.left = surfaceWidth - newRect.right;
                    drawRect.right = surfaceWidth - newRect.left;
                }
                break;
            case 270:
                drawRect.left = newRect.top;
                drawRect.right = newRect.bottom;
                if (cameraOri == 1) {
                    drawRect.top = newRect.left;
                    drawRect.bottom = newRect.right;
                } else {
                    drawRect.top = surfaceHeight - newRect.right;
                    drawRect.bottom = surfaceHeight - newRect.left;
                }
                break;
            // For an unsupported angle drawRect stays all zeros, though the mirror steps below can
            // still change it.
            default:
                break;
        }
        // Flips across the width when exactly one flag is true; two true flags cancel each other
        // out.
        if (hMirror ^ nTotalMatrix) {
            int left = drawRect.left;
            drawRect.left = surfaceWidth - drawRect.right;
            drawRect.right = surfaceWidth - left;
        }
        // Flips across the surface height, swapping top and bottom so that top stays the smaller
        // value.
        if (vMirror) {
            int top = drawRect.top;
            drawRect.top = surfaceHeight - drawRect.bottom;
            drawRect.bottom = surfaceHeight - top;
        }
        return drawRect;
    }
}
