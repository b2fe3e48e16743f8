/*
 * An EditText that logs when it is created, and logs the menu item id each time a text context
 * menu action such as paste, cut or copy runs. Handling of that action is then left to the base
 * class.
 */
package com.taldenex.attendance.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.taldenex.attendance.tools.LogUtil;

/**
 * @Description 自定义EditText
 */
public class MyEditText extends EditText {
    public MyEditText(Context context) {
        super(context, null);
        LogUtil.d("初始化");
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.d("初始化");
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LogUtil.d("初始化");
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        LogUtil.d("粘贴：" + id);
        return super.onTextContextMenuItem(id);
    }
}
