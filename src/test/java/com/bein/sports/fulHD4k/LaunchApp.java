/*
 * Launches whichever activity the package's launcher intent names, against the test server, and
 * reports what it shows. It draws the window's decor view into a PNG, prints each shown non-empty
 * text, then prints the texts of every dialog still showing. NATIVE graphics mode makes the drawn
 * bitmap hold real pixels.
 */
package com.bein.sports.fulHD4k;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test (no *Test name, so surefire skips it): RunApp runs it to start the stand-in server and
 * the launcher activity, print the visible texts and write a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        standin.StandInServer server = TestSupport.startServer();
        Context ctx = RuntimeEnvironment.getApplication();
        // The launcher activity is read from the package manager, not named in code. asSubclass
        // throws if the named class is not an Activity.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup()) {
            // Idling the main looper runs pending posted work before the view is measured for the
            // bitmap.
            shadowOf(Looper.getMainLooper()).idle();
            View root = c.get().getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // The path comes from the "screenshot" system property, with
            // target/screenshots/launch.png as the default; missing parent directories are
            // created.
            File png = new File(System.getProperty("screenshot", "target/screenshots/launch.png"));
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("activity: " + cls.getName() + "  screenshot: " + png.getAbsolutePath());
            printTexts("", root);
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) printTexts("[dialog] ", d.getWindow().getDecorView());
            }
        } finally {
            // The server is stopped even when launching, drawing or writing throws.
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first. A view that is not shown cuts off its whole subtree, and
     * every printed line starts with the prefix.
     */
    private static void printTexts(String prefix, View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(prefix + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(prefix, g.getChildAt(i));
        }
    }
}
