/*
 * Tests media downloads made through the app's ExoPlayer download tracker, using an episode synced
 * from the test server. Setup syncs module 4, waits until getSyncState returns 0, then takes that
 * module's first item. Each test starts a download through the tracker and polls its
 * Download.state by media URL. The item's id, as a string, becomes the request id.
 */
package com.bein.sports.fulHD4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.DefaultRenderersFactory;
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

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {
    private StandInServer server;
    private ApplicationContext app;
    private DownloadTracker tracker;
    private FeedItem episode;

    @Before
    public void syncPodcasts() throws Exception {
        server = TestSupport.startServer();
        FeedTestSupport.validateNetwork();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.feedManager.syncModule(4L, true);
        TestSupport.waitUntil(() -> app.getSyncState() == 0);
        // The test needs the module's first item to exist after the sync; a sync that returns no
        // items fails here.
        episode = app.feedDao.getModuleItems(4L, 1, 0).get(0);
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void download(FeedItem item) {
        // The first argument is null and the format is "mp4". The item id string is what
        // downloadCompletesAndIsListed later finds as request.id.
        tracker.download(null, item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4",
                new DefaultRenderersFactory(app));
    }

    private int state(Uri uri) {
        // -1 means the tracker knows no download for the URL; no Download.STATE_* constant is -1.
        Download d = tracker.getDownload(uri);
        return d == null ? -1 : d.state;
    }

    @Test
    public void downloadCompletesAndIsListed() {
        download(episode);
        TestSupport.waitUntil(() -> state(episode.getMediaUrl()) == Download.STATE_COMPLETED);
        Download done = tracker.getDownloads().get(episode.getMediaUrl());
        assertEquals(episode.getFeedItemId().toString(), done.request.id);
        // The served file is 24576 bytes, so a completed download counts all of them and reaches
        // 100 percent.
        assertEquals(24576, done.getBytesDownloaded());
        assertEquals(100f, done.getPercentDownloaded(), 0.01);
        // A URL that was never requested has no download entry.
        assertNull(tracker.getDownload(Uri.parse(server.getUrl() + "/feeds/media/none.mp4")));
    }

    @Test
    public void deleteRemovesTheDownload() {
        download(episode);
        TestSupport.waitUntil(() -> state(episode.getMediaUrl()) == Download.STATE_COMPLETED);
        app.downloadManager.delete(episode);
        // Deleting through the app's download manager must empty the tracker's map, not just stop
        // the download.
        TestSupport.waitUntil(() -> tracker.getDownloads().isEmpty());
        assertNull(tracker.getDownload(episode.getMediaUrl()));
    }

    @Test
    public void pauseThenResumeCompletesAndTheBarShowsWhileItRuns() throws Exception {
        // The slow media server keeps the download running long enough to catch the DOWNLOADING
        // state and toggle the bar.
        HttpServer slow = FeedTestSupport.slowMediaServer();
        FeedItem item = new FeedItem();
        item.setFeedItemId(99L);
        item.setEnclosureLink("http://localhost:" + slow.getAddress().getPort() + "/slow.mp4");
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            View bar = c.get().findViewById(R.id.download_bar);
            download(item);
            TestSupport.waitUntil(() -> state(item.getMediaUrl()) == Download.STATE_DOWNLOADING);
            // The bar shows while a download runs; hide and show switch it directly.
            assertEquals(View.VISIBLE, bar.getVisibility());
            app.downloadManager.hide();
            assertEquals(View.GONE, bar.getVisibility());
            app.downloadManager.show();
            assertEquals(View.VISIBLE, bar.getVisibility());

            app.downloadManager.pause(item);
            TestSupport.waitUntil(() -> state(item.getMediaUrl()) == Download.STATE_STOPPED);
            // Stopping hides the bar, and it stays hidden after completion. Resuming must still
            // finish with all 24576 bytes.
            assertEquals(View.GONE, bar.getVisibility());
            app.downloadManager.resume(item);
            TestSupport.waitUntil(() -> state(item.getMediaUrl()) == Download.STATE_COMPLETED);
            assertEquals(24576, tracker.getDownload(item.getMediaUrl()).getBytesDownloaded());
            assertEquals(View.GONE, bar.getVisibility());
        } finally {
            // stop(0) closes the slow server at once, whether or not the test passed.
            slow.stop(0);
        }
    }
}
