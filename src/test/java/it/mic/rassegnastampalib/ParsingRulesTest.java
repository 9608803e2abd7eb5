/*
 * These tests check how RssItemParser turns RSS 2.0 XML into Article objects, and how Article
 * itself normalises dates, sections, addresses, body text and HTML. The helpers build a feed from
 * raw item fragments. They then run a namespace-aware SAX parse with the parser as its own handler
 * and read back the collected items, mirroring what RssService does. The item cap is also checked
 * end to end: RssService fetches the feed from a local HttpServer. Tests that change the JVM
 * default time zone restore it in a finally block, so later tests are not affected.
 */
package it.mic.rassegnastampalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParserFactory;

import app.headlines.Article;
import app.headlines.ConflictEntry;
import app.rss.RssItemParser;
import app.rss.RssService;

/** The rules by which a feed becomes headlines (RssItemParser, RssService) and Article's own. */
@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {

    /**
     * Relative links are resolved against this prefix, so a link "/a/1" is expected back as BASE +
     * "/a/1".
     */
    private static final String BASE = "https://www.esempio.it";

    /**
     * Items that use the content: or media: prefixes depend on these declarations, because a
     * namespace-aware parser rejects an undeclared prefix.
     */
    private static String feed(String items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Feed</title>"
                + items + "</channel></rss>";
    }

    /**
     * Title and link are inserted unescaped and rest is appended raw after the link, so test
     * values must already be valid XML; rest carries category, enclosure, description and similar
     * elements.
     */
    private static String item(String title, String link, String rest) {
        return "<item><title>" + title + "</title><link>" + link + "</link>" + rest + "</item>";
    }

    /** Parses as RssService does: namespace-aware SAX, the parser as content handler. */
    private static void run(String xml, RssItemParser parser) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // This keeps the handler seeing split namespace URIs and local names, as it does under
        // RssService, instead of raw qualified names like media:thumbnail.
        spf.setNamespaceAware(true);
        spf.newSAXParser().parse(new InputSource(new StringReader(xml)), parser);
    }

    @SuppressWarnings("unchecked")
    private static List<Article> parse(String xml, ConflictEntry config) throws Exception {
        RssItemParser parser = new RssItemParser(config, BASE);
        run(xml, parser);
        return parser.getItems();
    }

    private static List<String> titles(List<Article> list) {
        return list.stream().map(Article::getText).collect(Collectors.toList());
    }

    /**
     * With 21 items the parser stops the parse by throwing SAXException, yet keeps the first 20;
     * the last kept title is "Titolo 20", so the 21st item is never added.
     */
    @Test
    public void limiteDiVentiArticoli() throws Exception {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 21; i++) {
            items.append(item("Titolo " + i, "/a/" + i, ""));
        }
        String xml = feed(items.toString());
        RssItemParser parser = new RssItemParser(new ConflictEntry(), BASE);
        assertThrows(SAXException.class, () -> run(xml, parser));
        @SuppressWarnings("unchecked")
        List<Article> read = parser.getItems();
        assertEquals(20, read.size());
        assertEquals("Titolo 20", read.get(19).getText());

        // RssService keeps the 20 read before the parse was stopped
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", ex -> {
            // The length is taken from the UTF-8 bytes rather than the string length, so the
            // Content-Length header matches what is written.
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ConflictEntry config = new ConflictEntry();
            config.shown = false;
            // parsingFileXml is not public, so it is looked up by reflection and made accessible
            // before it is invoked.
            Method parsing = RssService.class.getDeclaredMethod("parsingFileXml", String.class);
            parsing.setAccessible(true);
            // The list of 20 shows that the service absorbs the parser's SAXException and returns
            // what was read; had invoke thrown, the test would fail here.
            List<?> kept = (List<?>) parsing.invoke(new RssService(null, true, "k", config),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml");
            assertEquals(20, kept.size());
        } finally {
            // Stopping in finally with no delay releases the port even when an assertion above
            // fails.
            server.stop(0);
        }
    }

    /**
     * Trace: the second "Uno" follows a kept "Uno" and is dropped, "Due" is dropped because its
     * link contains tagLine, and the final "Uno" is kept because the last kept title is "Tre".
     * Duplicates are therefore only caught when consecutive.
     */
    @Test
    public void articoliRipetutiEdEsclusi() throws Exception {
        ConflictEntry config = new ConflictEntry();
        config.tagLine = "/video/";
        List<Article> list = parse(feed(
                item("Uno", "/a/1", "")
                        + item("Uno", "/a/2", "")        // same title right after: skipped
                        + item("Due", "/video/3", "")    // address holds the tagLine: skipped
                        + item("Tre", "/a/4", "")
                        + item("Uno", "/a/5", "")),      // not consecutive: kept
                config);
        assertEquals(List.of("Uno", "Tre", "Uno"), titles(list));
    }

    /**
     * The skipped second "Uno" and "Quattro" carry category and enclosure data, which must not
     * leak into the next kept item. "Tre" keeps its own section and image, and "Cinque", which has
     * neither, still gets its link rewritten.
     */
    @Test
    public void saltatoNonLasciaNullaAlSeguente() throws Exception {
        ConflictEntry config = new ConflictEntry();
        config.ownerName = "/articolo/";
        config.ownerId = "/amp/articolo/";
        config.tagLine = "/video/";
        List<Article> list = parse(feed(
                item("Uno", "/articolo/1", "<category>Sport</category><enclosure url=\"https://img.it/1.jpg\"/>")
                        + item("Uno", "/articolo/2", "<category>Politica</category><enclosure url=\"https://img.it/2.jpg\"/>")
                        + item("Tre", "/articolo/3", "<category>Cronaca</category><enclosure url=\"https://img.it/3.jpg\"/>")
                        + item("Quattro", "/video/4", "")
                        + item("Cinque", "/articolo/5", "")),
                config);
        assertEquals(List.of("Uno", "Tre", "Cinque"), titles(list));
        Article tre = list.get(1);
        // The display address is the link with ownerName replaced by ownerId, then resolved
        // against BASE: "/articolo/3" becomes BASE + "/amp/articolo/3".
        assertEquals(BASE + "/amp/articolo/3", tre.getDisplayTitle());
        assertEquals("Cronaca", tre.getSection());
        assertEquals("https://img.it/3.jpg", tre.getImageUrl());
        assertEquals(BASE + "/amp/articolo/5", list.get(2).getDisplayTitle());
    }

    /**
     * The image choice follows these rules: an image enclosure is used directly. A video enclosure
     * gives way to media:thumbnail. Among several media:content entries, the image type wins over
     * the video. With none of these, the first img src inside the description HTML is used. An
     * absolute link is kept as it is.
     */
    @Test
    public void indirizziEImmagini() throws Exception {
        List<Article> list = parse(feed(
                item("Uno", "/a/1", "<enclosure url=\"https://img.it/1.jpg\" type=\"image/jpeg\"/>")
                        + item("Due", "https://altro.it/2",
                        "<enclosure url=\"https://img.it/v.mp4\" type=\"video/mp4\"/>"
                                + "<media:thumbnail url=\"https://img.it/2.jpg\"/>")
                        + item("Tre", "/a/3",
                        "<media:content url=\"https://img.it/v.mp4\" type=\"video/mp4\"/>"
                                + "<media:content url=\"https://img.it/3.jpg\" type=\"image/jpeg\"/>")
                        + item("Quattro", "/a/4",
                        "<description><![CDATA[<p>Testo <img src=\"https://img.it/4.jpg\"> fine</p>]]></description>")),
                new ConflictEntry());
        assertEquals(BASE + "/a/1", list.get(0).getDisplayTitle());
        assertEquals("https://altro.it/2", list.get(1).getDisplayTitle());
        assertEquals("https://img.it/1.jpg", list.get(0).getImageUrl());
        assertEquals("https://img.it/2.jpg", list.get(1).getImageUrl());
        assertEquals("https://img.it/3.jpg", list.get(2).getImageUrl());
        assertEquals("https://img.it/4.jpg", list.get(3).getImageUrl());
    }

    /**
     * With priority 0, description HTML is dropped (empty HTML content) but content:encoded is
     * kept. Priority 1 keeps the description HTML, and the body becomes its plain text. Priority 2
     * drops the content:encoded HTML.
     */
    @Test
    public void prioritaDellHtml() throws Exception {
        String descrizione = feed(item("Uno", "/a/1",
                "<description><![CDATA[<p>Una notizia in <b>grassetto</b></p>]]></description>"));
        String encoded = feed(item("Uno", "/a/1",
                "<description>Una notizia abbastanza lunga</description>"
                        + "<content:encoded><![CDATA[<p>Il testo completo</p>]]></content:encoded>"));
        ConflictEntry normale = new ConflictEntry();
        ConflictEntry uno = new ConflictEntry();
        uno.priority = 1;
        ConflictEntry due = new ConflictEntry();
        due.priority = 2;

        assertEquals("", parse(descrizione, normale).get(0).getHtmlContent());
        Article html = parse(descrizione, uno).get(0);
        assertTrue(html.getHtmlContent().contains("<b>grassetto</b>"));
        assertEquals("Una notizia in grassetto", html.getBody());
        assertEquals("<p>Il testo completo</p>", parse(encoded, normale).get(0).getHtmlContent());
        assertEquals("", parse(encoded, due).get(0).getHtmlContent());
    }

    /**
     * Under Tokyo (UTC+9), 20:00 at +0100 is 19:00 UTC and 04:00 on the 12th. 20:00Z becomes 05:00
     * on the 12th. The zone-less ISO value is already the 12th. So every format must yield "12 mar
     * 2020".
     */
    @Test
    public void formatiDiData() {
        TimeZone before = TimeZone.getDefault();
        // shown in Tokyo's time: each input is read as a time that is already 12 March there
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            String[] values = {
                    "Wed, 11 Mar 2020 20:00:00 +0100",  // RFC with zone
                    "Wed, 11 Mar 2020 20:00:00",        // RFC without zone: Rome
                    "11 mar 2020 20:00:00 +0100",       // Italian month
                    "2020-03-11T20:00:00Z",             // ISO in UTC
                    "2020-03-12T12:00:00",              // ISO local
                    "11/03/2020 20.00.00+0100",
            };
            for (String value : values) {
                Article a = new Article();
                a.parseDate(value);
                // The input string is passed as the assertion message, so a failure names the
                // format that broke.
                assertEquals(value, "12 mar 2020", a.getDate());
            }
            Article a = new Article();
            a.parseDate("Wed, 11 Mar 2020 20:00:00 +0100");
            // An unreadable date clears an earlier valid one instead of leaving it in place.
            a.parseDate("ieri sera");
            assertEquals("", a.getDate());
        } finally {
            // The default time zone is JVM-wide, so it is restored to keep other tests' date
            // output unchanged.
            TimeZone.setDefault(before);
        }
    }

    /**
     * setSection trims the value, drops the leading slash and keeps only the first segment before
     * "/" or ",". setLocation keeps the text inside parentheses, which is appended after the date
     * with ", ".
     */
    @Test
    public void sezioneLuogoEIndirizzo() {
        Article a = new Article();
        a.setSection(" /sport/calcio, news");
        assertEquals("sport", a.getSection());
        a.setLocation("Mario Rossi (Roma)");
        a.parseDate("Thu, 12 Mar 2020 12:00:00 +0100");
        assertEquals("12 mar 2020, Roma", a.getDateAndLocation());

        // setTitle replaces its second argument with its third inside the link; an empty second
        // argument appends the third at the end instead, giving the "?amp=1" suffix.
        a.setTitle("https://esempio.it/articolo/1", "/articolo/", "/amp/articolo/");
        assertEquals("https://esempio.it/amp/articolo/1", a.getDisplayTitle());
        Article b = new Article();
        b.setTitle("https://esempio.it/1", "", "?amp=1");
        assertEquals("https://esempio.it/1?amp=1", b.getDisplayTitle());
    }

    /**
     * When HTML content is already set, getBody gives that HTML's text rather than the shorter
     * body passed to setBodyText.
     */
    @Test
    public void testoEHtmlDellArticolo() {
        Article a = new Article();
        a.setHtmlContent("<p>Un articolo con abbastanza testo</p>");
        a.setBodyText("<p>Breve</p>", false, false);
        assertEquals("Un articolo con abbastanza testo", a.getBody());

        Article b = new Article();
        // With the first flag true, script blocks, caption shortcodes and links together with
        // their text are removed, and the leftover spaces collapse to single ones.
        b.setBodyText("Prima<script>var x = 1;\nvar y = 2;</script> parte [caption id=\"c\"]didascalia[/caption] e "
                + "<a href=\"https://x.it\">collegamento</a> fine", true, false);
        assertEquals("Prima parte e fine", b.getBody());

        Article c = new Article();
        // The image marked no-script-hide is dropped and the noscript wrapper is removed while its
        // image is kept. Kept images gain an inline max-width style.
        c.setHtmlContent("<p>Testo</p><img src=\"https://img.it/finta.jpg\" id=\"no-script-hide\" />"
                + "<noscript><img src=\"https://img.it/vera.jpg\" /></noscript>");
        String html = c.getHtmlContent();
        assertFalse(html.contains("finta.jpg"));
        assertFalse(html.contains("noscript"));
        assertTrue(html.contains("<img style=\"max-width:100%;height:auto\" src=\"https://img.it/vera.jpg\""));
    }
}
