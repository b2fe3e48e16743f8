/*
 * Splash screen that fades in a background image, waits three seconds, then gates entry on a
 * stored agreement flag and the storage permission. Once the user has agreed and the permission is
 * granted, a background task creates the database tables and reads the activation record.
 * jumpActivity then picks the login or face screen on the UI thread, based on whether the stored
 * credentials are blank. Denial shows a settings dialog, and once that dialog exists and is
 * closed, onResume repeats the permission check.
 */
package com.taldenex.attendance.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.taldenex.attendance.R;
import com.taldenex.attendance.base.BaseActivity;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.tools.SpanUtils;
import com.taldenex.attendance.tools.db.DbUtils;
import com.taldenex.attendance.tools.dialog.CommonDialog;
import com.taldenex.attendance.tools.dialog.IDialog;
import com.taldenex.attendance.utils.ClickableSpanUtils;
import com.taldenex.attendance.utils.CommonUtils;
import com.taldenex.attendance.utils.PermissionUtils;
import com.taldenex.attendance.utils.PrefUtil;

import java.util.List;

public class StartActivity extends BaseActivity {
    /**
     * What code of the delayed message posted from initView; handleMessage reacts only to this
     * value.
     */
    public static final int HANDLER_EXAMINE_POLICY = 101;
    View mFlLayout;
    ImageView imgBg;
    View dialogTop;
    TextView txtDialogTopTitle;
    TextView txtDialogTopContent;
    View viewEnter;
    View viewClose;
    /**
     * Created lazily and reused; while it is non-null and not showing, onResume repeats the
     * permission check.
     */
    AlertDialog dialogSdcardDoNotFinds;

    /**
     * Kept in a field so onDestroy can recycle the decoded bitmap.
     */
    Bitmap bitmapSplashBg;


