/*
 * Checks how the newspapers list is built and kept: fetched from the stub server at start, merged
 * with the stored entries, saved to conflista.xml, fetched again only when the stored date is
 * stale, edited in the settings screen, and read from storage when offline. The merge rules are
 * then checked directly on ConflictListManager.mergeEntries with hand-built stored and fresh
 * lists. Each test starts from the reset that HeadlinesTest uses.
 */
package it.mic.rassegnastampalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import app.headlines.ConflictEntry;
import app.headlines.ConflictListManager;
import it.mic.rassegnastampalib.impostazioni.ordine.ImpostazioniTestateActivity;
import it.mic.rassegnastampalib.main.MainActivity;
import it.mic.rassegnastampalib.impostazioni.ordine.TestateAdapter;
import it.mic.rassegnastampalib.impostazioni.ordine.TestateTouchCallback;

/** The newspapers list: fetched, merged with the user's choices, stored, edited; and its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NewspapersRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Reuses HeadlinesTest's reset, so both classes start from the same cleared statics and
        // list version preference.
        new HeadlinesTest().reset();
    }

    private static List<String> tabs(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabsTestate);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.add(tabs.getTabAt(i).getText().toString());
        }
        return labels;
    }

    /** Changes the first stored newspaper's name, so a start that fetched the list shows. */
    private void renameStoredFirst() {
        ((ConflictEntry) ConflictListManager.allEntries.get(0)).label = "Primo salvato";
        // A start that keeps the stored list shows "Primo salvato"; one that fetched and merged
        // the list shows the server's "Il Primo".
        ConflictListManager.saveToStorage(app);
    }

    @Test
    public void listFetchedMergedStoredAndFetchedAgainOnlyWhenStale() {
        TestSupport.startServer();
        assertEquals(Arrays.asList("Il Primo", "Il Secondo", "Il Terzo"), tabs(TestSupport.startMain()));
        // The file date is cut to whole seconds, which is the value expected in
        // data_testate_online.
        long listDate = new File("stubs/data/testate.json").lastModified() / 1000 * 1000;
        assertEquals(listDate, HeadlinesTest.prefs().getLong("data_testate_online", -1));
        assertTrue(new File(app.getFilesDir(), "conflista.xml").exists());

        renameStoredFirst();
        // The stored date equals the server file's, so this start keeps the stored list and its
        // new name.
        assertEquals("Primo salvato", tabs(TestSupport.startMain()).get(0));

        ((ConflictEntry) ConflictListManager.allEntries.get(1)).enabled = false;
        ConflictListManager.saveToStorage(app);
        // A date of 0 makes the stored list stale and forces a fetch; the merge keeps Il Secondo
        // off and the stored date goes back to the file's.
        HeadlinesTest.prefs().edit().putLong("data_testate_online", 0).commit();
        assertEquals(Arrays.asList("Il Primo", "Il Terzo"), tabs(TestSupport.startMain()));
        assertEquals(listDate, HeadlinesTest.prefs().getLong("data_testate_online", -1));
    }

    @Test
    public void newspapersDisabledAndMovedInSettingsAfterRestart() {
        TestSupport.startServer();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        HeadlinesTest.shown(main.get());
        shadowOf(main.get()).clickMenuItem(R.id.menu_vaia);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_impostazioni).performClick();
        ActivityController<ImpostazioniTestateActivity> settings = Robolectric.buildActivity(
                ImpostazioniTestateActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        RecyclerView list = settings.get().findViewById(R.id.lista);

        // Il Secondo is unchecked, then Il Terzo is moved from position 2 to 0 through the touch
        // callback, as a drag would.
        CheckBox secondo = list.getChildAt(1).findViewById(R.id.checkTestata);
        assertEquals("Il Secondo", secondo.getText().toString());
        secondo.performClick();
        new TestateTouchCallback((TestateAdapter) list.getAdapter()).onMove(list,
                list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(0));
        settings.get().onBackPressed();
        settings.pause().stop().destroy();

        // back on the main screen, the changed settings make it start again
        main.pause().resume().pause().stop().destroy();
        // After the resume, the main activity starts itself again; that intent is replayed to
        // build the new instance.
        Intent again = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        HeadlinesTest.shown(restarted);
        // Il Secondo is gone and Il Terzo comes first.
        assertEquals(Arrays.asList("Il Terzo", "Il Primo"), tabs(restarted));
    }

    @Test
    public void offlineTheStoredListAndCachedHeadlinesServe() {
        TestSupport.startServer();
        TestSupport.startMain();
        renameStoredFirst();
        // The date is stale, but with the network reported as disconnected the app shows a toast,
        // keeps the stored list with its renamed entry and leaves the date at 0.
        HeadlinesTest.prefs().edit().putLong("data_testate_online", 0).commit();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        MainActivity offline = TestSupport.startMain();
        assertEquals(Arrays.asList("Primo salvato", "Il Secondo", "Il Terzo"), tabs(offline));
        assertEquals("Connessione internet assente", ShadowToast.getTextOfLatestToast());
        assertEquals(0, HeadlinesTest.prefs().getLong("data_testate_online", -1));
    }

    private static ConflictEntry entry(String key, boolean enabled) {
        ConflictEntry entry = new ConflictEntry();
        entry.key = key;
        entry.label = key;
        entry.enabled = enabled;
        return entry;
    }

    /**
     * Keyed by entry key in argument order, the shape mergeEntries takes for the fresh list.
     */
    private static LinkedHashMap fresh(ConflictEntry... entries) {
        LinkedHashMap map = new LinkedHashMap();
        for (ConflictEntry e : entries) {
            map.put(e.key, e);
        }
        return map;
    }

    private static void stored(ConflictEntry... entries) {
        // Clearing loaded and replacing allEntries sets the stored state that mergeEntries starts
        // from.
        ConflictListManager.loaded = false;
        ConflictListManager.allEntries = new ArrayList(Arrays.asList(entries));
    }

    private static String keys(List entries) {
        StringBuilder keys = new StringBuilder();
        for (Object e : entries) {
            keys.append(((ConflictEntry) e).key);
        }
        return keys.toString();
    }

    @Test
    public void mergeEntriesCases() {
        // Stored a,b(off),c,g,d and fresh d,e,c(off),b(on),a("A nuova"),f(off) give abde: c is
        // dropped as off in the fresh list, g as missing, e is appended, f is not; b keeps its
        // stored off flag, so the selection is ade.
        stored(entry("a", true), entry("b", false), entry("c", true), entry("g", true), entry("d", true));
        ConflictEntry freshA = entry("a", true);
        freshA.label = "A nuova";
        ConflictListManager.mergeEntries(fresh(entry("d", true), entry("e", true), entry("c", false),
                entry("b", true), freshA, entry("f", false)));
        // stored order kept, c (off in the fresh list) and g (missing) dropped, e appended, f not
        assertEquals("abde", keys(ConflictListManager.allEntries));
        assertEquals("ade", keys(ConflictListManager.selectedEntries));
        assertFalse(((ConflictEntry) ConflictListManager.allEntries.get(1)).enabled);
        assertEquals("A nuova", ((ConflictEntry) ConflictListManager.allEntries.get(0)).label);

        // A fresh list that shares no key with the stored one leaves the list unchanged, and the
        // enabled z is not added.
        ConflictListManager.mergeEntries(fresh(entry("z", true)));
        assertEquals("abde", keys(ConflictListManager.allEntries));

        // When every stored entry is off, both fresh-on entries end up selected, unlike b in the
        // first case.
        stored(entry("a", false), entry("b", false));
        ConflictListManager.mergeEntries(fresh(entry("a", true), entry("b", true)));
        assertEquals("ab", keys(ConflictListManager.selectedEntries));

        stored(entry("a", false), entry("b", true));
        // A null fresh list keeps the stored list whole and selects by the stored flags.
        ConflictListManager.mergeEntries(null);
        assertEquals("ab", keys(ConflictListManager.allEntries));
        assertEquals("b", keys(ConflictListManager.selectedEntries));

        stored(entry("a", false), entry("b", true));
        // An empty map, unlike null, drops the disabled a and keeps only b.
        ConflictListManager.mergeEntries(new LinkedHashMap());
        assertEquals("b", keys(ConflictListManager.allEntries));
        assertEquals("b", keys(ConflictListManager.selectedEntries));
    }
}
