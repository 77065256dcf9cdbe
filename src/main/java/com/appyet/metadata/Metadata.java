package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The app data that ships with the app (assets/metadata.json): its modules, their feeds and
 * queries, and the app-wide settings. Links in it may start with {server}, the address the
 * "server_url" setting gives (see ApplicationContext.resolveUrl).
 */
public class Metadata {
    public MetadataTheme Theme;
    public List<MetadataModule> MetadataModules;
    public MetadataSetting MetadataSetting;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("assets/metadata.json is unreadable", e);
        }
    }
}
