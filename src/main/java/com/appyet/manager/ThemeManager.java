/*
 * Gives screens one place to read the shared MetadataTheme, its dark flag and its colours.
 */
package com.appyet.manager;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

public class ThemeManager {
    private final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    /** Gives a snackbar's action the theme's accent colour. */
    public void styleSnackbar(Snackbar snackbar) {
        // The colour string is parsed on every call, so a change to the theme object shows in
        // later snackbars.
        snackbar.setActionTextColor(ColorUtils.parseColor(theme.FloatActionButtonBgColor));
    }
}
