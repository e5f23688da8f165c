/*
 * Robolectric tests that start the live wallpaper engine and read its private state through the
 * reflective field helper from SettingsScreenTest. They check that stored preferences fill the
 * shared AppState and that calls queued before a surface exists are replayed once it is created.
 * They also check that destroying the engine tells the render thread to exit, and that changed
 * settings reach the renderer only when the engine becomes visible.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

import com.blogspot.dortetec.dancingshapesfree.GlWallpaperService;
import com.blogspot.dortetec.dancingshapesfree.LwpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * Robolectric runs the service through creation first, so the engine is built from a fully
     * set-up service.
     */
    private static WallpaperService.Engine startEngine() {
        return Robolectric.setupService(LwpService.class).onCreateEngine();
    }

    @Test
    public void engineLoadsSettingsReplaysQueuedCallsAndEndsRenderThreadOnDestroy() throws Exception {
        PreferenceStore store = PreferenceStore.create(RuntimeEnvironment.getApplication());
        // The assertions below expect key 1 to become symmetry and key 6 distance.
        store.write(1, 9);
        store.write(4, 0);
        store.write(5, 0);
        store.write(6, 75);
        // Clearing the bitmaps lets the later non-null check prove that creating the engine builds
        // them.
        AppState.spectrum1Bitmap = null;
        AppState.emptyBitmap = null;
        GlWallpaperService.GlWallpaperEngine engine = (GlWallpaperService.GlWallpaperEngine) startEngine();

        assertEquals(9, AppState.symmetry);
        assertEquals(75, AppState.distance);
        assertEquals(80, AppState.brightness);
        assertFalse(AppState.vbo);
        assertNotNull(AppState.spectrum1Bitmap);
        assertFalse(((Camera) SettingsScreenTest.field(engine, "renderer")).cameraMove);
        // Without a surface, the three calls are held in the queue instead of reaching the view.
        assertEquals(3, ((List<?>) SettingsScreenTest.field(engine, "pendingActions")).size());

        engine.onSurfaceChanged(engine.getSurfaceHolder(), 1, 320, 480);
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        GLSurfaceView glView = (GLSurfaceView) SettingsScreenTest.field(engine, "glView");
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.getRenderMode());
        assertTrue(((List<?>) SettingsScreenTest.field(engine, "pendingActions")).isEmpty());

        engine.onDestroy();
        // Reads GLSurfaceView's private render-thread exit flag, so this depends on the platform's
        // internal field names.
        assertTrue((Boolean) SettingsScreenTest.field(SettingsScreenTest.field(glView, "mGLThread"), "mShouldExit"));
    }

    @Test
    public void becomingVisibleTakesUpChangedSettings() throws Exception {
        WallpaperService.Engine engine = startEngine();
        Camera renderer = (Camera) SettingsScreenTest.field(engine, "renderer");
        // Null GL arguments drive the renderer directly with no real surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        assertEquals(6, renderer.copies);
        assertTrue(renderer.cameraMove);

        AppState.symmetry = 3;
        AppState.cameraMove = 1;
        renderer.onDrawFrame(null);
        // Changing AppState alone does not alter drawing; copies stays 6.
        assertEquals(6, renderer.copies);

        engine.onVisibilityChanged(true);
        renderer.onDrawFrame(null);
        // After becoming visible, the next frame uses symmetry 3, and cameraMove set to 1 turns
        // movement off.
        assertEquals(3, renderer.copies);
        assertFalse(renderer.cameraMove);
    }
}
