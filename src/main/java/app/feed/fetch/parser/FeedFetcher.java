/*
 * fetch drives the flow. It downloads the whole body into memory and compares its hash with the
 * feed's stored hash. Only on a change does it call parse, which walks the XML with a pull parser
 * and hands each element inside an item to readField. The feed object gets its new items and hash
 * in place, and only on success. A failed or unchanged fetch keeps its earlier items and hash.
 */
package app.feed.fetch.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.util.ErrorLogger;

/**
 * Reads a feed over HTTP: the file is fetched from the feed's link ({server} resolved), then parsed
 * into the feed's items unless it is the same file as last time. The subclasses name the format's
 * root and item elements and its date format.
 */
public abstract class FeedFetcher {
    private final ApplicationContext appContext;
    private final String rootTag;
    private final String itemTag;
    private final String dateFormat;

    protected FeedFetcher(Context context, String rootTag, String itemTag, String dateFormat) {
        this.appContext = (ApplicationContext) context.getApplicationContext();
        this.rootTag = rootTag;
        this.itemTag = itemTag;
        this.dateFormat = dateFormat;
    }

    public FeedFetchResult fetch(Feed feed) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(appContext.resolveUrl(feed.getLink())).openConnection();
            // Both timeouts are ten seconds. An expiry throws and ends in the catch as Failed.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 returns Failed without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new FeedFetchResult(FeedFetchResult.Status.Failed, feed);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which stops the loop.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            // The hash is Arrays.hashCode of the bytes, as a decimal string. The same bytes give
            // the same string, so an identical file returns NoChange.
            String hash = String.valueOf(Arrays.hashCode(body.toByteArray()));
            if (hash.equals(feed.getContentHash())) {
                return new FeedFetchResult(FeedFetchResult.Status.NoChange, feed);
            }
            // The buffered bytes are parsed through a new stream, because the network stream is
            // already used up.
            List<FeedItem> items = parse(new ByteArrayInputStream(body.toByteArray()));
            if (items == null) return new FeedFetchResult(FeedFetchResult.Status.Failed, feed);
            feed.setFeedItems(items);
            // The hash is stored only after the items are set, so only a successfully parsed file
            // can make a later fetch return NoChange.
            feed.setContentHash(hash);
            return new FeedFetchResult(FeedFetchResult.Status.Success, feed);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new FeedFetchResult(FeedFetchResult.Status.Failed, feed);
        }
    }

    /** The items of the file, or null when its root is not this format's. */
    private List<FeedItem> parse(InputStream in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        // With namespaces off, prefixed names such as dc:date keep their prefix in getName, which
        // readField's cases match.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        p.setInput(in, null);
        p.nextTag();
        // If the first start tag isn't rootTag, for example RSS given to the Atom reader, parse
        // returns null and fetch reports Failed.
        if (!p.getName().equals(rootTag)) return null;
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            // Elements before the first item, such as the feed's own title, are skipped because
            // item is still null.
            if (event == XmlPullParser.START_TAG && p.getName().equals(itemTag)) {
                item = new FeedItem();
            } else if (event == XmlPullParser.START_TAG && item != null) {
                readField(p, item);
            } else if (event == XmlPullParser.END_TAG && p.getName().equals(itemTag)) {
                items.add(item);
                item = null;
            }
        }
        return items;
    }

    private void readField(XmlPullParser p, FeedItem item) throws Exception {
        switch (p.getName()) {
            case "title":
                // nextText returns the element's text and moves to its end tag.
                item.setTitle(p.nextText().trim());
                break;
            case "link":
                // Atom links carry href and RSS links carry text. An href with rel enclosure sets
                // the enclosure, and any other href sets the link. So a later link element
                // replaces an earlier one.
                String href = p.getAttributeValue(null, "href");
                if (href == null) {
                    item.setLink(p.nextText().trim());
                } else if ("enclosure".equals(p.getAttributeValue(null, "rel"))) {
                    item.setEnclosureLink(href);
                } else {
                    item.setLink(href);
                }
                break;
            case "enclosure":
                item.setEnclosureLink(p.getAttributeValue(null, "url"));
                break;
            case "guid":
            case "id":
                item.setGuid(p.nextText().trim());
                break;
            case "description":
            case "summary":
            case "content":
                // All three elements write the same field, so the last one in the item wins.
                item.setDescription(p.nextText().trim());
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "dc:date":
                // Text that doesn't fit the subclass's format gives null, which clears any date
                // set before.
                item.setPubDate(parseDate(p.nextText().trim()));
                break;
            default:
                break;
        }
    }

    private Date parseDate(String text) {
        try {
            // A new format is made on each call, so calls share no parser state. Locale.US keeps
            // month and day names in English.
            return new SimpleDateFormat(dateFormat, Locale.US).parse(text);
        } catch (ParseException ex) {
            return null;
        }
    }
}
