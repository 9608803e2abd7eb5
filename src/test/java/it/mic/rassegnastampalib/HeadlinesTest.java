/*
 * Drives MainActivity under Robolectric against the stub server that TestSupport starts, and
 * checks what the user sees on the headlines pages: fetched and cached headlines, pull to refresh,
 * choosing a newspaper, filtering, reading aloud, leaving the app and feeds that fail. Helpers
 * find the HeadlineFragment for a pager position among the child fragments of the selector tagged
 * "TESTATE", wait until its adapter has items, and read card texts after idling the main looper.
 * Static state in ConflictListManager, HeadlineSelector, Article and ImpostazioniActivity outlives
 * a test, so reset runs before each one and NewspapersRulesTest reuses it.
 */
package it.mic.rassegnastampalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.article.ui.HeadlineAdapter;
import app.article.ui.HeadlineFragment;
import app.article.ui.HeadlineSelector;
import app.database.ArticleDatabase;
import app.headlines.Article;
import app.headlines.ConflictEntry;
import app.headlines.ConflictListManager;
import app.settings.AppSettings;
import it.mic.rassegnastampalib.impostazioni.ImpostazioniActivity;
import it.mic.rassegnastampalib.main.MainActivity;

/** The headlines screen as the user drives it from MainActivity, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HeadlinesTest {

    /** TextToSpeech that keeps speaking until stopped, as a real engine does with a long text. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTts extends ShadowTextToSpeech {
        /**
         * Reports speaking from the first speak until stop, so the second tap in
         * titlesReadAloudAndSecondTapStops finds speech under way.
         */
        @Implementation
        public boolean isSpeaking() {
            return getLastSpokenText() != null && !isStopped();
        }
    }

    @Before
    public void reset() {
        // These statics live on between tests in the same JVM; left alone, a list or search text
        // from one test would change what the next one shows.
        ConflictListManager.loaded = false;
        ConflictListManager.allEntries.clear();
        ConflictListManager.selectedEntries.clear();
        HeadlineSelector.searchText = "";
        Article.instance = null;
        ImpostazioniActivity.configurazioniModificate = false;
        // the list version the remote configuration announces is already known: it does not
        // force a fetch of the list (MainActivity.updateTestateVersion)
        prefs().edit().putLong("PREF_VERS_TESTATE", 1).commit();
    }

    /**
     * The Robolectric application's default preferences, the store whose keys, such as
     * primo_millisecondi, the tests check.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The page of the pager at position n. */
    static HeadlineFragment page(MainActivity activity, int n) {
        // Pages are matched by sectionNumber, not by tag; the result is null while the pager has
        // not yet created the page at n.
        HeadlineSelector selector =
                (HeadlineSelector) activity.getSupportFragmentManager().findFragmentByTag("TESTATE");
        for (Fragment f : selector.getChildFragmentManager().getFragments()) {
            if (f instanceof HeadlineFragment && ((HeadlineFragment) f).sectionNumber == n) {
                return (HeadlineFragment) f;
            }
        }
        return null;
    }

    /** The page in view, once its headlines are there. */
    static HeadlineFragment shown(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pagerTestate);
        // Headlines arrive from the stub server after start, so this polls until the current page
        // has an adapter with at least one item.
        TestSupport.waitFor(() -> {
            HeadlineFragment p = page(activity, pager.getCurrentItem());
            return p != null && p.recyclerView != null && p.recyclerView.getAdapter() != null
                    && p.recyclerView.getAdapter().getItemCount() > 0;
        });
        return page(activity, pager.getCurrentItem());
    }

    /** The texts of the view viewId on the cards the page shows. */
    static List<String> cards(HeadlineFragment page, int viewId) {
        // Idling the main looper for 100 ms lets the posted layout run; only the attached children
        // are read, not every adapter item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = page.recyclerView;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    static int count(HeadlineFragment page) {
        return page.recyclerView.getAdapter().getItemCount();
    }

    /** Pulls the list down: the refresh listener the page set on its SwipeRefreshLayout. */
    static void pullToRefresh(HeadlineFragment page) throws Exception {
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.listatitoli_swiperefresh);
        // SwipeRefreshLayout has a setter for its listener but no getter, so the field is read by
        // reflection and onRefresh is called without a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // A new adapter with the spinner off marks the end of this refresh; comparing against the
        // old adapter tells it apart from the first load.
        Object before = page.recyclerView.getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestSupport.waitFor(() -> page.recyclerView.getAdapter() != before && !swipe.isRefreshing());
    }

    @Test
    public void headlinesFetchedCachedShownAndRefreshedByPull() throws Exception {
        TestSupport.startServer();
        HeadlineFragment page = shown(TestSupport.startMain());

        assertEquals("Il consiglio comunale approva il nuovo bilancio", cards(page, R.id.notizia_title_text).get(0));
        assertEquals("Politica", cards(page, R.id.notizia_categoria).get(0));
        assertEquals("12 mar 2020", cards(page, R.id.notizia_listing_smallprint).get(0));
        assertEquals(5, count(page));
        // The first newspaper's fetch time is kept under "primo_millisecondi" and its headlines in
        // titoli_primo.dat in the files dir.
        long cached = prefs().getLong("primo_millisecondi", 0);
        assertTrue(cached > 0);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "titoli_primo.dat").exists());

        // The 5 ms pause makes sure the refreshed time stamp is strictly greater than the cached
        // one, even on a fast run.
        Thread.sleep(5);
        pullToRefresh(page);
        assertEquals(5, count(page));
        assertTrue(prefs().getLong("primo_millisecondi", 0) > cached);
    }

    @Test
    public void newspaperChosenFromTabsAndFromVaiA() {
        TestSupport.startServer();
        MainActivity activity = TestSupport.startMain();

        ((TabLayout) activity.findViewById(R.id.tabsTestate)).getTabAt(1).select();
        // Tab 1 is the second newspaper; its first headline shows that the pager moved.
        assertEquals("La citt\u00e0 si prepara al carnevale", cards(shown(activity), R.id.notizia_title_text).get(0));

        // The "Vai a" menu opens a dialog listing the newspapers, with Il Terzo at position 2.
        shadowOf(activity).clickMenuItem(R.id.menu_vaia);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listaTestate);
        assertEquals("Il Terzo", list.getAdapter().getItem(2));
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("Porto turistico, lavori al via in estate", cards(shown(activity), R.id.notizia_title_text).get(0));

        // A fake drag of 0.6 of the pager width to the right, as a finger would make, then a wait
        // for the position counter to read 1/4.
        ViewPager pager = activity.findViewById(R.id.pagerTestate); // a finger swipe back to Il Secondo
        pager.beginFakeDrag();
        pager.fakeDragBy(pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        TextView counter = activity.findViewById(R.id.textViewPosizione);
        TestSupport.waitFor(() -> "1/4".equals(counter.getText().toString()));
    }

    @Test
    public void filteringByCategoryAndTitleNarrowsAndRestores() {
        TestSupport.startServer();
        MainActivity activity = TestSupport.startMain();
        HeadlineFragment page = shown(activity);
        TextView position = activity.findViewById(R.id.textViewPosizione);
        // The floating menu button shows the category, search and audio buttons used below.
        activity.findViewById(R.id.fabMenuTitoli).performClick();

        activity.findViewById(R.id.buttonCategorie).performClick();
        ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.listViewCategorie);
        // The position is looked up by label, so the test does not depend on the order of the
        // categories.
        int sport = ((ArrayAdapter) categories.getAdapter()).getPosition("Sport");
        categories.performItemClick(categories.getAdapter().getView(sport, null, categories), sport, sport);
        assertEquals(Arrays.asList("Derby cittadino, pareggio all'ultimo minuto", "Maratona di primavera, iscrizioni aperte"),
                cards(page, R.id.notizia_title_text));
        // The position counter follows the filtered list: the first of two cards.
        assertEquals("1/2", position.getText().toString());

        activity.findViewById(R.id.buttonCategorie).performClick();
        // "Mostra tutto" drops the category filter and all five headlines come back.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonMostraTutto).performClick();
        assertEquals(5, count(page));

        EditText search = activity.findViewById(R.id.editTextCerca);
        // Upper-case BILANCIO still finds the headline, so the search ignores case; setting an
        // empty text restores the list.
        search.setText("BILANCIO");
        assertEquals(Arrays.asList("Il consiglio comunale approva il nuovo bilancio"), cards(page, R.id.notizia_title_text));
        search.setText("");
        assertEquals(5, count(page));
    }

    @Test
    @Config(shadows = SpeakingTts.class)
    public void titlesReadAloudAndSecondTapStops() {
        TestSupport.startServer();
        MainActivity activity = TestSupport.startMain();
        shown(activity);
        activity.findViewById(R.id.fabMenuTitoli).performClick();

        activity.findViewById(R.id.fabAudioTitoli).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The titles are joined in list order, each followed by ". ", into one utterance.
        assertTrue(tts.getLastSpokenText().startsWith(
                "Il consiglio comunale approva il nuovo bilancio. Derby cittadino, pareggio all'ultimo minuto. "));
        assertTrue(tts.getLastSpokenText().contains("Nuova pista ciclabile lungo il fiume"));

        // While SpeakingTts reports speaking, the second tap stops the engine and speaks nothing
        // more, so exactly one text is recorded.
        activity.findViewById(R.id.fabAudioTitoli).performClick();
        assertTrue(tts.isStopped());
        assertEquals(1, tts.getSpokenTextList().size());
    }

    @Test
    public void exitWithoutConfirmationClearsSessionAndDestroyCleansUp() {
        // With the exit confirmation off, the drawer's exit acts at once, without a dialog.
        prefs().edit().putBoolean("impostazioni_uscita", false).commit();
        TestSupport.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        HeadlineFragment page = shown(activity);
        cards(page, R.id.notizia_title_text); // lays the cards out
        // Tapping the first card marks article primo-101 as selected in ArticleDatabase.
        page.recyclerView.getChildAt(0).performClick();
        ArticleDatabase db = new ArticleDatabase(activity);
        assertTrue(db.findArticle("primo-101").isSelected());
        // A recreate destroys the activity as a configuration change does; the selection and the
        // cache time must survive it, unlike the final destroy.
        controller.recreate(); // a rotation keeps the opened headline and the cache
        activity = controller.get();
        assertTrue(db.findArticle("primo-101").isSelected());
        assertTrue(prefs().contains("primo_millisecondi"));
        ((EditText) activity.findViewById(R.id.editTextCerca)).setText("bilancio");

        NavigationView drawer = activity.findViewById(R.id.navigationView);
        // Exit finishes the activity and at once empties the selected newspapers and the search
        // text.
        drawer.getMenu().performIdentifierAction(R.id.navigation_esci, 0);
        assertTrue(activity.isFinishing());
        assertTrue(ConflictListManager.selectedEntries.isEmpty());
        assertEquals("", HeadlineSelector.searchText);

        // Only the destroy that follows finishing removes the stored article and the cache time
        // key.
        controller.pause().stop().destroy();
        assertNull(db.findArticle("primo-101"));
        assertFalse(prefs().contains("primo_millisecondi"));
        db.close();
    }

    @Test
    public void openedHeadlineComesBackSelectedOnReload() throws Exception {
        TestSupport.startServer();
        HeadlineFragment page = shown(TestSupport.startMain());
        cards(page, R.id.notizia_title_text); // lays the cards out
        // The first card is opened and the list refreshed; the reloaded list must still mark that
        // card.
        page.recyclerView.getChildAt(0).performClick();

        pullToRefresh(page);
        cards(page, R.id.notizia_title_text);
        // The selected card takes selectedCardColor and the others cardBackgroundColor.
        assertEquals(AppSettings.selectedCardColor, cardColor(page, 0));
        assertEquals(AppSettings.cardBackgroundColor, cardColor(page, 1));
    }

    private static int cardColor(HeadlineFragment page, int i) {
        CardView card = page.recyclerView.getChildAt(i).findViewById(R.id.card_view_riga);
        return card.getCardBackgroundColor().getDefaultColor();
    }

    @Test
    public void badFeedsGiveEmptyPagesWithoutCrash() {
        TestSupport.startServer();
        // One entry points to a missing file and one to the JSON list, which is not a feed; the
        // stored list is marked current so no fetch replaces these entries.
        String dati = RuntimeEnvironment.getApplication().getString(R.string.custom_path_http_dati);
        ConflictListManager.allEntries.add(entry("manca", dati + "manca.xml"));
        ConflictListManager.allEntries.add(entry("json", dati + "testate.json"));
        ConflictListManager.saveToStorage(RuntimeEnvironment.getApplication());
        // the stored list is current: no fetch replaces it
        prefs().edit().putLong("data_testate_online", new File("stubs/data/testate.json").lastModified() / 1000 * 1000).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each bad page must end empty with its spinner off, and no cache time may be written for
        // the missing feed.
        for (int n = 0; n < 2; n++) {
            int i = n;
            TestSupport.waitFor(() -> page(activity, i) != null && page(activity, i).recyclerView.getAdapter() != null);
            assertEquals(0, count(page(activity, i)));
            assertFalse(((SwipeRefreshLayout) page(activity, i).getView()).isRefreshing());
        }
        assertFalse(prefs().contains("manca_millisecondi"));
    }

    private static ConflictEntry entry(String key, String feedUrl) {
        ConflictEntry entry = new ConflictEntry();
        entry.key = key;
        entry.label = key;
        entry.feedUrl = feedUrl;
        // feedOptions holds the cache file name, on the same titoli_<key>.dat pattern as
        // titoli_primo.dat.
        entry.feedOptions = "titoli_" + key + ".dat";
        return entry;
    }

    @Test
    public void applyFilterMatchesTitleIgnoringCaseAndSectionExactly() {
        // The fragment is only constructed, never attached; the adapter filters the raw list
        // without any screen.
        ArrayList items = new ArrayList();
        items.add(article("Il Bilancio approvato", "Politica"));
        items.add(article("Derby, bilancio in parit\u00e0", "Sport"));
        items.add(article("Maratona in citt\u00e0", "Sport"));
        HeadlineAdapter adapter = new HeadlineAdapter(items, new HeadlineFragment());

        // Titles match ignoring case, while the section must match exactly: "sport" finds 0 and
        // "Sport" finds 2; both filters together leave 1, and empty ones give all 3.
        assertEquals(2, filter(adapter, "BILANCIO", ""));
        assertEquals(0, filter(adapter, "", "sport"));
        assertEquals(2, filter(adapter, "", "Sport"));
        assertEquals(1, filter(adapter, "bilancio", "Sport"));
        assertEquals("Derby, bilancio in parit\u00e0", ((Article) adapter.getFilteredItems().get(0)).getText());
        assertEquals(3, filter(adapter, "", ""));
    }

    /** As the screen filters: the title text is the selector's search text. */
    private static int filter(HeadlineAdapter adapter, String title, String section) {
        // The adapter is passed the selector's static search text, as the screen does, so the two
        // stay in step.
        HeadlineSelector.searchText = title;
        return adapter.applyFilter(HeadlineSelector.searchText, section);
    }

    private static Article article(String title, String section) {
        Article article = new Article();
        article.setText(title);
        article.setSection(section);
        return article;
    }
}
