package com.appyet.metadata;

/** The app-wide switches of the app data. */
public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowHideRead;
    public boolean IsAllowSwitchLayout;
}
