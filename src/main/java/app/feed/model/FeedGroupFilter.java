package app.feed.model;

import java.util.List;

/** A FeedGroup module's filter (its JsonData): the FeedIds of the feeds it lists. */
public class FeedGroupFilter {
    public List<Long> feedIds;
}
