/*
 * Stand-in for com.guo.android_extend's ImageConverter, which no registry serves: it converts an
 * ARGB Bitmap into an NV21 buffer (BT.601) in plain Java. Only the members ImageUtils calls.
 */
package com.guo.android_extend.image;

import android.graphics.Bitmap;

public class ImageConverter {
    public static final int CP_PAF_NV21 = 2050;

    private int width;
    private int height;
    private int format;

    public boolean initial(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
        return true;
    }

    public boolean convert(Bitmap bitmap, byte[] data) {
        if (format != CP_PAF_NV21 || bitmap.getWidth() != width || bitmap.getHeight() != height
                || (width & 1) != 0 || (height & 1) != 0 || data.length < width * height * 3 / 2) {
            throw new IllegalArgumentException("unsupported size or format");
        }
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                data[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = uv + (y / 2) * width + x;
                    data[i] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    data[i + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return true;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    public void destroy() {
        width = 0;
        height = 0;
    }
}
