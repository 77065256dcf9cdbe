package app.feed.data;

import android.app.Activity;

import com.appyet.context.ApplicationContext;
import com.bein.sports.fulHD4k.R;

import app.core.util.ColorUtils;

public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** Gives the main screen's toolbar the theme's action bar colour again (after a configuration change). */
    public static void apply(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        activity.findViewById(R.id.toolbar).setBackgroundColor(ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
    }
}