    /**
     * If the agreement flag is already stored, it goes straight to the permission check. Otherwise
     * it shows the protocol dialog, and only the answer "1" saves the flag and continues.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDLER_EXAMINE_POLICY) {
                if (PrefUtil.getInstance().getBoolean("isAgreeProtocol", false)) {
                    examinePermissionOfStorage();
                } else {
                    //展示用户协议
                    showProtocolDialog(choose -> {
                        // Null or any value other than "1" leaves the flag unset, so the dialog
                        // appears again on the next launch.
                        if (!TextUtils.isEmpty(choose) && choose.equals("1")) {
                            PrefUtil.getInstance().setBoolean("isAgreeProtocol", true);
                            examinePermissionOfStorage();
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void initView() {
        mFlLayout = findViewById(R.id.fl_layout);
        imgBg = findViewById(R.id.imgBg);
        dialogTop = findViewById(R.id.dialogTop);
        txtDialogTopTitle = findViewById(R.id.txtDialogTopTitle);
        txtDialogTopContent = findViewById(R.id.txtDialogTopContent);
        viewEnter = findViewById(R.id.viewEnter);
        viewClose = findViewById(R.id.viewClose);

        // 1500 is passed to the fade helper; the policy check below waits 3000 ms before it
        // starts.
        CommonUtils.setAlphaAnimation(mFlLayout, 1500);
        bitmapSplashBg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_splash_bg);
        imgBg.setImageBitmap(bitmapSplashBg);

        // Delays the agreement and permission flow; onDestroy removes this message so it cannot
        // run after the activity is gone.
        handler.sendEmptyMessageDelayed(HANDLER_EXAMINE_POLICY, 3000);

        // viewEnter and viewClose are made visible only by the cancel button of the settings
        // dialog, giving a manual retry or exit.
        viewEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                examinePermissionOfStorage();
            }
        });
        viewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only after showSdcardDoNotFinds has run and its dialog has since closed, for
        // example on returning from app settings; the first resume skips this because the field is
        // still null.
        if (dialogSdcardDoNotFinds != null && !dialogSdcardDoNotFinds.isShowing()) {
            examinePermissionOfStorage();
        }
    }


    /**
     * 检查存储权限，通过后跳转到对应界面
     */
    public void examinePermissionOfStorage() {
        // PermissionUtils drives the flow: the rationale callback shows the settings dialog,
        // onPermissionDialog shows the inline explanation panel, and grant or denial hides that
        // panel again.
        PermissionUtils.permission(Manifest.permission_group.STORAGE).rationale(shouldRequest -> {
            showSdcardDoNotFinds();
        }).callback(new PermissionUtils.FullCallback() {
            @Override
            public void onPermissionDialog(List<String> permissionNames) {
                showPermissionUseDialog();
            }

            @Override
            public void onGranted(List<String> permissionsGranted) {
                hidePermissionUseDialog();
                // Table creation and the activation query run off the main thread; jumpActivity
                // then posts navigation back to the UI thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        DbUtils.getInstance().createTable();    //创建数据表
                        Activation attendSystem = DbUtils.getInstance().selectActivation();     //获取激活信息
                        jumpActivity(attendSystem);
                        return null;
                    }
                }.execute();
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                hidePermissionUseDialog();
                // Denial, including permanent denial, ends at the settings dialog instead of
                // finishing the activity.
                showSdcardDoNotFinds();
            }
        }).request();
    }

    /**
     * 权限使用说明对话框
     */
    private void showPermissionUseDialog() {
        // Fills the panel inside the layout, not a separate dialog, with the storage rationale
        // text.
        txtDialogTopTitle.setText("存储权限使用说明");
        txtDialogTopContent.setText("APP正常使用需要将数据库文件存储到手机，数据库文件是用于存储考勤数据的，所以为了正常使用APP请允许存储权限申请。");
        dialogTop.setVisibility(View.VISIBLE);
    }

    private void hidePermissionUseDialog() {
        dialogTop.setVisibility(View.GONE);
    }

    /*
     *SD卡无法使用对话框
     */
    private void showSdcardDoNotFinds() {
        // Built once, so repeated denials reuse the same dialog, and onResume can test it.
        if (dialogSdcardDoNotFinds == null) {
            // Not cancelable, so the user must pick a button: the positive one opens this app's
            // system settings page, and the negative one closes the dialog and reveals the enter
            // and close buttons.
            dialogSdcardDoNotFinds = new AlertDialog.Builder(StartActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle("无法使用访问您的SD卡")
                    .setMessage("青木考勤没有访问您SD卡的权限，请在设置中开启权限")
                    .setPositiveButton("去开启权限", (dialog, which) -> {
                        PermissionUtils.launchAppDetailsSettings();
                    }).setNegativeButton("取消", (dialog, which) -> {
                        dialogSdcardDoNotFinds.cancel();
                        viewEnter.setVisibility(View.VISIBLE);
                        viewClose.setVisibility(View.VISIBLE);
                    }).setCancelable(false)
                    .create();
        }

        dialogSdcardDoNotFinds.show();
    }

    /**
     * 进入下一个界面
     */
    private void jumpActivity(Activation attendBean) {
        runOnUiThread(() -> {
            // A missing record, or a null or whitespace-only user name or password, sends the user
            // to LoginActivity; only a record with both values non-blank goes to FaceActivity. For
            // example, a user name of "  " counts as missing.
            if (attendBean == null || attendBean.getAttendanceUserName() == null || attendBean.getAttendancePassword() == null ||
                    attendBean.getAttendanceUserName().trim().isEmpty() || attendBean.getAttendancePassword().trim().isEmpty()) {
                startActivity(new Intent(this, LoginActivity.class));
                // Both branches finish, so pressing back does not return to the splash screen.
                this.finish();
            } else {
                startActivity(new Intent(this, FaceActivity.class));
                this.finish();
            }
        });
    }


    //展示用户服务协议对话框
    private void showProtocolDialog(IDialog.IDialogResultListener<String> listener) {
        // Width 0.85 of the screen, background dim 0.5, and not dismissible by touching outside,
        // so only the two buttons close it.
        new CommonDialog.Builder(this)
                .setDialogView(R.layout.dialog_protocol)
                .setWindowBackgroundP(0.5f)
                .setAnimStyle(R.style.MyDialogStyle1)
                .setCancelableOutSide(false)
                .setScreenWidthP(0.85f)
                .setGravity(Gravity.CENTER)
                .setBuildChildListener((dialog, itemView, layoutRes) -> {

                    TextView tv_hint = itemView.findViewById(R.id.tv_hint);

                    TextView tv_not_used = itemView.findViewById(R.id.tv_not_used);
                    TextView tv_agree = itemView.findViewById(R.id.tv_agree);

                    // Declining reports "0" and finishes the activity; the handler's listener does
                    // nothing for that result.
                    tv_not_used.setOnClickListener(v -> {
                        dialog.dismiss();
                        listener.onResult("0");
                        finish();
                    });

                    tv_agree.setOnClickListener(v -> {
                        dialog.dismiss();
                        listener.onResult("1");
                    });

                    @ColorInt
                    int color_clickable = ContextCompat.getColor(this, R.color.color_008cff);
                    // Builds the hint from alternating black and clickable colored segments; each
                    // colored segment opens WebActivity with a document address and a title string
                    // resource.
                    SpanUtils.with(tv_hint)
                            .append("        您可阅读")
                            .setForegroundColor(ContextCompat.getColor(this, R.color.color_black))
                            .append("《青木服务协议》")
                            .setForegroundColor(color_clickable)
                            .setClickSpan(new ClickableSpanUtils(color_clickable) {
                                @Override
                                public void onClick(@NonNull View widget) {
                                    WebActivity.jumpToCommonWebActivity(StartActivity.this, "https://docs.example/app/attend/protocol.html", getString(R.string.title_user_protocol));
                                }
                            }).append("与")
                            .setForegroundColor(ContextCompat.getColor(this, R.color.color_black))
                            .append(getString(R.string.private_policy))
                            .setForegroundColor(color_clickable)
                            .setClickSpan(new ClickableSpanUtils(color_clickable) {
                                @Override
                                public void onClick(@NonNull View widget) {
                                    WebActivity.jumpToCommonWebActivity(StartActivity.this, "https://docs.example/app/attend/policy.html", getString(R.string.title__private_policy));
                                }
                            }).append("了解详细信息。如您同意，请点击 “同意” 开始接受我们的服务。")
                            .setForegroundColor(ContextCompat.getColor(this, R.color.color_black))
                            .create();
                })
                .show();
    }


    @Override
    protected void initPresenter() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a still-pending delayed check from running on a destroyed activity, for example
        // when the screen closes within three seconds.
        handler.removeMessages(HANDLER_EXAMINE_POLICY);
        if (bitmapSplashBg != null) {
            // Frees the decoded splash pixels; nulling the field keeps a second call from
            // recycling it again.
            bitmapSplashBg.recycle();
            bitmapSplashBg = null;
        }
    }

    @Override
    public int initLayoutId() {
        return R.layout.activity_start;
    }
}
