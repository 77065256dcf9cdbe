package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.data.FeedDao;
import com.appyet.data.FeedStore;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.Analytics;
import com.appyet.manager.DownloadManager;
import com.appyet.manager.FeedManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.SearchConfig;
import com.appyet.manager.Settings;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.bein.sports.fulHD4k.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumState;
import app.core.data.forum.ForumStore;

/** The application object: the app data and the shared services the screens reach through it. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public ThemeManager themeManager;
    public SearchConfig searchConfig;
    public Analytics analytics;
    public FeedDao feedDao;
    public DownloadManager downloadManager;

    // The feed reader's data and sync.
    public Preferences preferences;
    public FeedStore feedStore;
    public FeedManager feedManager;
    /** The broadcast sent when a feed sync is done. */
    public String feedUpdateAction;
    /** The feed syncs asked for and not yet done. */
    public int syncState;
    /** The licence check: no paid version here, so the lists keep their ad slots. */
    public boolean isPro;
    /** The media item playing, and its state: nothing plays in this app. */
    public Long playingItemId;
    public int playingState;
    /** The screens opened, oldest first. */
    public List<String> breadcrumbs = new ArrayList<>();
    /** One pool of rows for all item lists. */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    // forum: the forum client, what the forum screens hand each other, the stored forum accounts
    public final ForumStore forumStore = new ForumStore(this);
    public final ForumState forumState = new ForumState();
    public final Settings settings = new Settings(this);

    /** The forum screens start screens from this context: outside an activity, Android wants a new task. */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Java-only Fresco: no SoLoader, Java memory chunks and transcoder, native code off.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config, null, false);

        metadata = Metadata.load(this);
        themeManager = new ThemeManager(metadata.Theme);
        searchConfig = new SearchConfig(metadata.Theme);
        analytics = new Analytics();
        preferences = new Preferences(this);
        feedDao = new FeedDao(new DatabaseHelper(this, metadata), preferences);
        downloadManager = new DownloadManager();

        feedStore = new FeedStore(metadata, feedDao);
        feedManager = new FeedManager(this);
        feedUpdateAction = getPackageName() + ".FEED_UPDATE";
        ExoDownLoadManger.init(this);
    }

    /** Drops what can be built again: the lists' spare rows and the decoded images. */
    public void clearCaches() {
        recycledViewPool.clear();
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** 0 while no feed sync runs. */
    public int getSyncState() {
        return syncState;
    }

    /** The server the app data's links point at: the "server_url" setting, read at each use. */
    public String getServerUrl() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("server_url", getString(R.string.server_url));
    }

    /** A link of the app data with its {server} prefix replaced by the server setting. */
    public String resolveUrl(String link) {
        return link == null ? null : link.replace("{server}", getServerUrl());
    }
}
