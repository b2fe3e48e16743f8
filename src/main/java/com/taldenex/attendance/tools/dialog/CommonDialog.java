/*
 * Builds and shows a plain Android Dialog in one step. The Builder collects the layout, dim level,
 * animation, cancel behaviour, width fraction and gravity, and show applies them to the dialog's
 * window before making it visible. The returned CommonDialog exposes only dismiss. The optional
 * OnBuildListener receives that same instance together with the inflated root view, so it can wire
 * up child views and close the dialog from their handlers.
 */
package com.taldenex.attendance.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 通用对话框：布局、背景变暗程度、动画、宽度占屏幕比例与位置由 Builder 设置
 */
public class CommonDialog implements IDialog {
    private final Dialog dialog;

    private CommonDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private int layoutRes;
        /**
         * Defaults are a 0.5 dim, a cancellable dialog and the full screen width; gravity stays 0
         * when setGravity is never called.
         */
        private float dimAmount = 0.5f;
        private int animStyle;
        private boolean cancelableOutSide = true;
        private float screenWidthP = 1f;
        private int gravity;
        private IDialog.OnBuildListener buildListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDialogView(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setWindowBackgroundP(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        public Builder setAnimStyle(int animStyle) {
            this.animStyle = animStyle;
            return this;
        }

        /**
         * false: neither an outside touch nor Back closes the dialog
         */
        public Builder setCancelableOutSide(boolean cancelableOutSide) {
            this.cancelableOutSide = cancelableOutSide;
            return this;
        }

        public Builder setScreenWidthP(float screenWidthP) {
            this.screenWidthP = screenWidthP;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setBuildChildListener(IDialog.OnBuildListener buildListener) {
            this.buildListener = buildListener;
            return this;
        }

        public CommonDialog show() {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout is inflated with no parent, so its root's own size parameters are not
            // applied; the window width set below decides the width.
            View view = LayoutInflater.from(context).inflate(layoutRes, null);
            dialog.setContentView(view);
            dialog.setCancelable(cancelableOutSide);
            dialog.setCanceledOnTouchOutside(cancelableOutSide);
            Window window = dialog.getWindow();
            // A transparent window background lets only the inflated layout's own background show.
            // FLAG_DIM_BEHIND must be set for dimAmount to take effect.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setWindowAnimations(animStyle);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = dimAmount;
            // Width is the fraction of the display width in pixels, truncated: 0.8 on a
            // 1080-pixel-wide screen gives 864.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * screenWidthP);
            params.gravity = gravity;
            window.setAttributes(params);
            CommonDialog commonDialog = new CommonDialog(dialog);
            // The listener runs before show, so the child views are set up before the dialog
            // appears.
            if (buildListener != null) {
                buildListener.onBuildChildView(commonDialog, view, layoutRes);
            }
            dialog.show();
            return commonDialog;
        }
    }
}
