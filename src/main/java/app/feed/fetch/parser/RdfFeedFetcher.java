/*
 * Sets up the FeedFetcher base for RDF feeds with rdf:RDF, item and an ISO 8601 offset date
 * pattern.
 */
package app.feed.fetch.parser;

import android.content.Context;

/** Reads RDF (RSS 1.0) feeds. */
public class RdfFeedFetcher extends FeedFetcher {
    public RdfFeedFetcher(Context context) {
        super(context, "rdf:RDF", "item", "yyyy-MM-dd'T'HH:mm:ssXXX");
    }
}
