package app.core.common;

import android.graphics.Color;

/** Colour arithmetic for derived shades, such as a button's pressed colour. */
public final class ColorBlender {
    private ColorBlender() {
    }

    /** Moves each channel of color towards black by ratio (0 keeps it, 1 gives black); alpha stays. */
    public static int blendColor(int color, double ratio) {
        double keep = 1.0 - ratio;
        return Color.argb(Color.alpha(color), (int) Math.round(Color.red(color) * keep),
                (int) Math.round(Color.green(color) * keep), (int) Math.round(Color.blue(color) * keep));
    }
}
