/*
 * Robolectric tests that drive MainActivity's feed item lists end to end: each test syncs the
 * feeds from a server started before it, launches the activity, opens a module and checks the
 * adapter's titles, the laid-out rows, the dialogs and the database. Loading, syncing and database
 * writes finish off the main thread, so most checks poll with TestSupport.waitUntil instead of
 * asserting at once. Helpers find the resumed list fragment through nested fragment managers, lay
 * out rows by hand and work the menus, sheets, dialogs and snackbars. The server and the activity
 * controller are owned by one test and closed after it.
 */
package com.bein.sports.fulHD4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.ArticleActivity;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.feed.core.ArticleTypes.ListType;
import app.feed.list.FeedItemListFragment;
import app.feed.list.LayoutPickerDialog;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    private StandInServer server;
    private ApplicationContext app;
    /**
     * Stays null if a test fails before any activity is built, hence the check in stop().
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        server = TestSupport.startServer();
        FeedTestSupport.validateNetwork();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        // Closes the activity before the server stops, so its work ends first.
        if (controller != null) controller.close();
        server.stop();
    }

    private void sync() {
        app.feedManager.syncAll(true);
        // Polls until the sync state is back to 0, which these tests take as the end of the sync.
        TestSupport.waitUntil(() -> app.getSyncState() == 0);
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The item list on screen, of that type and module, once its load is done. */
    private FeedItemListFragment shownList(ListType type, Long moduleId) {
        // A list counts as shown once it is resumed, has the wanted type and module, has an
        // adapter and has no load running. Objects.equals matches the null moduleId of the All and
        // Search lists.
        TestSupport.waitUntil(() -> {
            FeedItemListFragment list = find(controller.get().getSupportFragmentManager());
            return list != null && list.listType == type && Objects.equals(list.moduleId, moduleId)
                    && list.adapter != null && list.loadTask == null;
        });
        // Looked up again because the wait gives back only a boolean.
        return find(controller.get().getSupportFragmentManager());
    }

    private FeedItemListFragment open(String type, long moduleId, String guid) {
        controller.get().openModule(type, moduleId, guid, false, false);
        // A "Feed" module shows a Module list. Other module types map to the ListType constant of
        // the same name, for example "Media" to ListType.Media. A type that is not in the enum
        // makes valueOf throw.
        return shownList(type.equals("Feed") ? ListType.Module : ListType.valueOf(type), moduleId);
    }

    /** The row at the adapter position, laid out. */
    private static View row(FeedItemListFragment list, int position) {
        RecyclerView rv = list.recyclerView;
        rv.scrollToPosition(position);
        // scrollToPosition takes effect only at the next layout, so the view is measured and laid
        // out here at a fixed 480 by 1600. A position that is still not bound gives a null holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(FeedItemListFragment list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Long-clicks the row and taps the item sheet's entry. */
    private static void itemAction(FeedItemListFragment list, int position, String entry) {
        row(list, position).performLongClick();
        // performClick returns true only when a click listener ran, so the assertion, with the
        // entry as its message, fails on an entry that has no handler. The idle then runs the work
        // that the click posted.
        assertTrue(entry, findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView findText(View v, String text) {
        // Depth-first search that returns the first TextView whose text equals the string.
        // contentEquals also compares styled text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void menu(int id) {
        // The shadow fires the menu item as if it were tapped, and the idle lets the posted work
        // run.
        shadowOf(controller.get()).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirmSweetAlert() {
        // Presses the confirm button of the newest SweetAlert dialog.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    private static void choose(int index) {
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The view is null; the index serves as both the position and the id.
        choices.performItemClick(null, index, index);
    }

    private void undo() {
        // The snackbar appears only after asynchronous work, so the test waits for its action view
        // to exist.
        TestSupport.waitUntil(() -> controller.get().findViewById(com.google.android.material.R.id.snackbar_action) != null);
        controller.get().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    private void waitForReload(FeedItemListFragment list) {
        // Moving the main looper clock 600 ms runs any delayed reload posted there. The test then
        // waits until that load has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.waitUntil(() -> list.loadTask == null);
    }

    private static FeedItemListFragment find(FragmentManager fm) {
        FeedItemListFragment found = null;
        for (Fragment f : fm.getFragments()) {
            // Later matches overwrite earlier ones, so a resumed list in a child fragment wins
            // over one in its parent. The result is null when no list is resumed.
            if (f instanceof FeedItemListFragment && f.isResumed()) found = (FeedItemListFragment) f;
            FeedItemListFragment child = find(f.getChildFragmentManager());
            if (child != null) found = child;
        }
        return found;
    }

    private static List<String> titles(FeedItemListFragment list) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) {
            // Rows that hold no item, such as the header at position 0 and ad slots, are null in
            // the adapter and are skipped.
            if (item != null) titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void homeShowsTheFirstPageOfAllItemsAndLoadsMore() {
        sync();
        launch();
        FeedItemListFragment list = shownList(ListType.All, null);
        List<String> titles = titles(list);
        // The first page holds 50 items, with the header at position 0.
        assertEquals(50, titles.size());
        assertEquals("Science 1 comets", titles.get(0));
        assertEquals(null, list.adapter.getItem(0));
        // Reaching the last row starts the next page, which brings the total to 62 items.
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.waitUntil(() -> titles(list).size() == 62);
        assertEquals("News 55 match", titles(list).get(61));
    }

    @Test
    public void eachModuleOpensItsList() {
        sync();
        MainActivity activity = launch();
        // Stars the second Tech item, "Tech 2 phones", so that the starred query module lists it.
        app.feedDao.setStar(app.feedDao.getModuleItems(2L, 10, 0).get(1).getFeedItemId(), true);
        assertEquals(50, titles(open("Feed", 1L, "mod-news")).size());
        assertEquals("News", activity.getTitle());
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), titles(open("Media", 4L, "mod-podcasts")));
        assertEquals(Arrays.asList("Science 1 comets", "Science 2 cells", "Tech 1 chips", "Tech 2 phones", "Tech 3 derby stats"),
                titles(open("FeedGroup", 5L, "mod-headlines")));
        FeedItemListFragment starred = open("FeedQuery", 6L, "mod-starred");
        assertEquals(Arrays.asList("Tech 2 phones"), titles(starred));
        // Row 1 is the first item because row 0 is the header. The info text begins with the
        // feed's title, before " · ".
        assertEquals("Tech Log", rowText(starred, 1, R.id.feed_item_info).split(" · ")[0]);
        assertEquals("Starred", rowText(starred, 1, R.id.feed_item_state));
    }

    @Test
    public void openingAnItemShowsTheArticle() {
        sync();
        MainActivity activity = launch();
        row(open("Feed", 2L, "mod-tech"), 1).performClick();
        // Robolectric only records the started activity, so the article screen is built from the
        // recorded intent.
        Intent article = shadowOf(activity).getNextStartedActivity();
        try (ActivityController<ArticleActivity> c = Robolectric.buildActivity(ArticleActivity.class, article).setup()) {
            assertEquals("Tech 1 chips", c.get().getTitle());
            assertNotNull(findText(c.get().getWindow().getDecorView(), "New chips ship."));
        }
    }

    @Test
    public void searchOpensTheResultsAndKeepsTheQueryAsSuggestion() {
        sync();
        MainActivity activity = launch();
        FeedItemListFragment home = shownList(ListType.All, null);
        // true submits the query as well as setting it.
        home.searchView.setQuery("derby", true);
        FeedItemListFragment results = shownList(ListType.Search, null);
        assertFalse("no module, no layout to switch", shadowOf(activity).getOptionsMenu().findItem(R.id.menu_layout).isVisible());
        assertEquals(Arrays.asList("Tech 3 derby stats", "News 10 derby", "News 20 derby", "News 30 derby", "News 40 derby", "News 50 derby"),
                titles(results));
        assertEquals("derby", activity.getTitle());
        // The recent-query provider of the app's package. The test waits until its newest row is
        // "derby".
        Uri suggestions = Uri.parse("content://" + app.getPackageName() + ".suggestion.provider/suggestions");
        TestSupport.waitUntil(() -> {
            try (Cursor c = app.getContentResolver().query(suggestions, null, null, null, null)) {
                return c.moveToFirst() && "derby".equals(c.getString(c.getColumnIndexOrThrow("query")));
            }
        });
    }

    @Test
    public void systemSearchRunsOnTheShownList() {
        sync();
        launch();
        shownList(ListType.All, null);
        // Delivers the search intent to the activity that is already running.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "comets"));
        assertEquals(Arrays.asList("Science 1 comets"), titles(shownList(ListType.Search, null)));
    }

    @Test
    public void previewFetchesTheLinkLiveAndStoresNothing() {
        String link = server.getUrl() + "/feeds/tech.atom";
        // An ACTION_VIEW intent for a feed link opens a Preview list with moduleId 0. No sync runs
        // in this test.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        FeedItemListFragment preview = shownList(ListType.Preview, 0L);
        assertEquals(Arrays.asList("Tech 1 chips", "Tech 2 phones", "Tech 3 derby stats"), titles(preview));
        assertEquals(link, controller.get().getTitle());
        // The database stays empty, which shows that the preview fetched the feed without storing
        // it.
        assertEquals(0, app.feedDao.getAllItems(100, 0).size());
    }

    @Test
    public void previewRowsKeepTheirOwnStateAfterAPause() {
        sync();
        // Every stored item is starred, so any star shown in the preview after the refresh would
        // come from the stored rows.
        for (FeedItem stored : app.feedDao.getAllItems(100, 0)) app.feedDao.setStar(stored.getFeedItemId(), true);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(server.getUrl() + "/feeds/tech.atom"))).setup();
        FeedItemListFragment preview = shownList(ListType.Preview, 0L);
        controller.pause().resume();   // as after reading an article
        TestSupport.waitUntil(() -> preview.refreshItemsTask == null);
        for (FeedItem item : preview.adapter.getItems()) assertFalse(item != null && item.getIsStar());
    }

    @Test
    public void downloadListShowsTheDownloadedItems() {
        sync();
        FeedItem episode = app.feedDao.getModuleItems(4L, 10, 0).get(1);
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        // Runs a real download of Episode 2's media and waits for it to complete.
        tracker.download(null, episode.getFeedItemId().toString(), episode.getTitle(), episode.getMediaUrl(), "mp4", null);
        TestSupport.waitUntil(() -> tracker.getDownloads().containsKey(episode.getMediaUrl())
                && tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_COMPLETED);
        launch();
        FeedItemListFragment downloads = open("Download", 8L, "mod-downloads");
        assertEquals(Arrays.asList("Episode 2"), titles(downloads));
        // Waits past one run of the periodic row-state update, which sets the row's Downloaded
        // label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Downloaded", rowText(downloads, 1, R.id.feed_item_state));
    }

    @Test
    public void itemSheetStarsReadsAndDeletesWithUndo() {
        sync();
        launch();
        FeedItemListFragment news = open("Feed", 1L, "mod-news");
        FeedItem first = news.adapter.getItem(1);
        itemAction(news, 1, "Star / unstar");
        TestSupport.waitUntil(() -> "Starred".equals(rowText(news, 1, R.id.feed_item_state)));
        assertTrue(app.feedDao.fetchItems(Arrays.asList(first)).get(0).getIsStar());
        itemAction(news, 1, "Read / unread");
        // A read row's title takes the theme_light_footer colour.
        int grey = app.getResources().getColor(R.color.theme_light_footer, null);
        TestSupport.waitUntil(() -> ((TextView) row(news, 1).findViewById(R.id.feed_item_title)).getCurrentTextColor() == grey);
        assertTrue(app.feedDao.fetchItems(Arrays.asList(first)).get(0).getIsRead());

        itemAction(news, 1, "Delete");
        // Deleting hides the row at once and sets the item's deleted flag in the database.
        TestSupport.waitUntil(() -> !titles(news).contains("News 1 match"));
        assertTrue(app.feedDao.fetchItems(Arrays.asList(first)).get(0).getIsDeleted());
        undo();
        // Undo restores the item only after the list reloads.
        waitForReload(news);
        TestSupport.waitUntil(() -> titles(news).contains("News 1 match"));
    }

    @Test
    public void itemSheetDownloadsPausesResumesAndDeletesMediaAndTogglesPlayed() throws Exception {
        sync();
        launch();
        FeedItemListFragment podcasts = open("Media", 4L, "mod-podcasts");
        // rows: the header, Episode 1, an ad slot, Episode 2
        itemAction(podcasts, 3, "Played / not played");
        FeedItem second = podcasts.adapter.getItem(3);
        TestSupport.waitUntil(() -> app.feedDao.fetchItems(Arrays.asList(second)).get(0).getIsRead());
        // Marking the item played also sets its stored enclosure position to 1.
        assertEquals(Integer.valueOf(1), app.feedDao.fetchItems(Arrays.asList(second)).get(0).getEnclosureCurrentPosition());

        HttpServer slow = FeedTestSupport.slowMediaServer();
        try {
            FeedItem episode = podcasts.adapter.getItem(1);
            // Points Episode 1's media at a second server on its own port. This changes only the
            // in-memory item that the sheet reads.
            episode.setEnclosureLink("http://localhost:" + slow.getAddress().getPort() + "/episode1.mp4");
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            row(podcasts, 1).performLongClick();   // the sheet offers "Download media" alone
            // Before any download the sheet offers no plain "Download" entry.
            assertNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download"));
            ShadowDialog.getLatestDialog().dismiss();
            itemAction(podcasts, 1, "Download media");
            TestSupport.waitUntil(() -> tracker.getDownload(episode.getMediaUrl()) != null
                    && tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_DOWNLOADING);
            itemAction(podcasts, 1, "Pause download");
            TestSupport.waitUntil(() -> tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_STOPPED);
            itemAction(podcasts, 1, "Resume download");
            TestSupport.waitUntil(() -> tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_COMPLETED);
            itemAction(podcasts, 1, "Delete download");
            TestSupport.waitUntil(() -> tracker.getDownload(episode.getMediaUrl()) == null);
        } finally {
            // Stops the second server even when an assertion fails.
            slow.stop(0);
        }
    }

    @Test
    public void goToChannelOpensTheItemsFeedModule() {
        sync();
        launch();
        FeedItemListFragment group = open("FeedGroup", 5L, "mod-headlines");
        itemAction(group, 1, "Go to channel");
        // The item's feed, Science, is module 3.
        assertEquals(Arrays.asList("Science 1 comets", "Science 2 cells"), titles(shownList(ListType.Module, 3L)));
    }

    @Test
    public void markAllReadAfterConfirmThenHideAndShowRead() {
        sync();
        launch();
        FeedItemListFragment tech = open("Feed", 2L, "mod-tech");
        menu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Index 2 is the last of Tech's three items.
        TestSupport.waitUntil(() -> app.feedDao.getModuleItems(2L, 10, 0).get(2).getIsRead());
        menu(R.id.menu_hide_read);
        waitForReload(tech);
        // Every item is read, so hiding read items leaves only the empty view.
        assertEquals(View.VISIBLE, tech.emptyView.getVisibility());
        assertEquals("No items", tech.emptyView.getText().toString());
        menu(R.id.menu_show_read);
        waitForReload(tech);
        assertEquals(3, titles(tech).size());
        assertEquals(View.GONE, tech.emptyView.getVisibility());
    }

    @Test
    public void markAllReadOnTheHomeListMarksItsItems() {
        sync();
        launch();
        shownList(ListType.All, null);
        menu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> app.feedDao.getAllItems(50, 0).stream().allMatch(FeedItem::getIsRead));
    }

    @Test
    public void theRowStatePollStopsWhilePausedAndRunsOnceWhenResumed() {
        sync();
        launch();
        FeedItemListFragment tech = open("Feed", 2L, "mod-tech");
        // Three pause and resume cycles, each after a poll period, must not pile up posts of the
        // updater.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            controller.pause().resume();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Exactly one run is queued while the activity is resumed, and none after a pause.
        assertEquals(1, queued(tech.periodicUpdater));
        controller.pause();
        assertEquals(0, queued(tech.periodicUpdater));
    }

    /** How many runs of task wait in the main thread's queue. */
    private static int queued(Runnable task) {
        int count = 0;
        // Walks the main queue's private message list by reflection and counts the messages whose
        // callback is the task.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == task) count++;
        }
        return count;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAWhiteBarTheSearchIconIsGrey() {
        // Changes the shared theme before launch. A white bar must tint the search icon grey600,
        // and native graphics let the icon really be drawn.
        app.themeManager.getTheme().ActionBarBgColor = "#FFFFFF";
        launch();
        assertEquals(app.getColor(R.color.grey600), TestSupport.iconColor(shownList(ListType.All, null).searchMenuItem));
    }

    @Test
    public void deleteAllReadAndDeleteAllWithUndo() {
        sync();
        launch();
        FeedItemListFragment tech = open("Feed", 2L, "mod-tech");
        // Marks one of Tech's three items read, so deleting all read items leaves 2.
        app.feedDao.setRead(tech.adapter.getItem(1), true);
        menu(R.id.menu_deleteallread);
        confirmSweetAlert();
        TestSupport.waitUntil(() -> app.feedDao.getModuleItems(2L, 10, 0).size() == 2);
        undo();
        TestSupport.waitUntil(() -> app.feedDao.getModuleItems(2L, 10, 0).size() == 3);
        menu(R.id.menu_delete_all);
        confirmSweetAlert();
        TestSupport.waitUntil(() -> app.feedDao.getModuleItems(2L, 10, 0).isEmpty());
        waitForReload(tech);
        assertEquals(View.VISIBLE, tech.emptyView.getVisibility());
    }

    @Test
    public void sortAndLayoutChange() {
        sync();
        launch();
        FeedItemListFragment news = open("Feed", 1L, "mod-news");
        menu(R.id.menu_sortby);
        // Picks the second sort choice, which puts "News 55 match" first.
        choose(1);
        TestSupport.waitUntil(() -> news.adapter != null && news.loadTask == null && "News 55 match".equals(titles(news).get(0)));
        menu(R.id.menu_layout);
        choose(Arrays.asList(LayoutPickerDialog.LAYOUTS).indexOf("GRID"));
        // GRID gives three columns, and the choice is stored on module 1.
        assertEquals(3, ((GridLayoutManager) news.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals("GRID", app.feedDao.getModule(1L).getLayout());
        // After the new layout, row 1 still holds the top item.
        assertEquals("News 55 match", rowText(news, 1, R.id.feed_item_title));
    }

    @Test
    public void emptyListKeepsTheEmptyTextAfterALayoutChange() {
        sync();
        launch();
        FeedItemListFragment starred = open("FeedQuery", 6L, "mod-starred");
        assertEquals(View.VISIBLE, starred.emptyView.getVisibility());
        menu(R.id.menu_layout);
        choose(Arrays.asList(LayoutPickerDialog.LAYOUTS).indexOf("TILE"));
        // TILE gives two columns, and the empty view must stay visible.
        assertEquals(2, ((GridLayoutManager) starred.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, starred.emptyView.getVisibility());
    }

    @Test
    public void unsubscribeDropsTheModulesItems() {
        sync();
        launch();
        open("Feed", 3L, "mod-science");
        menu(R.id.menu_unsubscribe);
        confirmSweetAlert();
        // The feed count drops to 3 and module 3 keeps no items.
        TestSupport.waitUntil(() -> app.feedDao.getFeeds().size() == 3);
        TestSupport.waitUntil(() -> app.feedDao.getModuleItems(3L, 10, 0).isEmpty());
    }

    @Test
    public void aModuleOpenedFromTheDrawerStartsAFreshBackStack() {
        sync();
        launch();
        drawerTap("Tech");
        // A search inside Tech keeps moduleId 2 on the results list.
        shownList(ListType.Module, 2L).searchView.setQuery("drone", true);
        shownList(ListType.Search, 2L);
        drawerTap("Podcasts");
        shownList(ListType.Media, 4L);
        TestSupport.pressBack(controller.get());
        // Back finishes the activity at once, so the drawer must have replaced the earlier Tech
        // and search entries.
        assertTrue("Back leaves the app", controller.get().isFinishing());
    }

    @Test
    public void emptyListShowsTheEmptyTextAndPullToRefreshSyncsAndReloads() throws Exception {
        // No sync runs first, so Headlines opens empty.
        launch();
        drawerTap("Headlines");
        FeedItemListFragment headlines = shownList(ListType.FeedGroup, 5L);
        assertEquals(View.VISIBLE, headlines.emptyView.getVisibility());
        app.feedManager.syncModule(2L, true);   // Tech alone
        // Syncing Tech alone fills Headlines with Tech's 3 items. The pull then syncs the rest and
        // adds Science's 2.
        TestSupport.waitUntil(() -> titles(headlines).size() == 3);
        assertEquals(View.GONE, headlines.emptyView.getVisibility());
        pull(headlines);
        assertEquals("Updating the feeds", ShadowToast.getTextOfLatestToast());
        TestSupport.waitUntil(() -> titles(headlines).size() == 5);
    }

    /** Taps the module of that name in the launcher's drawer. */
    private void drawerTap(String module) {
        ListView modules = controller.get().findViewById(R.id.module_list);
        for (int i = 0; i < modules.getCount(); i++) {
            // There is no break, so every entry with that name gets a click.
            if (module.equals(modules.getItemAtPosition(i))) modules.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger drags down the list from its top, as a pull to refresh. The spinner hands the pull to
     * the list when its animation ends, in a drawn frame: Robolectric draws none, so the frames of
     * the next 400 ms are drawn here.
     */
    private void pull(FeedItemListFragment list) throws Exception {
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // a moment on the list first
        int[] at = new int[2];
        list.recyclerView.getLocationInWindow(at);
        // Starts 50 px in and 10 px down from the list's top-left corner in the window.
        int x = at[0] + 50, y = at[1] + 10;
        long time = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves down in 30 px steps to 600 px, far enough to pass the refresh threshold. Every
        // event shares one time value.
        for (int dy = 30; dy <= 600; dy += 30) main.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y + 600, 0));
        // drawChild is protected, so it is called through reflection to draw the spinner's frames.
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        drawChild.setAccessible(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.swipeRefresh.getWidth(), list.swipeRefresh.getHeight(), Bitmap.Config.ARGB_8888));
        // 25 frames of 16 ms each cover the 400 ms in which the spinner's animation ends and the
        // refresh starts.
        for (int frame = 0; frame < 25; frame++) {
            for (int i = 0; i < list.swipeRefresh.getChildCount(); i++) drawChild.invoke(list.swipeRefresh, canvas, list.swipeRefresh.getChildAt(i), SystemClock.uptimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
