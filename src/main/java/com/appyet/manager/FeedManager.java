package com.appyet.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.feed.fetch.parser.AtomFeedFetcher;
import app.feed.fetch.parser.FeedFetchResult;
import app.feed.fetch.parser.FeedFetcher;
import app.feed.fetch.parser.RdfFeedFetcher;
import app.feed.fetch.parser.RssFeedFetcher;

/**
 * Syncs the subscribed feeds: each is fetched over HTTP with its format's fetcher, and its new items
 * are stored. Syncs run one after another on a worker thread; appContext.getSyncState() counts the
 * ones not done, and each one done is broadcast as appContext.feedUpdateAction.
 */
public class FeedManager {
    private final ApplicationContext appContext;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public FeedManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** force reads each feed file even when it is the same as last time. */
    public void syncAll(boolean force) {
        sync(null, force);
    }

    public void syncModule(Long moduleId, boolean force) {
        sync(moduleId, force);
    }

    private void sync(Long moduleId, boolean force) {
        appContext.syncState++;
        worker.execute(() -> {
            for (Feed feed : appContext.feedDao.getFeeds()) {
                if (moduleId == null || moduleId.equals(feed.getModuleId())) syncFeed(feed, force);
            }
            main.post(() -> {
                appContext.syncState--;
                appContext.sendBroadcast(new Intent(appContext.feedUpdateAction).setPackage(appContext.getPackageName()));
            });
        });
    }

    /** Fetches one feed and stores its new items; nothing is stored unless the fetch succeeds. */
    public FeedFetchResult syncFeed(Feed feed, boolean force) {
        if (force) feed.setContentHash(null);
        FeedFetcher fetcher = feed.getFeedType() == Feed.FeedTypeEnum.ATOM ? new AtomFeedFetcher(appContext)
                : feed.getFeedType() == Feed.FeedTypeEnum.RDF ? new RdfFeedFetcher(appContext) : new RssFeedFetcher(appContext);
        FeedFetchResult result = fetcher.fetch(feed);
        if (result.getStatus() == FeedFetchResult.Status.Success) {
            for (FeedItem item : feed.getFeedItems()) prepareItem(feed, item);
            processItems(feed.getFeedItems(), true);
            appContext.feedDao.setContentHash(feed);
        }
        return result;
    }

    /**
     * Ties a fetched item to its feed and fills what the file left out: its links are made absolute
     * against the feed's address, a missing Guid is the link, a missing date is now.
     */
    public void prepareItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        URI base = URI.create(appContext.resolveUrl(feed.getLink()));
        if (item.getLink() != null) item.setLink(base.resolve(item.getLink()).toString());
        if (item.getEnclosureLink() != null) item.setEnclosureLink(base.resolve(item.getEnclosureLink()).toString());
        if (item.getGuid() == null) item.setGuid(item.getLink());
        if (item.getPubDate() == null) item.setPubDate(new java.util.Date());
    }

    /**
     * Drops repeats (the same Guid) from a fetched list and flags the rest New; with store, they are
     * stored, less those their feed already holds.
     */
    public void processItems(List<FeedItem> items, boolean store) {
        Set<String> seen = new HashSet<>();
        for (Iterator<FeedItem> it = items.iterator(); it.hasNext(); ) {
            FeedItem item = it.next();
            if (!seen.add(item.getGuid())) {
                it.remove();
                continue;
            }
            item.setFlag(FeedItem.FlagEnum.New);
            if (store) appContext.feedDao.insertItem(item);
        }
    }
}
