/*
 * Prepares bitmaps for NV21 conversion. alignBitmapForNv21 brings each dimension to an even size
 * by scaling, and bitmapToNv21 converts the bitmap and rejects output whose size differs from the
 * expected width and height.
 */
package com.taldenex.attendance.tools.face;

import android.graphics.Bitmap;

import com.taldenex.attendance.bean.NV21BmpInfo;
import com.taldenex.attendance.tools.ImageUtils;

public class FaceImageUtil {

    /**
     * NV21 需要偶数的宽和高，奇数时缩放到下一个偶数
     */
    public static Bitmap alignBitmapForNv21(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Clearing the lowest bit rounds down to an even number, so 641x480 becomes 640x480. A
        // side of 1 becomes 0, and the method then returns null.
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return width == 0 || height == 0 ? null : ImageUtils.scaleBitmapNoRecycle(bitmap, width, height);
    }

    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height) {
        NV21BmpInfo info = ImageUtils.bitmap2NV21(bitmap);
        if (info == null || info.getWidthBmp() != width || info.getHeightBmp() != height) {
            return null;
        }
        return info.getBmpNV21();
    }
}
