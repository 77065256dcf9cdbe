/*
 * Runs every query and update on the database DatabaseHelper opens, fetching it through db() each
 * time. Item lists all pass through page, which joins FeedItem with Feed, drops deleted items,
 * applies the hide-read and sort settings read from Preferences on each call, and binds limit and
 * offset as the last two arguments; readItems then turns the rows into FeedItems, each with a
 * partial Feed. Syncs add rows through insertItem and setContentHash, and list actions change the
 * per-item flags. Bind arguments are strings, and placeholders builds "?, ?" lists while appending
 * the values they stand for.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appyet.manager.Preferences;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedGroupFilter;

/** Reads and writes the app's stored modules, feeds and items. */
public class FeedDao {
    /**
     * Ends with WHERE so each caller appends a condition; the FeedTitle alias keeps the feed's
     * Title apart from the item's Title, which readItems reads by name.
     */
    private static final String ITEMS = "SELECT i.*, f.ModuleId, f.Title AS FeedTitle FROM FeedItem i JOIN Feed f ON f.FeedId = i.FeedId WHERE ";

    private final DatabaseHelper helper;
    private final Preferences preferences;

    public FeedDao(DatabaseHelper helper, Preferences preferences) {
        this.helper = helper;
        this.preferences = preferences;
    }

    private SQLiteDatabase db() {
        // SQLiteOpenHelper keeps the database open after the first call, so later calls return the
        // same one; the first call may run onCreate.
        return helper.getWritableDatabase();
    }

    public Module getModule(Long moduleId) {
        // A null moduleId binds as the text "null", matches no row, and the method returns null.
        List<Module> found = readModules(db().rawQuery("SELECT * FROM Module WHERE ModuleId = ?",
                new String[] {String.valueOf(moduleId)}));
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Module> getModules() {
        return readModules(db().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null));
    }

