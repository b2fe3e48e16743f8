/*
 * Converts and edits Android bitmaps for an attendance app. It can stamp a text label into the
 * bottom-right corner, scale images with a matrix, encode them as JPEG or raw pixel bytes, and
 * convert frames between NV21 camera data and Bitmap. Attendance photos pass through
 * saveAttendImage2Sdcard, which resizes them with getBitmap720 and writes a small JPEG into a
 * folder for each day. deleteAttentImage2Sdcard and getAttentImg2Sdcard later remove or reload
 * those files. No state is shared: each method works only on its arguments and the objects it
 * creates.
 */
package com.taldenex.attendance.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;

import com.guo.android_extend.image.ImageConverter;
import com.guo.android_extend.java.ExtByteArrayOutputStream;
import com.taldenex.attendance.bean.NV21BmpInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

public class ImageUtils {

    /**
     * The text is measured at textSize dp, and its baseline starts marginEnd dp left of the point
     * where the text would touch the right edge, marginBottom dp above the bottom. For example, at
     * density 2 on a 1080-wide bitmap with 100 px of text and marginEnd 5, the text starts at x =
     * 1080 - 100 - 10 = 970.
     */
    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text,
                                               int textSize, int bgColor, int textColor, int marginEnd, int marginBottom) {
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(bgColor);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(dp2px(context, textSize));
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return drawTextToBitmap(context, bitmap, text, bgPaint, textPaint, bounds,
                bitmap.getWidth() - bounds.width() - dp2px(context, marginEnd),
                bitmap.getHeight() - dp2px(context, marginBottom));
    }

    /**
     * Drawing happens on a mutable copy, so the caller's bitmap is left unchanged. A bitmap with a
     * null config is copied as ARGB_8888.
     */
    private static Bitmap drawTextToBitmap(Context gContext, Bitmap bitmap, String text,
                                           Paint bgPaint, Paint textPaint, Rect bounds, int paddingLeft, int paddingTop) {
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        textPaint.setDither(true);
        textPaint.setFilterBitmap(true);

        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        // 绘制背景色
        canvas.drawRect(width - bounds.width() - 10,
                height - bounds.height() - 4, width, height, bgPaint);

        // The background box drawn above is sized from the text bounds plus 10 px in width and 4
        // px in height, and it is pinned to the bottom-right corner. paddingLeft and paddingTop
        // move only the text, not the box. paddingTop is the text baseline, so descenders fall
        // below it.
        canvas.drawText(text, paddingLeft, paddingTop, textPaint);

        return bitmap;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成 px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. For example, 10 dp at
        // density 2.75 gives 27.5 + 0.5, which truncates to 28 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 缩放图片到指定宽高，并回收原图
     *
     * @param origin    原图
     * @param newWidth  新宽度
     * @param newHeight 新高度
     * @return 新的bitmap
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        if (origin == null) {
            return null;
        }

        int height = origin.getHeight();
        int width = origin.getWidth();

        // Each axis gets its own factor, so the aspect ratio is not kept. Scaling 640x480 to
        // 320x320 uses factors 0.5 and about 0.667.
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // Passing false for filter means pixels are sampled without bilinear filtering.
        Bitmap newBitmap = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        // createBitmap 可能直接返回原图，此时不能回收
        if (newBitmap != origin && !origin.isRecycled()) {
            origin.recycle();
        }
        return newBitmap;
    }

    /**
     * 缩放图片到指定宽高，不回收原图
     *
     * @param origin    原图
     * @param newWidth  新宽度
     * @param newHeight 新高度
     * @return 新的bitmap
     */
    public static Bitmap scaleBitmapNoRecycle(Bitmap origin, int newWidth, int newHeight) {
        if (origin == null) {
            return null;
        }

        int height = origin.getHeight();
        int width = origin.getWidth();
        Matrix matrix = new Matrix();

        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // The caller keeps ownership of origin. The result can be origin itself, so recycling
        // origin afterward can also recycle the returned bitmap.
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
    }

    /**
     * bitmap转为byte[]
     */
    public static byte[] bitmap2byte(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Produces encoded JPEG bytes at quality 80, which is lossy, unlike the raw pixel dump of
        // bitmap2byte2.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        return baos.toByteArray();
    }

    /**
     * bitmap转为byte[]
     */
    public static byte[] bitmap2byte2(Bitmap bmp) {
        // Returns raw pixels in the bitmap's own config with no header, exactly getByteCount
        // bytes. A 720x1280 ARGB_8888 bitmap gives 720*1280*4 = 3,686,400 bytes. Width, height and
        // config are not stored, so the reader must already know them.
        int n = bmp.getByteCount();
        ByteBuffer buf = ByteBuffer.allocate(n);
        bmp.copyPixelsToBuffer(buf);
        return buf.array();
    }

    /**
     * 产生一个随机的名字
     *
     * @return 图片名字
     */
    private static String generateFileName() {
        return UUID.randomUUID().toString();
    }

    /**
     * 本地保存图片,返回图片路径
     */
    public static String saveAttendImage2Sdcard(Context context, String originUrl, Bitmap mBitmap, long timestamp) {
        if (mBitmap == null) {
            return null;
        }
        Date date = new Date(timestamp);
        // The path is the app's external Documents directory, then Constant.DIR_ATTEND_IMG, then
        // the timestamp's date as yyyy-MM-dd in the default time zone as a folder, then originUrl
        // plus ".jpg".
        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + Constant.DIR_ATTEND_IMG + new SimpleDateFormat("yyyy-MM-dd").format(date) + File.separator + originUrl + ".jpg";
        FileOutputStream outputStream = null;
        File fileImg = null;
        try {
            fileImg = new File(path);
            if (!Objects.requireNonNull(fileImg.getParentFile()).exists() && !fileImg.getParentFile().mkdirs())//目录不存在的情况下，创建目录
                return null;
            // createNewFile returns false when the file already exists. A second save with the
            // same originUrl on the same day therefore returns null and leaves the first file as
            // it was.
            if (!fileImg.createNewFile()) { //创建文件
                return null;
            }
            outputStream = new FileOutputStream(fileImg);
            // The image is resized to 720 wide, and the top 1280 rows are kept, before it is
            // written at JPEG quality 20. The caller's bitmap is not recycled.
            mBitmap = getBitmap720(mBitmap);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 20, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            LogUtil.d("考勤图片保存SD卡失败", e);
            return null;
        }
        return fileImg.getAbsolutePath();
    }

    //缩放截取图片以适应采集比例
    public static Bitmap getBitmap720(Bitmap bitmap) {
        // Scales uniformly so the width becomes exactly 720, up or down, then keeps only the top
        // 1280 rows if the image is taller. Shorter images are not padded. For example, 1080x1920
        // uses scale 0.667 and becomes 720x1280 with no crop. 480x1000 uses scale 1.5, becomes
        // 720x1500, and is cropped to 720x1280.
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int nw = 720; // 新图片的宽
        int h2 = 1280;
        float scale = (float) nw / w;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // 通过Bitmap.createBitmap(src, x, y, w, h, m, filter) 创建一个新的bitmap
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        int w1 = bitmap.getWidth();

        if (bitmap.getHeight() > h2) { // 高切
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w1, h2);
        }
        return bitmap;
    }

    /**
     * 删除图片
     *
     * @param path         图片路径
     * @param isonlyremove 是否删除该路径本身（目录仅在为空时删除）
     */
    public static void deleteAttentImage2Sdcard(String path, boolean isonlyremove) {
        // Works depth-first. Every child is visited with isonlyremove true, so all files below are
        // deleted and each subdirectory is removed once it is empty. The top path itself is
        // deleted only when isonlyremove is true; with false, a directory is emptied but kept. Any
        // exception, such as the NullPointerException from a null path, is printed and swallowed.
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteAttentImage2Sdcard(files[i].getAbsolutePath(), true);
                }
            }
            if (isonlyremove) {
                if (file.isDirectory()) {
                    // This check runs after the children have been processed, so if any child
                    // could not be deleted, the directory stays.
                    if (file.listFiles().length == 0) {
                        file.delete();
                    }
                } else {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从sd卡里获取图片 返回byte
     */
    public static byte[] getAttentImg2Sdcard(String path) {
        try {
            // decodeFile returns null for a missing or unreadable file. bitmap2byte then throws,
            // and the catch turns that into a null result. The bytes returned are a fresh JPEG at
            // quality 80, not the file's original bytes.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            return bitmap2byte(bitmap);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Scaling by (-1, 1) mirrors the image left to right. createBitmap maps the mirrored bounds
     * back to the origin, so the output keeps the same size.
     */
    private static Bitmap flipHorizontal(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1); //镜像水平翻转

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getBitmap2YuvImage(byte[] mYuvNV21, int widthYuv2Bmp, int heightYuv2Bmp, int rotationDegree) {
        // The NV21 array must hold at least width*height*3/2 bytes. The frame goes through a JPEG
        // at quality 100 and is then decoded, so pixels pass through a lossy step. Only a positive
        // rotationDegree is passed to CommonUtil.setRotate2Bitmap; 0 or a negative value leaves
        // the orientation as it is.
        YuvImage image = new YuvImage(mYuvNV21, ImageFormat.NV21, widthYuv2Bmp, heightYuv2Bmp, null);
        ExtByteArrayOutputStream ops = new ExtByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, widthYuv2Bmp, heightYuv2Bmp), 100, ops);
        byte[] tmp = ops.getByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
        try {
            ops.close();
        } catch (java.io.IOException ioe) {
        }

        if (rotationDegree > 0) {
            bmp = CommonUtil.setRotate2Bitmap(bmp, rotationDegree);
        }
        return bmp;
    }

    /**
     * NV21 keeps one VU pair for each 2x2 block, so odd sizes are first rescaled up to even ones
     * rather than cropped. For example, 641x479 becomes 642x480, and dst then holds 642*480*3/2 =
     * 462,240 bytes: a 308,160-byte Y plane followed by 154,080 interleaved VU bytes. The
     * converter is initialised for NV21, fills dst and is destroyed. Any Throwable from it yields
     * null.
     */
    public static NV21BmpInfo bitmap2NV21(Bitmap bitmap) {
        NV21BmpInfo nv21Custom = new NV21BmpInfo();
        int bmpHeight = bitmap.getHeight();
        int bmpWidth = bitmap.getWidth();
        int heightTmp = bmpHeight;
        int widthTmp = bmpWidth;
        if (bmpHeight % 2 != 0 || bmpWidth % 2 != 0) {
            if (bmpHeight % 2 != 0) {
                heightTmp++;
            }
            if (bmpWidth % 2 != 0) {
                widthTmp++;
            }
            bitmap = ImageUtils.scaleBitmapNoRecycle(bitmap, widthTmp, heightTmp);
        }
        // 像素数据
        byte[] dst = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
        final int width = bitmap.getWidth(), height = bitmap.getHeight();
        try {
            ImageConverter converter = new ImageConverter();
            converter.initial(width, height, ImageConverter.CP_PAF_NV21);  //设置目标图像格式为 NV21
            converter.convert(bitmap, dst);
            converter.destroy();
            nv21Custom.setBmpNV21(dst);
            nv21Custom.setWidthBmp(width);
            nv21Custom.setHeightBmp(height);
        } catch (Throwable th) {
            LogUtil.d("图片尺寸出错");
            return null;
        }
        return nv21Custom;
    }

    //镜像反转画面 对nv21格式数据
    private void mirror(byte[] data, int width, int height) {
        // Mirrors an NV21 frame in place. Each luma row is reversed byte by byte. Then each of the
        // height/2 chroma rows, which start at width*height, is reversed in 2-byte VU pairs so
        // that V stays before U. With width 4, the luma swaps are 0↔3 and 1↔2, and the chroma pair
        // (0,1) swaps with (2,3). Width and height must be even.
        int i, j;
        int a, b;
        byte temp;
        //mirror y
        for (i = 0; i < height; i++) {
            a = i * width;
            b = (i + 1) * width - 1;
            while (a < b) {
                temp = data[a];
                data[a] = data[b];
                data[b] = temp;
                a++;
                b--;
            }
        }

        //mirror uv
        int uindex = width * height;
        for (i = 0; i < height / 2; i++) {
            a = i * width;
            b = (i + 1) * width - 2;
            while (a < b) {
                temp = data[a + uindex];
                data[a + uindex] = data[b + uindex];
                data[b + uindex] = temp;
                temp = data[a + uindex + 1];
                data[a + uindex + 1] = data[b + uindex + 1];
                data[b + uindex + 1] = temp;
                a += 2;
                b -= 2;
            }
        }
    }


}
