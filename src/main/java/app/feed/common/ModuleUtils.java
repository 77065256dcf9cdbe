package app.feed.common;

import android.content.Context;

public final class ModuleUtils {
    private ModuleUtils() {
    }

    /** The title a module's list shows: its name as the app data gives it. */
    public static String getDisplayName(Context context, String moduleName) {
        return moduleName;
    }
}
