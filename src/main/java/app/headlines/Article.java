/*
 * Holds one feed item and turns raw feed strings into display-ready values as they are set. Dates
 * are tried against a series of formats and stored as the string DateParser.format returns.
 * Sections and locations are cut down to one short label. HTML is cleaned twice: once into styled
 * HTML for display, and once into plain body text. setHtmlContent and setBodyText feed each other,
 * so a body under 10 characters is refilled from the stored HTML whichever of the two is called
 * first. A non-empty custom title takes precedence over the feed title for display.
 */
package app.headlines;

import android.os.Build;
import android.text.Html;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import dates.DateParser;

public class Article implements Serializable {
    /**
     * Plain text from setText, with markup removed and ends trimmed; getText maps null to the
     * empty string.
     */
    private String text = "";
    /**
     * Plain body written by setBodyText, which setHtmlContent also calls while this holds fewer
     * than 10 characters.
     */
    private String body = "";
    private String date = "";
    private String location = "";
    private String title = "";
    private String section = "";
    private long timestamp;
    private boolean flagged;
    private boolean selected;
    /**
     * Display HTML as rewritten by setHtmlContent; setBodyText falls back to it when its own
     * result is too short.
     */
    private String htmlContent = "";

    /**
     * Null means no authors; apostrophes are stripped when the value is set and again when it is
     * read.
     */
    private String authors;
    private String imageUrl = "";
    /**
     * Overrides title in getDisplayTitle when non-empty; null and empty both count as no custom
     * title.
     */
    private String customTitle = "";
    public static Article instance;
    /**
     * Day and month names in this format and the next are English, hence Locale.US; the Z pattern
     * reads a numeric zone offset such as +0100.
     */
    private static final SimpleDateFormat rfcUsFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    /**
     * Has no zone field, so parseDate applies the Europe/Rome zone; the zone is set on this shared
     * instance and stays set.
     */
    private static final SimpleDateFormat rfcLocalFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    private static final SimpleDateFormat rfcItalianFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.ITALY);
    /**
     * The Z here is a quoted literal, not a zone pattern, so parseDate sets this format's zone to
     * UTC before using it.
     */
    private static final SimpleDateFormat isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ITALY);
    private static final SimpleDateFormat isoLocalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ITALY);
    /**
     * Time fields are separated by dots, and the offset follows the seconds with no space.
     */
    private static final SimpleDateFormat slashFormat = new SimpleDateFormat("dd/MM/yyyy HH.mm.ssZ", Locale.ITALY);
    private static final SimpleDateFormat plainFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ITALY);

    /**
     * Removes CDATA markers wherever they appear and keeps the text between them; for example,
     * <![CDATA[x]]> becomes x.
     */
    private String stripCdata(String value) {
        return value.replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "");
    }

    /**
     * Collapses every run of whitespace, newlines included, to one space and trims both ends.
     */
    private String normalizeSpaces(String value) {
        return value.replaceAll("\\s+", " ").trim();
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    // Tries each known feed date format in turn until one parses.
    public synchronized void parseDate(String value) {
        // Order matters: SimpleDateFormat.parse(String) may stop before the end of the input, so
        // each zoned format is tried before its zoneless twin, which would accept the same string
        // and drop the offset. Each failed attempt resets candidate to empty, and that empty value
        // is what lets the next block run.
        String candidate;
        String parsed = "";
        // A null value skips every attempt and leaves date set to the empty string below.
        if (value != null) {
            try {
                candidate = DateParser.format(rfcUsFormat.parse(value));
                if (candidate != null) {
                    this.date = candidate;
                    return;
                }
            } catch (ParseException e) {
                candidate = parsed;
            }
            if (candidate.equals(parsed)) {
                try {
                    SimpleDateFormat format = rfcLocalFormat;
                    format.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
                    candidate = DateParser.format(format.parse(value));
                    if (candidate != null) {
                        this.date = candidate;
                        return;
                    }
                } catch (ParseException e) {
                    candidate = parsed;
                }
            }
            if (candidate.equals(parsed)) {
                try {
                    candidate = DateParser.format(rfcItalianFormat.parse(value));
                    if (candidate != null) {
                        this.date = candidate;
                        return;
                    }
                } catch (ParseException e) {
                    candidate = parsed;
                }
            }
            if (candidate.equals(parsed)) {
                try {
                    SimpleDateFormat format = isoUtcFormat;
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    candidate = DateParser.format(format.parse(value));
                    if (candidate != null) {
                        this.date = candidate;
                        return;
                    }
                } catch (ParseException e) {
                    candidate = parsed;
                }
            }
            if (candidate.equals(parsed)) {
                try {
                    candidate = DateParser.format(isoLocalFormat.parse(value));
                    if (candidate != null) {
                        this.date = candidate;
                        return;
                    }
                } catch (ParseException e) {
                    candidate = parsed;
                }
            }
            if (candidate.equals(parsed)) {
                try {
                    candidate = DateParser.format(slashFormat.parse(value));
                    if (candidate != null) {
                        this.date = candidate;
                        return;
                    }
                } catch (ParseException e) {
                    candidate = parsed;
                }
            }
            if (candidate.equals(parsed)) {
                try {
                    candidate = DateParser.format(plainFormat.parse(value));
                    if (candidate != null) {
                        this.date = candidate;
                        return;
                    }
                } catch (ParseException e) {
                    // Reached only when the last format fails too; date then becomes empty, so an
                    // unreadable value clears any earlier date.
                    Log.e("PARSING DATA", "Errore formato data");
                    candidate = "";
                }
            }
            parsed = candidate;
        }
        if (parsed != null) {
            this.date = parsed;
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Older APIs only have the one-argument call, which works in the legacy mode.
     */
    public void setText(String html) {
        // Html.fromHtml drops tags and decodes entities; the result is trimmed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        } else {
            this.text = Html.fromHtml(html).toString().trim();
        }
        if (this.text == null) {
            this.text = "";
        }
    }

    public String getSection() {
        return this.section;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getBody() {
        String body = this.body;
        return body == null ? "" : body;
    }

    public String getHtmlContent() {
        String html = this.htmlContent;
        return html == null ? "" : html;
    }

    /**
     * Null stays null here rather than becoming empty, unlike getBody and getText.
     */
    public String getAuthors() {
        String authors = this.authors;
        if (authors == null) {
            return null;
        }
        return authors.replaceAll("'", "");
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getDisplayTitle() {
        if (this.customTitle != null && !this.customTitle.isEmpty()) {
            return this.customTitle;
        }
        return this.title;
    }

    /**
     * Drops the custom title and returns the feed title, which getDisplayTitle shows from now on.
     */
    public String resetTitle() {
        this.customTitle = null;
        return this.title;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Joins date and location with a comma when both are non-empty: date D and location L give "D,
     * L". With no date, the location alone is returned; with a date but no location, the date
     * alone.
     */
    public String getDateAndLocation() {
        String result = this.date;
        if (result.length() > 0) {
            if (this.location != null && this.location.length() > 0) {
                result = result + ", " + this.location;
            }
        } else if (this.location != null) {
            result = this.location;
        }
        return result;
    }

    public String getText() {
        String text = this.text;
        return text == null ? "" : text;
    }

    public boolean hasCustomTitle() {
        return this.customTitle != null && !this.customTitle.isEmpty();
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public boolean isSelected() {
        return this.selected;
    }

    // Uses the text between the outer parentheses, when there is any.
    public void setLocation(String value) {
        // value must not be null. Only the first "(" and the last ")" count: "City (P)" gives "P".
        // "()", a ")" placed before the "(", or a missing ")" keeps the whole value.
        int indexOf = value.indexOf("(");
        if (indexOf >= 0) {
            int lastIndexOf = value.lastIndexOf(")");
            // indexOf is moved past the "(" inside the condition, so an empty pair fails the test
            // and falls through.
            if (lastIndexOf > 0 && (indexOf = indexOf + 1) < lastIndexOf) {
                this.location = value.substring(indexOf, lastIndexOf);
                return;
            }
        }
        this.location = value;
    }

    public void setSection(String value) {
        // value must not be null. The steps run in order: " /A/B, C " is normalized to "/A/B, C",
        // cut at the comma to "/A/B", loses the leading slash to become "A/B", and ends as "A".
        this.section = normalizeSpaces(stripCdata(value));
        String slash = "/";
        if (this.section.contains(",")) {
            this.section = this.section.substring(0, this.section.indexOf(","));
        }
        if (this.section.startsWith(slash)) {
            this.section = this.section.substring(1).trim();
        }
        if (this.section.contains(slash)) {
            this.section = this.section.substring(0, this.section.indexOf(slash));
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    // With onlyIfLonger set, a result shorter than 10 characters leaves the body unchanged;
    // otherwise a short result falls back to the HTML content.
    public void setBodyText(String html, boolean stripLinks, boolean onlyIfLonger) {
        if (html == null) {
            html = "";
        }
        String text = "";
        // &amp; is decoded first. Scripts and captions are removed before the generic tag strip so
        // that their inner text goes too.
        String cleaned = html.replaceAll("&amp;", "&");
        try {
            cleaned = cleaned.replaceAll("(?s)<script.*?/script>", text);
            cleaned = cleaned.replaceAll("\\[caption.*?/caption]", "<br>");
        } catch (Exception ignored) {
        }
        if (stripLinks) {
            try {
                // Removes each link together with its anchor text, not just the tags.
                cleaned = cleaned.replaceAll("<a.*?/a>", text);
            } catch (Exception ignored) {
            }
        }
        try {
            // The lazy match removes each remaining tag separately; a "<" with no later ">" stays.
            // A regex failure in any step is swallowed, and the previous string is kept.
            cleaned = cleaned.replaceAll("<.+?\\>", text);
        } catch (Exception ignored) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Decodes the entities left after the tag strip; if this throws, the regex result
                // is kept.
                cleaned = Html.fromHtml(cleaned, Html.FROM_HTML_MODE_LEGACY).toString().trim();
            } else {
                cleaned = Html.fromHtml(cleaned).toString().trim();
            }
        } catch (Exception ignored) {
        }
        if (cleaned != null) {
            text = cleaned;
        }
        // Example: "<p>Hi</p>" yields "Hi", which has 2 characters. With onlyIfLonger set, the old
        // body stays; otherwise body becomes "Hi" and is then retried from htmlContent.
        if (onlyIfLonger) {
            if (text.length() >= 10) {
                this.body = text;
            }
        } else {
            this.body = text;
            if (text.length() < 10 && this.htmlContent != null) {
                // Passes onlyIfLonger as true, so the recursion goes at most one level deep.
                setBodyText(this.htmlContent, false, true);
            }
        }
    }

    public void setHtmlContent(String html) {
        if (html == null) {
            html = "";
        }
        // Removes CDATA markers, decodes &amp; and turns _blank link targets into _self, the same
        // frame.
        this.htmlContent = stripCdata(html).replaceAll("&amp;", "&").replaceAll("_blank", "_self");
        boolean removedHidden = false;
        // Drops each <img ...> tag marked no-script-hide
        while (true) {
            // Each pass removes the img tag around one marker, from the nearest "<img " before it
            // to the next "/>" after it; the loop stops when no marker, end or tag start is found.
            int indexOf = this.htmlContent.indexOf("id=\"no-script-hide\"");
            if (indexOf <= 0) {
                break;
            }
            int endIndex = this.htmlContent.indexOf("/>", indexOf);
            if (endIndex < 0) {
                break;
            }
            int lastIndexOf = this.htmlContent.substring(0, indexOf).lastIndexOf("<img ");
            if (lastIndexOf < 0) {
                break;
            }
            String current = this.htmlContent;
            // String.replace swaps every identical copy of that tag at once, and the marker goes
            // with it, so each pass makes progress and the loop ends.
            this.htmlContent = current.replace(current.substring(lastIndexOf, endIndex + 2), "<br><br>");
            removedHidden = true;
        }
        if (removedHidden) {
            // Unwraps noscript blocks, keeping their content, only when a marked image was
            // removed.
            this.htmlContent = this.htmlContent.replaceAll("<noscript>", "").replaceAll("</noscript>", "");
        }
        this.htmlContent = this.htmlContent.replaceAll("\\[fnc_embed\\].*?\\[/fnc_embed\\]", "<br>");
        this.htmlContent = this.htmlContent.replaceAll("\\[caption.*?/caption]", "<br>");
        // Prepends width styles to img, a and iframe tags; only tags written with a space after
        // the name are matched.
        this.htmlContent = this.htmlContent.replaceAll("<img ", "<img style=\"max-width:100%;height:auto\" ");
        this.htmlContent = this.htmlContent.replaceAll("<a ", "<a style=\"max-width:100%;height:auto\" ");
        this.htmlContent = this.htmlContent.replaceAll("<iframe ", "<iframe style=\"max-width:100%\" ");
        String currentBody = this.body;
        // A body under 10 characters is replaced only by a result of at least 10 characters; a
        // null body is left alone.
        if (currentBody != null && currentBody.length() < 10) {
            setBodyText(this.htmlContent, false, true);
        }
    }

    public void setAuthors(String value) {
        if (value == null) {
            this.authors = null;
        } else {
            this.authors = value.replaceAll("'", "");
        }
    }

    public void setImageUrl(String url) {
        // Only the first non-empty URL is kept, and later calls ignore url; url must be non-null
        // while none is stored. Spaces become %20, and for the one host prefix checked below they
        // then become underscores: "a b.jpg" gives "a_b.jpg".
        String current = this.imageUrl;
        if (current == null || current.isEmpty()) {
            this.imageUrl = url.replace(" ", "%20");
        }
        if (this.imageUrl.startsWith("https://images2.gazzettaobjects.it")) {
            this.imageUrl = this.imageUrl.replaceAll("%20", "_");
        }
    }

    public void setTitle(String title, String pattern, String replacement) {
        // pattern and replacement must not be null, and pattern is a regex. An existing custom
        // title is never replaced here. With both non-empty, customTitle becomes
        // title.replaceAll(pattern, replacement). With only replacement non-empty, it is appended:
        // title T and replacement " X" give "T X". An empty replacement sets nothing.
        if (title != null && !title.isEmpty()) {
            this.title = title;
            if (this.customTitle != null && !this.customTitle.isEmpty() || pattern.isEmpty() || replacement.isEmpty()) {
                if (pattern.isEmpty() && !replacement.isEmpty() && !hasCustomTitle()) {
                    this.customTitle = title + replacement;
                }
            } else {
                this.customTitle = title.replaceAll(pattern, replacement);
            }
        }
    }

    /**
     * Null or empty input is ignored; clearCustomTitle or resetTitle removes a custom title.
     */
    public void setCustomTitle(String title) {
        if (title != null && !title.isEmpty()) {
            this.customTitle = title;
        }
    }

    public void clearCustomTitle() {
        this.customTitle = null;
    }
}
