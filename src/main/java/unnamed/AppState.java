package unnamed;

import android.graphics.Bitmap;

/**
 * Settings and images shared by the settings screen, its preview renderer and the wallpaper.
 */
public class AppState {

    public static int quality;
    public static int symmetry;
    public static int brightness;
    public static int speed;
    public static int cameraMove;
    public static int distance;
    public static boolean vbo;

    public static Bitmap emptyBitmap;
    public static Bitmap spectrum1Bitmap;
    public static Bitmap spectrum2Bitmap;
}
