package com.appyet.manager;

import com.appyet.metadata.MetadataTheme;

public class SearchConfig {
    private final MetadataTheme theme;

    public SearchConfig(MetadataTheme theme) {
        this.theme = theme;
    }

    /** 1 shows the search menu item; 2 shows the app bar's search field. */
    public int getMode() {
        return theme.SearchMode;
    }
}
