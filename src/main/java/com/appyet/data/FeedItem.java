/*
 * Holds one FeedItem row together with a partial Feed, plus state that lives only while a list
 * shows the item: its New flag, download state, download progress and play state, none of which
 * FeedDao stores. compare and applyChange work as a pair over the same four stored fields: compare
 * tells whether a freshly read copy differs, and applyChange copies that copy's values over.
 * getMediaUrl turns the enclosure link into the Uri that downloads are keyed by.
 */
package com.appyet.data;

import android.content.Context;
import android.net.Uri;

import java.util.Date;
import java.util.Objects;

/** An item of a feed, with its stored flags and, while the list shows it, its download and play state. */
public class FeedItem {
    /**
     * processItems sets New on each item of a fetched list; items read from the database keep the
     * default None.
     */
    public enum FlagEnum { None, New }

    /**
     * Stays null until insertItem stores the item and sets the new row id.
     */
    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private String enclosureLink;
    /**
     * Null means no saved position, which is kept apart from a position of 0.
     */
    private Integer enclosureCurrentPosition;
    private Integer enclosureDuration;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Never stored or read by FeedDao.
     */
    private FlagEnum flag = FlagEnum.None;

    /** An ExoPlayer Download state, or -1 when the item has no download. */
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    /** The enclosure's address: the key of its download. */
    public Uri getMediaUrl() {
        // Null when the item has no enclosure, so callers check it before looking a download up.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /** True when other holds the same stored state (read, star, deleted, play position) as this item. */
    public boolean compare(FeedItem other, Context context) {
        // Objects.equals counts two null positions as equal; identical flags with positions 1200
        // and 1500 give false.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Takes over the stored state of a re-read copy of this item. */
    public void applyChange(FeedItem changed) {
        // Only the four fields compare checks are copied; title, links and download state are left
        // as they are.
        isRead = changed.isRead;
        isStar = changed.isStar;
        isDeleted = changed.isDeleted;
        enclosureCurrentPosition = changed.enclosureCurrentPosition;
    }
}
