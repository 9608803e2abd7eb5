/*
 * Robolectric tests that open an article from MainActivity's headline list, on a phone and on a
 * wide landscape screen. They check the intent extras, the page the WebView loads, zoom, sharing,
 * recreation and back handling. Other tests drive reader pieces directly: ArticleTextTask's
 * scraping through a subclass, and ActivityTracker's chunked speech, toggling and wake lock
 * through a shadow TextToSpeech whose speaking state the test sets. reset clears shared static
 * state and starts the local server, and dati holds the base address of the served pages.
 */
package it.mic.rassegnastampalib;

import static it.mic.rassegnastampalib.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

import app.article.ui.HeadlineFragment;
import app.article.ui.HeadlineSelector;
import app.headlines.Article;
import app.headlines.ConflictEntry;
import app.headlines.ConflictListManager;
import app.reader.ActivityTracker;
import app.reader.ArticleTextTask;
import app.settings.AppSettings;
import it.mic.rassegnastampalib.impostazioni.ImpostazioniActivity;
import it.mic.rassegnastampalib.main.MainActivity;

/** Opening an article (phone, two panes), zoom, share, reading aloud; the reader's rules. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    private String dati;

    /**
     * Static so other tests can reuse it. It clears the loaded headlines, search text,
     * settings-modified flag and current article, all static fields that would otherwise carry
     * over between tests.
     */
    static void reset() {
        ConflictListManager.loaded = false;
        ConflictListManager.allEntries.clear();
        ConflictListManager.selectedEntries.clear();
        HeadlineSelector.searchText = "";
        ImpostazioniActivity.configurazioniModificate = false;
        Article.instance = null;
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        reset();
        // The base URL of the served data and the prefix of every expected article address.
        dati = RuntimeEnvironment.getApplication().getString(R.string.custom_path_http_dati);
    }

    static HeadlineFragment page(MainActivity main, int tab) {
        // The headline pages are child fragments of the fragment tagged TESTATE. The one whose
        // sectionNumber equals the tab is returned, or null while it does not exist yet.
        Fragment selector = main.getSupportFragmentManager().findFragmentByTag("TESTATE");
        for (Fragment f : selector.getChildFragmentManager().getFragments()) {
            if (f instanceof HeadlineFragment && ((HeadlineFragment) f).sectionNumber == tab) {
                return (HeadlineFragment) f;
            }
        }
        return null;
    }

    /** Taps the newspaper's tab, then its card in position row. */
    static void tapCard(MainActivity main, int tab, int row) {
        ((TabLayout) main.findViewById(R.id.tabsTestate)).getTabAt(tab).view.performClick();
        // Switching tabs and laying out the list happen asynchronously, so the wait covers both
        // the page existing and the row being bound before the click.
        waitFor(() -> page(main, tab) != null && page(main, tab).recyclerView.findViewHolderForAdapterPosition(row) != null);
        page(main, tab).recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    static TestoNotiziaActivity openArticle(MainActivity main, int tab, int row) {
        tapCard(main, tab, row);
        // Under Robolectric the click only records the started intent, so the article activity is
        // built from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TestoNotiziaActivity.class, intent).setup().get();
    }

    static WebView web(Activity activity) {
        return activity.findViewById(R.id.testo_notizia_web);
    }

    @Test
    public void phoneCardOpensArticleToZoomAndShare() {
        MainActivity main = TestSupport.startMain();
        tapCard(main, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TestoNotiziaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Il consiglio comunale approva il nuovo bilancio",
                ((Article) intent.getSerializableExtra("PAR_NOTIZIA")).getText());
        assertEquals("primo", ((ConflictEntry) intent.getSerializableExtra("PAR_TESTATA")).key);
        // The zoom of 100 travels as an extra and becomes the WebView's text zoom.
        assertEquals(100, intent.getIntExtra("PAR_ZOOM", 0));
        TestoNotiziaActivity article = Robolectric.buildActivity(TestoNotiziaActivity.class, intent).setup().get();
        assertEquals(dati + "articolo1.html", shadowOf(web(article)).getLastLoadedUrl());
        assertEquals(100, web(article).getSettings().getTextZoom());

        article.findViewById(R.id.fabZoomTesto).performClick();
        assertEquals(View.VISIBLE, article.findViewById(R.id.fab_zoom_contenuto).getVisibility());
        // Choosing the large size sets the text zoom to 150 and saves it as the string "150" under
        // impostazioni_zoom.
        article.findViewById(R.id.layoutFabMenuGrande).performClick();
        assertEquals(150, web(article).getSettings().getTextZoom());
        assertEquals("150", PreferenceManager.getDefaultSharedPreferences(article).getString("impostazioni_zoom", ""));

        // Sharing goes through a chooser, so the share intent is the EXTRA_INTENT inside the
        // started intent.
        assertTrue(((Toolbar) article.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_condividi, 0));
        Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Il consiglio comunale approva il nuovo bilancio: " + dati + "articolo1.html"));
        assertEquals("Rassegna Stampa", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void recreatedArticleKeepsToolbarAndBack() {
        MainActivity main = TestSupport.startMain();
        tapCard(main, 0, 0);
        ActivityController<TestoNotiziaActivity> controller =
                Robolectric.buildActivity(TestoNotiziaActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // After recreation the toolbar title must survive and exactly one fragment must be
        // attached.
        controller.recreate(); // a rotation
        TestoNotiziaActivity article = controller.get();
        assertEquals("Il Primo", ((Toolbar) article.findViewById(R.id.toolbar)).getTitle());
        assertEquals(1, article.getSupportFragmentManager().getFragments().size());
        article.findViewById(R.id.fabZoomTesto).performClick();
        article.onBackPressed(); // back closes the zoom menu first
        assertFalse(article.isFinishing());
        article.onBackPressed();
        assertTrue(article.isFinishing());
    }

    /** A MainActivity whose start of the article screen fails once, as with too large extras. */
    public static class FirstArticleStartFails extends MainActivity {
        /**
         * Set on the first article start so that only that start throws.
         */
        boolean failed;

        @Override
        public void startActivity(Intent intent) {
            if (!failed && intent.hasExtra("PAR_NOTIZIA")) {
                failed = true;
                // The first start carrying PAR_NOTIZIA throws; later starts go through to the real
                // startActivity.
                throw new RuntimeException("dati troppo grandi");
            }
            super.startActivity(intent);
        }
    }

    @Test
    public void articleOpensLighterWhenFirstStartFails() {
        MainActivity main = Robolectric.buildActivity(FirstArticleStartFails.class).setup().get();
        tapCard(main, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TestoNotiziaActivity.class.getName(), intent.getComponent().getClassName());
        Article article = (Article) intent.getSerializableExtra("PAR_NOTIZIA");
        assertEquals("Il consiglio comunale approva il nuovo bilancio", article.getText());
        // The intent that finally goes out keeps the headline text but carries empty HTML content.
        assertEquals("", article.getHtmlContent());
    }

    @Test
    public void feedTextShownInlineWhenChosen() {
        // With PREF_APP_USATESTRSS true, the article is loaded as data with a base URL built from
        // the feed text, not by URL. The HTML still links to the article page.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_APP_USATESTRSS", true).commit();
        TestoNotiziaActivity article = openArticle(TestSupport.startMain(), 0, 0);
        String html = shadowOf(web(article)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Il consiglio comunale approva il nuovo bilancio"));
        assertTrue(html.contains("<h2>Bilancio approvato</h2>"));
        assertTrue(html.contains("<a href=\"" + dati + "articolo1.html\">"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void twoPanesShowArticleBesideHeadlines() {
        MainActivity main = TestSupport.startMain();
        WebView pane = main.findViewById(R.id.testo_notizia_web);
        // In two panes the first article loads into the side WebView on start. A tap on the second
        // card replaces its URL and starts no activity.
        waitFor(() -> (dati + "articolo1.html").equals(shadowOf(pane).getLastLoadedUrl()));
        tapCard(main, 0, 1);
        assertEquals(dati + "articolo2.html", shadowOf(pane).getLastLoadedUrl());
        // null means no activity was started by the tap.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static String readAloud(TestoNotiziaActivity article) {
        // The last spoken text is cleared first, so waitFor sees only what this tap produced.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.clearLastSpokenText();
        article.findViewById(R.id.fabAudioTesto).performClick();
        waitFor(() -> tts.getLastSpokenText() != null);
        return tts.getLastSpokenText();
    }

    @Test
    public void articleTextReadAloud() {
        MainActivity main = TestSupport.startMain();
        // The title comes first, followed by a full stop and a space. Paragraphs follow with no
        // separator between them, and the whole text ends with one space.
        assertEquals("La città si prepara al carnevale. Il consiglio comunale ha discusso a lungo i conti"
                + " dell'anno.Una parte dei fondi andrà ai lavori del porto turistico.Le opposizioni"
                + " chiedono più controlli sulle spese. ", readAloud(openArticle(main, 1, 0)));

        // The wait covers the switch to the .amp.html address before the text is read.
        TestoNotiziaActivity amp = openArticle(main, 2, 0); // the AMP newspaper shows the AMP page
        waitFor(() -> (dati + "articolo1.amp.html").equals(shadowOf(web(amp)).getLastLoadedUrl()));
        assertEquals("Porto turistico, lavori al via in estate. Versione AMP: il consiglio ha approvato"
                + " i conti. I lavori del porto partiranno in estate. ", readAloud(amp));
    }

    /** Reaches the task's protected scraping step. */
    static class Selector extends ArticleTextTask {
        Selector(String selectors, boolean css) {
            // The first argument is null, since these tests only call scrape.
            super(null, selectors, css);
        }

        String read(String url) {
            return scrape(url);
        }
    }

    @Test
    public void selectorFormsPickTheText() {
        String page = dati + "articolo1.html";
        String p0 = "Il consiglio comunale ha discusso a lungo i conti dell'anno.";
        String p1 = "Una parte dei fondi andrà ai lavori del porto turistico.";
        String p2 = "Le opposizioni chiedono più controlli sulle spese.";
        // Each field has four dot-separated parts. With * every matching p is taken, their texts
        // run together, and the result ends with a single space.
        assertEquals(p0 + p1 + p2 + " ", new Selector("ele.p.*.x", false).read(page));
        // Fields are separated by semicolons. ele.h1.0 gives the title plus a full stop and space,
        // and ele.p.2 gives the third paragraph.
        assertEquals("Il porto e il bilancio. " + p2 + " ", new Selector("ele.h1.0.x;ele.p.2.x", false).read(page));
        assertEquals("Questo sito usa cookie. Accetta. ",
                new Selector("att.id.0.consen", false).read(dati + "articolo1.amp.html"));
        // Fields that match nothing or have an unknown first part add no text, and later fields
        // still run.
        assertEquals("Il porto e il bilancio. ", new Selector("cla.nessuna.*.x;xyz.p.0.x;ele.h1.0.x", false).read(page));
        // a field with fewer than four parts ends the list
        assertEquals("Il porto e il bilancio. ", new Selector("ele.h1.0.x;ele.p;ele.p.0.x", false).read(page));
        // Here the first field has only three parts, so the list ends before any text is added and
        // the result is empty.
        assertEquals("", new Selector("ele.p.0;ele.h1.0.x", false).read(page));
        // an index out of range drops all the text, and so does a page that cannot be read
        assertEquals("", new Selector("ele.h1.0.x;ele.p.9.x", false).read(page));
        assertEquals("", new Selector("article p", true).read(dati + "manca.html"));
        // CSS mode: every piece ends with a full stop and a space
        assertEquals("Il porto e il bilancio. " + p2 + " ", new Selector("h1;p:nth-of-type(3)", true).read(page));
    }

    /** A speech engine whose speaking state the test sets; it records queue modes and stops. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTts extends ShadowTextToSpeech {
        /**
         * Static so the shadow and the test share it. The test sets it before calls, and stop
         * clears it.
         */
        static boolean speaking;
        static int stops;
        static final List<Integer> modes = new ArrayList<>();

        @Implementation
        protected boolean isSpeaking() {
            return speaking;
        }

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String id) {
            // Each queue mode is recorded before delegating, so the test can check flush for the
            // first chunk and add for the rest.
            modes.add(queueMode);
            return super.speak(text, queueMode, params, id);
        }

        @Implementation
        @Override
        protected int stop() {
            stops++;
            speaking = false;
            return super.stop();
        }
    }

    @Test
    @Config(shadows = SpeakingTts.class)
    public void readerChunksTogglesAndStops() {
        // The shadow's static records are cleared because they outlive a single test.
        SpeakingTts.modes.clear();
        SpeakingTts.stops = 0;
        ActivityTracker reader = new ActivityTracker(null, RuntimeEnvironment.getApplication());
        StringBuilder text = new StringBuilder();
        // 9000 letters cycling a to z, enough to need three chunks.
        for (int i = 0; i < 9000; i++) {
            text.append((char) ('a' + i % 26));
        }
        assertTrue(reader.speak(text.toString(), 2, null));
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // The chunks are 3999 characters each: 0 to 3999, 3999 to 7998, then the last 1002 from
        // 7998 to 9000.
        assertEquals(List.of(text.substring(0, 3999), text.substring(3999, 7998), text.substring(7998)), spoken);
        assertEquals(List.of(TextToSpeech.QUEUE_FLUSH, TextToSpeech.QUEUE_ADD, TextToSpeech.QUEUE_ADD), SpeakingTts.modes);

        SpeakingTts.speaking = true;
        // While speaking, canRead with the same 2 used for speak stops and returns false. stop
        // cleared speaking, so the next call returns true.
        assertFalse(reader.canRead(2)); // the same screen's button stops the speech
        assertTrue(reader.canRead(2));
        SpeakingTts.speaking = true;
        // The call with 1 while speaking also stops the speech, bringing the stop count to 2.
        assertTrue(reader.canRead(1)); // another screen stops it and may read
        assertEquals(2, SpeakingTts.stops);

        AppSettings.backgroundReading = true;
        SpeakingTts.speaking = true;
        reader.stopIfSpeaking(1, true); // another mode: untouched
        reader.stopIfSpeaking(0, false); // background reading goes on
        assertEquals(2, SpeakingTts.stops);
        // With background reading on, this call does stop the speech, taking the count to 3.
        reader.stopIfSpeaking(0, true);
        assertEquals(3, SpeakingTts.stops);
        AppSettings.backgroundReading = false;
        SpeakingTts.speaking = true;
        // With background reading off, stopIfSpeaking(2, false) stops as well, taking the count to
        // 4.
        reader.stopIfSpeaking(2, false);
        assertEquals(4, SpeakingTts.stops);

        // background reading: the lock an utterance holds is released when the reader shuts down
        AppSettings.backgroundReading = true;
        // With background reading on, updateWakeLock creates the lock, which is then fetched from
        // the shadow to check later.
        reader.updateWakeLock(RuntimeEnvironment.getApplication());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        reader.onInit(TextToSpeech.SUCCESS);
        // After the utterance with this id starts, the lock must be held.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onStart("IT.MIC.RS.LEGGI.TESTO");
        assertTrue(lock.isHeld());
        reader.shutdown();
        AppSettings.backgroundReading = false;
        // After shutdown the lock is released, and the reader refuses both canRead and speak.
        assertFalse(lock.isHeld());
        assertFalse(reader.canRead(1));
        assertFalse(reader.speak("x", 1, null));
    }
}
