/*
 * Sets up process-wide state when the app starts: a static handle to the single Application
 * instance, the xUtils database configuration that other code fetches through getDaoConfig, the
 * cached version name and PrefUtil. Activities register in activityList through addActivity and
 * removeActivity, and finishAllActivities closes both that list and the stack held by
 * MyActivityManager. resetDevice wipes the stored tables and saved attendance images on a
 * background thread, then closes every activity and relaunches StartActivity. restartApp
 * relaunches StartActivity on a cleared task and keeps the data. Until onCreate has set
 * mApplication, getInstance returns null and getContext throws.
 */
package com.taldenex.attendance.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.taldenex.attendance.activity.StartActivity;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.bean.Attendance;
import com.taldenex.attendance.bean.Person;
import com.taldenex.attendance.bean.Settings;
import com.taldenex.attendance.tools.CommonUtil;
import com.taldenex.attendance.tools.Constant;
import com.taldenex.attendance.tools.ImageUtils;
import com.taldenex.attendance.tools.LogUtil;
import com.taldenex.attendance.tools.db.DbUtils;
import com.taldenex.attendance.utils.MyActivityManager;
import com.taldenex.attendance.utils.PrefUtil;

import java.util.concurrent.CopyOnWriteArrayList;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class MyApplication extends Application {

    /**
     * Set once in onCreate; volatile so that other threads calling getInstance see the assigned
     * reference.
     */
    private static volatile MyApplication mApplication;
    private DbManager.DaoConfig daoConfig;
    private final static String DB_NAME = "lbz30.db";
    //数据库版本号
    private final static int DB_VERSION = 7;
    private String versionName;
    private String androidId;

    /**
     * Thread-safe list, so activities can be added or removed while finishAllActivities iterates
     * over its snapshot.
     */
    private final CopyOnWriteArrayList<Activity> activityList = new CopyOnWriteArrayList();

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        // xUtils must be initialised before the DaoConfig is built or any DbManager is opened with
        // it.
        x.Ext.init(this);
        daoConfig = new DbManager.DaoConfig()
                .setDbName(DB_NAME)
                .setDbVersion(DB_VERSION)
                .setDbUpgradeListener((db, oldVersion, newVersion) -> {
                    LogUtil.d("onUpgrade执行：oldVersion:" + oldVersion + " ===newVersion:" + newVersion);
                    // Runs for any database opened with a version below 7: it saves a Settings row
                    // keyed "0000" and then deletes rows with that key, so no extra row is left
                    // behind. A DbException is only logged, and the upgrade goes on.
                    if (oldVersion < 7) {
                        try {
                            Settings settings = new Settings();
                            settings.setKey("0000");
                            db.save(settings);
                            db.delete(Settings.class,WhereBuilder.b("key","=",settings.getKey()));
                        } catch (DbException e) {
                            LogUtil.e("db upgrade error: ", e);
                        }
                    }
                })
                .setDbOpenListener(db -> {
                    // 开启WAL
                    db.getDatabase().enableWriteAheadLogging();
                })
                .setDbDir(getFilesDir())
                .setAllowTransaction(true);

        versionName = CommonUtil.getVersionName(this);
        PrefUtil.init(this);
    }

    /**
     * Order matters: the tables and images are cleared in doInBackground, and only after that
     * finishes does onPostExecute close the activities and start StartActivity on the main thread.
     */
    public void resetDevice(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                DbUtils.getInstance().deleteDataOfTable(Activation.class);
                DbUtils.getInstance().deleteDataOfTable(Person.class);
                DbUtils.getInstance().deleteDataOfTable(Attendance.class);
                DbUtils.getInstance().deleteDataOfTable(Settings.class);
                // Removes the saved attendance images under the app's external Documents folder,
                // at the Constant.DIR_ATTEND_IMG subpath.
                ImageUtils.deleteAttentImage2Sdcard(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + Constant.DIR_ATTEND_IMG, true);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                //关闭所有activity
                MyApplication.getInstance().finishAllActivities();
                Intent intent = new Intent(mApplication, StartActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the
                // Application context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }.execute();
    }

    public static MyApplication getInstance() {
        return mApplication;
    }

    public DbManager.DaoConfig getDaoConfig() {
        return daoConfig;
    }

    public String getVersionName() {
        return versionName;
    }

    public void addActivity(Activity activity){
        activityList.add(activity);
    }

    public void removeActivity(Activity activity){
        activityList.remove(activity);
    }

    public void finishAllActivities(){
        for (Activity activity:activityList) {
            if (activity != null){
                activity.finish();
            }
        }
        // The list is cleared directly because finish() does not destroy activities at once, so
        // their removeActivity calls may not have run yet.
        activityList.clear();
        // 清空栈中所有的Activity
        MyActivityManager.getInstance().finishAllActivity();
    }

    public static Context getContext() {
        return mApplication.getApplicationContext();
    }

    public String getAndroidId() {
        // Read lazily once and cached; there is no synchronisation, so concurrent first calls may
        // each query CommonUtil.
        if (androidId == null){
            androidId = CommonUtil.getAndroidId(mApplication);
        }
        return androidId;
    }

    /**
     * Unlike resetDevice, this keeps all stored data; CLEAR_TASK removes the task's existing
     * activities before StartActivity starts.
     */
    public void restartApp(){
        Intent intent = new Intent(this, StartActivity.class);
        // 设置标志为FLAG_ACTIVITY_CLEAR_TASK和FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
