/*
 * These Robolectric tests drive the app's screens: start-up theme handling, the main headline list
 * and drawer, settings, the info screen, the tablet layout, team push notifications and the live
 * notification intent. Each test first calls ArticleTest.reset and then takes the default shared
 * preferences, which tests write before starting a screen. The helpers wait for the first headline
 * card, fire drawer items and return the intent they start, and click preferences inside the
 * settings list. Most navigation is checked through the shadow's next started activity rather than
 * by launching it. The notification checks wait for calls recorded by the local server that
 * TestSupport starts.
 */
package it.mic.rassegnastampalib;

import static it.mic.rassegnastampalib.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.article.ui.HeadlineSelector;
import app.headlines.ConflictListManager;
import app.settings.AppSettings;
import it.mic.rassegnastampalib.custom.CustomWebActivity;
import it.mic.rassegnastampalib.impostazioni.ImpostazioniActivity;
import it.mic.rassegnastampalib.impostazioni.ordine.ImpostazioniTestateActivity;
import it.mic.rassegnastampalib.info.InfoActivity;
import it.mic.rassegnastampalib.main.MainActivity;
import it.mic.rassegnastampalib.push.LiveActivity;

/** The start, the settings, info and live screens, the drawer and the team notifications. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The application context, used for preferences, strings, the package manager and the UI mode
     * service.
     */
    private Context app;
    /**
     * Default preferences of the app; tests write to them before starting activities and read them
     * back to see what a screen saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ArticleTest.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Loading is not immediate, so this polls until page 0 exists and its RecyclerView has bound
     * position 0. Every test that touches a card goes through this.
     */
    private static MainActivity withCards(MainActivity main) {
        waitFor(() -> ArticleTest.page(main, 0) != null
                && ArticleTest.page(main, 0).recyclerView.findViewHolderForAdapterPosition(0) != null);
        return main;
    }

    /**
     * Asserting performIdentifierAction fails the test if the item is missing or unhandled. The
     * returned intent is null for items that start no activity, such as exit.
     */
    private static Intent drawer(MainActivity main, int item) {
        assertTrue(((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The preference adapter implements PreferencePositionCallback, which maps a key to its row.
     * The row is scrolled into view and waited for, because only a bound view holder can be
     * clicked. The final idle runs work that the click posts to the main looper.
     */
    private static void clickPreference(PreferenceFragmentCompat screen, String key) {
        RecyclerView list = screen.getListView();
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(pos);
        waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the entry at index in the list preference key's dialog. */
    private void choose(PreferenceFragmentCompat screen, String key, int index, String value) {
        clickPreference(screen, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        waitFor(() -> value.equals(prefs.getString(key, "")));
    }

    /**
     * Reads the night mode last set through UiModeManager, which is how the tests observe the
     * applied theme.
     */
    private int nightMode() {
        return shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).getApplicationNightMode();
    }

    private int themeAtStart() {
        ((MainApplication) app).onCreate();
        return nightMode();
    }

    @Test
    public void startAppliesThemeAndOpensHeadlines() {
        prefs.edit().putString("impostazioni_tema", "1").commit();
        assertEquals(UiModeManager.MODE_NIGHT_YES, themeAtStart());
        // The older combination, "0" with the dark flag set, still starts in night mode. It is
        // also migrated: the theme becomes "1" and the old key is removed.
        prefs.edit().putString("impostazioni_tema", "0").putBoolean("impostazioni_tema_scuro", true).commit();
        assertEquals(UiModeManager.MODE_NIGHT_YES, themeAtStart());
        assertEquals("1", prefs.getString("impostazioni_tema", null));
        assertFalse(prefs.contains("impostazioni_tema_scuro"));

        MainActivity main = TestSupport.startMain();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Le notizie dei quotidiani", toolbar.getSubtitle().toString());
        // Clicking every ImageButton child hits the navigation toggle, which has no id of its own
        // here.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens through an animation. The loop advances time by 50 ms up to 40 times
        // and calls computeScroll to move the slide, so it gives up after about two seconds.
        for (int i = 0; i < 40 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll(); // the frame that slides the drawer in
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        TabLayout tabs = main.findViewById(R.id.tabsTestate);
        assertEquals("Il Secondo", tabs.getTabAt(1).getText().toString());
        // Five headlines are expected in the list, which come from TestSupport's test feed.
        assertEquals(5, ((RecyclerView) main.findViewById(R.id.recyclerview_listatitoli)).getAdapter().getItemCount());
    }

    @Test
    public void settingsChangeRestartsMainWithNewValues() {
        PreferenceManager.setDefaultValues(app, R.xml.preferenze, false); // not the first visit
        var mainC = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = withCards(mainC.get());
        View card = ArticleTest.page(main, 0).recyclerView.findViewHolderForAdapterPosition(0).itemView;
        // Images are on by default, so the first card shows its image before the setting is
        // changed.
        assertEquals(View.VISIBLE, card.findViewById(R.id.notizia_immagine).getVisibility());
        Intent intent = drawer(main, R.id.navigation_impostazioni);
        // Main is paused and stopped as it would be with settings opened on top of it.
        mainC.pause().stop();

        var settingsC = Robolectric.buildActivity(ImpostazioniActivity.class, intent).setup();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settingsC.get()
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The static change flag starts false and turns true on the first preference change; main
        // checks it on return.
        assertFalse(ImpostazioniActivity.configurazioniModificate);
        clickPreference(screen, "impostazioni_immagini");
        assertFalse(prefs.getBoolean("impostazioni_immagini", true));
        assertTrue(ImpostazioniActivity.configurazioniModificate);
        // Entry index 3 of the zoom list stores "150", which reaches the article screen later as
        // PAR_ZOOM.
        choose(screen, "impostazioni_zoom", 3, "150");
        choose(screen, "impostazioni_tema", 1, "1"); // Scuro
        // The theme is applied as soon as it is chosen, before leaving settings.
        assertEquals(UiModeManager.MODE_NIGHT_YES, nightMode());
        choose(screen, "impostazioni_tema", 0, "0"); // Chiaro
        settingsC.pause().stop().destroy();

        // On return, main sees the changed settings, finishes and starts a new MainActivity, which
        // is built from that intent and reflects the new values.
        mainC.restart().resume();
        assertEquals(UiModeManager.MODE_NIGHT_NO, nightMode());
        assertTrue(main.isFinishing());
        mainC.pause().stop().destroy();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());

        MainActivity restarted = withCards(Robolectric.buildActivity(MainActivity.class, again).setup().get());
        card = ArticleTest.page(restarted, 0).recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, card.findViewById(R.id.notizia_immagine).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.notizia_immagine_sopra).getVisibility());
        card.performClick();
        assertEquals(150, shadowOf(restarted).getNextStartedActivity().getIntExtra("PAR_ZOOM", 0));
    }

    @Test
    public void settingsReloadListAndOrderEntries() {
        // A nonzero timestamp is stored first, so its reset to 0 by the reload preference can be
        // seen.
        prefs.edit().putLong("data_testate_online", 123).commit();
        ImpostazioniActivity settings = Robolectric.buildActivity(ImpostazioniActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        clickPreference(screen, "impostazioni_ricarica_testate");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(0, prefs.getLong("data_testate_online", -1));
        dialog.findViewById(R.id.button_ok).performClick();
        assertFalse(dialog.isShowing());

        clickPreference(screen, "impostazioni_ordine_testate");
        assertEquals(ImpostazioniTestateActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoScreenButtonsAndRatingPrompt() throws Exception {
        // The static app name is set before the screen is built, because the mail subject, share
        // subject and rating message use it.
        AppSettings.appName = "Rassegna Stampa";
        var infoC = Robolectric.buildActivity(InfoActivity.class).setup();
        InfoActivity info = infoC.get();
        ShadowActivity screen = shadowOf(info);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("Versione " + version, ((TextView) info.findViewById(R.id.textViewVersione)).getText().toString());

        info.findViewById(R.id.buttonInfoMail).performClick();
        // The mail intent is wrapped in a chooser, so the real SENDTO intent is read from
        // EXTRA_INTENT.
        Intent mail = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Rassegna Stampa - ver. " + version, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        View web = info.findViewById(R.id.buttonInfoWeb);
        web.performClick();
        // The web button carries its address in its tag, and the started intent must open exactly
        // that.
        assertEquals(web.getTag().toString(), screen.getNextStartedActivity().getDataString());
        info.findViewById(R.id.textViewCondividi).performClick();
        assertEquals("Rassegna Stampa", screen.getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
        info.findViewById(R.id.textViewVota).performClick();
        String market = "market://details?id=it.mic.rassegnastampalib";
        assertEquals(market, screen.getNextStartedActivity().getDataString());

        // One restart still shows no prompt. The second restart, the third start in all, shows it,
        // and its positive button opens the same store page as the vote button.
        infoC.pause().stop().restart().resume();
        assertNull(ShadowDialog.getLatestDialog());
        infoC.pause().stop().restart().resume(); // third start: the prompt is due
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.rating_messaggio, "Rassegna Stampa"),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(market, screen.getNextStartedActivity().getDataString());
    }

    @Test
    public void drawerMailShareRatePagesAndExit() throws Exception {
        // A stored push token is appended to the contact mail text, which lets the sender be
        // identified.
        prefs.edit().putString("push_token", "tok-11").commit();
        MainActivity main = TestSupport.startMain();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        Intent mail = drawer(main, R.id.navigation_contatti).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Rassegna Stampa - ver. " + version, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Token: tok-11"));
        Intent share = drawer(main, R.id.navigation_dilloaunamico);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.custom_testo_condivisione)));
        assertEquals("market://details?id=it.mic.rassegnastampalib", drawer(main, R.id.navigation_votaapp).getDataString());

        // Each custom drawer item starts CustomWebActivity with TITOLO and URL extras. The built
        // page shows the title in its toolbar and loads the URL in its WebView.
        int[] items = {R.id.navigation_custom_1, R.id.navigation_custom_2};
        String[] titles = {"Classifica", "Calendario"};
        String[] urls = {app.getString(R.string.custom_menu_1_parametro_url), app.getString(R.string.custom_menu_2_parametro_url)};
        for (int i = 0; i < 2; i++) {
            Intent intent = drawer(main, items[i]);
            assertEquals(titles[i], intent.getStringExtra("TITOLO"));
            assertEquals(urls[i], intent.getStringExtra("URL"));
            CustomWebActivity page = Robolectric.buildActivity(CustomWebActivity.class, intent).setup().get();
            assertEquals(titles[i], ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
            assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.webViewCustom)).getLastLoadedUrl());
        }

        // The search text is set first so that exit can be seen to clear it. The "no" button only
        // closes the dialog. The "yes" button finishes main and clears both the search text and
        // the selected entries.
        HeadlineSelector.searchText = "porto";
        drawer(main, R.id.navigation_esci);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.esci_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        drawer(main, R.id.navigation_esci);
        ShadowDialog.getLatestDialog().findViewById(R.id.esci_si).performClick();
        assertTrue(main.isFinishing());
        assertEquals("", HeadlineSelector.searchText);
        assertTrue(ConflictListManager.selectedEntries.isEmpty());
    }

    /**
     * The large landscape qualifiers give the two-pane layout with the article fragment. The
     * single-pane item stores false and recreates the activity, which the wait detects as a new
     * instance in the controller.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletSwitchesToSinglePane() {
        var c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = withCards(c.get());
        assertNotNull(main.findViewById(R.id.fragmentTestoNotizia));
        drawer(main, R.id.navigation_singolopannello);
        assertFalse(prefs.getBoolean("impostazioni_doppiavista", true));
        waitFor(() -> c.get() != main);
        MainActivity single = withCards(c.get());
        assertNull(single.findViewById(R.id.fragmentTestoNotizia));
        assertTrue(((NavigationView) single.findViewById(R.id.navigationView)).getMenu()
                .findItem(R.id.navigation_singolopannello).isChecked());
    }

    /**
     * The dialog's confirm button is clicked, then the wait runs until the local server has
     * recorded the expected push query.
     */
    private static void confirmNotifications(Menu menu, int item, String call) {
        assertTrue(menu.performIdentifierAction(item, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_si).performClick();
        waitFor(() -> TestSupport.startServer().pushCalls().contains(call));
    }

    @Test
    public void teamNotificationsOnAndOff() {
        prefs.edit().putString("push_token", "tok-12").commit();
        MainActivity main = TestSupport.startMain();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        waitFor(() -> menu.findItem(R.id.squadra_preferita_menu_notifiche_aggiungi) != null);
        MenuItem add = menu.findItem(R.id.squadra_preferita_menu_notifiche_aggiungi);
        MenuItem remove = menu.findItem(R.id.squadra_preferita_menu_notifiche_rimuovi);
        assertTrue(add.isVisible() && !remove.isVisible());

        // Registering stores the push state as true, swaps which menu item is visible, shows a
        // toast and asks for POST_NOTIFICATIONS with request code 101. Cancelling reverses the
        // state and the menu.
        confirmNotifications(menu, add.getItemId(), "azione=registra&squadra=1&token=tok-12");
        assertTrue(prefs.getBoolean("impostazioni_push_stato", false));
        assertTrue(!add.isVisible() && remove.isVisible());
        assertEquals(app.getString(R.string.msg_notifica_notizie_aggiunta), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        confirmNotifications(menu, remove.getItemId(), "azione=cancella&squadra=1&token=tok-12");
        assertFalse(prefs.getBoolean("impostazioni_push_stato", true));
        assertTrue(add.isVisible() && !remove.isVisible());
        assertEquals(app.getString(R.string.msg_notifica_notizie_eliminata), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveNotificationOpensLiveScreen() {
        // These three extras in the start intent make MainActivity forward them to LiveActivity.
        // After recreate nothing is started again, and the live screen shows the three texts in
        // order.
        Intent start = new Intent(app, MainActivity.class)
                .putExtra("titolo", "Gol!").putExtra("sottotitolo", "Aquile Blu 1-0").putExtra("messaggio", "Al 90'");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        Intent live = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        controller.recreate(); // a rotation does not open the live screen again
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        LiveActivity screen = Robolectric.buildActivity(LiveActivity.class, live).setup().get();
        TextView[] texts = {screen.findViewById(R.id.textLiveTitolo), screen.findViewById(R.id.textLiveSottotitolo),
                screen.findViewById(R.id.textLiveMessaggio)};
        assertEquals("Gol! Aquile Blu 1-0 Al 90'", texts[0].getText() + " " + texts[1].getText() + " " + texts[2].getText());
    }
}
