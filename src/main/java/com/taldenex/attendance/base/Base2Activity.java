/*
 * Base for plain Activity screens. On Android 15 and later it pads the decor view by the system
 * bar and cutout insets. It then applies xUtils view injection and registers the activity in
 * MyApplication's list, so that finishAllActivities can close it; onDestroy removes it again.
 * setTitle also copies the title into an R.id.txtTitle view when the layout has one.
 */
package com.taldenex.attendance.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import com.taldenex.attendance.R;
import com.taldenex.attendance.app.MyApplication;

import org.xutils.x;

public class Base2Activity extends Activity implements Handler.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 判断当前 Android 版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Window window = getWindow();
            View decorView = window.getDecorView();

            decorView.setFitsSystemWindows(true);
            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
                // 获取系统栏和刘海区域的 insets
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());

                // 设置上下左右的 padding，使内容避免被系统栏遮挡
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

                v.setBackgroundColor(getResources().getColor(android.R.color.transparent));  // 设置透明背景

                // Returning the insets unconsumed lets child views still receive them.
                return insets;
            });
        }

        // Binds the layout and views that the subclass declares with xUtils annotations.
        x.view().inject(this);
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false tells the Handler that the message was not handled here; subclasses
        // override this to react.
        return false;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Layouts without txtTitle are allowed, and then only the window title changes.
        TextView txtTitle = findViewById(R.id.txtTitle);
        if(txtTitle != null){
            txtTitle.setText(title);
        }

    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        TextView txtTitle = findViewById(R.id.txtTitle);
        if(txtTitle != null){
            txtTitle.setText(titleId);
        }

    }
}
