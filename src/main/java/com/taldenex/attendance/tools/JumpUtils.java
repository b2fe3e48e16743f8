/*
 * Opens FaceActivity from the given context with a plain explicit intent that carries no extras or
 * flags.
 */
package com.taldenex.attendance.tools;

import android.content.Context;
import android.content.Intent;

import com.taldenex.attendance.activity.FaceActivity;

public class JumpUtils {

    public static void jumpDetect(Context context) {
        Intent intent = new Intent(context, FaceActivity.class);
        context.startActivity(intent);
    }
}
