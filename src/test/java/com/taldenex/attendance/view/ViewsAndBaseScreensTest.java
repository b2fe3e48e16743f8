/*
 * Checks the app's base activity and fragment classes and its custom views under Robolectric.
 * Small nested subclasses record each lifecycle hook into the shared static list calls. One test
 * can then compare the order in which each base runs its hooks, and which screens
 * finishAllActivities closes. The remaining tests host the custom views in a PlainScreen. They
 * check camera opening and frame delivery, version text, measured height, text selection, and
 * which date field the picker hides in each locale.
 */
package com.taldenex.attendance.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.R;
import com.taldenex.attendance.activity.BaseFaceActivity;
import com.taldenex.attendance.base.Base2Activity;
import com.taldenex.attendance.base.BaseActivity;
import com.taldenex.attendance.base.BaseFragment;
import com.taldenex.attendance.base.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ViewsAndBaseScreensTest extends AppTestBase {
    /**
     * Static so the nested classes can reach it. It outlives each test, hence the clear() before
     * use.
     */
    static final List<String> calls = new ArrayList<>();

    public static class Screen extends BaseActivity {
        public int initLayoutId() { return R.layout.activity_web; }
        protected void initView() { calls.add("view"); }
        protected void initPresenter() { calls.add("presenter"); }
    }

    /**
     * Base2Activity calls no layout hook here, so the layout is set directly after super.onCreate.
     */
    public static class PlainScreen extends Base2Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_web);
        }
    }

    public static class FragmentScreen extends BaseFragmentActivity {
        public int initLayoutId() { return R.layout.activity_web; }
        protected void initView() { calls.add("view"); }
        protected void initPresenter() { calls.add("presenter"); }
        protected void initListener() { calls.add("listener"); }
    }

    public static class Part extends BaseFragment {
        protected int initLayoutId() { return R.layout.activity_web; }
        protected void initView() { calls.add("fragment view"); }
        protected void initPresenter() { calls.add("fragment presenter"); }
    }

    @Test
    public void baseScreensRunTheirStepsInOrderAndCloseTogether() {
        calls.clear();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        FragmentScreen fragmentScreen = Robolectric.buildActivity(FragmentScreen.class).setup().get();
        PlainScreen plain = Robolectric.buildActivity(PlainScreen.class).setup().get();
        // commitNow attaches the fragment at once, so its hooks have run before the list is
        // compared.
        plain.getFragmentManager().beginTransaction().add(android.R.id.content, new Part()).commitNow();
        // Expected order: BaseActivity runs view then presenter; BaseFragmentActivity runs
        // presenter, view, listener; BaseFragment runs view then presenter. The groups appear in
        // the order the screens were built.
        assertEquals(List.of("view", "presenter", "presenter", "view", "listener", "fragment view", "fragment presenter"), calls);
        // setTitle must reach the txtTitle TextView of the layout.
        plain.setTitle("标题");
        assertEquals("标题", ((TextView) plain.findViewById(R.id.txtTitle)).getText().toString());
        // The BaseFragmentActivity screen is left running, so only the BaseActivity and
        // Base2Activity screens are expected to finish.
        app.finishAllActivities();
        assertTrue(screen.isFinishing());
        assertTrue(plain.isFinishing());
        assertFalse(fragmentScreen.isFinishing());
    }

    @Test
    public void texturePreviewOpensTheCameraAndDeliversFrames() {
        Activity host = Robolectric.buildActivity(PlainScreen.class).setup().get();
        MyTextureView preview = new MyTextureView(host, null);
        int[] frames = new int[1];
        preview.setOnPreviewFrame((nv21, w, h) -> frames[0] = w * h);
        // Before the surface texture exists, startPreview opens no camera.
        preview.startPreview();
        assertNull(preview.mCamera);
        // The listener is called by hand, as when the texture becomes ready; after that,
        // startPreview opens the camera and queues a preview task.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 480, 640);
        preview.startPreview();
        assertTrue(preview.isHavePreviewTask());
        // The 8-byte buffer is far smaller than a frame, yet w·h must equal the preview size from
        // BaseFaceActivity. The callback therefore reports that size, not the data length.
        shadowOf(preview.mCamera).invokePreviewCallback(new byte[8]);
        assertEquals(BaseFaceActivity.getPreWidth() * BaseFaceActivity.getPreHeight(), frames[0]);
        // closeCamera clears both the camera and the preview task.
        preview.closeCamera();
        assertNull(preview.mCamera);
        assertFalse(preview.isHavePreviewTask());
    }

    @Test
    public void customWidgets() {
        Activity host = Robolectric.buildActivity(PlainScreen.class).setup().get();
        // The text has two spaces between the colon and the version name.
        assertEquals("版本号:  4.2.0", new VnameText(host).getText().toString());

        MyListView list = new MyListView(host);
        list.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c", "d", "e"}));
        // The height bound is AT_MOST 10 px, but the measured height must exceed it, so MyListView
        // measures past the parent's limit.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.AT_MOST));
        assertTrue(list.getMeasuredHeight() > 10);

        // The two-argument constructor must still set a background.
        assertNotNull(new MyEditText(host, null).getBackground());
        MyEditText edit = new MyEditText(host);
        edit.setText("abc");
        // The selectAll item must be handled, returning true and selecting all 3 characters.
        assertTrue(edit.onTextContextMenuItem(android.R.id.selectAll));
        assertEquals(3, edit.getSelectionEnd() - edit.getSelectionStart());

        // The Holo theme gives the spinner layout, where the first child's first child holds one
        // spinner per field in locale order.
        MyDatePicker picker = new MyDatePicker(new android.view.ContextThemeWrapper(host, android.R.style.Theme_Holo_Light));
        picker.setYearMonth();
        ViewGroup fields = (ViewGroup) ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
        // In the test's default locale the day spinner is second, between month and year, and
        // setYearMonth hides it.
        assertEquals(View.GONE, fields.getChildAt(1).getVisibility());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void datePickerHidesTheDayInADayFirstLocale() {
        Activity host = Robolectric.buildActivity(PlainScreen.class).setup().get();
        MyDatePicker picker = new MyDatePicker(new android.view.ContextThemeWrapper(host, android.R.style.Theme_Holo_Light));
        picker.setYearMonth();
        ViewGroup fields = (ViewGroup) ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
        assertEquals(View.GONE, fields.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, fields.getChildAt(1).getVisibility());
    }
}
