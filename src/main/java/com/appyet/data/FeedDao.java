package com.appyet.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes the app's stored modules, feeds and items. */
public class FeedDao {
    private final DatabaseHelper helper;

    public FeedDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    public Module getModule(Long moduleId) {
        List<Module> found = readModules(db().rawQuery("SELECT * FROM Module WHERE ModuleId = ?",
                new String[] {String.valueOf(moduleId)}));
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Module> getModules() {
        return readModules(db().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null));
    }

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
}
