/*
 * Builds and shows a borderless loading dialog in one static call. show sets the dialog_loading
 * layout, clears the window background, fills in the message and the cancel behaviour, and returns
 * the dialog already showing, so the caller keeps it in order to dismiss it.
 */
package com.taldenex.attendance.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.taldenex.attendance.R;

/**
 * 加载中对话框
 */
public class CustomProDialog extends Dialog {

    private CustomProDialog(Context context) {
        super(context);
    }

    public static CustomProDialog show(Context context, String msg, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        CustomProDialog dialog = new CustomProDialog(context);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView txtMsg = dialog.findViewById(R.id.txtLoadingMsg);
        txtMsg.setText(msg);
        // A null or empty message hides the text view instead of leaving a blank line.
        txtMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
