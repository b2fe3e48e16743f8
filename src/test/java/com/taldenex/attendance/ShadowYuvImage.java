/*
 * Replaces YuvImage.compressToJpeg. It converts each NV21 pixel to ARGB, builds a Bitmap and lets
 * Bitmap.compress write the JPEG at the requested quality, returning that call's result.
 */
package com.taldenex.attendance;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric 4.18.1 has no YuvImage: this host-side shadow encodes NV21 through a Bitmap.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realObject;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = realObject.getYuvData();
        int width = realObject.getWidth(), height = realObject.getHeight();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int l = yuv[y * width + x] & 0xff;
                // NV21 stores V then U for each 2 by 2 block after the Y plane. For 320 by 240 and
                // pixel (5, 3), the pair sits at 76800 + 320 + 4 = 77124.
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                // Full-range YUV to RGB; clamp also truncates, so 250 + 1.402 * 20 = 278.04
                // becomes 255.
                int r = clamp(l + 1.402 * v), g = clamp(l - 0.344 * u - 0.714 * v), b = clamp(l + 1.772 * u);
                // Alpha is always opaque; red, green and blue each fill one byte below it.
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, v));
    }
}
