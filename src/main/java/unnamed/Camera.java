/*
 * Renders the pattern on the GL thread: onSurfaceCreated builds the shader program, the two
 * spectrum textures and the background colour, onSurfaceChanged sets the projection, and
 * onDrawFrame copies settings from AppState when an update was requested, rebuilds the mesh only
 * when its shape inputs differ, advances the dance's time and draws two additive layers. The UI
 * thread talks to it only through volatile fields set by requestUpdate, enableCameraMove,
 * disableCameraMove and onTouch. Time is shared with an optional render thread: both advance it
 * through the synchronized tick, and the frames counter with wait and notifyAll lets that thread
 * stop as soon as the GL thread draws again.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the pattern: AppState.symmetry copies of one shape set around the centre, turning
 * and pulsing as time goes. Two layers are drawn, one coloured from each spectrum texture.
 */
public class Camera implements GLSurfaceView.Renderer {

    /**
     * The vertex's z carries its place in the spectrum and is handed on as vPlace; the shape
     * itself stays flat at z 0.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n" +
            "attribute vec3 aVertex;\n" +
            "varying float vPlace;\n" +
            "void main() {\n" +
            "  vPlace = aVertex.z;\n" +
            "  gl_Position = uMatrix * vec4(aVertex.xy, 0.0, 1.0);\n" +
            "}\n";

    /**
     * The texture is read at fract(vPlace + uShift), so a growing shift scrolls the colours and
     * wraps: place 0.9 with shift 0.3 reads at 0.2.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uShift;\n" +
            "uniform float uBrightness;\n" +
            "varying float vPlace;\n" +
            "void main() {\n" +
            "  vec3 color = texture2D(uTexture, vec2(fract(vPlace + uShift), 0.5)).rgb;\n" +
            "  gl_FragColor = vec4(color * uBrightness, 1.0);\n" +
            "}\n";

    /**
     * Pause of the render thread between its ticks, giving about sixty ticks per second.
     */
    private static final long FRAME_MILLIS = 16;
    // x, y and the place in the spectrum (0..1) of each vertex
    private static final int FLOATS_PER_VERTEX = 3;
    /**
     * Eye distance at AppState.distance 100; the setting scales it linearly, so 70 gives 2.1 and
     * 130 gives 3.9.
     */
    private static final float NORMAL_DISTANCE = 3F;

    // what the mesh was built from
    int copies;
    int segments;
    boolean vbo;
    /**
     * Always copies * segments * 3 after a build, for example 5 * 48 * 3 = 720.
     */
    int vertexCount;
    /**
     * Null means the mesh has to be built, which onSurfaceCreated forces for each new context; it
     * also feeds glBufferData and client-memory drawing.
     */
    private FloatBuffer vertices;

    // taken from AppState on requestUpdate
    private volatile boolean updateRequested = true;
    /**
     * These three are written and read only in onDrawFrame: brightness 80 becomes 0.8, speed 50 a
     * factor of 1 and speed 25 a factor of 0.5.
     */
    private float brightness;
    private float speedFactor;
    private float distance;
    /**
     * Written by the UI thread and read once per frame, hence volatile.
     */
    volatile boolean cameraMove;

    // the dance's time, in seconds at normal speed
    float time;
    /**
     * Zero until the first tick, which only records the clock so that time does not leap by the
     * whole uptime.
     */
    private long lastTick;
    /**
     * Counts drawn frames under this object's lock; the render thread watches it to know when
     * drawing resumed.
     */
    private int frames;

    // turn of the pattern by drags, in degrees
    volatile float turn;
    /**
     * Last x relative to the view, updated on every event so each move measures from the event
     * before it.
     */
    private float touchX;

    /**
     * Recomputed every frame before the view matrix is made.
     */
    final float[] eye = new float[3];
    private final float[] projection = new float[16];
    private final float[] view = new float[16];
    private final float[] model = new float[16];
    private final float[] modelView = new float[16];
    /**
     * projection * view * model for the layer being drawn.
     */
    private final float[] matrix = new float[16];

    private int program;
    private int vertexHandle;
    private int matrixHandle;
    private int shiftHandle;
    private int brightnessHandle;
    private final int[] textures = new int[2];
    /**
     * Slot 0 holds the vertex buffer name, 0 meaning none made yet in the current context.
     */
    private final int[] buffers = new int[1];
    /**
     * Black until onSurfaceCreated finds a usable background bitmap.
     */
    private float[] clearColor = new float[3];

    /**
     * The context is not used; each call gives a fresh renderer with its own time and mesh.
     */
    public static Camera create(Context context) {
        return new Camera();
    }

    /**
     * Only raises a flag; AppState is read on the GL thread at the next frame, so it must be
     * written before this call.
     */
    public void requestUpdate() {
        updateRequested = true;
    }

