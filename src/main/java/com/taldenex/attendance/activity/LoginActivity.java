/*
 * Logs a device into an attendance project. The user enters a project code and password and ticks
 * the policy checkbox, and LoginRequest then sends the credentials together with the device's
 * Android ID. On success the returned project data is saved as an Activation record and a
 * projectName Settings row, FaceActivity is started, and this screen closes; errors are shown as
 * toasts. The register button opens RegisterActivity for a result, and a successful registration
 * also closes this screen.
 */
package com.taldenex.attendance.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.taldenex.attendance.R;
import com.taldenex.attendance.base.BaseActivity;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.bean.LoginBean;
import com.taldenex.attendance.bean.Settings;
import com.taldenex.attendance.request.LoginRequest;
import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.Params;
import com.taldenex.attendance.tools.CommonUtil;
import com.taldenex.attendance.tools.SpanUtils;
import com.taldenex.attendance.tools.ToastUtil;
import com.taldenex.attendance.utils.ClickableSpanUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public static final int REQUEST_CODE = 100;
    ImageView imgBg;
    EditText et_project_code;
    EditText et_project_pwd;
    Button mBtnLogin;
    TextView mTvProtocol;
    View register;
    View close;
    /**
     * Decoded in initView for the background image and recycled in onDestroy, so it is owned by
     * this activity.
     */
    Bitmap bitmapSplashBg;

    CheckBox boxPolicy;

    /**
     * Mirrors the checkbox through its change listener. Login is refused while this is false,
     * which is the case until the user ticks the box.
     */
    boolean isCheckPolicy = false;


    @Override
    protected void initView() {
        mTvProtocol = findViewById(R.id.tv_protocol);
        mBtnLogin = findViewById(R.id.btn_login);
        register = findViewById(R.id.register);
        close = findViewById(R.id.close);
        et_project_code = findViewById(R.id.et_project_code);
        et_project_pwd = findViewById(R.id.et_project_pwd);
        imgBg = findViewById(R.id.imgBg);
        boxPolicy = findViewById(R.id.cboxPolicy);
        bitmapSplashBg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_splash_bg);
        imgBg.setImageBitmap(bitmapSplashBg);
        int color = ContextCompat.getColor(this, R.color.color_1991ff);
        // The agreement line is built from four appended segments, and each color, size or click
        // call applies to the segment appended just before it. The two padded link names take the
        // highlight color and open the privacy policy and the user protocol in WebActivity, while
        // the joining text uses the text_white color.
        SpanUtils.with(mTvProtocol).append("我已阅读并同意").setForegroundColor(ContextCompat.getColor(this, R.color.text_white))
                .append(" " + getString(R.string.private_policy) + " ").setForegroundColor(color)
                .setFontSize(40).setClickSpan(new ClickableSpanUtils(color) {
                    @Override
                    public void onClick(@NonNull View widget) {
                        WebActivity.jumpToCommonWebActivity(LoginActivity.this, "https://files.attend-vendor.example/app/attend/policy.html", getString(R.string.title__private_policy));
                    }
                }).append("和").setForegroundColor(ContextCompat.getColor(this, R.color.text_white))
                .append(" " + getString(R.string.user_protocol) + " ").setForegroundColor(color).setFontSize(40)
                .setClickSpan(new ClickableSpanUtils(color) {
                    @Override
                    public void onClick(@NonNull View widget) {
                        WebActivity.jumpToCommonWebActivity(LoginActivity.this, "https://files.attend-vendor.example/app/attend/protocol.html", getString(R.string.title_user_protocol));
                    }
                }).create();
        boxPolicy.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            isCheckPolicy = isChecked;
        });
    }

    @Override
    protected void initPresenter() {
        // initListener attaches to views that initView looks up, so it depends on initView having
        // run first.
        initListener();
    }

    private void initListener() {
        mBtnLogin.setOnClickListener(this);
        register.setOnClickListener(this);
        close.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                // Inputs are trimmed, so a whitespace-only entry counts as empty. The checks run
                // in the order code, password, policy, and only the first failing one is shown;
                // for example, an empty code with an unticked box shows only the empty-code
                // message.
                String code = et_project_code.getText().toString().trim();
                String pwd = et_project_pwd.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.showToast(this, getString(R.string.not_empty_project_code), Toast.LENGTH_LONG);
                } else if (TextUtils.isEmpty(pwd)) {
                    ToastUtil.showToast(this, getString(R.string.not_empty_project_pwd), Toast.LENGTH_LONG);
                }else if(!isCheckPolicy){
                    ToastUtil.showToast(this,"登录前请先阅读并同意相关协议",Toast.LENGTH_LONG);

                }else {
                    login(code, pwd);
                }
                break;
            case R.id.register:
                Intent intent = new Intent(this, RegisterActivity.class);
                // REQUEST_CODE lets onActivityResult tell the registration result apart from other
                // activity results.
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.close:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK returned for this request closes the login screen; a cancelled
        // registration leaves the user here.
        if (REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void login(String code, String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put(Params.ATTEND_CODE, code);
        params.put(Params.ATTEND_PWD, pwd);
        params.put(Params.ANDROID_ID, CommonUtil.getAndroidId(this));
        // The face feature version is sent as the fixed value "v3" with every login.
        params.put("faceFeatureVersion","v3");
        LoginRequest request = new LoginRequest(params, new LoginRequest.LoginResponse() {

            @Override
            public void success(BaseBean object) {
                closeLoadingDialog();
                // An errCode of 0 means success, and only then is the response cast to LoginBean.
                // Any other code goes to the message branch, where a null message shows nothing.
                if (object.getErrCode() == 0) {
                    LoginBean loginBean = (LoginBean) object;
                    Activation activation = new Activation();
                    activation.setAttendanceUserName(code);
                    activation.setAttendancePassword(pwd);
                    activation.setDataUrl(loginBean.getData().getDataUrl());
                    activation.setProjectId(loginBean.getData().getProjectId());
                    // A null team id is stored as an empty string, so the saved activation never
                    // holds null there.
                    activation.setTeamId(loginBean.getData().getTeamId() == null ? "" : loginBean.getData().getTeamId());
                    // Both the activation record and the projectName setting are saved before
                    // FaceActivity starts.
                    activation.save();
                    Settings project = new Settings();
                    project.setKey("projectName");
                    project.setValue(loginBean.getData().getProjectName());
                    project.save();
                    Intent intent = new Intent(LoginActivity.this, FaceActivity.class);
                    startActivity(intent);
                    // Result code 101 is reported to whichever activity started login; it is a
                    // custom value and differs from RESULT_OK.
                    setResult(101);
                    finish();
                } else if (object.getErrMsg() != null) {
                    ToastUtil.showToast(LoginActivity.this, object.getErrMsg(), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void fail(String result) {
                closeLoadingDialog();
                // A null failure message still closes the loading dialog but shows no toast.
                if (result != null) {
                    ToastUtil.showToast(LoginActivity.this, result, Toast.LENGTH_LONG);
                }
            }
        });
        request.request();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory, and nulling the field makes any later pass
        // through this check skip the recycle.
        if (bitmapSplashBg != null) {
            bitmapSplashBg.recycle();
            bitmapSplashBg = null;
        }
    }

    @Override
    public int initLayoutId() {
        return R.layout.activity_login;
    }
}
