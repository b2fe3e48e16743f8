/*
 * Declares a dialog that can be dismissed, plus callbacks for building a child view from a layout
 * id, for clicks, and for a typed result.
 */
package com.taldenex.attendance.tools.dialog;

import android.view.View;

public interface IDialog {

    interface OnBuildListener {
        void onBuildChildView(IDialog dialog, View view, int layoutResId);
    }

    interface OnClickListener {
        void onClick(IDialog dialog);
    }

    interface IDialogResultListener<T> {
        void onResult(T result);
    }

    void dismiss();
}
