/*
 * Robolectric tests of the settings screen end to end: settings are written to the store before
 * launching, rows, sliders, checks and cards are clicked, and the stored values, AppState and the
 * preview renderer's fields are checked afterwards. The helpers reach private fields by
 * reflection, draw one preview frame, pick a row in a list dialog and move a slider in its dialog,
 * each running the main looper so animations and dismissals finish.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.blogspot.dortetec.dancingshapesfree.LwpService;
import com.blogspot.dortetec.dancingshapesfree.R;
import com.blogspot.dortetec.dancingshapesfree.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The same preference file the screen reads, so values written before launch are the ones it
     * shows.
     */
    private PreferenceStore store;

    @Before
    public void setUp() {
        store = PreferenceStore.create(RuntimeEnvironment.getApplication());
    }

    /**
     * Searches the class and then each superclass for the field; if Object is reached without a
     * match, the NoSuchFieldException is rethrown.
     */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** The preview's renderer after one frame, as the GL thread would draw it. */
    private static Camera drawnPreview(SettingsActivity screen) throws ReflectiveOperationException {
        // Surface creation resets the mesh, so this first frame builds it from AppState.
        Camera renderer = (Camera) field(screen, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        return renderer;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The click opens the dialog only after its animation, hence the first idle; the item click
     * then chooses the row and dismisses the dialog, which the second idle completes.
     */
    private static void chooseRow(Activity screen, int selectorId, int position) {
        screen.findViewById(selectorId).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Opens the slider dialog, sets the bar and presses the given button, OK or cancel.
     */
    private static void slide(Activity screen, int slideSetId, int progress, int buttonId) {
        screen.findViewById(slideSetId).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.slide_set_dialog_seekbar)).setProgress(progress);
        dialog.findViewById(buttonId).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void screenShowsHeaderPreviewAndStoredValues() {
        // Keys 1, 2, 4, 5 and 6 are symmetry, brightness, camera move, buffer mode and distance;
        // speed and quality are unwritten and fall back to 50 and 1.
        store.write(1, 8);
        store.write(2, 30);
        store.write(4, 1);
        store.write(5, 0);
        store.write(6, 120);
        SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);

        assertEquals("\"Symmetric shapes wallpaper\" version 1.0 \npreview", text(screen.getWindow().getDecorView(), R.id.preview_text));
        assertTrue(((ViewGroup) screen.findViewById(R.id.opengl_frame)).getChildAt(0) instanceof GLSurfaceView);
        assertEquals("8 copies", text(screen.findViewById(R.id.list_selector_symmetry), R.id.list_selector_result));
        assertEquals("30", text(screen.findViewById(R.id.slide_set_bright), R.id.slide_set_result));
        assertEquals("50", text(screen.findViewById(R.id.slide_set_speed), R.id.slide_set_result));
        assertEquals("120", text(screen.findViewById(R.id.slide_set_distance), R.id.slide_set_result));
        // Camera move 1 shows as the still view.
        assertEquals("Still, straight view", text(screen.findViewById(R.id.list_selector_movecamera), R.id.list_selector_result));
        // Quality reads as 1 by default, so its box is checked; buffer mode 0 leaves its box
        // clear.
        assertTrue(((CheckBox) screen.findViewById(R.id.check_quality_mode).findViewById(R.id.check_check_box)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.check_vbo_enabled).findViewById(R.id.check_check_box)).isChecked());
        // Opening the screen also loads the stored settings into AppState.
        assertEquals(8, AppState.symmetry);
        assertFalse(AppState.vbo);
    }

    @Test
    public void symmetryChoiceIsStoredAndRedrawsPreviewOnReopen() throws Exception {
        SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
        Camera renderer = drawnPreview(screen);
        // Default symmetry is 6.
        assertEquals(6, renderer.copies);

        // Position 1, the second row, stands for 4 copies; the next frame shows 4 copies, so the
        // choice also requested an update.
        chooseRow(screen, R.id.list_selector_symmetry, 1);
        assertEquals(4, store.read(1));
        assertEquals(4, AppState.symmetry);
        renderer.onDrawFrame(null);
        assertEquals(4, renderer.copies);

        // A new screen reads the stored value and shows it.
        SettingsActivity reopened = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("4 copies", text(reopened.findViewById(R.id.list_selector_symmetry), R.id.list_selector_result));
    }

    @Test
    public void slidersStoreOnOkInTheirRangesAndCancelKeeps() {
        SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);

        slide(screen, R.id.slide_set_bright, 40, R.id.slide_set_ok_button);
        assertEquals(40, store.read(2));
        assertEquals(40, AppState.brightness);
        // Cancel leaves both the stored value and the shown label at 40.
        slide(screen, R.id.slide_set_bright, 90, R.id.slide_set_cancel_button);
        assertEquals(40, store.read(2));
        assertEquals("40", text(screen.findViewById(R.id.slide_set_bright), R.id.slide_set_result));

        slide(screen, R.id.slide_set_speed, 25, R.id.slide_set_ok_button);
        assertEquals(25, store.read(3));
        // Speed stores the bar's progress as it is, while the distance slider stores progress 25
        // as 85.
        slide(screen, R.id.slide_set_distance, 25, R.id.slide_set_ok_button);
        assertEquals(85, store.read(6));
        assertEquals(85, AppState.distance);
    }

    @Test
    public void cameraMoveRowTwoMovesCameraAndResumeReapplies() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = controller.get();
        Camera renderer = (Camera) field(screen, "renderer");
        // Default camera move 2 means a moving camera.
        assertTrue(renderer.cameraMove);

        // Position 1 stores 1 and stops the camera; position 2 starts it again.
        chooseRow(screen, R.id.list_selector_movecamera, 1);
        assertEquals(1, store.read(4));
        assertFalse(renderer.cameraMove);
        chooseRow(screen, R.id.list_selector_movecamera, 2);
        assertTrue(renderer.cameraMove);

        // Switching the camera off behind the screen's back shows that resuming applies the stored
        // setting again.
        renderer.disableCameraMove();
        controller.pause().resume();
        assertTrue(renderer.cameraMove);
    }

    @Test
    public void checksStoreQualityAndVbo() throws Exception {
        SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
        Camera renderer = drawnPreview(screen);
        assertEquals(48, renderer.segments);

        // Clicking each box unchecks it, storing 0 for quality and buffer mode; the next frame
        // then rebuilds with 12 segments from client memory.
        screen.findViewById(R.id.check_quality_mode).findViewById(R.id.check_check_box).performClick();
        screen.findViewById(R.id.check_vbo_enabled).findViewById(R.id.check_check_box).performClick();
        assertEquals(0, store.read(0));
        assertEquals(0, store.read(5));
        renderer.onDrawFrame(null);
        assertEquals(12, renderer.segments);
        assertFalse(renderer.vbo);
    }

    @Test
    public void storeCardsOpenMarketPagesOrNothingWithoutStore() {
        SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
        // Cards and package names are matched by index.
        int[] cards = {R.id.image_text_full_version, R.id.image_text_rating, R.id.image_text_magic_distortion,
                R.id.image_text_magic_distortion_free, R.id.image_text_colorful_wave,
                R.id.image_text_colorful_wave_free, R.id.image_text_surface_wave, R.id.image_text_surface_wave_free};
        String[] names = {"dancingshapes", "dancingshapesfree", "magicdistortion", "magicdistortionfree",
                "colorfulwave", "colorfulwavefree", "surfacewave", "surfacewavefree"};
        for (int i = 0; i < cards.length; i++) {
            screen.findViewById(cards[i]).performClick();
            idle();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            // Each card opens the market page for its package.
            assertEquals("market://details?id=com.blogspot.dortetec." + names[i], intent.getDataString());
        }

        // With activity checking on, only intents that resolve start an activity; no store app
        // exists here, so the rating card starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(R.id.image_text_rating).performClick();
        idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void exitButtonAndBackOpenPickerAndClose() {
        // Runs once through the exit button and once through back; both must give the same result.
        for (boolean back : new boolean[]{false, true}) {
            SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
            if (back) {
                screen.onBackPressed();
            } else {
                screen.findViewById(R.id.button_exit).performClick();
                idle();
            }
            Intent intent = shadowOf(screen).getNextStartedActivity();
            // Both paths open the live wallpaper picker with this app's wallpaper service
            // preselected, and close the screen.
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
            assertEquals(new ComponentName(screen, LwpService.class),
                    intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void dragOnPreviewTurnsPattern() throws Exception {
        SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
        Camera renderer = (Camera) field(screen, "renderer");
        View preview = ((ViewGroup) screen.findViewById(R.id.opengl_frame)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A 40 pixel move to the left turns the pattern by -40 * 0.5 = -20 degrees.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 50, 0));
        assertEquals(-20F, renderer.turn, 1e-4);
    }

    @Test
    public void pauseStartsRenderThreadAndDestroyEndsIt() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Pausing starts the thread that keeps the preview's time going.
        controller.pause();
        Thread thread = (Thread) field(controller.get(), "renderThread");
        assertTrue(thread.isAlive());

        // Destroying ends the thread and removes the GL view from its frame.
        controller.stop().destroy();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.opengl_frame)).getChildCount());
    }
}
