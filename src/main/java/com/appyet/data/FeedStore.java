package com.appyet.data;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds the lists last loaded, with their app-data entries, and the FeedQuery modules' items. */
public class FeedStore {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    /** The app data's entry of each loaded feed, by FeedId. */
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds = new Hashtable<>();

    private final Metadata metadata;
    private final FeedDao feedDao;

    public FeedStore(Metadata metadata, FeedDao feedDao) {
        this.metadata = metadata;
        this.feedDao = feedDao;
    }

    /** A page of the items that the FeedQuery module's SQL selects. */
    public List<FeedItem> queryItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
            if (sql.ModuleId == module.getModuleId()) return feedDao.queryItems(sql.Query, limit, offset);
        }
        return new ArrayList<>();
    }
}
