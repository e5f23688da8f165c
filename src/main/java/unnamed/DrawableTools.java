/*
 * Makes a grey twin of a drawable: a new instance from its constant state, mutated so the filter
 * stays off the original, with saturation 0 and the same bounds.
 */
package unnamed;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Helpers for drawables.
 */
public class DrawableTools {

    // A grey copy; the original stays in colour.
    public static Drawable toGray(Drawable drawable) {
        Drawable gray = drawable.getConstantState().newDrawable().mutate();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        gray.setColorFilter(new ColorMatrixColorFilter(matrix));
        gray.setBounds(drawable.getBounds());
        return gray;
    }
}
