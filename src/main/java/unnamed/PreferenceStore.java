package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Integer settings stored in the app's SharedPreferences under integer keys: 0 quality,
 * 1 symmetry, 2 brightness, 3 speed, 4 camera move, 5 vbo, 6 distance.
 */
public class PreferenceStore {

    // Values read before anything is stored; each is one that the screen can show.
    private static final int[] DEFAULTS = {1, 6, 80, 50, 2, 1, 100};

    private final SharedPreferences preferences;

    private PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PreferenceStore create(Context context) {
        return new PreferenceStore(context.getSharedPreferences("settings", Context.MODE_PRIVATE));
    }

    public void write(int key, int value) {
        preferences.edit().putInt(String.valueOf(key), value).apply();
    }

    public int read(int key) {
        return preferences.getInt(String.valueOf(key), DEFAULTS[key]);
    }
}
