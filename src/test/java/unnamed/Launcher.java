/*
 * A runnable walk-through rather than an assertion test: it opens the settings screen with the
 * launcher's intent and prints its rows, then starts the wallpaper service and its engine and
 * prints what the first frame drew. The engine gets surface and visibility calls as the system
 * would deliver them, and since no GL thread runs, the renderer's callbacks are then called by
 * hand in the order the GL thread uses.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.blogspot.dortetec.dancingshapesfree.LwpService;
import com.blogspot.dortetec.dancingshapesfree.R;
import com.blogspot.dortetec.dancingshapesfree.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users' system does, under Robolectric: the settings screen as the launcher
 * opens it, and the wallpaper as the picker starts it. Run with `mvn -B test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Text of the TextView with the given id inside the given row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        // Runs work posted during setup so the labels are filled before they are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Settings screen ==");
        System.out.println(text(screen.getWindow().getDecorView(), R.id.preview_text));
        // Each row prints as its question, a colon and its current answer; checks print on or off.
        for (int id : new int[]{R.id.list_selector_symmetry, R.id.list_selector_movecamera}) {
            View row = screen.findViewById(id);
            System.out.println(text(row, R.id.list_selector_ask) + ": " + text(row, R.id.list_selector_result));
        }
        for (int id : new int[]{R.id.slide_set_bright, R.id.slide_set_speed, R.id.slide_set_distance}) {
            View row = screen.findViewById(id);
            System.out.println(text(row, R.id.slide_set_ask) + ": " + text(row, R.id.slide_set_result));
        }
        for (int id : new int[]{R.id.check_quality_mode, R.id.check_vbo_enabled}) {
            View row = screen.findViewById(id);
            boolean checked = ((CheckBox) row.findViewById(R.id.check_check_box)).isChecked();
            System.out.println(text(row, R.id.check_text) + ": " + (checked ? "on" : "off"));
        }

        // Creating the engine reads the stored settings into AppState and sets up its renderer.
        WallpaperService.Engine engine = Robolectric.setupService(LwpService.class).onCreateEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        // Visibility applies the camera move setting and requests an update, so the frame below
        // uses the current settings.
        engine.onVisibilityChanged(true);
        // No GL thread runs here: call the renderer's callbacks once, as the GL thread would.
        Camera renderer = (Camera) SettingsScreenTest.field(engine, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.onDrawFrame(null);
        System.out.println("== Wallpaper ==");
        // Reports the mesh counts, the buffer mode, the camera mode and the eye position after one
        // frame.
        System.out.printf("drew %d copies of a %d-segment shape (%d vertices, %s), camera %s at (%.2f, %.2f, %.2f)%n",
                renderer.copies, renderer.segments, renderer.vertexCount, renderer.vbo ? "from a VBO" : "from client memory",
                renderer.cameraMove ? "circling" : "still", renderer.eye[0], renderer.eye[1], renderer.eye[2]);
    }
}
