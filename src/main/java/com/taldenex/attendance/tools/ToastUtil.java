/*
 * Reuses a single static Toast built on the application context, updating its text and duration,
 * so repeated calls show one toast instead of creating new ones.
 */
package com.taldenex.attendance.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static Toast mToast;

    public static void showToast(Context context, String s, int duration) {
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), s, duration);
        }else{
            mToast.setText(s);
            mToast.setDuration(duration);
        }
        mToast.show();
    }

}
