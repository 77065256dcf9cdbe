package com.appyet.metadata;

/** A FeedQuery module's SQL: a SELECT of the FeedItemIds the module lists. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
