/*
 * A TextView that, when created, shows a label followed by the app's version name from
 * MyApplication. Because init runs after the base constructor, this replaces any text set through
 * layout attributes.
 */
package com.taldenex.attendance.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.taldenex.attendance.app.MyApplication;

public class VnameText extends TextView {
    String versionAndCode;
    public VnameText(Context context) {
        super(context, null);
        init(context);
    }

    public VnameText(Context context, AttributeSet attrs) {
        super(context, attrs,0);
        init(context);
    }

    public VnameText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // MyApplication.getInstance() must already be set when this view is created.
        versionAndCode = "版本号:  " + MyApplication.getInstance().getVersionName();
        setText(versionAndCode);
    }

    public void setNetStatus(String str){
    }
}
