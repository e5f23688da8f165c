/*
 * Runs the wallpaper's settings screen with a live preview. onCreate loads preview bitmaps into
 * the shared AppState and builds an OpenGL ES 2.0 GLSurfaceView, drawn by a Camera renderer,
 * inside a card. It then binds each control: the stored value is read from PreferenceStore into
 * AppState and shown, and each user change goes to a handler that updates AppState, writes the
 * same key back and asks the renderer to update. Further cards open store pages, and the exit
 * button and Back open the system live wallpaper picker for LwpService. On pause the preview view
 * is paused and the renderer hands back a thread, which onDestroy interrupts.
 */
package com.blogspot.dortetec.dancingshapesfree;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.blogspot.dortetec.dancingshapesfree.customize.AnimatedButton;
import com.blogspot.dortetec.dancingshapesfree.customize.Check;
import com.blogspot.dortetec.dancingshapesfree.customize.ImageText;
import com.blogspot.dortetec.dancingshapesfree.customize.ImageTextRealSize;
import com.blogspot.dortetec.dancingshapesfree.customize.SlideSet;
import com.blogspot.dortetec.dancingshapesfree.customize.list_selector.ListSelector;

import unnamed.AppState;
import unnamed.Camera;
import unnamed.PreferenceStore;
import unnamed.SelectRow;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Keys used with this store are 0 quality, 1 symmetry, 2 brightness, 3 speed, 4 camera move, 5
     * VBO and 6 distance. onCreate reads them and the handlers write the same numbers back.
     */
    private PreferenceStore settings;   // хранилище настроечных параметров приложения

    /**
     * Set only in onPause from renderer.startRenderThread(). It stays null if the activity is
     * destroyed without ever pausing, which is why onDestroy checks it.
     */
    private Thread renderThread;    // поток, полученный от отрисовщика при паузе
    private Camera renderer;        // ссылка на объект отрисовщика
    private CardView frame;         // карточка, в которую вставляется OpenGL поверхность
    private GLSurfaceView glView;   // OpenGL ES 2.0 поверхность для 3d рисования


    //------------------------------------------------------------------------------------------------------
    // returns apk version
    private String getVersionName() {
        // Reads versionName of the installed package. On lookup failure it falls back to an empty
        // string, so the preview label is still built.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
    //------------------------------------------------------------------------------------------------------

    private void openMarketPage(String appName) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.blogspot.dortetec." + appName));
            startActivity(intent);
        } catch (Exception e) {

        }
    }



    /**
     * All change handlers follow one order: update the AppState value the renderer reads, persist
     * it under its key, then request an update so the preview reflects it. Symmetry rows carry the
     * values 3 to 9.
     */
    private void onSymmetrySelected(SelectRow row) {
        AppState.symmetry = row.value;
        settings.write(1, AppState.symmetry);
        renderer.requestUpdate();
    }


    private void onBrightnessChanged(Integer value) {
        AppState.brightness = value;
        settings.write(2, AppState.brightness);
        renderer.requestUpdate();
    }

    private void onSpeedChanged(Integer value) {
        AppState.speed = value;
        settings.write(3, AppState.speed);
        renderer.requestUpdate();
    }

    /**
     * The value comes from the distance slider, which onCreate limits to 70..130.
     */
    private void onDistanceChanged(Integer value) {
        AppState.distance = value;
        settings.write(6, AppState.distance);
        renderer.requestUpdate();
    }

    private void onCameraMoveSelected(SelectRow row) {
        AppState.cameraMove = row.value;
        settings.write(4, AppState.cameraMove);
        // Only mode 2 turns camera movement on; rows 0 and 1 both turn it off.
        if (AppState.cameraMove == 2) {
            renderer.enableCameraMove();
        } else {
            renderer.disableCameraMove();
        }
        renderer.requestUpdate();
    }

    private void onQualityModeChanged(Boolean state) {
        // Stored as 1 when checked and 0 when unchecked; onCreate shows any stored value above 0
        // as checked.
        AppState.quality = (state)? 1 : 0;
        settings.write(0, AppState.quality);
        renderer.requestUpdate();
    }


    private void onVboToggled(Boolean state) {
        AppState.vbo = state;
        // AppState holds a boolean but the store holds 1 or 0; onCreate treats only an exact 1 as
        // on.
        settings.write(5, AppState.vbo ? 1 : 0);
        renderer.requestUpdate();
    }


    private void onExitClicked(View v) {

        // The picker is started before finish, so the user lands in it as this screen closes.
        openLiveWallpaperPicker();

        finish();
    }


    /**
     * Called from onPause through a Handler post on the main looper, not directly.
     */
    private void pauseGlView() {
        glView.onPause();
    }

    private void resumeGlView() {
        glView.onResume();
    }

    public void openLiveWallpaperPicker() {
        Intent intent = new Intent();
        // API 16 and later can preselect this app's LwpService through
        // EXTRA_LIVE_WALLPAPER_COMPONENT; older versions can only open the general chooser.
        // REORDER_TO_FRONT brings an existing picker activity forward instead of stacking a new
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, LwpService.class));
        }
        else
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        startActivity(intent);
    }



    public void loadPreviewBitmaps() {
        // The AppState bitmaps are static and outlive this activity. Each old bitmap is recycled
        // before it is replaced, so repeated onCreate calls don't pile up native bitmap memory.
        if (AppState.emptyBitmap != null) AppState.emptyBitmap.recycle();
        AppState.emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
        if (AppState.spectrum1Bitmap != null) AppState.spectrum1Bitmap.recycle();
        AppState.spectrum1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spectr1);
        if (AppState.spectrum2Bitmap != null) AppState.spectrum2Bitmap.recycle();
        AppState.spectrum2Bitmap= BitmapFactory.decodeResource(getResources(), R.drawable.spectr2);
    }






    @Override
    public void onBackPressed() {

        // Same as the exit button: the picker starts, then the default Back handling closes this
        // activity.
        openLiveWallpaperPicker();

        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // загрузка картинок для отрисовщика
        this.loadPreviewBitmaps();

        // Must exist before the settings.read calls further down.
        settings = PreferenceStore.create(getApplicationContext());

        setContentView(R.layout.settings);

        // название версии в верхней части
        AppCompatTextView previewLabel = findViewById(R.id.preview_text);

        // Created before the GL view that uses it and before any control handler can call
        // requestUpdate.
        renderer = Camera.create(getApplicationContext());


        // название версии
        String previewText = "\"" + getResources().getString(R.string.app_name) + "\" " +
                getResources().getString(R.string._version) + " " +
                getVersionName() + " \n" +
                getResources().getString(R.string._preview);

        // надпись - название приложения и версия
        previewLabel.setText(previewText);

        // находим рамку для окна просмотра
        frame = findViewById(R.id.opengl_frame);

        // Every touch on the preview is consumed and passed to the renderer together with the
        // card's left and top position in its parent.
        glView = new GLSurfaceView(this) {
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                int dx = frame.getLeft();
                int dy = frame.getTop();
                renderer.onTouch(ev, dx, dy);
                return true;
            }
        };
        // The client version has to be set before setRenderer starts the render thread. The
        // preview then draws continuously rather than only on request.
        glView.setEGLContextClientVersion(2);
        // зададим рисовальщик
        glView.setRenderer(renderer);
        // рисовать непрерывно
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // добавим view к логическому окну
        frame.addView(glView);



        // ссылка на полную версию

        ImageText imageText = findViewById(R.id.image_text_full_version);
        imageText.setText(getResources().getString(R.string._full_version));
        imageText.setIcon(getResources().getDrawable(R.drawable.dancing_shapes));
        imageText.setOnClickListener(
                p -> {
                    openDancingShapes(p);
                }
        );


        // выбор симметрии
        ListSelector listSymmetry = findViewById(R.id.list_selector_symmetry);
        listSymmetry.setAsk(getResources().getString(R.string._select_symmetry));
        listSymmetry.addRow(3, R.string._symmetry3_name);
        listSymmetry.addRow(4, R.string._symmetry4_name);
        listSymmetry.addRow(5, R.string._symmetry5_name);
        listSymmetry.addRow(6, R.string._symmetry6_name);
        listSymmetry.addRow(7, R.string._symmetry7_name);
        listSymmetry.addRow(8, R.string._symmetry8_name);
        listSymmetry.addRow(9, R.string._symmetry9_name);
        // Each control gets its listener and then its stored value. The initial selectRow and
        // setCheckedState calls here all pass false as the second argument.
        listSymmetry.setOnSelectRowListener(p-> {
            onSymmetrySelected(p);
        });
        // The stored value goes into AppState first, so the shared state and the list show the
        // same symmetry.
        AppState.symmetry = settings.read(1);
        listSymmetry.selectRow(AppState.symmetry, false);


        // яркость
        SlideSet slideBrightness = findViewById(R.id.slide_set_bright);
        slideBrightness.setAsk(getResources().getString(R.string._select_bright));

        slideBrightness.setOnResultListener(p -> {
            onBrightnessChanged(p);
        });
        AppState.brightness = settings.read(2);
        slideBrightness.setResult(AppState.brightness);


        // скорость
        SlideSet slideSpeed = findViewById(R.id.slide_set_speed);
        slideSpeed.setAsk(getResources().getString(R.string._select_speed));
        slideSpeed.setOnResultListener(p -> {
            onSpeedChanged(p);
        });
        AppState.speed = settings.read(3);
        slideSpeed.setResult(AppState.speed);


        // расстояние
        SlideSet slideDistance = findViewById(R.id.slide_set_distance);
        // Only the distance slider gets an explicit range of 70 to 130; brightness and speed keep
        // the range SlideSet has by default.
        slideDistance.setRange(70, 130);
        slideDistance.setAsk(getResources().getString(R.string._select_distance));
        slideDistance.setOnResultListener(p -> {
            onDistanceChanged(p);
        });
        AppState.distance = settings.read(6);
        slideDistance.setResult(AppState.distance);


        // движение камеры

        ListSelector listMoveCamera = findViewById(R.id.list_selector_movecamera);
        listMoveCamera.setAsk(getResources().getString(R.string._select_movecamera));
        listMoveCamera.addRow(0, R.string._movecamera0_name);
        listMoveCamera.addRow(1, R.string._movecamera1_name);
        listMoveCamera.addRow(2, R.string._movecamera2_name);
        // This first selection uses whatever AppState already held; the stored value read below
        // replaces it.
        listMoveCamera.selectRow(AppState.cameraMove, false);
        listMoveCamera.setOnSelectRowListener(p-> {
            onCameraMoveSelected(p);
        });

        AppState.cameraMove = settings.read(4);
        listMoveCamera.selectRow(AppState.cameraMove, false);



        // режим качества графики

        Check checkQualityMode = findViewById(R.id.check_quality_mode);
        checkQualityMode.setText(getResources().getString(R.string._quality_mode));
        // As with camera movement, this early state is overwritten once the stored quality is read
        // below.
        checkQualityMode.setCheckedState(AppState.quality > 0, false);
        checkQualityMode.setOnCheckListener(p -> {
            onQualityModeChanged(p);
        });

        AppState.quality = settings.read(0);
        checkQualityMode.setCheckedState(AppState.quality > 0, false);



        // переключатель vbo технологии

        Check checkVboEnabled = findViewById(R.id.check_vbo_enabled);
        checkVboEnabled.setText(getResources().getString(R.string._vbo_enabled));
        checkVboEnabled.setCheckedState(AppState.vbo, false);
        checkVboEnabled.setOnCheckListener(p -> {
            onVboToggled(p);
        });

        // Only a stored 1 turns VBO on; any other stored number reads as off.
        AppState.vbo = settings.read(5) == 1;
        checkVboEnabled.setCheckedState(AppState.vbo, false);


        // рекомендации начинаются

        ImageTextRealSize ratingCard = findViewById(R.id.image_text_rating);

        // Each recommendation card follows one pattern: text, icon, a click that opens a store
        // page, then the size adjustments. This first card opens this app's own page.
        ratingCard.setText(getResources().getString(R.string._rating_text));
        ratingCard.setIcon(getResources().getDrawable(R.drawable.dancing_shapes_free));
        ratingCard.setOnClickListener(p -> {
            openDancingShapesFree(p);
        });
        ratingCard.setIconSize();
        ratingCard.setLabelSize();


        ImageTextRealSize magicDistortionCard = findViewById(R.id.image_text_magic_distortion);

        magicDistortionCard.setText(getResources().getString(R.string._magic_distortion_text));
        magicDistortionCard.setIcon(getResources().getDrawable(R.drawable.magic_distortion));
        magicDistortionCard.setOnClickListener(p -> {
            openMagicDistortion(p);
        });
        magicDistortionCard.setIconSize();
        magicDistortionCard.setLabelSize();


        ImageTextRealSize magicDistortionFreeCard = findViewById(R.id.image_text_magic_distortion_free);

        magicDistortionFreeCard.setText(getResources().getString(R.string._magic_distortion_free_text));
        magicDistortionFreeCard.setIcon(getResources().getDrawable(R.drawable.magic_distortion_free));
        magicDistortionFreeCard.setOnClickListener(p -> {
            openMagicDistortionFree(p);
        });
        magicDistortionFreeCard.setIconSize();
        magicDistortionFreeCard.setLabelSize();


        ImageTextRealSize colorfulWaveCard = findViewById(R.id.image_text_colorful_wave);

        colorfulWaveCard.setText(getResources().getString(R.string._colorful_wave_text));
        colorfulWaveCard.setIcon(getResources().getDrawable(R.drawable.colorful_wave));
        colorfulWaveCard.setOnClickListener(p -> {
            openColorfulWave(p);
        });
        colorfulWaveCard.setIconSize();
        colorfulWaveCard.setLabelSize();


        ImageTextRealSize colorfulWaveFreeCard = findViewById(R.id.image_text_colorful_wave_free);

        colorfulWaveFreeCard.setText(getResources().getString(R.string._colorful_wave_free_text));
        colorfulWaveFreeCard.setIcon(getResources().getDrawable(R.drawable.colorful_wave_free));
        colorfulWaveFreeCard.setOnClickListener(p -> {
            openColorfulWaveFree(p);
        });
        colorfulWaveFreeCard.setIconSize();
        colorfulWaveFreeCard.setLabelSize();


        ImageTextRealSize surfaceWaveCard = findViewById(R.id.image_text_surface_wave);

        surfaceWaveCard.setText(getResources().getString(R.string._surface_wave_text));
        surfaceWaveCard.setIcon(getResources().getDrawable(R.drawable.surface_wave));
        surfaceWaveCard.setOnClickListener(p -> {
            openSurfaceWave(p);
        });
        surfaceWaveCard.setIconSize();
        surfaceWaveCard.setLabelSize();


        ImageTextRealSize surfaceWaveFreeCard = findViewById(R.id.image_text_surface_wave_free);

        surfaceWaveFreeCard.setText(getResources().getString(R.string._surface_wave_free_text));
        surfaceWaveFreeCard.setIcon(getResources().getDrawable(R.drawable.surface_wave_free));
        surfaceWaveFreeCard.setOnClickListener(p -> {
            openSurfaceWaveFree(p);
        });
        surfaceWaveFreeCard.setIconSize();
        surfaceWaveFreeCard.setLabelSize();




        // кнопка выхода

        AnimatedButton buttonExit = findViewById(R.id.button_exit);
        // Exiting opens the live wallpaper picker and then finishes the activity.
        buttonExit.setOnClickListener(p -> {
            onExitClicked(p);
        });
    }

    /**
     * The card click handlers ignore their View argument; each maps to one fixed package suffix
     * for openMarketPage.
     */
    private void openDancingShapes(View v) {
        openMarketPage("dancingshapes");
    }

    private void openDancingShapesFree(View v) {
        openMarketPage("dancingshapesfree");
    }

    private void openMagicDistortion(View v) {

        openMarketPage("magicdistortion");
    }

    private void openMagicDistortionFree(View v) {

        openMarketPage("magicdistortionfree");
    }

    private void openColorfulWave(View v) {

        openMarketPage("colorfulwave");
    }

    private void openColorfulWaveFree(View v) {

        openMarketPage("colorfulwavefree");
    }

    private void openSurfaceWave(View v) {

        openMarketPage("surfacewave");
    }

    private void openSurfaceWaveFree(View v) {

        openMarketPage("surfacewavefree");
    }

    @Override
    protected void onDestroy() {
        // Detaches the preview view from the card before the activity is torn down. The thread
        // kept from the latest onPause, if there was one, is interrupted.
        frame.removeAllViews();
        if (renderThread != null) {
            renderThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Posting defers the view pause to a later main-thread message, so it runs after onPause
        // returns and after startRenderThread below.
        new Handler(getMainLooper()).post( () -> { pauseGlView(); } );
        super.onPause();
        // A new thread is obtained on every pause; only the latest reference is kept for onDestroy
        // to interrupt.
        renderThread = renderer.startRenderThread();
    }

    @Override
    protected void onResume() {
        // Resume is posted the same way. Camera movement is switched on again when the saved mode
        // is 2; other modes leave the renderer unchanged.
        new Handler(getMainLooper()).post( () -> { resumeGlView(); } );
        if (AppState.cameraMove == 2) renderer.enableCameraMove();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



}
