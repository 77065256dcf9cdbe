package app.core.util;

import android.util.Log;

/** Writes caught errors and debug notes to the log; nothing is rethrown. */
public final class ErrorLogger {
    private static final String TAG = "App";

    private ErrorLogger() {
    }

    public static void log(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
