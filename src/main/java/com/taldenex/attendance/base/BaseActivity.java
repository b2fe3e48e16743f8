/*
 * Abstract base for FragmentActivity screens. onCreate sets the layout from initLayoutId and
 * applies system-bar insets as padding on Android 15 and later. It then pushes the activity onto
 * MyActivityManager's stack and calls initView before initPresenter. onDestroy dismisses any
 * loading dialog and pops the activity off that stack. getResources forces the font scale back to
 * the default, so text ignores the system font size. A single CustomProDialog field is shared by
 * the show and close loading-dialog methods.
 */
package com.taldenex.attendance.base;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.taldenex.attendance.tools.ToastUtil;
import com.taldenex.attendance.utils.MyActivityManager;
import com.taldenex.attendance.widget.CustomProDialog;

public abstract class BaseActivity extends FragmentActivity {

    public final String TAG = this.getClass().getSimpleName();
    private CustomProDialog proDialog;
    /**
     * Cached so that onDestroy pops from the same manager instance that onCreate pushed to.
     */
    private MyActivityManager mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initLayoutId());

        // 判断当前 Android 版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Window window = getWindow();
            View decorView = window.getDecorView();

            decorView.setFitsSystemWindows(true);
            // Pads the decor view so that content is not drawn under the status bar, navigation
            // bar or cutout.
            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
                // 获取系统栏和刘海区域的 insets
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());

                // 设置上下左右的 padding，使内容避免被系统栏遮挡
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

                getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));  // 设置透明状态栏

                return insets;
            });
        }

        mInstance = MyActivityManager.getInstance();
        // The layout is already set at this point, so findViewById works inside initView.
        mInstance.pushOneActivity(this);
        initView();
        initPresenter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 不设置字体大小是否跟随系统的字体大小。保持默认大小
        if (newConfig.fontScale != 1) {
            // Calling the override below resets the resources' font scale before the superclass
            // handles the change.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) { //非默认值
            Configuration newConfig = new Configuration();
            // setToDefaults resets every field of newConfig, not only fontScale, before
            // updateConfiguration applies it; for example, a system fontScale of 1.3 becomes 1.0.
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    public abstract int initLayoutId();

    protected abstract void initView();

    protected abstract void initPresenter();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (proDialog != null){
            proDialog.dismiss();
        }
        // Pops this activity so the manager's stack no longer holds it after destruction.
        mInstance.popOneActivity(this);
    }

    public void showLoadingDialog(int resId){
        showLoadingDialog(getResources().getString(resId));
    }

    public void showLoadingDialog(String msg){
        // Only one loading dialog is kept: a showing dialog is cancelled before the new one
        // replaces the field.
        if(proDialog != null && proDialog.isShowing()){
            proDialog.cancel();
        }
        proDialog = CustomProDialog.show(this, msg, false, null);
    }

    public void showLongToast(String text){
        // Null text is ignored rather than passed to ToastUtil.
        if(text != null){
            ToastUtil.showToast(BaseActivity.this,text, Toast.LENGTH_LONG);
        }

    }

    public void closeLoadingDialog(){
        // Dismiss can throw when the window is already gone; the exception is only logged.
        try {
            if(proDialog != null && proDialog.isShowing()){
                proDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "closeLoadingDialog: " + e.getMessage() );
        }

    }
}
