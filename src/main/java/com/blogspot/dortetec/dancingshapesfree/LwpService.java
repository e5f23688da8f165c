package com.blogspot.dortetec.dancingshapesfree;

import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import unnamed.AppState;
import unnamed.Camera;
import unnamed.PreferenceStore;

/**
 * The live wallpaper: draws the same pattern as the settings screen's preview.
 */
public class LwpService extends GlWallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new LwpEngine();
    }

    class LwpEngine extends GlWallpaperEngine {

        private final Camera renderer;

        LwpEngine() {
            // The wallpaper may run in a process where the settings screen never did, so the
            // stored settings are read here with the same keys as SettingsActivity.onCreate.
            PreferenceStore settings = PreferenceStore.create(getApplicationContext());
            AppState.quality = settings.read(0);
            AppState.symmetry = settings.read(1);
            AppState.brightness = settings.read(2);
            AppState.speed = settings.read(3);
            AppState.cameraMove = settings.read(4);
            AppState.vbo = settings.read(5) == 1;
            AppState.distance = settings.read(6);

            if (AppState.emptyBitmap == null) {
                AppState.emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
                AppState.spectrum1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spectr1);
                AppState.spectrum2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spectr2);
            }

            renderer = Camera.create(getApplicationContext());
            applyCameraMove();

            // setRenderMode needs a renderer, so the queued calls keep this order.
            setEglContextVersion(2);
            setRenderer(renderer);
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        private void applyCameraMove() {
            if (AppState.cameraMove == 2) {
                renderer.enableCameraMove();
            } else {
                renderer.disableCameraMove();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Settings changed on the settings screen meanwhile are taken up when shown again.
            if (visible) {
                applyCameraMove();
                renderer.requestUpdate();
            }
            super.onVisibilityChanged(visible);
        }
    }
}
