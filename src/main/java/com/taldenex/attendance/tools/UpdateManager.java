/*
 * Checks a remote address for a newer app build, shows an update panel inside a supplied view,
 * downloads the package, and opens the system installer on it. requestNewVersion reads JSON on a
 * background thread. Its main-thread completion compares version_code with the installed one,
 * derives saveFileName, builds downInfo and shows the panel. The update button deletes any old
 * file at saveFileName and starts the download. downCallback then tracks progress and calls
 * installApk, which reads the same saveFileName. The button listener, downloadManager and downInfo
 * are all set only after a newer version is found, so a download can never start earlier.
 */
package com.taldenex.attendance.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.taldenex.attendance.R;
import com.taldenex.attendance.app.MyApplication;
import com.taldenex.attendance.tools.download.DownloadInfo;
import com.taldenex.attendance.tools.download.DownloadManager;
import com.taldenex.attendance.tools.download.DownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class UpdateManager {

    private final ProgressBar mProgress;  //下载进度条
    private final TextView txtProgress;
    private DownloadManager downloadManager;
    private DownloadInfo downInfo;
    private final TextView txtUpdateTitle;
    private final TextView txtUpdateLog;
    private final Button btnUpdateView;
    private final Button btnCancel;

    //保存路径(SD卡Android模块下)
    private final static String savePath =
            Objects.requireNonNull(MyApplication.getInstance()
                    .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
                    .getAbsolutePath() + File.separator + "SampleCo_Attend/";
    private final View viewUpdateView;
    /**
     * Empty until initDownUrl runs; the same path is used for deleting, downloading and
     * installing, so all three always agree.
     */
    private String saveFileName = "";
    /**
     * A value of 1 means forced: cancel is never offered, not even after a failed download.
     */
    private int forceUpdate;
    private final Context mContext;//应用的上下文对象

    //xUtils下载回调
    private final Callback.ProgressCallback<File> downCallback = new Callback.ProgressCallback<File>() {

        @Override
        public void onSuccess(File file) {//下载完成
            // The installer is launched before the panel is hidden; installApk silently does
            // nothing if the file is not there.
            installApk();//执行安装操作
            viewUpdateView.setVisibility(View.GONE);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // The panel stays visible with the update button restored, so the user can retry;
            // cancel returns only for non-forced updates.
            if (ex != null) {
                Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
            btnUpdateView.setVisibility(View.VISIBLE);
            if (forceUpdate != 1) btnCancel.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onWaiting() {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {//更新进度
            // Multiplying as long keeps large byte counts from overflowing int, e.g. current
            // 3,000,000 of total 12,000,000 gives 300,000,000 / 12,000,000 = 25.
            int progress = (int) (current * 100L / total);
            mProgress.setProgress(progress);
            txtProgress.setText(progress + "%");  //更新进度显示文本
        }
    };

    public UpdateManager(View mUpdateView) {
        mContext = mUpdateView.getContext();
        viewUpdateView = mUpdateView;
        mProgress = mUpdateView.findViewById(R.id.progressBar);
        btnCancel = mUpdateView.findViewById(R.id.btnCancel);
        btnUpdateView = mUpdateView.findViewById(R.id.btnUpdateView);
        txtUpdateLog = mUpdateView.findViewById(R.id.txtUpdateLog);
        txtUpdateTitle = mUpdateView.findViewById(R.id.txtUpdateTitle);
        txtProgress = mUpdateView.findViewById(R.id.txtProgress);
    }

    /**
     * 显示更新升级框
     */
    private void showNoticeDialog(String version, String updateLog, int forceUpdate) {
        // Stored in the field because onError needs it long after this call returns.
        this.forceUpdate = forceUpdate;
        txtUpdateTitle.setText("手机考勤机V" + version + "升级");
        txtUpdateLog.setText(updateLog);
        btnUpdateView.setOnClickListener(v -> {
            // The file name comes from the download URL, so a previous attempt at the same version
            // leaves a file at this path; deleting it makes the download start fresh.
            File file = new File(saveFileName);
            if(file.exists()) {
                file.delete();
            }
            btnCancel.setVisibility(View.GONE);
            btnUpdateView.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            txtProgress.setVisibility(View.VISIBLE);
            downloadManager.startDownload(downInfo, downCallback);  //开始下载app
        });
        if(forceUpdate == 1) {//强制升级
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(v -> viewUpdateView.setVisibility(View.GONE));
        }
        viewUpdateView.setVisibility(View.VISIBLE);
    }

    /**
     * 获取app最新版本号
     * @param url 版本信息URL
     */
    public void requestNewVersion(final String url) {
        // The network read runs in doInBackground, while view updates stay in onPostExecute, which
        // runs on the main thread.
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                StringBuilder sb = new StringBuilder();
                try {
                    URL httpUrl = new URL(url);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) httpUrl.openConnection();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader bufferedReader = null;
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                    try {
                        bufferedReader = new BufferedReader(inputStreamReader);
                        String temp;
                        // readLine drops line terminators, so each line gets a newline re-appended
                        // before parsing.
                        while ((temp = bufferedReader.readLine()) != null) {
                            sb.append(temp).append("\n");
                        }
                    } catch (Exception e) {
                        Log.e("UpdateManager", "requestNewVersion: " + e.getMessage());
                    } finally {
                        try {
                            inputStreamReader.close();
                        } catch (IOException e) {
                            //ignore;
                        }
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                //ignore;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures are only logged; whatever was read, possibly nothing, is returned,
                    // and an empty result makes onPostExecute do nothing.
                    Log.e("UpdateManager", "requestNewVersion: " + e.getMessage());
                }
                return sb.toString();
            }

            @Override
            protected void onPostExecute(String json) {
                super.onPostExecute(json);
                if(!TextUtils.isEmpty(json)) {
                    try {
                        // The response must be a JSON array; only its first element is used.
                        JSONArray jsonArray = new JSONArray(json);
                        if(jsonArray.length() > 0) {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String downloadUrl = JsonUtil.getStr(jsonObject, "update_url");  //新版下载地址
                            String updateContent = JsonUtil.getStr(jsonObject, "content");  //更新内容描述
                            int nVersionNew = JsonUtil.getInt(jsonObject, "version_code");
                            String version_string = JsonUtil.getStr(jsonObject, "version");  //新版versionName
                            int forceUpdate = JsonUtil.getInt(jsonObject, "flag");
                            // Only a strictly higher version_code shows the panel; an equal or
                            // lower one leaves the UI untouched.
                            if(nVersionNew > CommonUtil.getVersionCode(mContext)) {
                                // Must run before DownloadInfo is built, because DownloadInfo
                                // takes saveFileName.
                                initDownUrl(downloadUrl);
                                downloadManager = DownloadService.getDownloadManager();
                                downInfo = new DownloadInfo(0, downloadUrl,
                                        saveFileName);
                                // Clears any progress from an earlier check and hides it until the
                                // update button starts a download.
                                mProgress.setProgress(0);
                                txtProgress.setText("");
                                mProgress.setVisibility(View.GONE);
                                txtProgress.setVisibility(View.GONE);
                                showNoticeDialog(version_string, getUpdateMsg(updateContent), forceUpdate);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("UpdateManager", "requestNewVersion: " + e.getMessage());
                    }
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * 将;换成\n
     * @param data 数据
     * @return String
     */
    private String getUpdateMsg(String data) {
        // Each semicolon becomes a line break, e.g. "Fix login;Faster sync" shows as two lines; an
        // empty string is returned unchanged.
        if(!data.isEmpty()) {
            data = data.replace(";", "\n");
        }
        return data;
    }

    private void initDownUrl(String url) {
        int apkIndex = url.toLowerCase().indexOf(".apk");
        String u = apkIndex < 0 ? url : url.substring(0, apkIndex + 4);
        String[] arr = u.split("/");
        // Splitting a URL made only of slashes yields an empty array, and saveFileName then keeps
        // its previous value.
        if(arr.length > 0) {
            String fileName = arr[arr.length - 1];
            saveFileName = savePath + fileName;
        }
    }

    /**
     * 安装APP
     */
    private void installApk() {
        //获取当前sdcard目录下的安装包
        LogUtil.d("saveFileName=" + saveFileName);
        File apkFile = new File(saveFileName);
        // Returns without any message, so a missing file leaves the user with neither a panel nor
        // an installer.
        if (!apkFile.exists()) {
            return;
        }
        //通过Intent安装apk
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because mContext comes from a view and is not guaranteed to be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FileProvider throws IllegalArgumentException if this authority or the file's directory
        // is not configured for the provider.
        Uri uri = FileProvider.getUriForFile(mContext, "com.taldenex.attendance.fileProvider", apkFile);//在AndroidManifest中的android:authorities值
        // This MIME type is what routes the intent to the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
}
