/*
 * Checks how feeds are synced into the app's FeedDao and how the stored items are read back, under
 * Robolectric. Before each test a server is started through TestSupport and every feed is synced,
 * and the test waits until the sync state is 0; after each test that server is stopped. The tests
 * then query the stored items through paging, search, the hide-read and sort preferences, group
 * filters, read, star and delete flags, mark-read calls and download queries. Last, they drive
 * sync against bad links and a closed server. Modules 1 to 3 hold 55 news, 3 tech and 2 science
 * items, and with the podcast episodes the store holds 62 items.
 */
package com.bein.sports.fulHD4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedDao;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.fetch.parser.AtomFeedFetcher;
import app.feed.fetch.parser.FeedFetchResult;
import app.feed.model.FeedGroupFilter;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {
    private StandInServer server;
    private ApplicationContext app;
    private FeedDao dao;

    /**
     * Runs before every test, so each test starts from a freshly synced store. waitUntil polls
     * until getSyncState returns 0, so the assertions only read the dao after that.
     */
    @Before
    public void syncAll() throws Exception {
        server = TestSupport.startServer();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        dao = app.feedDao;
        app.feedManager.syncAll(true);
        TestSupport.waitUntil(() -> app.getSyncState() == 0);
    }

    @After
    public void stop() {
        // Stops the server started in syncAll, so the next test's setup starts its own.
        server.stop();
    }

    /**
     * Maps items to their titles in list order, so the assertions check both which items come back
     * and their order.
     */
    private List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void syncStoresEachFormatOnce() {
        // A limit of 100 at offset 0 takes the whole module, and the news module holds 55 items.
        assertEquals(55, dao.getModuleItems(1L, 100, 0).size());
        assertEquals(Arrays.asList("Tech 1 chips", "Tech 2 phones", "Tech 3 derby stats"), titles(dao.getModuleItems(2L, 100, 0)));
        List<FeedItem> science = dao.getModuleItems(3L, 100, 0);
        assertEquals(Arrays.asList("Science 1 comets", "Science 2 cells"), titles(science));
        // The stored link starts with the server's URL.
        assertEquals(server.getUrl() + "/science/1", science.get(0).getLink());
        List<FeedItem> podcast = dao.getModuleItems(4L, 100, 0);
        assertEquals(server.getUrl() + "/feeds/media/episode1.mp4", podcast.get(0).getEnclosureLink());

        // A second full sync of the same feeds must add no rows: 55 + 3 + 2 plus the podcast
        // episodes still total 62.
        app.feedManager.syncAll(true);
        TestSupport.waitUntil(() -> app.getSyncState() == 0);
        assertEquals(62, dao.getAllItems(100, 0).size());
        Feed tech = dao.getFeeds().get(1);
        // Syncing the tech feed once more, this time with false, is expected to report NoChange.
        assertEquals(FeedFetchResult.Status.NoChange, app.feedManager.syncFeed(tech, false).getStatus());
    }

    @Test
    public void pagingSearchHideReadAndSort() {
        // A limit of 50 at offset 50 skips the first page, so of the 55 news items only numbers 51
        // to 55 remain.
        List<FeedItem> page2 = dao.getModuleItems(1L, 50, 50);
        assertEquals(Arrays.asList("News 51 match", "News 52 match", "News 53 match", "News 54 match", "News 55 match"), titles(page2));
        // Six items match "derby". Offset 0 with limit 3 returns the first three, and offset 3
        // with limit 10 returns the other three, so the two pages neither overlap nor skip an
        // item.
        assertEquals(Arrays.asList("Tech 3 derby stats", "News 10 derby", "News 20 derby"), titles(dao.searchItems("derby", 3, 0)));
        assertEquals(Arrays.asList("News 30 derby", "News 40 derby", "News 50 derby"), titles(dao.searchItems("derby", 10, 3)));
        // "Data of" occurs only in the description, so search matches description text as well as
        // titles.
        assertEquals("Data of the derby.", dao.searchItems("Data of", 5, 0).get(0).getDescription());

        // Tech 1 chips, the first tech item, is marked read before hide-read is turned on.
        dao.setRead(dao.getModuleItems(2L, 1, 0).get(0), true);
        app.preferences.setHideRead(true);
        // With hide-read on, the read item drops out of the module list.
        assertEquals(Arrays.asList("Tech 2 phones", "Tech 3 derby stats"), titles(dao.getModuleItems(2L, 10, 0)));
        app.preferences.setSortOrder(1);
        // Sort order 1 reverses the tech list, and the read item stays hidden.
        assertEquals(Arrays.asList("Tech 3 derby stats", "Tech 2 phones"), titles(dao.getModuleItems(2L, 10, 0)));
        FeedGroupFilter group = new FeedGroupFilter();
        group.feedIds = Arrays.asList(2L, 3L);
        // Feeds 2 and 3 give 2 unread tech items plus 2 science items, 4 in all, and under sort
        // order 1 Tech 3 derby stats comes first.
        assertEquals("Tech 3 derby stats", dao.getFeedGroupItems(group, 10, 0).get(0).getTitle());
        assertEquals(4, dao.getFeedGroupItems(group, 10, 0).size());
    }

    @Test
    public void readStarAndDeleteFlags() {
        List<FeedItem> tech = dao.getModuleItems(2L, 10, 0);
        dao.setRead(tech.get(0), true);
        dao.setStar(tech.get(1).getFeedItemId(), true);
        dao.setEnclosurePosition(tech.get(1).getFeedItemId(), 42);
        dao.setDeleted(tech.get(2), true);
        // The null entries in shown are skipped, so the three stored items come back at indexes 0
        // to 2 in the order of the non-null entries.
        List<FeedItem> shown = new ArrayList<>(Arrays.asList(null, tech.get(0), null, tech.get(1), tech.get(2)));
        List<FeedItem> stored = dao.fetchItems(shown);
        assertTrue(stored.get(0).getIsRead());
        assertTrue(stored.get(1).getIsStar());
        assertEquals(Integer.valueOf(42), stored.get(1).getEnclosureCurrentPosition());
        // compare reports false for the item in memory until applyChange copies the stored item's
        // state into it.
        assertFalse(tech.get(1).compare(stored.get(1), app));
        tech.get(1).applyChange(stored.get(1));
        assertTrue(tech.get(1).compare(stored.get(1), app));
        assertTrue(stored.get(2).getIsDeleted());
        // The deleted item drops out, leaving 2 of the 3 tech items.
        assertEquals(2, dao.getModuleItems(2L, 10, 0).size());

        // deleting counts only the items that change; undeleting brings them back
        assertEquals(1, dao.setItemsDeleted(tech.subList(1, 3), true));
        // subList(1, 3) holds items 1 and 2. Item 2 was already deleted, so only item 1 changed
        // and the count was 1, and now one tech item is left.
        assertEquals(1, dao.getModuleItems(2L, 10, 0).size());
        // Undeleting changes both items, so the count is 2 and all 3 items show again.
        assertEquals(2, dao.setItemsDeleted(tech.subList(1, 3), false));
        assertEquals(3, dao.getModuleItems(2L, 10, 0).size());
    }

    @Test
    public void markReadByModuleQueryAndItems() {
        // Hide-read is on, so a module whose items are all marked read lists nothing.
        app.preferences.setHideRead(true);
        dao.markModuleRead(2L);
        assertEquals(0, dao.getModuleItems(2L, 10, 0).size());
        // Marking module 2 read leaves module 3 untouched.
        assertEquals(2, dao.getModuleItems(3L, 10, 0).size());
        dao.markModuleRead(5L);  // the Headlines group: Tech and Science
        assertEquals(0, dao.getModuleItems(3L, 10, 0).size());

        // The first three news items in default order: News 1, 2 and 3.
        List<FeedItem> news = dao.getModuleItems(1L, 3, 0);
        dao.setStar(news.get(0).getFeedItemId(), true);
        Module starred = dao.getModule(6L);
        // Module 6 is queried through feedStore.queryItems, and once News 1 is starred it lists
        // News 1 first.
        assertEquals("News 1 match", app.feedStore.queryItems(starred, 10, 0).get(0).getTitle());
        // Marks read the items matched by the first metadata module query, after which module 6's
        // query returns nothing.
        dao.markReadByQuery(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertEquals(0, app.feedStore.queryItems(starred, 10, 0).size());
        // The null entry is passed along with News 2. News 1 was read by the query above and News
        // 2 is read here, so News 3 is the first news item still listed.
        dao.markItemsRead(Arrays.asList(null, news.get(1)));
        assertEquals("News 3 match", dao.getModuleItems(1L, 1, 0).get(0).getTitle());
    }

    @Test
    public void downloadWhereClauseKeepsTrackedEnclosures() {
        List<FeedItem> podcast = dao.getModuleItems(4L, 10, 0);
        long newsId = dao.getModuleItems(1L, 1, 0).get(0).getFeedItemId();
        // Tracked ids: the first two podcast episodes and one news item.
        List<Long> tracked = Arrays.asList(podcast.get(0).getFeedItemId(), podcast.get(1).getFeedItemId(), newsId);
        String where = "EnclosureLink is not null AND IsDeleted = 0";
        // The where clause together with the tracked ids yields 2 items, so the news item drops
        // out and the two episodes remain.
        assertEquals(2, dao.getDownloadItems(where, tracked, 10, 0).size());
        dao.setDeleted(podcast.get(1), true);
        // Once episode 2 is deleted, IsDeleted = 0 excludes it and only Episode 1 is left.
        assertEquals(Arrays.asList("Episode 1"), titles(dao.getDownloadItems(where, tracked, 10, 0)));
    }

    @Test
    public void brokenOrUnreachableFeedFailsAndStoresNothing() throws Exception {
        // The first feed is reused for each bad source, and only its link in memory is changed.
        Feed feed = dao.getFeeds().get(0);
        int before = dao.getAllItems(1000, 0).size();
        // A sync of an unknown path fails.
        feed.setLink("{server}/feeds/missing.rss");
        assertEquals(FeedFetchResult.Status.Failed, app.feedManager.syncFeed(feed, true).getStatus());
        // A media file instead of a feed also fails.
        feed.setLink("{server}/feeds/media/episode1.mp4");
        assertEquals(FeedFetchResult.Status.Failed, app.feedManager.syncFeed(feed, true).getStatus());
        feed.setLink("{server}/feeds/news.rss");
        // The news feed fetched with AtomFeedFetcher directly fails as well.
        assertEquals(FeedFetchResult.Status.Failed, new AtomFeedFetcher(app).fetch(feed).getStatus());
        // A StandInServer that is stopped at once leaves a URL that cannot be reached.
        StandInServer gone = new StandInServer(0);
        gone.stop();
        feed.setLink(gone.getUrl() + "/feeds/news.rss");
        assertEquals(FeedFetchResult.Status.Failed, app.feedManager.syncFeed(feed, true).getStatus());
        // None of the failed attempts stored any item.
        assertEquals(before, dao.getAllItems(1000, 0).size());
    }
}
