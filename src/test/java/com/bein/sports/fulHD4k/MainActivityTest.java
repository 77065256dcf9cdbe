/*
 * Checks that the launcher opens with its navigation drawer open on the start side, and that the
 * module list holds eight entries, with News first and Forum at position 6, the row ForumTesting
 * clicks.
 */
package com.bein.sports.fulHD4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsTheShippedModules() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            DrawerLayout drawer = c.get().findViewById(R.id.drawer_layout);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            ListAdapter modules = ((ListView) c.get().findViewById(R.id.module_list)).getAdapter();
            assertEquals(8, modules.getCount());
            assertEquals("News", modules.getItem(0));
            assertEquals("Forum", modules.getItem(6));
        }
    }
}
