/*
 * Robolectric tests that drive the renderer directly, calling its GL callbacks on the test thread
 * the way the GL thread would. setUp puts known settings into AppState before creating the
 * renderer, and each test then checks the package-visible fields the renderer fills in: the mesh
 * counts, the eye position, the turn and the dance's time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private Camera renderer;

    @Before
    public void setUp() {
        // Symmetry 5 and quality 1 give a mesh of 5 copies with 48 segments; distance 100 and
        // speed 50 give distance 3 and speed factor 1.
        AppState.symmetry = 5;
        AppState.quality = 1;
        AppState.vbo = true;
        AppState.distance = 100;
        AppState.speed = 50;
        renderer = Camera.create(RuntimeEnvironment.getApplication());
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 400, 300);
    }

    @Test
    public void meshFollowsSymmetryAndQualityOnRequestUpdate() {
        renderer.onDrawFrame(null);
        // 5 copies * 48 segments * 3 vertices = 720.
        assertEquals(5 * 48 * 3, renderer.vertexCount);

        AppState.symmetry = 7;
        AppState.quality = 0;
        AppState.vbo = false;
        renderer.onDrawFrame(null);
        // Changed settings are ignored until requestUpdate is called.
        assertEquals("no update asked: the mesh stays", 5, renderer.copies);

        renderer.requestUpdate();
        renderer.onDrawFrame(null);
        assertEquals(7, renderer.copies);
        assertEquals(12, renderer.segments);
        assertFalse(renderer.vbo);
        assertEquals(7 * 12 * 3, renderer.vertexCount);
    }

    @Test
    public void distanceAndCameraMovePlaceTheEye() {
        AppState.distance = 70;
        renderer.onDrawFrame(null);
        float near = renderer.eye[2];
        AppState.distance = 130;
        renderer.requestUpdate();
        renderer.onDrawFrame(null);
        // Without camera move the eye sits at z = 3 * distance / 100, 2.1 and 3.9, so the ratio is
        // 130 / 70 and x stays 0.
        assertEquals(130F / 70F, renderer.eye[2] / near, 1e-4);
        assertEquals(0F, renderer.eye[0], 0F);

        renderer.enableCameraMove();
        renderer.onDrawFrame(null);
        assertNotEquals(0F, renderer.eye[0], 1e-3);
        // Moving tilts the eye 0.4 rad off the axis, so its height drops to about 3.9 * 0.92 ≈
        // 3.59.
        assertTrue(renderer.eye[2] < 3.9F);
    }

    @Test
    public void horizontalDragTurnsThePattern() {
        long t = SystemClock.uptimeMillis();
        // Frame left 50: DOWN at raw x 150 gives 100, MOVE at 190 gives 140, so the turn is 40 *
        // 0.5 = 20; y plays no part.
        renderer.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 80, 0), 50, 20);
        renderer.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 190, 300, 0), 50, 20);
        assertEquals(20F, renderer.turn, 1e-4);
        // DOWN only resets the start point.
        renderer.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 80, 0), 50, 20);
        assertEquals("a new touch does not turn", 20F, renderer.turn, 1e-4);
    }

    @Test
    public void renderThreadKeepsTimeGoingUntilInterruptOrFrame() throws InterruptedException {
        renderer.onDrawFrame(null);
        float time = renderer.time;
        Thread thread = renderer.startRenderThread();
        Thread.sleep(100);
        // The clock moves 50 ms while no frame is drawn; at factor 1 the thread's ticks add 0.05
        // s, and the sleeps give it time to tick before and after.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        Thread.sleep(100);
        assertTrue(thread.isAlive());
        assertEquals(time + 0.05F, renderer.time, 1e-4);
        // Interrupting breaks the thread's wait and ends it.
        thread.interrupt();
        thread.join(2000);
        assertFalse(thread.isAlive());

        thread = renderer.startRenderThread();
        Thread.sleep(100);
        // A drawn frame changes the frame count, so the thread leaves its loop.
        renderer.onDrawFrame(null);
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
