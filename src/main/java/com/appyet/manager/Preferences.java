package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The reader's settings, kept in the default shared preferences; reload() reads them again. */
public class Preferences {
    private final SharedPreferences prefs;
    private boolean hideRead;
    private int sortOrder;
    private String defaultLayout;
    private boolean markUnreadOnStar;
    private boolean confirmMarkAllRead;

    public Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        reload();
    }

    public void reload() {
        hideRead = prefs.getBoolean("hide_read", false);
        sortOrder = prefs.getInt("sort_order", 0);
        defaultLayout = prefs.getString("default_layout", "LIST");
        markUnreadOnStar = prefs.getBoolean("mark_unread_on_star", false);
        confirmMarkAllRead = prefs.getBoolean("confirm_mark_all_read", true);
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("hide_read", hideRead).apply();
    }

    /** An index of R.array.sortarticleby_entries: 0 newest first, 1 oldest first. */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        prefs.edit().putInt("sort_order", sortOrder).apply();
    }

    /** The list layout of a module that has none of its own (see LayoutPickerDialog). */
    public String getDefaultLayout() {
        return defaultLayout;
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }
}