    public void enableCameraMove() {
        cameraMove = true;
    }

    public void disableCameraMove() {
        cameraMove = false;
    }

    /**
     * dx and dy are the left and top of the view's frame; a horizontal drag turns the pattern.
     */
    public void onTouch(MotionEvent ev, int dx, int dy) {
        // Example: with a frame left of 50, raw x 150 gives 100 on DOWN and raw x 190 gives 140 on
        // MOVE, turning by (140 - 100) * 0.5 = 20 degrees.
        float x = ev.getRawX() - dx;
        // Only MOVE turns; DOWN and other actions just set the starting x, so a new touch never
        // jumps the pattern.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            turn += (x - touchX) * 0.5F;
        }
        touchX = x;
    }

    /**
     * Keeps the dance's time going while no frames are drawn; the thread ends when drawing resumes
     * or when it is interrupted.
     */
    public Thread startRenderThread() {
        // wait releases the lock, so onDrawFrame can enter, count its frame and wake this thread
        // with notifyAll.
        Thread thread = new Thread(() -> {
            try {
                synchronized (Camera.this) {
                    // lets a frame that was already on its way when the view paused go by
                    Camera.this.wait(FRAME_MILLIS);
                    // The count is taken after the first wait, so a frame finishing during that
                    // wait does not end the loop at once.
                    int seen = frames;
                    while (frames == seen) {
                        // The loop runs until a new frame is counted; interrupting the thread ends
                        // it through the wait.
                        tick();
                        Camera.this.wait(FRAME_MILLIS);
                    }
                }
            } catch (InterruptedException e) {
                // the screen is closed
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Called from both the GL thread and the render thread; the lock keeps time and lastTick in
     * step.
     */
    private synchronized void tick() {
        long now = SystemClock.uptimeMillis();
        if (lastTick != 0) {
            // a long gap (the GL thread stopped with no render thread) does not jump the dance
            time += Math.min(now - lastTick, 100) / 1000F * speedFactor;
        }
        lastTick = now;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Handles are looked up once per context and reused by every frame.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        vertexHandle = GLES20.glGetAttribLocation(program, "aVertex");
        matrixHandle = GLES20.glGetUniformLocation(program, "uMatrix");
        shiftHandle = GLES20.glGetUniformLocation(program, "uShift");
        brightnessHandle = GLES20.glGetUniformLocation(program, "uBrightness");

        GLES20.glGenTextures(2, textures, 0);
        // A missing or recycled bitmap still gets a texture name and parameters, only without an
        // image.
        loadTexture(textures[0], AppState.spectrum1Bitmap);
        loadTexture(textures[1], AppState.spectrum2Bitmap);
        Bitmap background = AppState.emptyBitmap;
        if (background != null && !background.isRecycled()) {
            // The background colour is the top-left pixel of the empty image, scaled from 0..255
            // to 0..1.
            int color = background.getPixel(0, 0);
            clearColor = new float[]{Color.red(color) / 255F, Color.green(color) / 255F, Color.blue(color) / 255F};
        }

        // a new surface has a new GL context: its buffer is made again with the mesh
        buffers[0] = 0;
        vertices = null;
        // Together with the null mesh this makes the next frame rebuild the mesh for the new
        // context.
        updateRequested = true;
        GLES20.glEnable(GLES20.GL_BLEND);
        // Additive blending: where the two layers overlap their colours add up and the spot turns
        // brighter.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static void loadTexture(int texture, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (bitmap != null && !bitmap.isRecycled()) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // 45 degree vertical view with the surface's aspect ratio; 400 by 300 gives 1.333.
        Matrix.perspectiveM(projection, 0, 45F, (float) width / height, 0.1F, 100F);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Counting the frame and waking waiters ends a running render thread, since its frame
        // count has changed.
        synchronized (this) {
            frames++;
            notifyAll();
        }
        if (updateRequested) {
            updateRequested = false;
            brightness = AppState.brightness / 100F;
            speedFactor = AppState.speed / 50F;
            distance = NORMAL_DISTANCE * AppState.distance / 100F;
            // Any positive quality gives 48 segments, otherwise 12.
            int wantedSegments = AppState.quality > 0 ? 48 : 12;
            // Brightness, speed and distance take effect without a rebuild; only symmetry, quality
            // or the buffer mode rebuild the mesh.
            if (vertices == null || copies != AppState.symmetry || segments != wantedSegments || vbo != AppState.vbo) {
                buildMesh(AppState.symmetry, wantedSegments, AppState.vbo);
            }
        }
        tick();

        if (cameraMove) {
            // the eye circles the pattern's axis, tilted away from it
            double around = time * 0.2;
            eye[0] = (float) (distance * Math.sin(0.4) * Math.cos(around));
            eye[1] = (float) (distance * Math.sin(0.4) * Math.sin(around));
            eye[2] = (float) (distance * Math.cos(0.4));
        } else {
            // Still view: straight down the axis at the set distance, looking at the centre with y
            // up.
            eye[0] = 0;
            eye[1] = 0;
            eye[2] = distance;
        }
        Matrix.setLookAtM(view, 0, eye[0], eye[1], eye[2], 0, 0, 0, 0, 1, 0);

        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], 1F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // With a buffer the pointer is an offset of 0 into it; stride is 3 floats of 4 bytes, 12
        // bytes a vertex.
        if (vbo) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
            GLES20.glVertexAttribPointer(vertexHandle, FLOATS_PER_VERTEX, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, 0);
        } else {
            // The array buffer has to be unbound, otherwise the pointer would be taken as an
            // offset into a buffer.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glVertexAttribPointer(vertexHandle, FLOATS_PER_VERTEX, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, vertices);
        }
        GLES20.glEnableVertexAttribArray(vertexHandle);
        GLES20.glUniform1f(brightnessHandle, brightness);

        // 30 degrees per second of dance time plus the drag turn; the pulse swings between 0.85
        // and 1.15.
        float angle = time * 30F + turn;
        float pulse = 1F + 0.15F * (float) Math.sin(time * 2);
        drawLayer(textures[0], angle, pulse, time * 0.1F);
        // The second layer turns the other way at 0.7 of the speed and scales by 2 - pulse, so it
        // shrinks to 0.85 when the first grows to 1.15, and its colours scroll the other way.
        drawLayer(textures[1], -angle * 0.7F, 2F - pulse, -time * 0.1F);
    }

    private void drawLayer(int texture, float angle, float scale, float shift) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Turned about the view axis first, then scaled in x and y only.
        Matrix.setRotateM(model, 0, angle, 0, 0, 1);
        Matrix.scaleM(model, 0, scale, scale, 1);
        Matrix.multiplyMM(modelView, 0, view, 0, model, 0);
        Matrix.multiplyMM(matrix, 0, projection, 0, modelView, 0);
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
        GLES20.glUniform1f(shiftHandle, shift);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
    }

    /**
     * Each copy is a fan of triangles from its centre to a three-lobed rim, turned to face
     * outwards; the place in the spectrum runs along the rims of all copies.
     */
    private void buildMesh(int copies, int segments, boolean vbo) {
        // One triangle per segment, three vertices each: 5 copies of 48 segments need 2160 floats.
        float[] data = new float[copies * segments * 3 * FLOATS_PER_VERTEX];
        int i = 0;
        for (int c = 0; c < copies; c++) {
            // Copies sit evenly on a circle of radius 0.45, every 60 degrees for 6 copies.
            double direction = 2 * Math.PI * c / copies;
            float centerX = (float) (0.45 * Math.cos(direction));
            float centerY = (float) (0.45 * Math.sin(direction));
            for (int k = 0; k < segments; k++) {
                data[i++] = centerX;
                data[i++] = centerY;
                // The centre takes the middle of its copy's spectrum range, 0.5 / 6 ≈ 0.083 for
                // the first of 6 copies.
                data[i++] = (c + 0.5F) / copies;
                // Segment k uses rim points k and k + 1; point number segments lands on theta 2π,
                // the same spot as point 0, which closes the fan.
                for (int j = k; j <= k + 1; j++) {
                    double theta = 2 * Math.PI * j / segments;
                    // Three lobes: the radius runs from 0.3 at theta 0, 120 and 240 degrees down
                    // to 0.06 between them.
                    double radius = 0.3 * (0.6 + 0.4 * Math.cos(3 * theta));
                    // Adding the copy's direction turns the lobe at theta 0 to point away from the
                    // centre.
                    data[i++] = (float) (centerX + radius * Math.cos(theta + direction));
                    data[i++] = (float) (centerY + radius * Math.sin(theta + direction));
                    // Copy c spans c / copies to (c + 1) / copies along its rim: with 6 copies of
                    // 48 segments, copy 1 at point 24 gets 1.5 / 6 = 0.25.
                    data[i++] = (c + (float) j / segments) / copies;
                }
            }
        }
        // GL reads vertex data from a direct buffer in native byte order, 4 bytes per float.
        vertices = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(data).position(0);
        if (vbo) {
            // A buffer name is made once per context and reused by later rebuilds.
            if (buffers[0] == 0) {
                GLES20.glGenBuffers(1, buffers, 0);
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * 4, vertices, GLES20.GL_STATIC_DRAW);
        }
        // Recorded only after building, for onDrawFrame's comparison on the next update.
        this.copies = copies;
        this.segments = segments;
        this.vbo = vbo;
        vertexCount = copies * segments * 3;
    }
}
