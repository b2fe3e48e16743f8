/*
 * Runs the face-attendance screen: it checks the storage, phone, location and camera permissions
 * in that order, verifies the account and the device's position against the project's allowed
 * area, and only then lets camera frames be matched. Person face features are loaded from the
 * local database or a downloaded gzip file into one static list shared by all instances. Each
 * preview frame is gated by loadingFaceSuccess, isPass and the isFaceRequest flag. An accepted
 * frame goes through detection, a bounds check, liveness and matching on a single worker thread. A
 * successful match is saved as a local attendance record, and the main-thread handler clears the
 * flag after the voice and screen hints.
 */
package com.taldenex.attendance.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.taldenex.attendance.R;
import com.taldenex.attendance.app.MyApplication;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.bean.Attendance;
import com.taldenex.attendance.bean.BaseInfo;
import com.taldenex.attendance.bean.LimitResponse;
import com.taldenex.attendance.bean.MessageEventBus;
import com.taldenex.attendance.bean.Person;
import com.taldenex.attendance.bean.WallResponse;
import com.taldenex.attendance.event.NotUploadKqEvent;
import com.taldenex.attendance.presenter.AttendanceDisplayPresenter;
import com.taldenex.attendance.request.GetPersonInfoRequest;
import com.taldenex.attendance.request.SettingRequest;
import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.Params;
import com.taldenex.attendance.service.LocationService;
import com.taldenex.attendance.tools.AudioPlayer;
import com.taldenex.attendance.tools.CommonUtil;
import com.taldenex.attendance.tools.Constant;
import com.taldenex.attendance.tools.DateUtil;
import com.taldenex.attendance.tools.GeoFencingUtils;
import com.taldenex.attendance.tools.Gzip;
import com.taldenex.attendance.tools.ImageUtils;
import com.taldenex.attendance.tools.LogUtil;
import com.taldenex.attendance.tools.UpdateManager;
import com.taldenex.attendance.tools.db.DbUtils;
import com.taldenex.attendance.utils.PermissionUtils;
import com.taldenex.attendance.view.MyTextureView;
import com.taldenex.attendance.widget.CustomProDialog;
import com.taldenex.face.FaceEngine;
import com.taldenex.face.FaceFeature;
import com.taldenex.face.FaceInfo;
import com.taldenex.face.FaceSimilar;
import com.taldenex.face.LivenessInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FaceActivity extends BaseFaceActivity implements View.OnClickListener{

    /**
     * The last account check response. Written on success of verifyUser; the location receiver
     * ignores fixes while it is null, and updateAddressRange reads its centre, scope and polygon
     * points.
     */
    private LimitResponse limitResponse;
    /**
     * Registered in onCreate with the local broadcast manager for LocationService.ACTION_LOCATION
     * and unregistered in onDestroy.
     */
    private LocationService.Receiver locationReceiver;


    /**
     * Chooses which title and text permissionDoNotFinds puts in the go-to-settings dialog.
     */
    public enum MyPermission{
        CAMERA, LOCATION, PHONE, STORAGE
    }
    /**
     * Handled in handleMessage by clearing the in-progress flag; nothing in this class sends it.
     */
    public static final int HINT_FACE_WIDTH = 200;
    /**
     * Sent delayed after a hint ends; its handler clears the status text and releases
     * isFaceRequest so the next frame can be matched.
     */
    public static final int REQUEST_FINISH = 105;
    /**
     * Sent when the face is too narrow; the handler only schedules REQUEST_FINISH one second
     * later.
     */
    public static final int FACE_HINT_AND_HIDE = 109;
    /**
     * Sent about 2000 ms after a result hint, or 50 ms after a non-live face; hides both hint
     * views and schedules REQUEST_FINISH 500 ms later.
     */
    public static final int FINISH_KQHINT = 205;
    public static final int HANDLER_IDCARD_HINT_USE = 206;

    /**
     * Posted 3000 ms after onCreate to start the version check; onDestroy removes it if it has not
     * run yet.
     */
    public static final int HANDLER_UPDATE_VERSION = 207;

    private AudioPlayer mPlayer;
    private CustomProDialog proDialog;
    private SurfaceView surfaceView2Rect;
    /**
     * Static, so every instance and any caller of getFaceList share one list. Copy-on-write
     * iteration works on a snapshot, so the worker thread can loop over it in faceMatching while
     * the main thread clears or refills it without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Person> mFaceList = new CopyOnWriteArrayList<>();

    /**
     * Stroke and text paints set up in initRectSurface for the transparent overlay surface.
     */
    Paint paint;
    Paint paintAttendanceStatus;

    SurfaceHolder rectSurfaceHolder;
    public Activation activation;
    AttendanceDisplayPresenter attendanceDisplayPresenter;

    TextView mTvTitle, txtFaceFail, txtName, txtUseTimeHint, txtProjectName, txtNotUpload, txtDialogCloseApp, txtDialogGoAccount;
    TextView txtUseTimeOut, txtPersonSizeOut, txtDialogAccountTitle, txtDialogTopTitle, txtDialogTopContent;

    /**
     * Camera preview view; created lazily by initPreviewCameraSurface, so a non-null value also
     * means the frame callback is installed.
     */
    MyTextureView facePreview;
    /**
     * 人脸框
     */
    ImageView imgFaceRect;
    /**
     * Decoded once in initView and recycled in onDestroy.
     */
    Bitmap bmpFaceRect;

    /**
     * 人脸弹窗验证成功
     */
    View viewFaceSuccess;
    /**
     * 服務器更新人脸数据，定位加载弹窗
     */
    public View relativeLoadPerson;
    /**
     * 更新版本弹窗
     */
    View viewUpdateVersion;
    /**
     * 时长过期弹窗
     */
    View viewUseTimeOut, viewPersonSizeOut;
    /**
     * 账号失效弹窗，权限说明弹窗
     */
    View dialogAccount, dialogTop;

    /**
     * 给用户的提示框
     */
    TextView txtDialogTitle, txtDialogContent, txtDialogCancel, txtDialogOk;
    /**
     * 跳转设置页面的弹窗
     */
    View dialogJumpSettings;

    /**
     * 设置页面
     */
    TextView exitLogin;
    /**
     * 获取服务器数据
     */
    TextView updateServerPerson;

    /**
     * 人脸比对,用于判断是否已经识别了
     */
    private boolean isFaceRequest = false;
    /**
     * 是否已经切换到身份证考勤
     */
    boolean isThreeCountdown2IDcard = false;
    /**
     * Set to the matched name on success and reset to empty on REQUEST_FINISH; nothing in this
     * class reads it back.
     */
    String attendanceStatusContent = "";

    /**
     * 单次人脸滑动很多次
     * 这个变量是用来判断一次人脸打卡的时候，连续的人脸传送，记录上次的身份证，如果相同则不打卡
     */
    String idcard;
    /**
     * Name of the last matched person, read by startAttendHint when it posts the success view; it
     * is shared by the worker thread and the main thread without locking.
     */
    String name;

    /**
     * 上次人脸打卡时间
     */
    long kqTime = 0;


    /**
     * 是否加载完毕人脸数据
     */
    public boolean loadingFaceSuccess = false;

    /**
     * 是否通过验证
     */
    private boolean isPass = false;
    /**
     * 账号验证提示
     */
    TextView txtLoginVeri;
    View loginVeriView;


    /**
     * Always returns 90, whatever camera is in use.
     */
    public static int getDegrees(){
        return 90;
    }

    /**
     * Minimum best similarity score for a match to count, 0.8 until a MessageEventBus
     * TYPE_FRACTION event changes it. It is static, so a change applies to every instance.
     */
    private static float fraction = 0.8f;
    /**
     * Minimum face rectangle width in preview pixels. At -1 the size check is off; a
     * TYPE_FACE_MINI_SCALE event sets it.
     */
    private static int face_mini_scale = -1;

    /**
     * Display size in pixels, read once in onCreate; onPreviewProcess uses screenHeight in its
     * face-position bounds.
     */
    float screenWidth, screenHeight;
    /**
     * Keeps the screen on and binds the views. It starts the upload presenter's storage client,
     * schedules the version check, and registers the location receiver. Permission checks, face
     * data and the camera are left to onResume, which runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_face);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        initView();

        mPlayer = new AudioPlayer();
        EventBus.getDefault().register(this);
        attendanceDisplayPresenter = new AttendanceDisplayPresenter();
        attendanceDisplayPresenter.initOSSClient(getApplicationContext());
        // Delayed by 3000 ms so the version check does not compete with the first permission and
        // account checks.
        handler.sendEmptyMessageDelayed(HANDLER_UPDATE_VERSION, 3000);

        locationReceiver = new LocationService.Receiver() {
            @Override
            public void onLocationChanged(Location location) {
                float accuracy = location.getAccuracy();
                // A fix whose accuracy is exactly 0 is treated as a failure and goes to the error
                // path instead of the range check.
                if (accuracy == 0){
                    onLocationError(location);
                    return;
                }

                // A fix that arrives before any successful account check is dropped, because no
                // allowed area is known yet.
                if (limitResponse != null)updateAddressRange(limitResponse, location.getLongitude(), location.getLatitude());
            }

            @Override
            public void onLocationError(Location location) {
                closeLoadingDialog();
                // The error text is read from the fix's extras under the key error, with Unknown
                // error as the fallback.
                Bundle bundle = location.getExtras();
                String errorMsg = "定位失败: " + bundle.getString("error", "Unknown error");
                Toast.makeText(FaceActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                // Restarts the location service after every failure until the activity is
                // finishing, so a device without a fix keeps retrying and showing the toast.
                if (!isFinishing())startLocationService();
            }
        };

        // Local broadcasts stay inside the app's process; the receiver must be unregistered in
        // onDestroy to avoid leaking this activity.
        IntentFilter intentFilter = new IntentFilter(LocationService.ACTION_LOCATION);
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,intentFilter);

    }

    /**
     * Cancels a dialog that is still showing before opening a new one, so at most one loading
     * dialog is referenced by proDialog.
     */
    public void showLoadingDialog(String msg) {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.cancel();
        }
        proDialog = CustomProDialog.show(this, msg, false, null);
    }

    /**
     * Exceptions from dismiss are caught and logged so a late call while the window is going away
     * cannot crash the screen.
     */
    public void closeLoadingDialog() {
        try {
            if (proDialog != null && proDialog.isShowing()) {
                proDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("FaceActivity", "closeLoadingDialog: " + e.getMessage());
        }
    }

    /**
     * 开始前确定有权限的时候初始化数据
     */
    private void havePermissionInitData(){
        // Every step is guarded by a null check or a state flag, so running this on each onResume
        // only does the work the first time. The engine, the preview callback and the overlay
        // surface are created once per instance.
        if (faceEngine == null)initEngine();

        if (facePreview == null) {
            initPreviewCameraSurface();
        }
        if (surfaceView2Rect == null) {
            initRectSurface();
        }

        // Starts the background upload of stored attendance records unless the presenter reports
        // one already running.
        if (!attendanceDisplayPresenter.isKqUploading()) attendanceDisplayPresenter.startUploadKq();
        // activation doubles as a first-run guard: face data is loaded only while it is null, and
        // onDestroy sets it back to null. It must be set before initFaceData, which reads its data
        // URL.
        if (activation == null) {
            activation = DbUtils.getInstance().selectActivation();
            String projectName = DbUtils.getInstance().getValueOfSettings("projectName");
            if (!TextUtils.isEmpty(projectName)) {
                txtProjectName.setText(projectName);
            }
            setNotUploadKq();
            initFaceData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the go-to-settings dialog is visible the permission chain is not restarted, so
        // returning from a dialog does not immediately show another denial dialog.
        if (dialogJumpSettings.getVisibility() != View.VISIBLE){
            examinePermissionSdcard(Source.ON_RESUME);
        }
    }

    /**
     * 查看未上传数据的状态
     */
    private void setNotUploadKq() {
        // The count is read on the calling thread, which may be a background thread (the ASYNC
        // event or the match worker); only the view update is posted to the UI thread.
        long notUploadKq = DbUtils.getInstance().countNotUploadAttendanceNumber();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notUploadKq > 0) {
                    txtNotUpload.setText("未上传考勤记录：" + notUploadKq);
                    txtNotUpload.setVisibility(View.VISIBLE);
                } else {
                    txtNotUpload.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing isPass makes the preview callback drop frames until verifySuccess sets it again
        // after the next onResume check.
        isPass = false;
        if (facePreview != null && facePreview.mCamera != null) {
            facePreview.closeCamera();
        }
    }

    /**
     * Binds the views and sets the click handlers for the settings, refresh and dialog buttons.
     */
    private void initView() {
        txtDialogTitle = findViewById(R.id.txtDialogTitle);
        txtDialogContent = findViewById(R.id.txtDialogContent);
        txtDialogCancel = findViewById(R.id.txtDialogCancel);
        txtDialogOk = findViewById(R.id.txtDialogOk);

        dialogJumpSettings = findViewById(R.id.dialogJumpSettings);

        exitLogin = findViewById(R.id.iv_set);
        updateServerPerson = findViewById(R.id.reset);
        mTvTitle = findViewById(R.id.txtTitle);
        loginVeriView = findViewById(R.id.loginVeriView);
        txtLoginVeri = findViewById(R.id.txtLoginVeri);
        txtFaceFail = findViewById(R.id.txtFaceFail);
        viewFaceSuccess = findViewById(R.id.viewFaceSuccess);
        txtName = findViewById(R.id.txtName);
        txtNotUpload = findViewById(R.id.txtNotUpload);
        txtUseTimeHint = findViewById(R.id.txtUseTimeHint);
        imgFaceRect = findViewById(R.id.imgFaceRect);

        viewPersonSizeOut = findViewById(R.id.viewPersonSizeOut);
        txtPersonSizeOut = findViewById(R.id.txtPersonSizeOut);

        viewUseTimeOut = findViewById(R.id.viewUseTimeOut);
        txtUseTimeOut =findViewById(R.id.txtUseTimeOut);

        txtProjectName = findViewById(R.id.txtProjectName);
        dialogAccount = findViewById(R.id.dialogAccount);
        txtDialogCloseApp = findViewById(R.id.txtDialogCloseApp);
        txtDialogGoAccount = findViewById(R.id.txtDialogGoAccount);
        txtDialogAccountTitle = findViewById(R.id.txtDialogAccountTitle);

        viewUpdateVersion = findViewById(R.id.viewUpdateVersion);

        dialogTop = findViewById(R.id.dialogTop);
        txtDialogTopTitle = findViewById(R.id.txtDialogTopTitle);
        txtDialogTopContent = findViewById(R.id.txtDialogTopContent);

        relativeLoadPerson = findViewById(R.id.relative2);

        exitLogin.setOnClickListener(this);
        updateServerPerson.setOnClickListener(this);


        // The face-frame bitmap is held in a field so onDestroy can recycle it.
        bmpFaceRect = BitmapFactory.decodeResource(getResources(), R.drawable.face_rect);
        imgFaceRect.setImageBitmap(bmpFaceRect);

        // When isLocationFail is set, cancel closes the activity and OK opens the system settings;
        // otherwise cancel only hides the dialog and OK opens this app's detail settings.
        txtDialogCancel.setOnClickListener(view -> {
            if (isLocationFail){
                finish();
            }else {
                dialogJumpSettings.setVisibility(View.GONE);
            }
        });

        txtDialogOk.setOnClickListener(view -> {
            dialogJumpSettings.setVisibility(View.GONE);
            if (isLocationFail){
                PermissionUtils.launchSettings();
            }else {
                PermissionUtils.launchAppDetailsSettings();
            }
        });

        txtDialogCloseApp.setOnClickListener(view -> finish());
        // Both the account-invalid dialog and the out-of-area dialog use this view, so either one
        // offers to quit or reset the device.
        txtDialogGoAccount.setOnClickListener(view -> MyApplication.getInstance().resetDevice());
    }

    /**
     * 加载人脸数据
     */
    private void initFaceData() {
        // Reads persons in the background and fills mFaceList; the result is handled on the main
        // thread in onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<Person> persons = DbUtils.getInstance().selectPersonList();
                if (persons != null && !persons.isEmpty()) {
                    for (int i = 0; i < persons.size(); i++) {
                        Person person = persons.get(i);
                        // Persons stored without features are still added to the list, but with no
                        // FaceFeature set.
                        if (person.getFaceFeatures() != null) {
                            FaceFeature faceFeature = new FaceFeature();
                            faceFeature.setFeatureData(Base64.decode(person.getFaceFeatures(), Base64.DEFAULT));
                            person.setFaceFeature(faceFeature);
                        }
                    }
                    // Appends without clearing first; the list is emptied in onDestroy, so a new
                    // instance starts from an empty list.
                    mFaceList.addAll(persons);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // With a non-empty list, recognition is enabled at once. With an empty list, the
                // activation's data URL is downloaded if there is one. Otherwise loading is marked
                // done with no persons, so every match fails.
                if (!mFaceList.isEmpty()) {
                    loadingFaceSuccess = true;
                    relativeLoadPerson.setVisibility(View.GONE);
                } else {
                    if (activation != null && !TextUtils.isEmpty(activation.getDataUrl())) {
                        downloadFile(activation.getDataUrl());
                    } else {
                        loadingFaceSuccess = true;
                        relativeLoadPerson.setVisibility(View.GONE);
                    }
                }
            }
        }.execute();
    }

    /**
     * 从服务器加载数据成功
     *
     * @param dataUrl 数据地址
     */
    public void resetPersonInfo(String dataUrl) {
        LogUtil.d(dataUrl+"============");
        // An empty URL or the literal text null means the server has no persons: both the
        // in-memory list and the Person table are emptied and the loading overlay is removed.
        if (TextUtils.isEmpty(dataUrl) || dataUrl.equals("null")) {
            mFaceList.clear();
            DbUtils.getInstance().deleteDataOfTable(Person.class);
            initDataSuccess();
        }else {
            downloadFile(dataUrl);
        }

    }

    /**
     * 下载自定义路径的文件, 使用的是xUtils的 ProgressCallback
     *
     * @param dataUrl 数据下载地址
     */
    public void downloadFile(String dataUrl) {
        // Frames are ignored from here until initDataSuccess runs, so matching never runs against
        // a half-replaced list.
        loadingFaceSuccess = false;
        // Always the same file under the external cache; with auto rename off, each download
        // writes to this path instead of creating a new name.
        String savePath = getExternalCacheDir() + "/" + Constant.DIR_DOWNLOAD + "face.zip";
        RequestParams requestParams = new RequestParams(dataUrl);
        // Auto resume lets the HTTP library continue a partly written file at this path instead of
        // starting again.
        requestParams.setAutoResume(true);
        requestParams.setAutoRename(false);
        requestParams.setSaveFilePath(savePath);
        x.http().get(requestParams, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                LogUtil.d("");
            }

            @Override
            public void onSuccess(File file) {
                // The file is ignored once the activity is finishing, because the parse result
                // would be posted to a dead screen.
                if (!isFinishing()) {
                    firstSavePersonData(file);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("", ex);
                // On failure the overlay is still removed through initDataSuccess, so the screen
                // stays usable with whatever persons are already in the list.
                if (!isFinishing()) {
                    Toast.makeText(FaceActivity.this, "人员数据下载失败", Toast.LENGTH_LONG).show();
                    initDataSuccess();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtil.d("", cex);
            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * Replaces the stored persons with the downloaded file's contents. On any failure the list
     * ends up empty but loading is still marked done.
     */
    private void firstSavePersonData(File file) {
        new AsyncTask<File, Integer, List<Person>>() {
            @Override
            protected List<Person> doInBackground(File... files) {
                // The old Person table is deleted before decompressing, so a bad file leaves no
                // persons in the database either.
                DbUtils.getInstance().deleteDataOfTable(Person.class);
                String returnValue;
                // The gzip is inflated into one string; both I/O errors and OutOfMemoryError on a
                // large file give a null result.
                try {
                    returnValue = Gzip.unCompress(files[0]);
                }catch (IOException e) {
                    LogUtil.d("", e);
                    return null;
                }catch (OutOfMemoryError e){
                    return null;
                }
                List<Person> personList;
                // The JSON nests twice: the outer object's data field is itself a JSON string
                // holding the person array, so it is parsed a second time. A parse failure gives a
                // null list.
                try {
                    BaseInfo baseInfo = JSON.parseObject(returnValue, BaseInfo.class);
                    personList = JSON.parseObject(baseInfo.getData(), new TypeReference<List<Person>>() {
                    });
                } catch (Exception e) {
                    LogUtil.d("", e);
                    personList = null;
                }
                if (personList != null && !personList.isEmpty()) {
                    List<Person> errorPersons = new ArrayList<>();
                    int size = personList.size();
                    for (int i = 0; i < size; i++) {
                        Person person = personList.get(i);
                        String features = person.getFaceFeatures();
                        // Persons with null or blank feature text are collected and removed after
                        // the loop, so neither the database nor the list holds a person that
                        // cannot be compared. For example, 100 persons with 3 blank ones save 97.
                        if (features == null || features.trim().isEmpty()){
                            errorPersons.add(person);
                            continue;
                        }
                        FaceFeature faceFeature = new FaceFeature();
                        faceFeature.setFeatureData(Base64.decode(features, Base64.DEFAULT));
                        person.setFaceFeature(faceFeature);
                    }

                    if (!errorPersons.isEmpty()){//移除无特征码的人
                        personList.removeAll(errorPersons);
                    }
                    DbUtils.getInstance().savePersonList(personList);
                    return personList;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Person> personList) {
                super.onPostExecute(personList);
                // Runs on the main thread; clearing before adding means a failed parse (null)
                // leaves the list empty instead of keeping the old persons.
                mFaceList.clear();
                if (personList != null) {
                    mFaceList.addAll(personList);
                }
                initDataSuccess();
            }
        }.execute(file);
    }

    /**
     * 解析数据成功之后，初始化人脸识别其他模块
     */
    private void initDataSuccess() {
        // Marks loading done only if the overlay view exists, then starts the preview unless a
        // preview task is already running.
        if (relativeLoadPerson != null) {
            relativeLoadPerson.setVisibility(View.GONE);
            loadingFaceSuccess = true;
        }
        if (facePreview != null && !facePreview.isHavePreviewTask()) {
            facePreview.startPreview();
        }

    }

    /**
     * 显示人脸检测成功
     */
    private void showFaceSuccess(String name) {
        // A null or empty name keeps whatever text the view already has.
        if (!TextUtils.isEmpty(name)) txtName.setText(name);
        viewFaceSuccess.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the hint views that startAttendHint shows; FINISH_KQHINT calls these.
     */
    private void hideFaceSuccess() {
        txtName.setText("");
        viewFaceSuccess.setVisibility(View.GONE);
    }

    private void showFaceFail() {
        txtFaceFail.setVisibility(View.VISIBLE);
    }

    private void hideShowFaceFail() {
        txtFaceFail.setVisibility(View.GONE);
    }

    /**
     * Returns the live static list, not a copy, so changes made by callers are seen by
     * faceMatching.
     */
    public static List<Person> getFaceList(){
        return mFaceList;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_set:
                startActivity(new Intent(FaceActivity.this, SetActivity.class));
                break;
            case R.id.reset:
                // A refresh is ignored while the loading overlay is visible, because a download or
                // parse is still in progress.
                if (relativeLoadPerson.getVisibility() == View.VISIBLE){
                    return;
                }

                if (!CommonUtil.isNetworkConnected(FaceActivity.this)){
                    Toast.makeText(FaceActivity.this, "请检查网络是否正常", Toast.LENGTH_LONG).show();
                    return;
                }
                // A refresh runs the whole permission chain and account check with UPDATE_DATA; it
                // ends in verifySuccess, which requests the person data.
                examinePermissionSdcard(Source.UPDATE_DATA);

                break;
        }
    }

    /**
     * 一分钟之内刷卡一次之前的人，不再保存打卡记录
     */
    private boolean isRepeatKq(String tempIdcard, String newIdcard, long kqTime) {
        // Counts as a repeat only when the same ID card matched last time and that match was at
        // most 60 000 ms ago. For example, a card matched at time T and again at T plus 45 s is a
        // repeat, but at T plus 61 s it is new.
        if (tempIdcard == null || !tempIdcard.equals(newIdcard)) return false;
        return System.currentTimeMillis() - kqTime <= 1 * 60 * 1000;
    }

    /**
     * Only stores the text; the handler resets it on REQUEST_FINISH.
     */
    private void setAttendanceStatusContent(String content) {
        this.attendanceStatusContent = content;
    }

    /**
     * 包括语言与屏幕上的提示
     */
    private void startAttendHint(int kqStatus) {
        // Nothing is shown while finishing or after the switch to ID-card attendance; in that case
        // no FINISH_KQHINT is posted from here.
        if (isFinishing() || isThreeCountdown2IDcard) {
            return;
        }
        // Posted to the main-thread handler because this is called from the match worker thread.
        handler.post(() -> {
            // Status 1 is a new record and 2 is a repeat inside the one-minute window. Both play
            // the success sound and show the name; any other value plays the failure sound. Every
            // branch posts FINISH_KQHINT after 2000 ms, which then releases the matching gate.
            if (kqStatus == 1) {
                mPlayer.play(FaceActivity.this, R.raw.kqok);
                if (name != null) setAttendanceStatusContent(name);
                showFaceSuccess(name);
                handler.sendEmptyMessageDelayed(FINISH_KQHINT, 2000);
            } else if (kqStatus == 2) {
                mPlayer.play(FaceActivity.this, R.raw.kqok);
                if (name != null) setAttendanceStatusContent(name);
                showFaceSuccess(name);
                handler.sendEmptyMessageDelayed(FINISH_KQHINT, 2000);
            } else {
                mPlayer.play(FaceActivity.this, R.raw.kqfail);
                showFaceFail();
                handler.sendEmptyMessageDelayed(FINISH_KQHINT, 2000);
            }
        });
    }


    /**
     * Synchronized with isFaceRequest() so the preview callback, the worker and the handler see
     * the latest value of the gate.
     */
    public synchronized void setIsFaceRequest(boolean faceRequest) {
        isFaceRequest = faceRequest;
    }
    /**
     * 人脸比对开始
     */
    public void faceMatching(byte[] data, FaceInfo faceInfo) {
        // Runs on the single match thread after liveness has passed. Every failure path calls
        // startAttendHint(0) so the failure hint shows and the gate is later released.
        if (data == null || faceInfo == null || isFinishing()) {
            startAttendHint(0);
            return;
        }

        FaceFeature faceFeature = new FaceFeature();

        // Extracts the feature from the full NV21 frame at the preview size using the rectangle
        // picked in onPreviewProcess.
        int errorCode = faceEngine.extractFaceFeature(data, getPreWidth(), getPreHeight(), FaceEngine.CP_PAF_NV21, faceInfo, faceFeature);
        if (errorCode != 0) {
            startAttendHint(0);
            return;
        }
        if (getFaceList() == null) {
            startAttendHint(0);
            return;
        }
        // The map is keyed by score, so lastKey is the highest. Two persons with the same score
        // share one key and the later one replaces the earlier.
        SortedMap<Float, Person> sortedMap = new TreeMap<>();
        for (Person person : getFaceList()) {
            FaceSimilar localFaceSimilar = new FaceSimilar();
            errorCode = faceEngine.compareFaceFeature(person.getFaceFeature(), faceFeature, localFaceSimilar);
            if (errorCode != 0) {
                continue;
            }
            // A score of at least 0.93 stops the scan at once, even though a later person might
            // score higher. For example, scores 0.70, 0.95 stop at the second person, and lastKey
            // is 0.95.
            if (localFaceSimilar.getScore() >= 0.93f) {
                sortedMap.put(localFaceSimilar.getScore(), person);
                break;
            }
            sortedMap.put(localFaceSimilar.getScore(), person);
        }
        if (sortedMap.isEmpty()) {
            startAttendHint(0);
            return;
        }
        // The best match is accepted only if its score reaches fraction. With the default 0.8, a
        // best score of 0.85 passes and 0.79 gives the failure hint.
        Person person = sortedMap.get(sortedMap.lastKey());
        if (person == null) {
            startAttendHint(0);
            return;
        }
        if (sortedMap.lastKey() >= fraction) {
            // A repeat within one minute only shows the name; idcard and kqTime are not updated
            // and nothing is saved.
            if (isRepeatKq(idcard, person.getIdCard(), kqTime)) {
                name = person.getPersonName();
                startAttendHint(2);
            } else {
                // These three fields are updated before the hint is posted, so startAttendHint and
                // the next isRepeatKq call see this match.
                idcard = person.getIdCard();
                name = person.getPersonName();
                kqTime = System.currentTimeMillis();
                startAttendHint(1);
                // The saved image is rotated 270 degrees when MyTextureView reports camera id 1,
                // and 90 degrees otherwise.
                int degrees = 90;
                if (MyTextureView.getCameraId() == 1){
                    degrees = 270;
                }
                Bitmap bitmap2YuvImage = ImageUtils.getBitmap2YuvImage(data, getPreWidth(), getPreHeight(), degrees);
                // The score is passed as text; String.valueOf of a float is never empty, so
                // saveAttendanceData always takes the branch that saves an image.
                saveAttendanceData(bitmap2YuvImage, activation.getProjectId(), person.getIdCard(), kqTime, String.valueOf(sortedMap.lastKey()));
            }

        } else {
            startAttendHint(0);
        }
        sortedMap.clear();
    }


    /**
     * 正在请求
     */
    public synchronized boolean isFaceRequest() {
        // Read by the preview callback before each frame; true means a frame is already being
        // matched or its hint is still showing.
        return isFaceRequest;
    }

    /**
     * 权限成功才可以获取定位
     */
    private void startLocationService() {
        // The service is asked for updates at most every 2000 ms or every 1 m; verifySuccess stops
        // it after the first fix inside the allowed area.
        Intent serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.putExtra("minTimeMillis", 2000L); // 最小时间间隔2秒
        serviceIntent.putExtra("minDistanceMeters", 1f); // 最小距离1米

        startService(serviceIntent);
    }

    /**
     * 效验账号
     */
    private void verifyUser(Source source) {
        // Source is kept in a field because the result arrives later in the location receiver, and
        // updateAddressRange passes this stored value to verifySuccess.
        this.source = source;
        txtLoginVeri.setText(getString(R.string.login_info_veri));
        loginVeriView.setVisibility(View.VISIBLE);
        viewUseTimeOut.setVisibility(View.GONE);
        viewPersonSizeOut.setVisibility(View.GONE);
        // Sends the stored attendance account, password and project id from activation, so
        // activation must already be loaded.
        Map<String, String> parameters = new HashMap<>();
        parameters.put(Params.ATTEND_CODE, activation.getAttendanceUserName());
        parameters.put(Params.ATTEND_PWD, activation.getAttendancePassword());
        parameters.put(Params.PROJECT_ID, activation.getProjectId());

        SettingRequest settingRequest = new SettingRequest(this, new SettingRequest.SettingResponseCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                loginVeriView.setVisibility(View.GONE);
                // Only error code 0 is handled; any other code just hides the checking view, and
                // nothing retries it.
                if (baseBean.getErrCode() == 0) {
                    limitResponse = (LimitResponse) baseBean;
                    if (limitResponse.getData() != null){
                        // Login state 1 means the account is valid. A person-limit message takes
                        // priority over an expiry message, and either one blocks the location
                        // check. Only when both are empty is the optional countdown hint shown and
                        // the location check started.
                        if (limitResponse.getData().getLoginState() == 1){
                            String personLimitMessage = limitResponse.getData().getPersonLimitMessage();
                            String expireMessage = limitResponse.getData().getExpireMessage();
                            if (!TextUtils.isEmpty(personLimitMessage)){
                                viewPersonSizeOut.setVisibility(View.VISIBLE);
                                txtPersonSizeOut.setText(personLimitMessage);
                                viewUseTimeOut.setVisibility(View.GONE);
                            }else if (!TextUtils.isEmpty(expireMessage)){
                                viewUseTimeOut.setVisibility(View.VISIBLE);
                                txtUseTimeOut.setText(expireMessage);
                                viewPersonSizeOut.setVisibility(View.GONE);
                            }else {
                                String countdownMessage = limitResponse.getData().getCountdownMessage();
                                if (!TextUtils.isEmpty(countdownMessage)){
                                    txtUseTimeHint.setText(countdownMessage);
                                    txtUseTimeHint.setVisibility(View.VISIBLE);
                                } else {
                                    txtUseTimeHint.setVisibility(View.GONE);
                                }
                                // The location check is skipped only when both fine and coarse
                                // location are missing; having either one is enough.
                                if (ActivityCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    runOnUiThread(() -> showDialog());
                                    return;
                                }

                                showLoadingDialog("位置信息获取中...");
                                startLocationService();
                            }
                        }else {
                            // Any login state other than 1 leaves isPass false and shows the
                            // account-invalid dialog.
                            runOnUiThread(() -> {
                                isPass = false;
                                txtDialogAccountTitle.setText("账号已失效");
                                dialogAccount.setVisibility(View.VISIBLE);
                            });
                        }

                    }
                }
            }

            @Override
            public void onFail() {
                // On failure the check is retried every 8000 ms until the activity finishes, with
                // a toast each time the network is down.
                if (!CommonUtil.isNetworkConnected(FaceActivity.this))Toast.makeText(FaceActivity.this, "请检查网络是否正常", Toast.LENGTH_LONG).show();

                handler.postDelayed(() -> {
                    if (!isFinishing())verifyUser(source);
                }, 8000);
            }
        });
        settingRequest.setRequestParams(parameters);
        settingRequest.request();
    }

    /**
     * Chooses what the settings dialog buttons do in initView.
     */
    boolean isLocationFail = false;
    /**
     * The reason for the current check; set in verifyUser and read when a location fix arrives.
     */
    private Source source;
    /**
     * Called on the UI thread once the position is accepted.
     */
    private void verifySuccess(Source source) {
        if (isFinishing())return;
        // Stops location updates, so further fixes do not trigger verifySuccess again.
        stopService(new Intent(this, LocationService.class));
        switch (source){
            // UPDATE_DATA shows the loading overlay and asks the server for the project's and
            // team's persons with feature version v3. ON_RESUME only clears the hint views,
            // restarts the preview and opens the frame gate.
            case UPDATE_DATA://更新数据
                isPass = true;
                loginVeriView.setVisibility(View.GONE);
                viewUseTimeOut.setVisibility(View.GONE);
                viewPersonSizeOut.setVisibility(View.GONE);
                relativeLoadPerson.setVisibility(View.VISIBLE);
                GetPersonInfoRequest getPersonInfoRequest = new GetPersonInfoRequest(FaceActivity.this);
                Map<String, String> data = new HashMap<>();
                data.put(Params.PROJECT_ID, activation.getProjectId());
                data.put(Params.TEAM_ID, activation.getTeamId());
                data.put("faceFeatureVersion", "v3");
                getPersonInfoRequest.setData(data);
                getPersonInfoRequest.request();
                break;
            case ON_RESUME:
                loginVeriView.setVisibility(View.GONE);
                viewUseTimeOut.setVisibility(View.GONE);
                viewPersonSizeOut.setVisibility(View.GONE);
                if (facePreview != null)facePreview.startPreview();
                isPass = true;
                break;
        }
    }

    /**
     * Not cancelable, so the user must choose quit or change account; there is no way back to the
     * screen without location permission.
     */
    private void showDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("应用未获得位置权限,考勤功能将无法使用，请重新授权")
                .setNegativeButton("退出", (dialogInterface, i) -> {
                    finish();
                })
                .setPositiveButton("更换账号", (dialogInterface, i) -> {
                    MyApplication.getInstance().resetDevice();
                }).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void initRectSurface() {
        surfaceView2Rect = findViewById(R.id.faceRectSurfaceView);
        // Placed above the camera preview with a transparent format so only what is drawn on it
        // covers the preview.
        surfaceView2Rect.setZOrderOnTop(true);
        rectSurfaceHolder = surfaceView2Rect.getHolder();
        rectSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        rectSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The callback removes itself when the surface is destroyed.
                holder.removeCallback(this);
            }
        });

        paint = new Paint();
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        // Text paint, centred on its x position, for status text on the overlay.
        paintAttendanceStatus = new Paint();

        paintAttendanceStatus.setStrokeWidth(3);
        paintAttendanceStatus.setTextSize(getResources().getDimension(R.dimen.font_16));
        paintAttendanceStatus.setColor(getResources().getColor(R.color.font_attendance_status));
        paintAttendanceStatus.setTextAlign(Paint.Align.CENTER);
    }

    private void initPreviewCameraSurface() {
        facePreview = findViewById(R.id.facePreview);
        // Frames are dropped until persons are loaded and the account and location checks have
        // passed. The frame is cloned so background processing works on its own copy of the bytes.
        facePreview.setOnPreviewFrame((nv21, width, height) -> {
            if (loadingFaceSuccess && isPass)
                onPreviewProcess(nv21.clone(), getPreWidth(), getPreHeight());
        });
        // Asks for a 720 by 1280 preview at 15 to 30 fps; matching uses getPreWidth and
        // getPreHeight, not the callback's width and height.
        facePreview.setPreviewSize(720,1280);
        facePreview.setPreviewFpsRange(15, 30);
    }


    /**
     * One thread with maximum priority, so at most one liveness and match job runs at a time and
     * jobs run in order; shut down in onDestroy.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread =  new Thread(r);
            thread.setName("match-thread");
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    });


    /**
     * Runs on the preview callback's thread.
     */
    private void onPreviewProcess(final byte[] data, int width, int height) {
        final List<FaceInfo> faceInfoList = new ArrayList<>();
        // A detection error or no face ends the frame without touching the isFaceRequest gate.
        int errorCode = faceEngine.detectFaces(data, width, height, FaceEngine.CP_PAF_NV21, faceInfoList);
        if (errorCode != 0) {
            return;
        }
        if (faceInfoList.isEmpty()) {
            return;
        }
        // Picks the widest detected face; the empty starting FaceInfo has a zero-width rectangle,
        // so any real face replaces it.
        FaceInfo maxFaceInfo = new FaceInfo();
        for (FaceInfo faceInfo : faceInfoList){
            if (maxFaceInfo.getRect().width() < faceInfo.getRect().width()){
                maxFaceInfo = faceInfo;
            }
        }
        // The position bounds reduce to fractions of the frame width: left must be at least
        // width/4.3 and right at most width minus width/4.0. With width 720 that is left at least
        // about 167 and right at most 540. The bottom may go 40 pixels past the height and the top
        // 40 pixels above zero.
        Rect rect = maxFaceInfo.getRect();
        // 人脸需在预览画面的有效区域内
        if (rect.left < (screenHeight/4.3F) * ((float) width / screenHeight) || rect.right > (int) (width - (screenHeight/4.0F) * ((float) width / screenHeight)) ||
                rect.bottom > (int)(height - 320.0F+360.0F) || rect.top < -40.0F){
            return;
        }

        int faceWidth = maxFaceInfo.getRect().width();

        // While a match or its hint is in progress the frame is dropped whatever its size.
        if (isFaceRequest()) {
            if (face_mini_scale != -1 && faceWidth < face_mini_scale){
                return;
            }
            return;
        }
        // The gate is set before the size check, so a too-far face also holds it until
        // FACE_HINT_AND_HIDE schedules its release one second later.
        setIsFaceRequest(true);
        LogUtil.d("脸宽："+faceWidth);
        // With face_mini_scale at 150, for example, a face 120 pixels wide is rejected; at -1 no
        // size limit applies.
        if (face_mini_scale != -1 && faceWidth < face_mini_scale) {
            Message message = new Message();
            message.what = FACE_HINT_AND_HIDE;
            message.obj = "距离太远，请靠近";
            handler.sendMessage(message);
            return;
        }

        // The chosen face is copied into a final local so the worker lambda can capture it.
        FaceInfo matchedFaceInfo = maxFaceInfo;
        executorService.execute(() -> {
            // Liveness is computed on the whole detected list, but only the first result is
            // checked, which is not necessarily the widest face chosen above.
            int faceProcessCode = faceEngine.process(data, getPreWidth(), getPreHeight(), FaceEngine.CP_PAF_NV21, faceInfoList, FaceEngine.LIVENESS);
            if (faceProcessCode != 0) {
                startAttendHint(0);
                return;
            }
            List<LivenessInfo> livenessInfoList = new ArrayList<>();
            int faceLiveCheckCode = faceEngine.getLiveness(livenessInfoList);
            if (faceLiveCheckCode != 0) {
                startAttendHint(0);
                return;
            }
            // A non-live face gets no sound or hint; FINISH_KQHINT after 50 ms frees the gate
            // through REQUEST_FINISH 500 ms later.
            if (livenessInfoList.get(0).getLiveness() != 1) {
                LogUtil.d("图片模式检测：人脸是非活体");
                handler.sendEmptyMessageDelayed(FINISH_KQHINT, 50);
                return;
            }
            faceMatching(data, matchedFaceInfo);
        });
    }


    /**
     * 保存考勤，不管是否成功都保存
     */
    private void saveAttendanceData(Bitmap bitmap, String projectId, String cardno, long kqTime, String identity) {
        // Runs on the match thread: writes the image file and the database row, then updates the
        // pending-upload label.
        Attendance attendance = new Attendance();
        // The record id is built from the device id and the match time.
        String attendId = Attendance.makeAttendId(CommonUtil.getDeviceId(this), kqTime);
        // With no similarity text the record needs no image and is marked as already uploaded;
        // otherwise the rotated frame is saved to storage and marked for upload.
        if (identity == null || identity.isEmpty()) {
            attendance.setOssStatus(Attendance.OSS_IMG_UPLOAD_SUCCESS);
        } else {
            // The file name joins the match time as HHmmss, the card number and _success.
            String imagLocalPath = ImageUtils.saveAttendImage2Sdcard(this,
                    DateUtil.timeStamp2Date(kqTime, "HHmmss") + "_" + cardno +"_success", bitmap, kqTime);

            attendance.setSimilarity((identity));
            attendance.setAttentImgSdcardPath(imagLocalPath);
            attendance.setOssStatus(Attendance.OSS_IMG_NOT_UPLOAD);
        }

        attendance.setProjectId(projectId);
        attendance.setCardno(cardno);
        attendance.setDatetime(String.valueOf(kqTime));
        attendance.setDirection("");
        attendance.setAttendId(attendId);
        // Every record starts as not uploaded; the presenter started in havePermissionInitData
        // sends it later.
        attendance.setTypeAndNotes(Attendance.TYPE_NOT_UPLOAD_ATTENDANCE, "考勤成功");

        DbUtils.getInstance().saveAttendance(this, attendance);
        // Refreshes the pending-upload count label once the row is written.
        setNotUploadKq();
        // The bitmap belongs to this method once passed in and is recycled after saving, so
        // callers must not use it afterwards.
        if (bitmap != null)bitmap.recycle();

    }

    /**
     * Runs on the main thread; the settings travel in the event object.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowMessageEvent(MessageEventBus event) {
        if (event != null) {
            switch (event.what) {
                // event.obj must hold a Float for TYPE_FRACTION and an Integer for
                // TYPE_FACE_MINI_SCALE, or the cast throws. Both fields are static, so the new
                // value applies to every instance.
                case MessageEventBus.TYPE_FRACTION:
                    fraction = (float) event.obj;
                    break;
                case MessageEventBus.TYPE_FACE_MINI_SCALE:
                    face_mini_scale = (int) event.obj;
                    break;
                default:break;
            }
        }
    }


    /**
     * 效验考勤范围
     * @param longitude 经度
     * @param latitude 纬度
     */
    private void updateAddressRange(LimitResponse limitResponse, double longitude, double latitude){
        // The loading dialog opened before the location service started is closed as soon as any
        // fix is checked.
        closeLoadingDialog();
        int radius = limitResponse.getData().getCenter().getScope();
        // The circle check runs first, and only when the scope is positive: a fix at most scope
        // metres from the centre passes at once. For example, scope 200 with distance 150.3
        // passes.
        if (radius > 0){
            String limitLatitude = limitResponse.getData().getCenter().getLatitude();
            // The centre's longitude and latitude arrive as text and are parsed here; text that is
            // not a number throws NumberFormatException.
            double distance = GeoFencingUtils.getDistance(Double.parseDouble(limitResponse.getData().getCenter().getLongitude()),
                    Double.parseDouble(limitLatitude), longitude, latitude);
            LogUtil.d("距离：" + distance + "  半径：" + radius);

            if (distance <= radius) {//在半径内
                runOnUiThread(() -> verifySuccess(source));
                return;
            }
        }

        // Each inner list is one polygon. The device passes if it falls inside any polygon with at
        // least three vertices; shorter lists are skipped.
        List<List<WallResponse>> listOfLists = limitResponse.getData().getPoints();
        if (listOfLists != null && !listOfLists.isEmpty()) {

            GeoFencingUtils.Point targetPoint = new GeoFencingUtils.Point(longitude, latitude);

            for (List<WallResponse> list : listOfLists) {
                List<GeoFencingUtils.Point> points = new ArrayList<>();
                for (WallResponse wallResponse : list) {
                    points.add(new GeoFencingUtils.Point(Double.parseDouble(wallResponse.getLongitude()), Double.parseDouble(wallResponse.getLatitude())));
                }

                if (!points.isEmpty() && points.size() >= 3){
                    if (GeoFencingUtils.isInPolygon(targetPoint, points)) {
                        runOnUiThread(() -> verifySuccess(source));
                        return;
                    }
                }
            }
        }

        // When the project sets neither a positive scope nor any polygon, the area is not limited
        // and the check passes.
        if (radius <= 0 && (listOfLists == null || listOfLists.isEmpty())){
            runOnUiThread(() -> verifySuccess(source));
            return;
        }

        // The failure message shows the current longitude and latitude to six decimals, for
        // example 116.397128,39.916527.
        String messages = "您不在考勤区域内" +
                "\n\n当前经纬度：" +
                "\n" + String.format("%.6f", longitude) + "," + String.format("%.6f", latitude);

        // Reuses the account dialog, so the user can only quit or reset the device from here.
        txtDialogAccountTitle.setText(messages);
        dialogAccount.setVisibility(View.VISIBLE);
    }

    /**
     * 上传了考勤
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void upgradeEvent(NotUploadKqEvent event) {
        // Runs on an EventBus background thread, so the database count is off the main thread and
        // setNotUploadKq posts the label update.
        setNotUploadKq();
    }

    /**
     * 识别提示、版本更新等回调消息处理
     */
    public Handler handler = new Handler() {
        // Runs on the thread whose looper was current when the activity was created, so these
        // views are touched on that thread.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Last step of every hint cycle: clears the status text and reopens matching.
                case REQUEST_FINISH:
                    setAttendanceStatusContent("");
                    setIsFaceRequest(false);
                    break;
                // The message text carried by the too-far message is not shown here; only the
                // release is scheduled.
                case FACE_HINT_AND_HIDE:
                    handler.sendEmptyMessageDelayed(REQUEST_FINISH, 1000);
                    break;
                case HINT_FACE_WIDTH:
                    setIsFaceRequest(false);
                    break;
                // Hides both hint views, then waits another 500 ms before reopening matching, so
                // one match holds the gate for about 2.5 s in total.
                case FINISH_KQHINT:
                    hideFaceSuccess();
                    hideShowFaceFail();
                    handler.sendEmptyMessageDelayed(REQUEST_FINISH, 500);
                    break;
                // The update manager is given the update-prompt view and a fixed check address.
                case HANDLER_UPDATE_VERSION:
                    //客户端检查版本更新
                    new UpdateManager(viewUpdateVersion).requestNewVersion("http://app.example/app/attend/upgrade.json");
                    break;
            }
        }
    };

    /**
     * 检查存储卡权限
     */
    public void examinePermissionSdcard(Source source){
        // Storage is the first link of the permission chain. Each granted step calls the next:
        // storage, phone, location, camera, and then the account check. Each denial shows the
        // go-to-settings dialog.
        PermissionUtils.permission("android.permission-group.STORAGE")
                .rationale(shouldRequest -> {
                    // The rationale callback goes straight to the settings dialog without
                    // requesting again.
                    permissionDoNotFinds(MyPermission.STORAGE);
                })
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        // The usage explanation shown in onPermissionDialog is hidden whether the
                        // result is a grant or a denial.
                        hidePermissionUseDialog();
                        phoneStatePermissionLocation(source);
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        hidePermissionUseDialog();
                        if (!permissionsDeniedForever.isEmpty()) {
                            permissionDoNotFinds(MyPermission.STORAGE);
                        } else {
                            permissionDoNotFinds(MyPermission.STORAGE);
                        }
                    }

                    @Override
                    public void onPermissionDialog(List<String> permissionsNoAuthorization) {
                        showPermissionUseDialog("存储权限使用说明", "用于储存人脸信息与考勤相关信息");
                    }
                }).request();
    }
    /**
     * 检查手机状态权限
     */
    public void phoneStatePermissionLocation(Source source){
        // Second link: requests the phone permission group and moves on to location when it is
        // granted.
        PermissionUtils.permission("android.permission-group.PHONE")
                .rationale(shouldRequest -> {
                    permissionDoNotFinds(MyPermission.PHONE);
                })
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        hidePermissionUseDialog();
                        // The same source travels down the chain so the account check at the end
                        // knows why it was started.
                        examinePermissionLocation(source);
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        hidePermissionUseDialog();
                        permissionDoNotFinds(MyPermission.PHONE);
                    }

                    @Override
                    public void onPermissionDialog(List<String> permissionsNoAuthorization) {
                        showPermissionUseDialog("电话权限使用说明", "用于读取手机当前的状态");
                    }
                }).request();

    }
    /**
     * 检查手机定位权限
     */
    public void examinePermissionLocation(Source source){
        // Third link: requests the location permission group and moves on to camera when it is
        // granted.
        PermissionUtils.permission("android.permission-group.LOCATION")
                .rationale(shouldRequest -> {
                    permissionDoNotFinds(MyPermission.LOCATION);
                })
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        hidePermissionUseDialog();
                        examinePermissionOfCamera(source);
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        hidePermissionUseDialog();
                        if (!permissionsDeniedForever.isEmpty()) {
                            permissionDoNotFinds(MyPermission.LOCATION);
                        } else {
                            permissionDoNotFinds(MyPermission.LOCATION);
                        }
                    }

                    @Override
                    public void onPermissionDialog(List<String> permissionsNoAuthorization) {
                        showPermissionUseDialog("位置权限使用说明", "开放位置权限以便打卡时能获取到你的定位信息");
                    }
                }).request();
    }

    /**
     * 效验照相机权限
     */
    public void examinePermissionOfCamera(Source source){
        // Last link: with the camera granted, the account check starts.
        PermissionUtils.permission("android.permission-group.CAMERA")
                .rationale(shouldRequest -> permissionDoNotFinds(MyPermission.CAMERA))
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        hidePermissionUseDialog();
                        // Only the ON_RESUME path loads the engine, surfaces and face data; a
                        // refresh assumes they already exist and goes straight to the account
                        // check.
                        if (source == Source.ON_RESUME)havePermissionInitData();
                        verifyUser(source);
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        hidePermissionUseDialog();
                        permissionDoNotFinds(MyPermission.CAMERA);
                    }

                    @Override
                    public void onPermissionDialog(List<String> permissionsNoAuthorization) {
                        showPermissionUseDialog("相机权限使用说明", "开放相机权限以拍摄人脸以及获取人脸数据");
                    }
                }).request();
    }


    /**
     * Fills the shared dialog with the text for the denied permission; the dialog buttons then act
     * as set in initView.
     */
    private void permissionDoNotFinds(MyPermission permission){
        switch (permission){
            case CAMERA:
                txtDialogTitle.setText("无法使用您的相机");
                txtDialogContent.setText("示例考勤没有获得照相机的使用权限，请在设置中开启该权限");
                break;
            case LOCATION:
                txtDialogTitle.setText("无法使用您的位置");
                txtDialogContent.setText("示例考勤没有获得位置的使用权限，请在设置中开启该权限");
                break;
            case PHONE:
                txtDialogTitle.setText("无法使用您的手机状态");
                txtDialogContent.setText("示例考勤没有获得手机状态的使用权限，请在设置中开启该权限");
                break;
            case STORAGE:
                txtDialogTitle.setText("无法使用访问您的SD卡");
                txtDialogContent.setText("示例考勤没有访问您SD卡的权限，请在设置中开启权限");
                break;
        }

        // A visible dialog also stops onResume from restarting the permission chain.
        dialogJumpSettings.setVisibility(View.VISIBLE);
    }

    /**
     * Why the permission and account chain was started, which chooses the branch in verifySuccess.
     */
    public enum Source {
        UPDATE_DATA, ON_RESUME
    }


    /**
     * Explanation banner shown while the system permission prompt is open; each result callback
     * hides it.
     */
    private void showPermissionUseDialog(String type, String describe){
        txtDialogTopTitle.setText(type);
        txtDialogTopContent.setText(describe);
        dialogTop.setVisibility(View.VISIBLE);
    }

    private void hidePermissionUseDialog(){
        dialogTop.setVisibility(View.GONE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        isPass = false;
        // Clears the gate and the static list so a new instance starts with no pending match and
        // no persons; initFaceData appends without clearing.
        setIsFaceRequest(false);
        mFaceList.clear();
        attendanceDisplayPresenter.onDestroy(this);
        EventBus.getDefault().unregister(this);
        if (bmpFaceRect != null)bmpFaceRect.recycle();
        // Only the version-check message is removed; hint messages already queued for this handler
        // still run after destroy.
        handler.removeMessages(HANDLER_UPDATE_VERSION);
        activation = null;

        // The camera is closed before the engine is uninitialized, so no new frame reaches the
        // engine.
        if (facePreview != null && facePreview.mCamera != null)facePreview.closeCamera();
        if (faceEngine != null)faceEngine.unInit();
        // shutdown stops new match jobs, but a job already queued or running still finishes.
        executorService.shutdown();
        // The unregister is wrapped because an exception here should not stop the destroy.
        if (locationReceiver != null){
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
            } catch (Exception ignored) {}
        }
    }

}
