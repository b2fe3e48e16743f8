/*
 * Shows the About screen. It sets the title, prints the installed version with a "V" prefix, and
 * routes taps to one of four actions: closing the screen, opening the user protocol or the privacy
 * policy in WebActivity, showing a data-deletion notice, or starting an update check. One
 * listener, onClick, handles the four row views by id, while the version text has its own lambda.
 */
package com.taldenex.attendance.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldenex.attendance.R;
import com.taldenex.attendance.base.BaseActivity;
import com.taldenex.attendance.tools.CommonUtil;
import com.taldenex.attendance.tools.UpdateManager;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    TextView mTvTitle;
    View viewBack;
    View viewPrivatePolicy;
    View viewDestroy;
    TextView txtVersion;
    RelativeLayout mRlProtocol;

    @Override
    protected void initView() {
        mTvTitle = findViewById(R.id.txtTitle);
        mTvTitle.setText(getResources().getText(R.string.about_me));
        txtVersion = findViewById(R.id.txtVersion);
        // CommonUtil.getVersion supplies the version string, so a version of "4.2.0" is shown as
        // "V4.2.0".
        txtVersion.setText("V" + CommonUtil.getVersion(this));
        mRlProtocol = findViewById(R.id.rl_protocol);
        mRlProtocol.setOnClickListener(this);
        viewPrivatePolicy = findViewById(R.id.viewPrivatePolicy);
        viewPrivatePolicy.setOnClickListener(this);
        viewBack = findViewById(R.id.viewBack);
        viewBack.setOnClickListener(this);
        viewDestroy = findViewById(R.id.viewDestroy);
        viewDestroy.setOnClickListener(this);
        // Tapping the version text checks for an app update
        txtVersion.setOnClickListener(v -> {
            // Each tap builds a new UpdateManager, bound to the viewUpdateVersion view of this
            // layout, and asks it to fetch the upgrade manifest.
            View view = findViewById(R.id.viewUpdateVersion);
            UpdateManager updateManager = new UpdateManager(view);
            updateManager.requestNewVersion("https://app.attend-vendor.example/app/attend/upgrade.json");
        });
    }

    @Override
    protected void initPresenter() {

    }

    @Override
    public void onClick(View view) {
        // The version text never reaches this switch because it has its own listener; any id not
        // listed falls to default and does nothing.
        switch (view.getId()) {
            case R.id.viewBack:
                finish();
                break;
            case R.id.rl_protocol:
                WebActivity.jumpToCommonWebActivity(this, "https://files.attend-vendor.example/app/attend/protocol.html", getString(R.string.title_user_protocol));
                break;
            case R.id.viewPrivatePolicy:
                WebActivity.jumpToCommonWebActivity(this, "https://files.attend-vendor.example/app/attend/policy.html", getString(R.string.title__private_policy));
                break;
            case R.id.viewDestroy:
                // The dialog only informs: its single positive button just dismisses it, and
                // nothing is deleted here.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("注销或者删除项目数据，请联系拨打官方客服电话：400-000-0000，在提供合规的证明材料后，我公司将对项目数据完整删除。删除后数据不可恢复。");
                builder.setPositiveButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.show();
                break;
            default:
                break;
        }
    }

    @Override
    public int initLayoutId() {
        return R.layout.activity_about;
    }
}
