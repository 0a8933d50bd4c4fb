/*
 * Parses an RSS-style XML stream into FeedItem objects with an XmlPullParser. parse moves to the
 * second start tag, which must be channel. readChannel walks its children, turns each item element
 * into a FeedItem with readItem and passes everything else to skipElement. readItem collects text
 * children with readTextElement, takes an image URL from an enclosure or from the first img in the
 * HTML body or description, and rewrites link tags in the body with fixLinks. Items dated after
 * parsing began are dropped.
 */
package app.util;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeedParser {
    // We don't use namespaces
    private static final String ns = null;

    /**
     * Treats the HTML as XML and returns the src of the first img start tag; markup with no img
     * gives null, and so does markup that fails to parse before an img is reached.
     */
    private String extractImageSrc(String input) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(input));
            // next, not nextTag, so that text and other events before the first element are walked
            // over rather than rejected.
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("img")) {
                        return parser.getAttributeValue(null, "src");
                    }
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // do nothing
        }

        return null;
    }

    private FeedItem readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The caller must have the parser on the item start tag, or require throws.
        parser.require(XmlPullParser.START_TAG, ns, "item");

        String title = null;
        String description = null;
        String link = null;
        String content = null;
        String pubDate = null;
        String guid = null;
        String sender = null;
        String imageUrl = null;

        // The loop stops at the item's own end tag only because every child is consumed completely
        // by readTextElement or skipElement.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                switch (name) {
                    case "title":
                        title = readTextElement(parser, name);
                        break;
                    // The prefixed name matches as written because namespace processing is off, so
                    // the parser reports prefixed names unchanged.
                    case "eyepush:sender":
                        sender = readTextElement(parser, name);
                        break;
                    case "description":
                        description = readTextElement(parser, name);
                        break;
                    case "link":
                        link = readTextElement(parser, name);
                        break;
                    case "content:encoded": {
                        String _content = readTextElement(parser, name);
                        // An image found earlier, such as one from an enclosure before the body,
                        // is kept; an enclosure after the body still overrides it, because that
                        // branch assigns whenever the url attribute is present.
                        if (imageUrl == null) {
                            imageUrl = extractImageSrc(_content.trim());
                        }
                        // The image is taken from the raw body, before fixLinks rewrites it.
                        content = fixLinks(_content);
                        break;
                    }
                    case "pubDate":
                        pubDate = readTextElement(parser, name);
                        break;
                    case "guid":
                        guid = readTextElement(parser, name);
                        break;
                    case "enclosure":
                        // The attribute is read before skipElement, which moves the parser past
                        // this start tag.
                        String _imageUrl = parser.getAttributeValue(null, "url");
                        if (_imageUrl != null) {
                            imageUrl = _imageUrl;
                        }
                        skipElement(parser);
                        break;
                    default:
                        skipElement(parser);
                }
            }
        }

        // The description is searched for an image only when the item has no body and no image
        // from the other sources.
        if (imageUrl == null && TextUtils.isEmpty(content) && !TextUtils.isEmpty(description)) {
            imageUrl = extractImageSrc(description.trim());
        }

        return new FeedItem(title, sender, description, link, content, pubDate, guid, imageUrl);
    }

    private List<FeedItem> readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<FeedItem> items = new ArrayList<>();
        // Captured once so that every item in the feed is compared against the same moment.
        long currentTime = new Date().getTime();
        parser.require(XmlPullParser.START_TAG, ns, "channel");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("item")) {
                FeedItem item = readItem(parser);
                // Items with no pubDate are kept; items whose date lies after currentTime are left
                // out of the result.
                if (item != null && (item.getPubDate() == null || item.getPubDate().getTime() <= currentTime)) {
                    items.add(item);
                }
            } else {
                skipElement(parser);
            }
        }
        return items;
    }

    private String readTextElement(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String text = readText(parser);
        // After readText the parser should sit on the end tag, so this check confirms the element
        // held nothing but text.
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return text;
    }

    /**
     * An element with no text returns "" and leaves the parser on its end tag. With text, nextTag
     * moves on to the end tag; if a child element follows the text instead, the require in
     * readTextElement fails.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        return text;
    }

    private String fixLinks(String content) {
        content = content.replaceAll(" - external-link-new-window \"Opens external link in new window\"", "");
        int start = content.indexOf("<link");
        while (start > -1) {
            // Moves the index into the tag so the search for '>' starts inside it; the inserted
            // quote shifts the text by one, so the next search begins at end + 2, just past the
            // '>'.
            start += 3;
            int end = content.indexOf(">", start);
            if (end > -1) {
                content = content.substring(0, end) + "\"" + content.substring(end, content.length());
                start = content.indexOf("<link", end + 2);
            } else {
                start = -1;
            }
        }
        return content.replaceAll("<link ", "<a href=\"").replaceAll("</link>", "</a>");
    }

    /**
     * Consumes the current element and all nested children, leaving the parser on its matching end
     * tag; depth starts at 1 for the start tag already read.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public List<FeedItem> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration or the
            // stream.
            parser.setInput(in, null);
            // The first nextTag lands on the root element and the second on its first child, which
            // readChannel requires to be channel; any other first child throws.
            parser.nextTag();
            parser.nextTag();
            return readChannel(parser);
        } finally {
            // The stream is closed whether parsing succeeds or fails, so callers must not reuse
            // it.
            in.close();
        }
    }

    /**
     * pubDate stays a raw string and is parsed on each getPubDate call; fetchedAt records when the
     * item was constructed.
     */
    public static class FeedItem {
        private final String title;
        private final String sender;
        private final String description;
        private final String link;
        private final String content;
        private String pubDate;
        private final String guid;
        private boolean read;
        private final Date fetchedAt;
        private final String imageUrl;

        public FeedItem(String title, String sender, String description, String link, String content, String pubDate, String guid, String imageUrl) {
            this.title = title;
            this.sender = sender;
            this.description = description;
            this.link = link;
            this.content = content;
            this.pubDate = pubDate;
            this.guid = guid;
            this.read = false;
            this.fetchedAt = new Date();
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title != null ? title : "";
        }

        /**
         * When the feed gave no image, this falls back to a local png named after the sender in
         * the web directory's img/notifications folder, returned as a file URL; otherwise, or if
         * that file is absent, it returns imageUrl, which may be null.
         */
        public String getImageUrl() {
            if (TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(sender)) {
                File file = new File(StorageManager.INSTANCE.getWebDir(false), "img/notifications" + File.separator + sender + ".png");
                if (file.exists()) {
                    return "file://" + file.getAbsolutePath();
                }
            }

            return imageUrl;
        }

        public void setPubDate(String pubDate) {
            this.pubDate = pubDate;
        }

        public Date getPubDate() {
            // A null or empty date gives null; any other string is parsed by AppUtils.parseAnyDate
            // on every call.
            return pubDate == null || pubDate.isEmpty() ? null : AppUtils.parseAnyDate(pubDate);
        }

        /**
         * Strips HTML from the title. The overload with FROM_HTML_MODE_LEGACY only exists from API
         * 24. Leftover "&shy" sequences are removed afterwards.
         */
        public String getPlainTitle() {
            String title = getTitle().trim();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString().replace("&shy", "");
            } else {
                return Html.fromHtml(title).toString().replace("&shy", "");
            }
        }

        public String getContent() {
            return content != null ? content : "";
        }

        public String getDescription() {
            return description != null ? description : "";
        }

        /**
         * guid is preferred as the identity; link is used only when guid is missing, and the
         * result is null when both are.
         */
        public String getGuidOrLink() {
            if (guid == null && link != null) {
                return link;
            }

            return guid;
        }

        public String getLink() {
            return link != null ? link : "";
        }

        public Date getFetchedAt() {
            return fetchedAt;
        }

    }
}
