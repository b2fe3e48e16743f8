/*
 * A TextureView that opens a camera, shows its preview on the view's surface and hands each
 * preview frame to a listener. init registers a surface listener that stores the SurfaceTexture
 * and its size once it is available, and closes the camera when the surface is destroyed.
 * startPreview does nothing until that surface exists. It then opens a camera, picks a preview
 * size from the view size, records that size in FaceActivity, and starts preview with a callback
 * that forwards frames. closeCamera undoes these steps and clears the preview flag so that
 * startPreview can run again.
 */
package com.taldenex.attendance.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.taldenex.attendance.activity.BaseFaceActivity;
import com.taldenex.attendance.activity.FaceActivity;
import com.taldenex.attendance.tools.CameraUtils;
import com.taldenex.attendance.tools.LogUtil;

import java.io.IOException;
import java.util.List;

/**
 * @Description: 这个类主要起到打开摄像头，开启预览，释放摄像头三个功能
 */
public class MyTextureView extends TextureView {
    public Camera mCamera;
    /**
     * Static, so getCameraId reports the id last opened by any instance; it stays -1 until a
     * camera opens.
     */
    private static int mCameraId = -1;
    int previewViewWidth, previewViewHeight;
    SurfaceTexture surTexture;
    /**
     * Set once preview has started; it stops startPreview from opening the camera a second time
     * and is cleared in closeCamera.
     */
    boolean havePreviewTask = false;
    CameraOnPreviewFrame cameraOnPreviewFrame;//预览帧回调

    public MyTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                LogUtil.d("纹理" + "onSurfaceTextureAvailable");
                surTexture = surface;
                previewViewWidth = width;
                previewViewHeight = height;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                LogUtil.d("纹理" + "onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                LogUtil.d("纹理" + "onSurfaceTextureDestroyed");
                closeCamera();
                // Returning true tells the TextureView it may release the SurfaceTexture now that
                // the camera no longer draws to it.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    public void setOnPreviewFrame(CameraOnPreviewFrame cameraOnPreviewFrame) {
        this.cameraOnPreviewFrame = cameraOnPreviewFrame;
    }

    /**
     * Takes effect only while a camera is open; calls made before startPreview or after
     * closeCamera are ignored.
     */
    public void setPreviewSize(int width, int height) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(width, height);
            mCamera.setParameters(parameters);
        }
    }

    public void setPreviewFpsRange(int min, int max) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFpsRange(min, max);
            mCamera.setParameters(parameters);
        }
    }


    public static int getCameraId() {
        return mCameraId;
    }

    public boolean isHavePreviewTask() {
        return havePreviewTask;
    }

    public void startPreview() {
        if (surTexture == null)
            return;
        if (havePreviewTask)
            return;
        // 优先打开前置摄像头，失败时改用后置摄像头
        try {
            // If id 1 throws, the exception is logged and the finally block falls back to id 0; an
            // exception from id 0 is not caught here.
            mCamera = Camera.open(1);
            mCameraId = 1;
        } catch (Exception ex) {
            Log.e("closeCamera", "openCamera", ex);
        } finally {
            if (mCamera == null) {
                mCamera = Camera.open(0);
                mCameraId = 0;
            }
        }
        if (mCamera != null) {
            mCamera.setDisplayOrientation(FaceActivity.getDegrees());
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            Camera.Size bestSupportedSize = CameraUtils.getBestSupportedSize(mCamera, 0, supportedPreviewSizes, previewViewWidth, previewViewHeight);
            // Frames reach the listener with the size read back from BaseFaceActivity, so the size
            // stored here is the one that onPreview reports.
            FaceActivity.setPreWidthAndPreHeight(bestSupportedSize.width, bestSupportedSize.height);
            parameters.setPreviewSize(bestSupportedSize.width, bestSupportedSize.height);
            mCamera.setParameters(parameters);
            mCamera.setPreviewCallback((data, camera) -> {
                if (cameraOnPreviewFrame != null)
                    cameraOnPreviewFrame.onPreview(data, BaseFaceActivity.getPreWidth(), BaseFaceActivity.getPreHeight());
            });
            try {
                mCamera.setPreviewTexture(surTexture);
                mCamera.startPreview();
                // Stays false if setting the texture or starting preview throws, so a later
                // startPreview call will try again.
                havePreviewTask = true;
            } catch (Exception ex) {
                Log.e("closeCamera", "setPreviewTexture", ex);
            }
        }
    }

    public void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared before preview stops so that no frame reaches the listener
            // while the camera is being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            try {
                mCamera.setPreviewTexture(null);
            } catch (IOException e) {
                Log.d("closeCamera", "setPreviewTexture", e);
            }
            mCamera.release();
            mCamera = null;
            havePreviewTask = false;
        }
    }

    public interface CameraOnPreviewFrame {
        /**
         * Receives each preview frame's bytes along with the preview width and height.
         */
        public void onPreview(byte[] nv21, int w, int h);
    }
}