    /**
     * The cursor is closed in the finally block even when a missing column makes
     * getColumnIndexOrThrow throw.
     */
    private static List<Module> readModules(Cursor c) {
        List<Module> modules = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                m.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                m.setName(c.getString(c.getColumnIndexOrThrow("Name")));
                m.setType(c.getString(c.getColumnIndexOrThrow("Type")));
                m.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
                m.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
                modules.add(m);
            }
        } finally {
            c.close();
        }
        return modules;
    }

    /** Stores the list layout chosen for the module. */
    public void setModuleLayout(Long moduleId, String layout) {
        db().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[] {layout, moduleId});
    }

    /** The feeds subscribed to. */
    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        // Unsubscribed feeds are left out, so syncs skip them; valueOf throws when a FeedType
        // value is not exactly RSS, ATOM or RDF.
        try (Cursor c = db().rawQuery("SELECT * FROM Feed WHERE IsSubscribed = 1 ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                f.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                f.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                f.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                f.setFeedType(Feed.FeedTypeEnum.valueOf(c.getString(c.getColumnIndexOrThrow("FeedType"))));
                f.setContentHash(c.getString(c.getColumnIndexOrThrow("ContentHash")));
                feeds.add(f);
            }
        }
        return feeds;
    }

    // Item lists: not deleted, without read items while they are hidden, in the chosen order, one page.

    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        // args returns a mutable list, which page needs because it appends limit and offset.
        return page("f.ModuleId = ?", args(moduleId), limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupFilter filter, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // For feedIds [3, 7] the condition is "i.FeedId IN (?, ?)" with arguments "3" and "7",
        // before page adds limit and offset.
        return page("i.FeedId IN (" + placeholders(filter.feedIds, args) + ")", args, limit, offset);
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        // "1" is a condition every row meets, so only the deleted and hide-read filters apply.
        return page("1", new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // The term is wrapped in % for a substring match; page puts this condition in parentheses,
        // so the OR cannot escape the IsDeleted test.
        return page("i.Title LIKE ? OR i.Description LIKE ?", args("%" + term + "%", "%" + term + "%"), limit, offset);
    }

    /** The items that match whereSql (run as given) among feedItemIds. */
    public List<FeedItem> getDownloadItems(String whereSql, List<Long> feedItemIds, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The parentheses keep an OR inside whereSql from binding against the id test.
        return page("(" + whereSql + ") AND i.FeedItemId IN (" + placeholders(feedItemIds, args) + ")", args, limit, offset);
    }

    /** The items whose ids querySql (a FeedQuery module's SELECT, run as given) returns. */
    public List<FeedItem> queryItems(String querySql, long limit, long offset) {
        // The rows are still filtered and ordered by page, not in the order querySql returns them.
        return page("i.FeedItemId IN (" + querySql + ")", new ArrayList<>(), limit, offset);
    }

    /** The stored rows of the shown items (nulls, the header and ad slots, are skipped). */
    public List<FeedItem> fetchItems(List<FeedItem> shown) {
        // The ids are read back without page, so deleted and read items are included, with no
        // limit and no set order.
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : shown) {
            if (item != null) ids.add(item.getFeedItemId());
        }
        List<String> args = new ArrayList<>();
        return readItems(db().rawQuery(ITEMS + "i.FeedItemId IN (" + placeholders(ids, args) + ")", args.toArray(new String[0])));
    }

    private List<FeedItem> page(String where, List<String> args, long limit, long offset) {
        // These two go last because LIMIT ? OFFSET ? are the last placeholders; for module 4,
        // limit 20 and offset 40 the arguments are "4", "20", "40", the third page of 20.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        // A sort order of 1 lists oldest first and any other value newest first; FeedItemId breaks
        // ties between equal dates so offset pages neither repeat nor skip items.
        String sql = ITEMS + "i.IsDeleted = 0 AND (" + where + ")" + (preferences.isHideRead() ? " AND i.IsRead = 0" : "")
                + " ORDER BY i.PubDate " + (preferences.getSortOrder() == 1 ? "ASC" : "DESC") + ", i.FeedItemId LIMIT ? OFFSET ?";
        return readItems(db().rawQuery(sql, args.toArray(new String[0])));
    }

    private static List<FeedItem> readItems(Cursor c) {
        List<FeedItem> items = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                // This Feed holds only its id, module id and title.
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("FeedTitle")));
                FeedItem item = new FeedItem();
                item.setFeed(feed);
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                // PubDate holds epoch milliseconds, as insertItem stores getTime().
                item.setPubDate(new Date(c.getLong(c.getColumnIndexOrThrow("PubDate"))));
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                int position = c.getColumnIndexOrThrow("EnclosureCurrentPosition");
                // The isNull check keeps a missing position null instead of turning it into a
                // number.
                item.setEnclosureCurrentPosition(c.isNull(position) ? null : c.getInt(position));
                int duration = c.getColumnIndexOrThrow("EnclosureDuration");
                item.setEnclosureDuration(c.isNull(duration) ? null : c.getInt(duration));
                // Flags are stored as 0 or 1.
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** Stores a fetched item unless its feed holds one with the same Guid; true when stored. */
    public boolean insertItem(FeedItem item) {
        ContentValues row = new ContentValues();
        // The item needs a feed with an id and a non-null PubDate; prepareItem fills the date
        // during a sync.
        row.put("FeedId", item.getFeed().getFeedId());
        row.put("Guid", item.getGuid());
        row.put("Title", item.getTitle());
        row.put("Link", item.getLink());
        row.put("Description", item.getDescription());
        row.put("PubDate", item.getPubDate().getTime());
        row.put("EnclosureLink", item.getEnclosureLink());
        // With CONFLICT_IGNORE an item whose feed already holds its Guid returns -1 and the stored
        // row is left as is, so its read and star flags survive later fetches.
        long id = db().insertWithOnConflict("FeedItem", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        // On a skip the item keeps its id as it was.
        if (id != -1) item.setFeedItemId(id);
        return id != -1;
    }

    public void setContentHash(Feed feed) {
        db().execSQL("UPDATE Feed SET ContentHash = ? WHERE FeedId = ?", new Object[] {feed.getContentHash(), feed.getFeedId()});
    }

    /** Sets the deleted flag of the items; returns how many changed. */
    public int setItemsDeleted(List<FeedItem> items, boolean deleted) {
        int count = 0;
        for (FeedItem item : items) {
            ContentValues row = new ContentValues();
            row.put("IsDeleted", deleted);
            // The IsDeleted <> ? test updates only rows whose flag differs, so the count is of
            // real changes: setting three items deleted when one already is returns 2.
            count += db().update("FeedItem", row, "FeedItemId = ? AND IsDeleted <> ?",
                    new String[] {String.valueOf(item.getFeedItemId()), deleted ? "1" : "0"});
        }
        return count;
    }

    /** Marks read the items of the module's feeds, or of the feeds a FeedGroup module's filter names. */
    public void markModuleRead(Long moduleId) {
        // By default the feeds are those whose ModuleId is this module.
        List<String> args = args(moduleId);
        String feeds = "SELECT FeedId FROM Feed WHERE ModuleId = ?";
        // Gson returns null for null JSON, so a module without JsonData keeps the subquery;
        // otherwise the subquery and its argument are replaced by the filter's feed ids.
        FeedGroupFilter group = new Gson().fromJson(getModule(moduleId).getJsonData(), FeedGroupFilter.class);
        if (group != null) {
            args.clear();
            feeds = placeholders(group.feedIds, args);
        }
        db().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (" + feeds + ")", args.toArray());
    }

    /** Marks read the items whose ids querySql (a FeedQuery module's SELECT, run as given) returns. */
    public void markReadByQuery(String querySql) {
        db().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedItemId IN (" + querySql + ")");
    }

    public void markItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            // The null entries are the header and ad slots of the list.
            if (item != null) setRead(item, true);
        }
    }

    public void setRead(FeedItem item, boolean read) {
        // Only the stored row changes; the item object keeps its old flag.
        setColumn(item.getFeedItemId(), "IsRead", read);
    }

    public void setDeleted(FeedItem item, boolean deleted) {
        setColumn(item.getFeedItemId(), "IsDeleted", deleted);
    }

    public void setStar(Long feedItemId, boolean star) {
        setColumn(feedItemId, "IsStar", star);
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        setColumn(feedItemId, "EnclosureCurrentPosition", position);
    }

    private void setColumn(Long feedItemId, String column, Object value) {
        // column is spliced into the SQL and comes only from the setters above.
        db().execSQL("UPDATE FeedItem SET " + column + " = ? WHERE FeedItemId = ?", new Object[] {value, feedItemId});
    }

    public void setSubscribed(Long moduleId, boolean subscribed) {
        // Changes every feed of the module; its items stay until cleanUp deletes them.
        db().execSQL("UPDATE Feed SET IsSubscribed = ? WHERE ModuleId = ?", new Object[] {subscribed, moduleId});
    }

    /** Drops the items of the feeds no longer subscribed to. */
    public void cleanUp() {
        // Deletes the rows outright, unlike the IsDeleted flag, which only hides them.
        db().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE IsSubscribed = 0)");
    }

    /**
     * Values go through String.valueOf, so a null becomes the text "null".
     */
    private static List<String> args(Object... values) {
        List<String> args = new ArrayList<>();
        for (Object v : values) args.add(String.valueOf(v));
        return args;
    }

    /** "?, ?, ..." for the values, which are added to args. */
    private static String placeholders(List<?> values, List<String> args) {
        for (Object v : values) args.add(String.valueOf(v));
        // For [3, 7] this returns "?, ?" and appends "3" and "7" to args.
        return String.join(", ", Collections.nCopies(values.size(), "?"));
    }
}
