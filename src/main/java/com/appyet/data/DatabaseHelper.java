/*
 * Creates the app's SQLite file "app.db" and fills it from the Metadata given to the constructor:
 * Module rows from MetadataModules, then Feed rows from MetadataModuleFeeds, then an empty
 * FeedItem table that syncs fill through FeedDao. SQLiteOpenHelper calls onCreate only when the
 * file does not yet exist, so later metadata never reaches a database already created.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

/** The app's SQLite database; it is created with the app data's modules and feeds in it. */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Read only inside onCreate, which runs on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    private final Metadata metadata;

    public DatabaseHelper(Context context, Metadata metadata) {
        super(context, "app.db", null, 1);
        this.metadata = metadata;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId and FeedId are copied from the app data instead of generated, so each Feed
        // row's ModuleId matches its Module row.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT NOT NULL UNIQUE, Name TEXT, "
                + "Type TEXT NOT NULL, Layout TEXT, JsonData TEXT)");
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues row = new ContentValues();
            row.put("ModuleId", m.Id);
            row.put("Guid", m.Guid);
            row.put("Name", m.Name);
            row.put("Type", m.Type);
            row.put("Layout", m.Layout);
            row.put("JsonData", m.JsonData);
            // A duplicate id or Guid, or a null Guid or Type, throws here, and the whole database
            // creation fails.
            db.insertOrThrow("Module", null, row);
        }
        // ContentHash is not put in the rows, so it starts null and the first sync of each feed
        // parses its file; IsSubscribed defaults to 1, so every seeded feed starts subscribed.
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER NOT NULL, Guid TEXT NOT NULL UNIQUE, "
                + "Title TEXT, Link TEXT NOT NULL, FeedType TEXT NOT NULL, ContentHash TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues row = new ContentValues();
            row.put("FeedId", f.Id);
            row.put("ModuleId", f.ModuleId);
            row.put("Guid", f.Guid);
            row.put("Title", f.Title);
            row.put("Link", f.Link);
            row.put("FeedType", f.FeedType);
            db.insertOrThrow("Feed", null, row);
        }
        // UNIQUE (FeedId, Guid) lets FeedDao.insertItem skip an item its feed already holds while
        // allowing the same Guid in two feeds; the read, star and deleted flags start at 0.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, "
                + "Guid TEXT NOT NULL, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, EnclosureLink TEXT, "
                + "EnclosureCurrentPosition INTEGER, EnclosureDuration INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, "
                + "IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
