package com.appyet.exoplayer;

import android.content.Context;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The app's one media download set-up: ExoPlayer's DownloadManager, which fetches over HTTP into a
 * cache in the app's files, and the tracker of its downloads. Built on first use.
 */
public final class ExoDownLoadManger {
    private static Context context;
    private static ExoDownLoadManger single;

    private final DownloadTracker tracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        DownloadManager downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        // A new DownloadManager holds its downloads until told to run them (a download service would).
        downloadManager.resumeDownloads();
        tracker = new DownloadTracker(downloadManager, ((ApplicationContext) context).downloadManager::updateBar);
    }

    /** Called by the application when it starts. */
    public static synchronized void init(Context appContext) {
        context = appContext;
        single = null;
    }

    public static synchronized ExoDownLoadManger getSingle() {
        if (single == null && context != null) single = new ExoDownLoadManger(context);
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
