/*
 * Sets up the FeedFetcher base for RSS 2.0 feeds with rss, item and an RFC 822 style date pattern.
 */
package app.feed.fetch.parser;

import android.content.Context;

/** Reads RSS 2.0 feeds. */
public class RssFeedFetcher extends FeedFetcher {
    public RssFeedFetcher(Context context) {
        super(context, "rss", "item", "EEE, dd MMM yyyy HH:mm:ss Z");
    }
}
