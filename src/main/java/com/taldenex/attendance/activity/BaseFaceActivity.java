/*
 * Gives face-recognition screens a shared engine lifecycle: initEngine creates, activates and
 * initializes a FaceEngine, and onDestroy releases it. Setup failures are shown as toasts posted
 * to the UI thread, and an exception or error during setup schedules an app restart. The preview
 * width and height are static, so every instance sees whatever values were set last.
 */
package com.taldenex.attendance.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.taldenex.attendance.app.MyApplication;
import com.taldenex.attendance.base.Base2Activity;
import com.taldenex.attendance.tools.LogUtil;
import com.taldenex.face.FaceEngine;
import com.taldenex.face.enums.DetectFaceOrientPriority;
import com.taldenex.face.enums.DetectMode;

abstract public class BaseFaceActivity extends Base2Activity {
    protected FaceEngine faceEngine;

    /**
     * Both stay 0 until setPreWidthAndPreHeight is first called, and a value set from one activity
     * is visible to all of them.
     */
    private static int preWidth;
    private static int preHeight;

    public static void setPreWidthAndPreHeight(int width, int height) {
        preWidth = width;
        preHeight = height;
    }

    public static int getPreHeight() {
        return preHeight;
    }

    public static int getPreWidth() {
        return preWidth;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Synchronized so that concurrent callers cannot interleave engine creation, activation and
     * init on the same activity.
     */
    public synchronized void initEngine() {
        try {
            faceEngine = new FaceEngine();
            int activeCode = faceEngine.active(this);
            // Activation must return 0 before init is tried; any other code is toasted and the
            // method returns with the engine created but not initialized.
            if (activeCode != 0) {
                toastMainThread("人脸识别引擎激活失败 code:" + activeCode);
                return;
            }

            activeCode = faceEngine.init(this,
                    DetectMode.DETECT_MODE_VIDEO,
                    DetectFaceOrientPriority.OP_ALL_OUT,
                    16,
                    20,
                    165
            );
            if (activeCode != 0) {
                toastMainThread("引擎初始化失败，错误码为 " + activeCode);
            }
        } catch (Exception | Error e) {
            // The engine cannot recover in-process, so restart the app
            LogUtil.d("initEngine: ", e);
            toastMainThread("人脸识别引擎初始化失败,3秒后重启应用。");
            Handler handler = new Handler(getMainLooper());
            // The restart is posted to the main looper with a 3000 ms delay, which matches the
            // three seconds promised in the toast.
            handler.postDelayed(() -> MyApplication.getInstance().restartApp(), 3000);
        }
    }


    private void toastMainThread(String msg) {
        // runOnUiThread lets initEngine report failures even when it runs off the main thread.
        runOnUiThread(() -> Toast.makeText(BaseFaceActivity.this, msg, Toast.LENGTH_SHORT).show());
    }


    private void unInitEngine() {
        // faceEngine is non-null after any initEngine call, even one whose activation failed, so
        // unInit also runs in that case.
        if (faceEngine != null) {
            faceEngine.unInit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unInitEngine();
    }
}
