/*
 * Exercises the app's static helpers under Robolectric. Each test builds its own inputs and checks
 * results together with side effects: toasts, files in the cache directory, attendance row counts,
 * download states and dialog visibility. The tests rely on AppTestBase for app, server and
 * waitFor, and on TestFrames for synthetic NV21 frames. Only the download test depends on call
 * order. There, each startDownload for the same id must cancel the callback of the run before it
 * before the next run begins, and recorder keeps the outcome of every run apart.
 */
package com.taldenex.attendance.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.TestFrames;
import com.taldenex.attendance.bean.Attendance;
import com.taldenex.attendance.bean.NV21BmpInfo;
import com.taldenex.attendance.tools.download.DownloadInfo;
import com.taldenex.attendance.tools.download.DownloadManager;
import com.taldenex.attendance.tools.download.DownloadService;
import com.taldenex.attendance.tools.download.DownloadState;
import com.taldenex.attendance.tools.face.FaceRect;
import com.taldenex.attendance.tools.face.ParseResult;
import com.taldenex.attendance.tools.face.RectAdjustUtil;
import com.taldenex.attendance.tools.db.DbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ToolsTest extends AppTestBase {

    @Test
    public void geoFencing() {
        // 111319.4908 m equals 6378137·π/180, one degree of arc on a sphere of radius 6378137 m,
        // and the 1e-3 tolerance allows one millimetre.
        assertEquals(111319.4908, GeoFencingUtils.getDistance(0, 0, 1, 0), 1e-3);
        // Corners are listed in order around a 2×2 square; (1,1) is its centre and (3,1) lies
        // outside to the right.
        List<GeoFencingUtils.Point> square = Arrays.asList(new GeoFencingUtils.Point(0, 0), new GeoFencingUtils.Point(2, 0),
                new GeoFencingUtils.Point(2, 2), new GeoFencingUtils.Point(0, 2));
        assertTrue(GeoFencingUtils.isInPolygon(new GeoFencingUtils.Point(1, 1), square));
        assertFalse(GeoFencingUtils.isInPolygon(new GeoFencingUtils.Point(3, 1), square));
        // The first two corners alone form a segment that encloses nothing, so even the centre is
        // reported outside.
        assertFalse(GeoFencingUtils.isInPolygon(new GeoFencingUtils.Point(1, 1), square.subList(0, 2)));
        // 181 is outside any valid latitude or longitude range. The call is expected to return 0
        // and warn by toast rather than throw.
        assertEquals(0, GeoFencingUtils.getDistance(181, 0, 0, 0), 0);
        // This reads the toast raised by the call just above, so the two lines must stay together.
        assertEquals("经度或纬度超出范围，请重新设置项目地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void datesAndAttendIds() {
        // Pinning the default zone fixes the strings below. 1700000000 s is 2023-11-14 22:13:20
        // UTC, which is 06:13:20 on the 15th at GMT+8.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        // The input is in milliseconds and the extra 999 ms are dropped, since the text stops at
        // seconds. A null format still yields the full date-time pattern.
        assertEquals("2023-11-15 06:13:20", DateUtil.timeStamp2Date(1700000000999L, null));
        // The reverse direction gives whole seconds as a string: the millisecond value above
        // divided by 1000, without the 999.
        assertEquals("1700000000", DateUtil.date2TimeStamp("2023-11-15 06:13:20", "yyyy-MM-dd HH:mm:ss"));
        // Unparseable text gives an empty string, not null or an exception.
        assertEquals("", DateUtil.date2TimeStamp("not a date", DateUtil.FORMAT_DAY));
        // The id is the first argument, an underscore, the time 20231115061320 and a five-digit
        // sequence, here 00001 on an empty table.
        assertEquals("D1_2023111506132000001", Attendance.makeAttendId("D1", 1700000000000L));
        // After ten saved rows the suffix becomes 00011. The expected sequence is therefore the
        // stored attendance count plus one.
        for (int i = 0; i < 10; i++) {
            new Attendance().save();
        }
        assertEquals("D1_2023111506132000011", Attendance.makeAttendId("D1", 1700000000000L));
        assertEquals(10, DbUtils.getInstance().selectAllSizeAttendance());
    }

    @Test
    public void gzipAndJson() throws Exception {
        File plain = new File(app.getCacheDir(), "plain.txt"), packed = new File(app.getCacheDir(), "packed.gz");
        Files.write(plain.toPath(), "人员数据".getBytes(StandardCharsets.UTF_8));
        Gzip.gzipFile(plain, packed);
        // unCompress reads the gzip file back as UTF-8 text, so the Chinese characters must
        // survive the round trip.
        assertEquals("人员数据", Gzip.unCompress(packed));
        File back = new File(app.getCacheDir(), "back.txt");
        // A successful ungzipFile deletes its source, which is why packed no longer exists
        // afterwards.
        assertTrue(Gzip.ungzipFile(packed, back));
        assertFalse(packed.exists());
        // Plain text is not gzip data, so unpacking returns false and leaves the source file in
        // place.
        assertFalse(Gzip.ungzipFile(plain, new File(app.getCacheDir(), "broken.txt")));
        assertTrue(plain.exists());
        assertEquals("人员数据", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
        // A null file gives null rather than an exception.
        assertNull(Gzip.unCompress(null));

        // Each key covers one conversion: a numeric string, a fraction, an explicit JSON null and,
        // further down, a key that is absent.
        JSONObject json = new JSONObject("{\"a\":\"12\",\"b\":3.9,\"c\":null,\"code\":0}");
        // getInt parses the string "12", truncates 3.9 to 3 and gives 0 for a missing key. getStr
        // turns JSON null into an empty string.
        assertEquals(12, JsonUtil.getInt(json, "a"));
        assertEquals(3, JsonUtil.getInt(json, "b"));
        assertEquals("", JsonUtil.getStr(json, "c"));
        assertEquals(0, JsonUtil.getInt(json, "missing"));
        // The object carries code 0, and validate must accept it.
        assertTrue(JsonUtil.validate(json));
        // A round trip through object2Json and json2Object must rebuild an int array of the same
        // length.
        assertEquals(3, JsonUtil.json2Object(JsonUtil.object2Json(new int[]{1, 2, 3}), int[].class).length);
    }

    @Test
    public void faceResultParsingAndRectMapping() {
        // One face with a position box and one landmark. The position maps onto Rect in left, top,
        // right, bottom order, and the landmark becomes point[0].
        FaceRect[] rects = ParseResult.parseResult("{\"face\":[{\"position\":{\"left\":1,\"top\":2,\"right\":3,\"bottom\":4},"
                + "\"landmark\":{\"eye\":{\"x\":5,\"y\":6}}}]}");
        assertEquals(new Rect(1, 2, 3, 4), rects[0].bound);
        assertEquals(5, rects[0].point[0].x);
        // Empty input and JSON without a face array both give null rather than an empty array, so
        // callers must check for null.
        assertNull(ParseResult.parseResult(""));
        assertNull(ParseResult.parseResult("{\"nothing\":1}"));
        // A face box in a 640×480 preview frame, reused by the four mappings below.
        Rect raw = new Rect(100, 100, 400, 200);
        // Rotation 90 turns the frame into 480×640 and scales it to 1080×1920 by 2.25 across and 3
        // down. So left = (480−200)·2.25 = 630, right = (480−100)·2.25 = 855, top = 100·3 = 300
        // and bottom = 400·3 = 1200.
        assertEquals(new Rect(630, 300, 855, 1200), RectAdjustUtil.adjustRect(raw, 640, 480, 1080, 1920, 90, 0, false, false, false));
        // Same size and no rotation, but camera id 1 mirrors x: left = 640−400 = 240 and right =
        // 640−100 = 540, with y unchanged.
        assertEquals(new Rect(240, 100, 540, 200), RectAdjustUtil.adjustRect(raw, 640, 480, 640, 480, 0, 1, false, false, false));
        // With the first and third flags set on camera 1, x keeps its values and y is flipped
        // instead: top = 480−200 = 280 and bottom = 480−100 = 380.
        assertEquals(new Rect(100, 280, 400, 380), RectAdjustUtil.adjustRect(raw, 640, 480, 640, 480, 0, 1, true, false, true));
        // An angle that is not a multiple of 90 gives an all-zero rect rather than a rotated box.
        assertEquals(new Rect(0, 0, 0, 0), RectAdjustUtil.adjustRect(raw, 640, 480, 640, 480, 45, 0, false, false, false));
    }

    @Test
    public void imagesAndNv21() {
        // Both sides are even, as NV21 stores one chroma pair per 2×2 block.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        NV21BmpInfo nv21 = ImageUtils.bitmap2NV21(bitmap);
        // The NV21 size is width·height·3/2: 8 luma bytes plus 4 interleaved chroma bytes, 12 in
        // all.
        assertEquals(12, nv21.getBmpNV21().length);
        // Under BT.601 studio range, white has luma 235. The & 0xff reads the signed byte as
        // unsigned.
        assertEquals(235, nv21.getBmpNV21()[0] & 0xff);
        // Index 8 is the first chroma byte, just past the 8 luma bytes. White carries no colour,
        // so its chroma is the neutral 128.
        assertEquals(128, nv21.getBmpNV21()[8] & 0xff);

        // A 90° rotation swaps the sides of the 320×240 frame, so the bitmap comes back 240 wide
        // and 320 high.
        Bitmap photo = ImageUtils.getBitmap2YuvImage(TestFrames.nv21(TestFrames.Face.OVAL, 320, 240), 320, 240, 90);
        assertEquals(240, photo.getWidth());
        assertEquals(320, photo.getHeight());
        String path = ImageUtils.saveAttendImage2Sdcard(app, "x", photo, 0);
        assertTrue(new File(path).length() > 0);
        assertTrue(ImageUtils.getAttentImg2Sdcard(path).length > 0);
        // Passing the parent directory with true removes the directory itself, not only the file
        // inside it.
        ImageUtils.deleteAttentImage2Sdcard(new File(path).getParent(), true);
        assertFalse(new File(path).getParentFile().exists());
    }

    @Test
    public void cameraSizeAndDownloads() throws Exception {
        Camera camera = Camera.open();
        // Camera.Size is an inner class, so the sizes are built through the opened camera.
        Camera.Size wide = camera.new Size(1280, 720), square = camera.new Size(640, 640);
        // For a 1920×1080 view, the 16:9 size 1280×720 wins over the square 640×640.
        assertEquals(wide, CameraUtils.getBestSupportedSize(camera, 0, Arrays.asList(square, wide), 1920, 1080));
        // At 90° the view is 1080×1920 and the same 1280×720 must win, so the portrait view is
        // matched as if turned to landscape.
        assertEquals(wide, CameraUtils.getBestSupportedSize(camera, 90, Arrays.asList(square, wide), 1080, 1920));
        // A null size list falls back to the camera's current preview size.
        assertEquals(camera.getParameters().getPreviewSize(), CameraUtils.getBestSupportedSize(camera, 0, null, 1, 1));
        camera.release();

        DownloadManager manager = DownloadService.getDownloadManager();
        File target = new File(app.getCacheDir(), "upgrade.json");
        // Id 7 is the key the manager files this download under; getDownloadInfo and the restarts
        // below use the same id.
        DownloadInfo info = new DownloadInfo(7, server.baseUrl() + "app/upgrade.json", target.getPath());
        // One slot per run, filled by recorder, so the three runs below can be told apart.
        String[] outcome = new String[3];
        manager.startDownload(info, recorder(0, outcome));
        // The state becomes STARTED inside startDownload itself, before any network result.
        assertEquals(DownloadState.STARTED, info.getState());
        assertEquals(info, manager.getDownloadInfo(7));
        waitFor("download", () -> "done".equals(outcome[0]));
        // The saved file must hold the upgrade JSON, which names version 4.2.1.
        assertTrue(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).contains("4.2.1"));
        // A restart of the same id cancels the request still running.
        manager.startDownload(info, recorder(1, outcome));
        // Idling the main looper runs the callbacks posted there, so run 1's cancellation has been
        // delivered before run 2 starts.
        shadowOf(Looper.getMainLooper()).idle();
        manager.startDownload(info, recorder(2, outcome));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", outcome[1]);
        // This waits for run 2, the third start, to finish. Slot 1 must still read cancelled
        // afterwards, showing that no later callback overwrote it.
        waitFor("restart ends", () -> outcome[2] != null);
        assertEquals("cancelled", outcome[1]);
        // Stopping marks the info STOPPED; removing it then drops id 7 from the manager.
        manager.stopDownload(info);
        assertEquals(DownloadState.STOPPED, info.getState());
        manager.removeDownload(info);
        assertNull(manager.getDownloadInfo(7));
    }

    @Test
    public void progressDialogShowsAgainAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialogUtil.showDialog(activity, "one");
        Dialog first = ShadowDialog.getLatestDialog();
        // Showing again while a dialog is up must close the first dialog rather than stack the
        // second on top of it.
        ProgressDialogUtil.showDialog(activity, "two");
        assertFalse(first.isShowing());
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        ProgressDialogUtil.dismissDialog();
        assertFalse(second.isShowing());
    }

    /**
     * Each callback writes only into its own slot outcome[run]. The other hooks stay empty because
     * the test checks only how each run ended.
     */
    private static org.xutils.common.Callback.ProgressCallback<File> recorder(int run, String[] outcome) {
        return new org.xutils.common.Callback.ProgressCallback<File>() {
            public void onSuccess(File result) { outcome[run] = "done"; }
            public void onError(Throwable ex, boolean isOnCallback) { outcome[run] = "error " + ex; }
            public void onCancelled(CancelledException cex) { outcome[run] = "cancelled"; }
            public void onFinished() { }
            public void onWaiting() { }
            public void onStarted() { }
            public void onLoading(long total, long current, boolean isDownloading) { }
        };
    }
}
