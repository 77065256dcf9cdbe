package com.bein.sports.fulHD4k;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import app.forum.topic.ForumTopicFragment;

import standin.StandInServer;

/**
 * Base of the forum tests: the stand-in server for each test, signing in to the forum module (7),
 * and the forum module's screen as the launcher opens it, with its tabs and lists.
 */
public abstract class ForumTesting {
    static final long FORUM = 7;
    StandInServer server;
    ApplicationContext app;
    ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void signIn(String userName, String password) throws Exception {
        app.forumStore.getForumInfo(FORUM);
        app.forumStore.login(userName, password);
        app.forumStore.loadCurrentUser(FORUM);
    }

    /** Stores an account, as sign-in does; the forum screens sign in with it when they load. */
    void storeAccount(String userName, String password) {
        app.settings.setForumUserName(app.forumStore.getForumInfo(FORUM), userName);
        app.settings.setForumPassword(app.forumStore.getForumInfo(FORUM), password);
    }

    /** The launcher, with the Forum module (the drawer's 7th row) opened on the given tab. */
    MainActivity openForum(int tab) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ListView) main.findViewById(R.id.module_list)).performItemClick(null, 6, 0);
        shadowOf(Looper.getMainLooper()).idle();
        openTab(main, tab);
        return main;
    }

    static void openTab(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.home_tab_pager_tab)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab's screen inside the module's screen. */
    static Fragment tabScreen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment")
                .getChildFragmentManager().findFragmentById(R.id.forum_module_frame);
    }

    /** The fragment of class cls in a frame of host's view, once its view is up. */
    static <T extends Fragment> T waitFor(Fragment host, int frameId, Class<T> cls) {
        TestSupport.waitUntil(() -> cls.isInstance(host.getChildFragmentManager().findFragmentById(frameId))
                && host.getChildFragmentManager().findFragmentById(frameId).getView() != null);
        return cls.cast(host.getChildFragmentManager().findFragmentById(frameId));
    }

    /** A topic list once it shows rows. */
    static ForumTopicFragment loaded(ForumTopicFragment list) {
        TestSupport.waitUntil(() -> list.adapter != null && list.adapter.getCount() > 0);
        return list;
    }

    /** Chooses a context-menu item on the row at list position (header included). */
    static void contextMenu(MainActivity main, ForumTopicFragment list, int position, int itemId) {
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** The list a plain forum screen shows once its data came. */
    static ListView plainList(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        TestSupport.waitUntil(() -> content.getChildAt(0) instanceof ListView && ((ListView) content.getChildAt(0)).getAdapter() != null);
        return (ListView) content.getChildAt(0);
    }

    /** A finger taps the list's last row (the loading footer while more pages are expected). */
    static void tapLastRow(Activity screen, ListView list) {
        View row = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
