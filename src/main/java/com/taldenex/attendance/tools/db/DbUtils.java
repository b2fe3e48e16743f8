/*
 * Wraps the xUtils DbManager built from MyApplication's DaoConfig in one singleton that creates
 * the tables, saves entities and runs the queries for activation, people, settings and attendance
 * records. Every method catches DbException, logs it and returns false, null or 0 instead, so
 * callers cannot tell an empty result from a failed query. Attendance rows move through two status
 * columns: ossStatus for the image upload and type for the record upload. The select and update
 * methods here read those columns and change them by id.
 */
package com.taldenex.attendance.tools.db;

import android.content.Context;

import com.taldenex.attendance.app.MyApplication;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.bean.Attendance;
import com.taldenex.attendance.bean.Person;
import com.taldenex.attendance.bean.Settings;
import com.taldenex.attendance.tools.LogUtil;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.SqlInfoBuilder;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 数据库操作，基于 MyApplication 的 DaoConfig；出错时记录日志并返回空值
 */
public class DbUtils {
    private static final DbUtils instance = new DbUtils();

    private DbUtils() {
    }

    public static DbUtils getInstance() {
        return instance;
    }

    /**
     * The DbManager is looked up on every call instead of being kept in a field.
     */
    private DbManager db() {
        return x.getDb(MyApplication.getInstance().getDaoConfig());
    }

    /**
     * Creates only the tables that are missing, so existing rows survive. The try wraps the whole
     * loop, so an error on one class skips the classes after it.
     */
    public void createTable() {
        try {
            DbManager db = db();
            for (Class<?> cls : new Class<?>[]{Activation.class, Person.class, Attendance.class, Settings.class}) {
                TableEntity<?> table = db.getTable(cls);
                if (!table.tableIsExist()) {
                    db.execNonQuery(SqlInfoBuilder.buildCreateTableSqlInfo(table));
                }
            }
        } catch (DbException e) {
            LogUtil.e("createTable", e);
        }
    }

    public boolean save(Object entity) {
        try {
            db().save(entity);
            return true;
        } catch (DbException e) {
            LogUtil.e("save", e);
            return false;
        }
    }

    public Activation selectActivation() {
        try {
            return db().findFirst(Activation.class);
        } catch (DbException e) {
            LogUtil.e("selectActivation", e);
            return null;
        }
    }

    /**
     * 同一个键保存多次时取最后保存的值
     */
    public String getValueOfSettings(String key) {
        try {
            Settings settings = db().selector(Settings.class).where("key", "=", key).orderBy("id", true).findFirst();
            return settings == null ? null : settings.getValue();
        } catch (DbException e) {
            LogUtil.e("getValueOfSettings", e);
            return null;
        }
    }

    public List<Person> selectPersonList() {
        try {
            return db().findAll(Person.class);
        } catch (DbException e) {
            LogUtil.e("selectPersonList", e);
            return null;
        }
    }

    /**
     * Hands the whole list to save in one call. The success flag is dropped, so a failure shows
     * only in the log.
     */
    public void savePersonList(List<Person> persons) {
        save(persons);
    }

    /**
     * Deletes every row of the table mapped by cls and keeps the table itself.
     */
    public void deleteDataOfTable(Class<?> cls) {
        try {
            db().delete(cls);
        } catch (DbException e) {
            LogUtil.e("deleteDataOfTable", e);
        }
    }

    public void saveAttendance(Context context, Attendance attendance) {
        save(attendance);
    }

    public int selectAllSizeAttendance() {
        try {
            // The long count is narrowed to int.
            return (int) db().selector(Attendance.class).count();
        } catch (DbException e) {
            LogUtil.e("selectAllSizeAttendance", e);
            return 0;
        }
    }

    public long countNotUploadAttendanceNumber() {
        try {
            return db().selector(Attendance.class).where("type", "=", Attendance.TYPE_NOT_UPLOAD_ATTENDANCE).count();
        } catch (DbException e) {
            LogUtil.e("countNotUploadAttendanceNumber", e);
            return 0;
        }
    }

    /**
     * Returns the first attendance row whose ossStatus equals the given value, or null when none
     * matches.
     */
    public Attendance selectAttendanceFromOSS(int ossStatus) {
        try {
            return db().selector(Attendance.class).where("ossStatus", "=", ossStatus).findFirst();
        } catch (DbException e) {
            LogUtil.e("selectAttendanceFromOSS", e);
            return null;
        }
    }

    /**
     * 图片已上传 OSS 但记录未上传的第一条
     */
    public Attendance selectNotUploadAttendance() {
        try {
            return db().selector(Attendance.class).where("type", "=", Attendance.TYPE_NOT_UPLOAD_ATTENDANCE)
                    .and("ossStatus", "=", Attendance.OSS_IMG_UPLOAD_SUCCESS).findFirst();
        } catch (DbException e) {
            LogUtil.e("selectNotUploadAttendance", e);
            return null;
        }
    }

    public void updateAttendType(int id, int type) {
        update(id, new KeyValue("type", type));
    }

    public void updateAttendanceOssStatusAndImgUrl(int id, int ossStatus, String imgUrl) {
        update(id, new KeyValue("ossStatus", ossStatus), new KeyValue("attendImage", imgUrl));
    }

    /**
     * Changes only the listed columns of the attendance row with the matching id; an unknown id
     * changes nothing and raises no error.
     */
    private void update(int id, KeyValue... values) {
        try {
            db().update(Attendance.class, WhereBuilder.b("id", "=", id), values);
        } catch (DbException e) {
            LogUtil.e("updateAttendance", e);
        }
    }
}
