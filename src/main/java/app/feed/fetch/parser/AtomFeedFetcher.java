/*
 * Sets FeedFetcher up for Atom: root feed, items entry, ISO-8601 dates with an offset.
 */
package app.feed.fetch.parser;

import android.content.Context;

/** Reads Atom feeds. */
public class AtomFeedFetcher extends FeedFetcher {
    public AtomFeedFetcher(Context context) {
        super(context, "feed", "entry", "yyyy-MM-dd'T'HH:mm:ssXXX");
    }
}
