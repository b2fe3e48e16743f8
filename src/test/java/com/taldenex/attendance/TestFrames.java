/*
 * Builds NV21 frames for the camera tests. Each frame is a dark luma plane with neutral chroma,
 * and one of five patterns is drawn into luma only, inside a central box. Callers pick the pattern
 * and the size; the shadow encoder and the face engine read the same layout.
 */
package com.taldenex.attendance;

import java.util.Arrays;

/**
 * Synthetic NV21 camera frames: a face pattern in the middle of a dark frame.
 */
public final class TestFrames {
    public enum Face { OVAL, VERTICAL_STRIPES, HORIZONTAL_STRIPES, FLAT, NONE }

    public static byte[] nv21(Face face, int width, int height) {
        // Y plane of width * height bytes, then half that again for the interleaved chroma.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 30);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // For 320 by 240 the box spans x 102 to 216 and y 60 to 179, so w = 115 and h = 120.
        int left = (int) (width * 0.32), right = (int) (width * 0.68);
        int top = (int) (height * 0.25), bottom = (int) (height * 0.75);
        int w = right - left, h = bottom - top;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                double fx = (x - left) / (double) w, fy = (y - top) / (double) h;
                int v;
                switch (face) {
                    case OVAL:
                        // continue moves to the next pixel, leaving background outside the ellipse
                        // that fits the box.
                        if (Math.pow(fx * 2 - 1, 2) + Math.pow(fy * 2 - 1, 2) > 1) continue;
                        boolean eye = fy > 0.3 && fy < 0.42 && (fx > 0.25 && fx < 0.4 || fx > 0.6 && fx < 0.75);
                        // Two dark eye patches and a darker mouth band on a bright oval; the
                        // stripe patterns split the box into 8 columns or 6 rows of alternating
                        // brightness.
                        v = eye ? 40 : fy > 0.68 && fy < 0.76 && fx > 0.35 && fx < 0.65 ? 60 : 200;
                        break;
                    case VERTICAL_STRIPES:
                        v = ((int) (fx * 8)) % 2 == 0 ? 220 : 90;
                        break;
                    case HORIZONTAL_STRIPES:
                        v = ((int) (fy * 6)) % 2 == 0 ? 230 : 100;
                        break;
                    case FLAT:
                        v = 180;
                        break;
                    // NONE draws nothing, so the frame holds only the background.
                    default:
                        continue;
                }
                frame[y * width + x] = (byte) v;
            }
        }
        return frame;
    }
}
