package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;

/** The app's SQLite database; it is created with the app data's modules in it. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final Metadata metadata;

    public DatabaseHelper(Context context, Metadata metadata) {
        super(context, "app.db", null, 1);
        this.metadata = metadata;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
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
            db.insertOrThrow("Module", null, row);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
