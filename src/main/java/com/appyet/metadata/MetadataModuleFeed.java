package com.appyet.metadata;

/** A feed of the app data: its FeedId, the module it belongs to, and its {server} link. */
public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    /** RSS, ATOM or RDF: the parser the feed is read with. */
    public String FeedType;
    public boolean IsAllowDelete;
}
