/*
 * Runs the sign-up screen. A phone number, SMS code and password are checked locally and then sent
 * to the server, but only after the user ticks acceptance of the linked policy and protocol.
 * Tapping send-code disables the button, starts a once-per-second countdown on a Handler and
 * requests the code. The Handler rewrites the button text on each tick until the count runs out or
 * a failure resets it. timeCount, the Handler and the button state are shared by the click
 * handler, the countdown and the request callbacks, so each failure path clears pending ticks and
 * resets the count. Two further helpers chain a device init call into a login that stores the
 * returned activation and opens the face screen.
 */
package com.taldenex.attendance.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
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
import androidx.core.content.ContextCompat;

import com.taldenex.attendance.R;
import com.taldenex.attendance.base.BaseActivity;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.bean.LoginBean;
import com.taldenex.attendance.bean.Settings;
import com.taldenex.attendance.request.InitRequest;
import com.taldenex.attendance.request.LoginRequest;
import com.taldenex.attendance.request.RegisterRequest;
import com.taldenex.attendance.request.SendCodeRequest;
import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.Params;
import com.taldenex.attendance.tools.CommonUtil;
import com.taldenex.attendance.tools.SpanUtils;
import com.taldenex.attendance.tools.ToastUtil;
import com.taldenex.attendance.utils.ClickableSpanUtils;
import com.taldenex.attendance.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    View backView;
    Button btnRegister;
    EditText editPs;
    EditText editPhone;
    EditText editSms;
    Button btnSendCode;
    ImageView imgBg;
    CheckBox cboxPolicy;
    TextView mTvProtocol;
    /**
     * Kept in step with the checkbox by the listener set in initView; registration is refused
     * while it is false.
     */
    boolean isCheckPolicy = false;

    Bitmap bitmapSplashBg;  //启动页背景
    private static final int MSG_SEND = 0; //正在获取验证码

    /**
     * Length of one countdown in ticks; the button shows 60s down to 1s before it is enabled
     * again.
     */
    private final int CODE_TIME = 60;
    /**
     * Holds the number the next tick will show. It is reset to CODE_TIME when the countdown ends,
     * a send fails or a registration is submitted.
     */
    private int timeCount = CODE_TIME;


    /**
     * Created without an explicit Looper in initPresenter, so it is bound to the Looper of the
     * thread that runs initPresenter, and handleMessage updates views from there.
     */
    private Handler mHandler;
    private HandlerThread handlerThread;

    @Override
    protected void initView() {
        mTvProtocol = findViewById(R.id.tv_protocol);
        btnRegister = findViewById(R.id.btnRegister);
        backView = findViewById(R.id.backView);
        editPs = findViewById(R.id.editPs);
        editPhone = findViewById(R.id.editPhone);
        editSms = findViewById(R.id.editSms);
        btnSendCode = findViewById(R.id.btnSendCode);
        imgBg = findViewById(R.id.imgBg);
        cboxPolicy = findViewById(R.id.cboxPolicy);
        // Decoded once here and recycled in onDestroy, which also nulls the field.
        bitmapSplashBg = BitmapFactory.decodeResource(getResources(),R.drawable.ic_splash_bg);
        imgBg.setImageBitmap(bitmapSplashBg);
        int linkColor = ContextCompat.getColor(this, R.color.color_1991ff);
        // Builds the consent line as white plain text with two link-coloured clickable spans, each
        // opening an in-app web page under its own title.
        SpanUtils.with(mTvProtocol )
                .append("我已阅读并同意")
                .setForegroundColor(ContextCompat.getColor(this, R.color.text_white))
                .append(getString(R.string.private_policy))
                .setForegroundColor(linkColor)
                .setClickSpan(new ClickableSpanUtils(linkColor) {
                    @Override
                    public void onClick(@NonNull View widget) {
                     WebActivity.jumpToCommonWebActivity(RegisterActivity.this, "https://docs.example/app/attend/policy.html", getString(R.string.title__private_policy));
                    }
                })
                .append("和")
                .setForegroundColor(ContextCompat.getColor(this, R.color.text_white))
                .append(getString(R.string.user_protocol))
                .setForegroundColor(linkColor)
                .setClickSpan(new ClickableSpanUtils(linkColor) {
                    @Override
                    public void onClick(@NonNull View widget) {
                        WebActivity.jumpToCommonWebActivity(RegisterActivity.this,
                                "https://docs.example/app/attend/protocol.html",
                                getString(R.string.title_user_protocol));
                    }
                })
                .create();
        cboxPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheckPolicy = isChecked;
            }
        });
    }

    @Override
    protected void initPresenter() {
        initListener();
        handlerThread = new HandlerThread("myHandlerThread");
        handlerThread.start();
        // onClick and the request callbacks all use mHandler, so it must be set before the first
        // click arrives.
        mHandler = new MyMainHandler();
    }

    private void initListener() {
        btnRegister.setOnClickListener(this);
        backView.setOnClickListener(this);
        btnSendCode.setOnClickListener(this);
    }

    @Override
    public int initLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backView:
                finish();
                break;
            case R.id.btnRegister:
                String phone = editPhone.getText().toString().trim();
                String sms = editSms.getText().toString().trim();
                String ps = editPs.getText().toString().trim();
                // Only checks for at least 11 characters after trimming, so a 10-character entry
                // is rejected and anything longer passes.
                if (TextUtils.isEmpty(phone) || phone.length() < 11) {
                    ToastUtil.showToast(this, "手机号码不正确", Toast.LENGTH_LONG);
                    return;
                }
                if (TextUtils.isEmpty(sms)) {
                    ToastUtil.showToast(this, "短信验证码不能为空", Toast.LENGTH_LONG);
                    return;
                }
                if (TextUtils.isEmpty(ps)) {
                    ToastUtil.showToast(this, "密码不能为空", Toast.LENGTH_LONG);
                    return;
                }
                // The format rule lives in StringUtils.checkPsString; the toast text describes it
                // as at least 6 characters of letters and digits.
                if (!StringUtils.checkPsString(ps)) {
                    ToastUtil.showToast(this, "密码不能低于6位数，由字母和数字组成", Toast.LENGTH_LONG);
                    return;
                }
                if (!isCheckPolicy) {
                    ToastUtil.showToast(this, "登录前请先阅读并同意相关协议", Toast.LENGTH_LONG);
                    return;
                }
                // Stops a running countdown and resets the count. The send-code button keeps its
                // last text and stays disabled until register fails or the screen closes.
                mHandler.removeMessages(MSG_SEND);
                timeCount = CODE_TIME;
                Map<String, String> map = new HashMap<>();
                map.put("mobile", phone);
                map.put("smsCode", sms);
                map.put("passwd", ps);
                register(map);
                break;
            case R.id.btnSendCode:
                String phoneTemp = editPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phoneTemp) || phoneTemp.length() < 11) {
                    ToastUtil.showToast(this, "手机号码不正确", Toast.LENGTH_LONG);
                    return;
                }
                // Disabled before the first tick so a second tap cannot start a parallel
                // countdown; the first tick arrives one second later and shows 60s.
                btnSendCode.setEnabled(false);
                mHandler.sendEmptyMessageDelayed(MSG_SEND, 1000);
                // The countdown is started before the request, so the failure callback always has
                // a countdown to cancel.
                sendCode(phoneTemp);
                break;

        }
    }

    /**
     * Shows the loading dialog and submits the registration. Any server reply finishes the screen,
     * success or not. A transport failure closes the dialog, shows its text and frees the send-code
     * button that the submit stopped, so the user can retry.
     */
    private void register(Map<String, String> map) {
        showLoadingDialog(null);
        new RegisterRequest(map, new RegisterRequest.Response() {
            @Override
            public void success(BaseBean bean) {
                // Both branches finish the screen; a non-zero errCode with a null message closes
                // it without any toast.
                closeLoadingDialog();
                if (bean.getErrCode() == 0) {
                    ToastUtil.showToast(RegisterActivity.this, "账号注册成功！", Toast.LENGTH_LONG);
                } else {
                    if (bean.getErrMsg() != null)
                        ToastUtil.showToast(RegisterActivity.this, bean.getErrMsg(), Toast.LENGTH_LONG);
                }
                finish();
            }

            @Override
            public void fail(String errMsg) {
                closeLoadingDialog();
                btnSendCode.setText("重新发送");
                btnSendCode.setEnabled(true);
                if (errMsg != null)
                    ToastUtil.showToast(RegisterActivity.this, errMsg, Toast.LENGTH_LONG);
            }
        }).request();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued ticks so handleMessage does not keep touching the views of a destroyed
        // screen.
        mHandler.removeMessages(MSG_SEND);
        handlerThread.quit();
        if (bitmapSplashBg!=null){
            bitmapSplashBg.recycle();
            bitmapSplashBg=null;
        }
    }

    /**
     * Drives the countdown: each MSG_SEND shows the current count, decrements it and queues the
     * next tick one second later.
     */
    class MyMainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SEND) {
                // The post-decrement shows the value before subtracting: with timeCount at 60 the
                // button reads 60s and the field becomes 59.
                btnSendCode.setText((timeCount--) + "s");
                btnSendCode.setEnabled(false);
                // Queued before the zero check so that the removal below can cancel it when the
                // count ends.
                mHandler.sendEmptyMessageDelayed(MSG_SEND, 1000);
                // Reached on the tick that shows 1s. The pending tick is removed, the button is
                // enabled again and the count goes back to 60 for the next send.
                if (timeCount == 0) {
                    mHandler.removeMessages(MSG_SEND);
                    btnSendCode.setText("重新发送");
                    btnSendCode.setEnabled(true);
                    timeCount = CODE_TIME;
                }
            }
        }
    }

    /**
     * Registers this device with its Android ID, type 90 and the app version code and name, and on
     * errCode 0 continues into login with the same credentials. Every other outcome closes the
     * loading dialog, and only a server error that carries a message is shown.
     */
    private void init(final String attendCode, final String attendPwd) {
        Map<String, String> map = new HashMap<>();
        map.put(Params.ANDROID_ID, CommonUtil.getAndroidId(this));
        map.put("deviceType", "90");
        map.put("deviceVersionCode", String.valueOf(CommonUtil.getVersionCode(this)));
        map.put("deviceVersionName", CommonUtil.getVersionName(this));
        new InitRequest(map, new InitRequest.InitResponse() {
            @Override
            public void success(BaseBean bean) {
                if (bean.getErrCode() == 0) {
                    login(attendCode, attendPwd);
                } else {
                    closeLoadingDialog();
                    if (bean.getErrMsg() != null)
                        ToastUtil.showToast(RegisterActivity.this, bean.getErrMsg(), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void fail(String errMsg) {
                closeLoadingDialog();
            }
        }).request();
    }

    /**
     * Logs in with the attendance credentials and this device's Android ID, asking for face
     * feature version v3.
     */
    private void login(final String attendanceCode, final String attendPwd) {
        Map<String, String> map = new HashMap<>();
        map.put(Params.ATTEND_CODE, attendanceCode);
        map.put(Params.ATTEND_PWD, attendPwd);
        map.put(Params.ANDROID_ID, CommonUtil.getAndroidId(this));
        map.put("faceFeatureVersion", "v3");
        new LoginRequest(map, new LoginRequest.LoginResponse() {
            @Override
            public void success(BaseBean bean) {
                closeLoadingDialog();
                if (bean.getErrCode() == 0) {

                    // The cast relies on LoginRequest delivering a LoginBean, and the lines below
                    // dereference getData() without a null check.
                    LoginBean loginBean = ((LoginBean) bean);
                    Activation activation = new Activation();
                    activation.setAttendanceUserName(attendanceCode);
                    activation.setAttendancePassword(attendPwd);
                    activation.setDataUrl(loginBean.getData().getDataUrl());
                    activation.setProjectId(loginBean.getData().getProjectId());
                    String teamId = loginBean.getData().getTeamId();
                    // A null team id is stored as an empty string; the other fields are stored
                    // exactly as returned.
                    activation.setTeamId(teamId == null ? "" : teamId);
                    // Persists the credentials and server data first, then the project name as a
                    // key/value setting, before the face screen opens.
                    activation.save();
                    Settings settings = new Settings();
                    settings.setKey("projectName");
                    settings.setValue(loginBean.getData().getProjectName());
                    settings.save();


                    // RESULT_OK is set for a caller that started this screen for a result, and
                    // then FaceActivity replaces this screen.
                    setResult(RESULT_OK);
                    startActivity(new Intent(RegisterActivity.this, FaceActivity.class));
                    finish();


                } else {
                    // A login server error keeps the screen open and only shows its message, if
                    // any; a transport failure just closes the dialog.
                    if (bean.getErrMsg() != null)
                        ToastUtil.showToast(RegisterActivity.this, bean.getErrMsg(), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void fail(String errMsg) {
                closeLoadingDialog();
            }
        }).request();
    }


    /**
     * Requests the SMS code. The countdown is already running when this is called; errCode 0 needs
     * no further action, and a transport failure ends the countdown so a new code can be asked.
     */
    private void sendCode(final String account) {
        Map<String, String> map = new HashMap<>();
        map.put("mobile", account);
        map.put("id", "sms");
        new SendCodeRequest(map, new SendCodeRequest.Response() {
            @Override
            public void success(BaseBean bean) {
                // A non-zero errCode only shows the message. The countdown keeps running and the
                // button stays disabled until the count ends.
                if (bean.getErrCode() == 0) {
                } else if (bean.getErrMsg() != null) {
                    ToastUtil.showToast(RegisterActivity.this, bean.getErrMsg(), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void fail(String errMsg) {
                closeLoadingDialog();
                mHandler.removeMessages(MSG_SEND);
                timeCount = CODE_TIME;
                btnSendCode.setText("重新发送");
                btnSendCode.setEnabled(true);
                if (errMsg != null)
                    ToastUtil.showToast(RegisterActivity.this, errMsg, Toast.LENGTH_LONG);
            }
        }).request();
    }

}
