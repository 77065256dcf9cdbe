package app.core.util;

import android.graphics.Color;

/** Colour strings of the theme ("#RRGGBB" or "#AARRGGBB") turned into colour ints. */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /** The readable foreground for a background colour: white on dark backgrounds, black on light ones. */
    public static int getForegroundColor(String background) {
        int c = parseColor(background);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
