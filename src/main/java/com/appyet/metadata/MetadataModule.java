package com.appyet.metadata;

/** A module of the app data: a feed, media, feed group, feed query, forum or downloads screen. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    /** The forum's address for a Forum module. */
    public String Link;
    /** The list layout a feed module starts with (see LayoutPickerDialog); none gives the default. */
    public String Layout;
    /** A FeedGroup module's filter, as JSON. */
    public String JsonData;
}
