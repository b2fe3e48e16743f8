/*
 * Shows the settings screen with the app version, the Android ID and entries for about, the policy
 * pages, sign-out and face attendance. initView reads the stored activation once and counts the
 * user as logged in only when both user name and password are non-null and non-blank after
 * trimming. That test shows or hides the sign-out row, and the same test gates the face entry.
 * Sign-out is refused while attendance records are still waiting to upload.
 */
package com.taldenex.attendance.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taldenex.attendance.R;
import com.taldenex.attendance.app.MyApplication;
import com.taldenex.attendance.base.BaseActivity;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.tools.CommonUtil;
import com.taldenex.attendance.tools.ToastUtil;
import com.taldenex.attendance.tools.db.DbUtils;

public class SetActivity extends BaseActivity implements View.OnClickListener {

    View viewAbout;
    View viewExitLogin;
    View viewBack;
    View viewLine;
    View viewFace;
    TextView mTvTitle;
    TextView txtVersion;
    TextView txtAndroidId;

    String androidId;
    /**
     * Loaded in initView and checked again when the face entry is tapped.
     */
    Activation activation;

    @Override
    protected void initView() {
        mTvTitle = findViewById(R.id.txtTitle);

        txtVersion = findViewById(R.id.txtVersion);
        txtAndroidId = findViewById(R.id.txtAndroidId);
        viewAbout = findViewById(R.id.viewAbout);
        viewExitLogin = findViewById(R.id.viewExitLogin);
        viewBack = findViewById(R.id.viewBack);
        viewFace = findViewById(R.id.viewFace);
        viewLine = findViewById(R.id.viewLine);
        // The back row is hidden on this screen, although it still gets a click listener below.
        viewBack.setVisibility(View.GONE);
        mTvTitle.setText("我的");
        txtVersion.setText("V" + CommonUtil.getVersion(SetActivity.this));
        androidId = CommonUtil.getAndroidId(SetActivity.this);
        txtAndroidId.setText("Android ID：" + androidId);
        txtAndroidId.setOnClickListener(this);
        viewAbout.setOnClickListener(this);
        viewExitLogin.setOnClickListener(this);
        viewBack.setOnClickListener(this);
        viewFace.setOnClickListener(this);
        activation = DbUtils.getInstance().selectActivation();
        // The sign-out row and its divider line appear only when non-blank credentials are stored.
        if (activation != null && activation.getAttendanceUserName() != null &&
                activation.getAttendancePassword() != null &&
                !activation.getAttendanceUserName().trim().equals("") &&
                !activation.getAttendancePassword().trim().equals("")) {
            viewExitLogin.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        } else {
            viewExitLogin.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initPresenter() {

    }

    @Override
    public int initLayoutId() {
        return R.layout.activity_set;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.viewAbout:
                startActivity(new Intent(this, AboutActivity.class)); //我的——关于——关于我们::跳转
                break;
            case R.id.rl_protocol://用户协议
                WebActivity.jumpToCommonWebActivity(this,
                        "https://docs.example/app/attend/protocol.html",
                        getString(R.string.title_user_protocol));
                break;
            case R.id.viewPrivatePolicy:  //隐私政策
                WebActivity.jumpToCommonWebActivity(this,
                        "https://docs.example/app/attend/policy.html",
                        getString(R.string.title__private_policy));
                break;
            case R.id.viewExitLogin: //退出登录
                // Counts attendance records not yet uploaded; with 3 pending, for example, the
                // toast reports 3 and the device is not reset.
                long sum = DbUtils.getInstance().countNotUploadAttendanceNumber();
                if (sum > 0) {
                    ToastUtil.showToast(this, sum + "条考勤数据未上传", Toast.LENGTH_LONG);
                } else {
                    // Reached only when the count is zero or less.
                    MyApplication.getInstance().resetDevice();
                }
                break;
            case R.id.viewFace: //刷脸考勤
                // Same credential test as in initView; without stored credentials a toast explains
                // why and the login screen opens with request code 101.
                if (activation == null ||
                        activation.getAttendanceUserName() == null ||
                        activation.getAttendancePassword() == null ||
                        activation.getAttendanceUserName().trim().equals("") ||
                        activation.getAttendancePassword().trim().equals("")
                ) {
                    ToastUtil.showToast(SetActivity.this, "使用刷脸考勤功能需要先登录账号", Toast.LENGTH_LONG);
                    startActivityForResult(new Intent(this, LoginActivity.class), 101);
                } else {
                    // With credentials present, the face screen replaces this one.
                    startActivity(new Intent(this, FaceActivity.class));
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this screen only when the returned result code is 101; requestCode is not
        // checked.
        if (resultCode == 101) {
            finish();
        }
    }
}
