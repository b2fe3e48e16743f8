/*
 * Keeps at most one spinner ProgressDialog in a static field. showDialog dismisses any earlier
 * dialog before creating a new one owned by the given activity.
 */
package com.taldenex.attendance.tools;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogUtil {

    private static ProgressDialog nProgressDialog;

    public static void dismissDialog() {
        // Dismisses only while the owner activity is not destroyed. The field is cleared either
        // way.
        if (nProgressDialog != null && !nProgressDialog.getOwnerActivity().isDestroyed()) {
            nProgressDialog.dismiss();
        }
        nProgressDialog = null;
    }

    public static void showDialog(Activity activity, String message) {
        dismissDialog();
        nProgressDialog = new ProgressDialog(activity);
        nProgressDialog.setOwnerActivity(activity);
        nProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        nProgressDialog.setMessage(message);
        // If the activity is already finishing, the dialog is never shown.
        if (!activity.isFinishing()) {
            nProgressDialog.show();
        }else {
            nProgressDialog.dismiss();
        }
    }
}
