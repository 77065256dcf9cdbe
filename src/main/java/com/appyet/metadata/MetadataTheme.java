package com.appyet.metadata;

/** The app's look: colours in Color.parseColor form, dark or light, and where search is offered. */
public class MetadataTheme {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public boolean IsDark;
    /** 1: a search item in the options menu; 2: the search field in the app bar. */
    public int SearchMode;
}
