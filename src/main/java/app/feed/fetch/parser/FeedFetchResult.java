package app.feed.fetch.parser;

import com.appyet.data.Feed;

/** What a fetch gave: the feed, with the items read (Success), unchanged since the last read, or failed. */
public class FeedFetchResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FeedFetchResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
