/*
 * Fetches the forum's statistics map in the background and shows one row per figure, labelled from
 * LABELS.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.bein.sports.fulHD4k.R;

import java.util.ArrayList;
import java.util.List;

/** The forum's figures: topics, posts, members, members online. */
public class ForumStatisticsActivity extends ForumActivity {
    private static final String[] KEYS = {"total_threads", "total_posts", "total_members", "online"};
    private static final int[] LABELS = {R.string.forum_topics, R.string.forum_posts, R.string.forum_members, R.string.forum_online};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        run(() -> appContext.forumStore.getStatistics(moduleId), figures -> {
            List<String[]> rows = new ArrayList<>();
            // KEYS[i] pairs with LABELS[i]. A key the map lacks shows as the text "null", because
            // String.valueOf of a null reference returns "null".
            for (int i = 0; i < KEYS.length; i++) rows.add(new String[] {getString(LABELS[i]), String.valueOf(figures.get(KEYS[i]))});
            showRows(rows);
        });
    }
}
