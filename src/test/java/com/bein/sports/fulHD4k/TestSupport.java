package com.bein.sports.fulHD4k;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helpers: the stand-in server on a free port, and waiting on background work. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stand-in server and points the app's "server_url" setting at it. */
    public static StandInServer startServer() throws IOException {
        StandInServer server = new StandInServer(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.getUrl()).commit();
        return server;
    }

    /** The Back key, pressed and let go. */
    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Runs the main looper until done holds; fails after 20 s. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour a menu item's icon is drawn in: its first opaque pixel (the test needs native graphics). */
    public static int iconColor(MenuItem item) {
        Bitmap drawn = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        item.getIcon().setBounds(0, 0, 24, 24);
        item.getIcon().draw(new Canvas(drawn));
        for (int i = 0; i < 24 * 24; i++) {
            if (Color.alpha(drawn.getPixel(i % 24, i / 24)) == 255) return drawn.getPixel(i % 24, i / 24);
        }
        throw new AssertionError("the icon draws nothing");
    }
}
