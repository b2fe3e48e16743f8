/*
 * Tests two application-level actions. resetDevice wipes the stored tables and saved attendance
 * photos, closes open activities and relaunches StartActivity. restartApp only relaunches
 * StartActivity with task-clearing flags and keeps stored data. storeData creates the tables and
 * saves one Activation and one Person so the two outcomes can be told apart.
 */
package com.taldenex.attendance.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.activity.AboutActivity;
import com.taldenex.attendance.activity.StartActivity;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.bean.Person;
import com.taldenex.attendance.tools.Constant;
import com.taldenex.attendance.tools.ImageUtils;
import com.taldenex.attendance.tools.db.DbUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyApplicationTest extends AppTestBase {

    private void storeData() {
        DbUtils.getInstance().createTable();
        Activation activation = new Activation();
        activation.setAttendanceUserName("demo");
        activation.save();
        Person person = new Person();
        person.setIdCard("1");
        DbUtils.getInstance().save(person);
    }

    @Test
    public void resetWipesTablesAndPhotosThenRestartsAtStart() {
        storeData();
        // A photo saved through ImageUtils lands under the attendance image folder of the app's
        // external documents directory. The test checks that reset deletes it.
        Bitmap photo = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        String path = ImageUtils.saveAttendImage2Sdcard(app, "120000_1_success", photo, System.currentTimeMillis());
        assertTrue(path.startsWith(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + Constant.DIR_ATTEND_IMG));
        AboutActivity open = Robolectric.buildActivity(AboutActivity.class).setup().get();

        app.resetDevice();
        // Reset completes asynchronously; the open AboutActivity finishing marks that it has run.
        waitFor("restart", open::isFinishing);
        assertNull(DbUtils.getInstance().selectActivation());
        // Either a null or an empty list counts as wiped.
        assertTrue(DbUtils.getInstance().selectPersonList() == null || DbUtils.getInstance().selectPersonList().isEmpty());
        assertFalse(new File(path).exists());
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void restartKeepsDataAndClearsTheTask() {
        storeData();
        app.restartApp();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK plus CLEAR_TASK, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
        assertNotNull(DbUtils.getInstance().selectActivation());
    }
}
