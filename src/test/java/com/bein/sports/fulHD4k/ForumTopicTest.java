/*
 * Robolectric tests of the forum module's topic lists, driven through the launcher screen that
 * ForumTesting opens against the test server's canned forum data. Each test picks a tab, waits
 * with waitFor and loaded until a ForumTopicFragment shows rows, then checks titles, paging,
 * refresh, subscribing, sharing, new topics, search or a failed load. browse looks up the
 * ForumBrowseFragment afresh on every call, so nested forums are walked one name at a time.
 * Screens that a list starts (thread, new topic, search) only have their intents recorded by
 * Robolectric, so the tests build those activities themselves from the recorded intents.
 */
package com.bein.sports.fulHD4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumThreadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumSummary;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumTopicFragment;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicTest extends ForumTesting {
    /**
     * Tab indices passed to openForum and openTab, in the order the module's TabLayout holds its
     * tabs.
     */
    private static final int FORUMS = 0, UNREAD = 1, TIMELINE = 2, SUBSCRIBED = 3;

    /** The rows' titles (forum rows by name). */
    private static List<String> titles(ForumTopicFragment list) {
        // Forum rows keep their name in forumName rather than in title, so the row type decides
        // which field is read. The list follows adapter order, which excludes the list's header
        // row.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            ForumListItem item = list.adapter.getItem(i);
            titles.add(item.type == ForumListItem.ListItemType.Forum ? item.forumName : item.title);
        }
        return titles;
    }

    /** Opens the named forum of the browse list in frame forum_browse_root_frame of host. */
    private static void browse(Fragment host, String forumName) {
        // The browse fragment's root view is the ListView itself. Its adapter is only set once the
        // forum list has loaded, so the loop waits for it before reading any rows.
        ListView forums = (ListView) waitFor(host, R.id.forum_browse_root_frame, ForumBrowseFragment.class).getView();
        TestSupport.waitUntil(() -> forums.getAdapter() != null);
        for (int i = 0; i < forums.getCount(); i++) {
            // Rows are ForumSummary objects, and the first whose forumName matches exactly is
            // clicked, with no view and id 0.
            if (((ForumSummary) forums.getAdapter().getItem(i)).forumName.equals(forumName)) {
                forums.performItemClick(null, i, 0);
                return;
            }
        }
        // Reached only when no row matches, which fails the test and names the missing forum.
        throw new AssertionError("no forum " + forumName);
    }

    /** The Forums tab's Football, Premier League: its topics once loaded. */
    private static ForumTopicFragment premierLeague(MainActivity main) {
        Fragment host = tabScreen(main);
        // Football's sub-forums show in the same browse frame. Clicking Premier League then puts
        // its topics in forum_topic_root_frame.
        browse(host, "Football");
        browse(host, "Premier League");
        return loaded(waitFor(host, R.id.forum_topic_root_frame, ForumTopicFragment.class));
    }

    /** Scrolls the list to its end until it holds count topics. */
    private static void scrollToEnd(ForumTopicFragment topics, int count) {
        // Selecting the last position brings the loading footer into view. The wait passes only
        // when the adapter holds exactly count rows, and fails after 20 s otherwise.
        topics.listView.setSelection(topics.listView.getCount() - 1);
        TestSupport.waitUntil(() -> topics.adapter.getCount() == count);
    }

    private static ForumTopicFragment tabList(MainActivity main) {
        // The Unread, Timeline and Subscribed tabs put their topic list straight into
        // forum_browse_root_frame, so no browsing is needed.
        return loaded(waitFor(tabScreen(main), R.id.forum_browse_root_frame, ForumTopicFragment.class));
    }

    @Test
    public void browsingIntoASubForumOpensALeafsTopicsAndATopicsPosts() {
        MainActivity main = openForum(FORUMS);
        Fragment host = tabScreen(main);
        // Three levels down to Rumours, whose two topics load in the topic frame.
        browse(host, "Football");
        browse(host, "Transfers");
        browse(host, "Rumours");
        ForumTopicFragment topics = loaded(waitFor(host, R.id.forum_topic_root_frame, ForumTopicFragment.class));
        assertEquals(List.of("Striker swap in January", "Coach on the move"), titles(topics));

        // List position 1 is adapter row 0, because the header takes position 0. The click only
        // records the thread activity's intent, which carries the topic id t27.
        topics.listView.performItemClick(null, 1, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("t27", opened.getStringExtra("ARG_TOPIC_ID"));
        // The recorded intent is built into a real ForumThreadActivity, which takes the topic's
        // title and lists its two posts.
        Activity thread = Robolectric.buildActivity(ForumThreadActivity.class, opened).setup().get();
        assertEquals("Striker swap in January", thread.getTitle());
        assertEquals(2, plainList(thread).getCount());
    }

    @Test
    public void browseShowsAnnouncementsAndStickiesFirstAndPagesToTheEnd() {
        MainActivity main = openForum(FORUMS);
        ForumTopicFragment topics = premierLeague(main);
        // The first four rows must be the announcement and the stickies, ahead of the ordinary
        // topics.
        assertEquals(List.of("New season schedule", "Forum rules", "Match thread index", "Weather and pitches"),
                titles(topics).subList(0, 4));
        // The first load gives 23 rows and leaves hasMore set. One more page brings the count to
        // 26, clears hasMore and removes the footer.
        assertEquals(23, topics.adapter.getCount());
        assertTrue(topics.hasMore);
        scrollToEnd(topics, 26);
        assertEquals("Opening day thoughts", titles(topics).get(25));
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());
    }

    @Test
    public void afterARefreshTheListPagesAgain() {
        MainActivity main = openForum(FORUMS);
        ForumTopicFragment topics = premierLeague(main);
        scrollToEnd(topics, 26);
        // Refresh must drop the later page: the list returns to 23 rows with the footer back, and
        // scrolling has to load the rest again.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        TestSupport.waitUntil(() -> topics.adapter.getCount() == 23 && topics.listView.getFooterViewsCount() == 1);
        scrollToEnd(topics, 26);
    }

    @Test
    public void aFailedLaterPageKeepsTheRowsAndTheNextScrollLoadsIt() throws Exception {
        MainActivity main = openForum(FORUMS);
        ForumTopicFragment topics = premierLeague(main);
        // With the server stopped, the next-page request fails. The toast signals the failure, and
        // the list must stay visible with its rows.
        server.stop();
        topics.listView.setSelection(topics.listView.getCount() - 1);
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, topics.listView.getVisibility());
        // Tapping the footer must not open a thread, so no started activity may be recorded.
        tapLastRow(main, topics.listView);   // the loading footer
        assertNull(shadowOf(main).getNextStartedActivity());
        // A new server on a fresh port is started and server_url is repointed at it. Assigning the
        // field lets @After stop this server, and the next scroll must retry the page and reach 26
        // rows.
        server = TestSupport.startServer();
        scrollToEnd(topics, 26);
    }

    @Test
    public void unreadAndTimelineListTheirTopics() {
        // The stored account lets these tabs sign in when they load. Unread must list exactly
        // three topics; only Timeline's first three rows are checked.
        storeAccount("alice", "wonderland");
        MainActivity main = openForum(UNREAD);
        assertEquals(List.of("Striker swap in January", "Away days", "Referee decisions"), titles(tabList(main)));
        openTab(main, TIMELINE);
        assertEquals(List.of("Holiday pictures", "Striker swap in January", "Coach on the move"),
                titles(tabList(main)).subList(0, 3));
    }

    @Test
    public void aTopicSubscribedToShowsInSubscribedAfterTheSubscribedForums() {
        storeAccount("alice", "wonderland");
        MainActivity main = openForum(TIMELINE);
        ForumTopicFragment timeline = tabList(main);
        contextMenu(main, timeline, 1, R.id.menu_toggle_subscribe);   // position 1: the first row, "Holiday pictures"
        // Subscribing updates the row's item in place, which is checked on adapter row 0.
        TestSupport.waitUntil(() -> timeline.adapter.getItem(0).isSubscribed);
        openTab(main, SUBSCRIBED);
        // Subscribed lists the subscribed forum Off topic first, then the subscribed topics,
        // including the one just added.
        assertEquals(List.of("Off topic", "Holiday pictures", "Best goal of the week"), titles(tabList(main)));
    }

    @Test
    public void leavingBeforeAFailingSubscribeReturnsEndsQuietly() throws Exception {
        storeAccount("alice", "wonderland");
        MainActivity main = openForum(TIMELINE);
        ForumTopicFragment timeline = tabList(main);
        ForumListItem first = timeline.adapter.getItem(0);
        // The list has already loaded from the test server; only then is server_url pointed at a
        // bare socket that accepts but never answers, so the subscribe request stays pending. With
        // the 20 s timeout, accept throws if no request arrives.
        try (ServerSocket slow = new ServerSocket(0)) {
            slow.setSoTimeout(20000);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://localhost:" + slow.getLocalPort()).commit();
            contextMenu(main, timeline, 1, R.id.menu_toggle_subscribe);
            Socket request = slow.accept();   // held until the screen is gone
            // Back, then pause, stop and destroy, tear the screen down while the request is still
            // open.
            TestSupport.pressBack(main);
            controller.pause().stop().destroy();
            // Closing the socket ends the pending request after the screen is gone. The wait then
            // requires that item to end up not subscribed.
            request.close();
        }
        TestSupport.waitUntil(() -> !first.isSubscribed);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAWhiteBarTheMenuIconsAreGrey() {
        // The theme's bar colour is set to white before the screen is built. The search icon's
        // first opaque pixel must then be grey600, which needs NATIVE graphics mode to produce
        // real pixels.
        app.themeManager.getTheme().ActionBarBgColor = "#FFFFFF";
        MainActivity main = openForum(TIMELINE);
        assertEquals(app.getColor(R.color.grey600), TestSupport.iconColor(tabList(main).searchMenuItem));
    }

    @Test
    public void shareSendsTheTitleAndTheTopicsAddress() {
        MainActivity main = openForum(TIMELINE);
        // Position 2 is adapter row 1 on Timeline, "Striker swap in January". The started intent
        // wraps the send intent in EXTRA_INTENT, as a chooser does, and the text is the title, a
        // blank line and the topic's address on the server.
        contextMenu(main, tabList(main), 2, R.id.menu_share);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Striker swap in January\n\n" + server.getUrl() + "/forum/topic?t=t27",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aNewTopicShowsAfterTheListReloads() {
        storeAccount("alice", "wonderland");
        MainActivity main = openForum(FORUMS);
        Fragment host = tabScreen(main);
        // Off topic has the id f5 and two topics before the post. The new-thread menu starts the
        // form for a result, carrying that forum id.
        browse(host, "Off topic");
        ForumTopicFragment topics = loaded(waitFor(host, R.id.forum_topic_root_frame, ForumTopicFragment.class));
        shadowOf(main).clickMenuItem(R.id.menu_new_thread);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("f5", started.getStringExtra("ARG_FORUM_ID"));
        Activity form = Robolectric.buildActivity(ForumNewTopicActivity.class, started).setup().get();
        ((TextView) form.findViewById(R.id.forum_title)).setText("Best chips in town");
        ((TextView) form.findViewById(R.id.forum_text)).setText("Near the ground, please.");
        // Submitting finishes the form. Robolectric does not deliver its result, so the result
        // code is handed back to main by hand.
        form.findViewById(R.id.forum_submit).performClick();
        TestSupport.waitUntil(form::isFinishing);
        shadowOf(main).receiveResult(started, shadowOf(form).getResultCode(), null);
        // The reload that follows the result brings three rows, with the new topic first.
        TestSupport.waitUntil(() -> topics.adapter.getCount() == 3);
        assertEquals("Best chips in town", titles(topics).get(0));
    }

    @Test
    public void aForumOpenedFromSubscribedAloneAnswersTheMenusUntilBack() {
        storeAccount("alice", "wonderland");
        MainActivity main = openForum(SUBSCRIBED);
        ForumTopicFragment subscribed = tabList(main);
        subscribed.listView.performItemClick(null, 1, 0);   // the subscribed forum "Off topic"
        ForumTopicFragment forum = loaded(waitFor(tabScreen(main), R.id.forum_topic_root_frame, ForumTopicFragment.class));
        // After the lifecycle is replayed, only the opened forum may answer the new-thread menu;
        // the check below expects exactly one recorded start.
        controller.pause().resume();   // as after another screen
        shadowOf(main).clickMenuItem(R.id.menu_new_thread);
        assertEquals("f5", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("ARG_FORUM_ID"));
        // A second recorded start would mean the Subscribed list under the forum answered the menu
        // as well.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Sharing the forum's first row shows that the context menu reaches the forum's list, not
        // Subscribed.
        contextMenu(main, forum, 1, R.id.menu_share);
        assertTrue(sharedText(main).startsWith(titles(forum).get(0) + "\n"));

        // After Back the Subscribed list answers again, and its position 2 is "Best goal of the
        // week".
        TestSupport.pressBack(main);
        contextMenu(main, subscribed, 2, R.id.menu_share);
        assertTrue(sharedText(main).startsWith("Best goal of the week\n"));
    }

    private static String sharedText(MainActivity main) {
        // Takes the next recorded start, unwraps the send intent from its EXTRA_INTENT and returns
        // that intent's text.
        return shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void searchOpensTheTopicsWhoseTextMatches() {
        MainActivity main = openForum(TIMELINE);
        // Submitting the query starts ForumSearchActivity through the application, so the start is
        // recorded on the app's shadow rather than main's.
        tabList(main).searchView.setQuery("rumour", true);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        // The results screen hosts its list in android.R.id.content. Only the topic whose text
        // matches "rumour" comes back.
        ForumTopicFragment list = loaded((ForumTopicFragment) results.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertEquals(List.of("Striker swap in January"), titles(list));
    }

    @Test
    public void aFailedLoadShowsTheError() {
        // The server is stopped before the screen opens, so the first load fails. The list must
        // then show its empty view and the standard error toast.
        server.stop();
        MainActivity main = openForum(TIMELINE);
        ForumTopicFragment list = waitFor(tabScreen(main), R.id.forum_browse_root_frame, ForumTopicFragment.class);
        TestSupport.waitUntil(() -> list.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }
}
