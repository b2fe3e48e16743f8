package com.taldenex.attendance.tools;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

	public static Camera.Size getBestSupportedSize(Camera camera, int mOrientation, List<Camera.Size> sizeList, int width, int height) {
		// With no candidates, the camera's current preview size is returned.
		if (null == sizeList || sizeList.size() == 0) {
			return camera.getParameters().getPreviewSize();
		}

		Camera.Size bestSize = sizeList.get(0);
		// The ratio is normalised to at most 1, e.g. 1080x1920 and 1920x1080 both give 0.5625.
		float screenRatio = width / (float) height;
		if (screenRatio > 1) {
			screenRatio = 1 / screenRatio;
		} 

		// 选取宽高比与屏幕比例最接近的尺寸
		for (Camera.Size s : sizeList) {
			// At 0/180 degrees height/width is compared with the ratio, otherwise width/height with
			// its inverse. On ties the earlier size is kept.
			if (mOrientation % 180 == 0) {
				if (Math.abs(s.height / (float) s.width - screenRatio) < Math.abs(bestSize.height / (float) bestSize.width - screenRatio)) {
					bestSize = s;
				}
			} else {
				if (Math.abs(s.width / (float) s.height - 1 / screenRatio) < Math.abs(bestSize.width / (float) bestSize.height - 1 / screenRatio)) {
					bestSize = s;
				}
			}
		}
		return bestSize;
	}

}
