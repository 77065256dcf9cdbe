/*
 * Runs LaunchApp through JUnitCore outside Maven's test phase. It prints each failure's trace and
 * exits with 0 on success or 1 otherwise.
 */
package com.bein.sports.fulHD4k;

import java.io.File;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app on Robolectric outside surefire: java ... RunApp, or mvn -q exec:java. */
public class RunApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Unless a dependency directory is given, Robolectric runs offline from the android-all
        // jar in the local Maven repository, which is maven.repo.local or ~/.m2/repository.
        if (System.getProperty("robolectric.dependency.dir") == null) {
            String repo = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
            System.setProperty("robolectric.offline", "true");
            System.setProperty("robolectric.dependency.dir",
                    new File(repo, "org/robolectric/android-all/15-robolectric-14663667-2").getPath());
        }
        Result r = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
