package it.mic.rassegnastampalib.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.ads.BannerAdController;

import app.article.ui.ArticleFragment;
import app.article.ui.HeadlineFragment;
import app.article.ui.HeadlineSelector;

import app.reader.ActivityTracker;

import it.mic.rassegnastampalib.MainApplication;
import it.mic.rassegnastampalib.R;
import it.mic.rassegnastampalib.TestoNotiziaActivity;
import it.mic.rassegnastampalib.custom.CustomWebActivity;
import it.mic.rassegnastampalib.impostazioni.ImpostazioniActivity;
import it.mic.rassegnastampalib.info.InfoActivity;
import it.mic.rassegnastampalib.push.LiveActivity;

import java.io.Serializable;

import app.database.ArticleDatabase;
import app.settings.AppSettings;
import rating.RatingHelper;

import app.headlines.Article;
import app.headlines.ConflictEntry;
import app.headlines.ConflictListManager;
import app.headlines.HeadlineDialog;

import notifications.PushRegistration;

import common.AppSession;
import common.ImageLoadTask;

public class MainActivity extends AppCompatActivity
        implements
        HeadlineFragment.HeadlineFragmentListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        BannerAdController.BannerCallback {

    public static AppSession appSession;
    public static SharedPreferences preferences;
    public static ActivityTracker speechController;
    private ArticleFragment notiziaFragment;
    private HeadlineSelector testateFragment;
    private final int modeDualPane = 0;
    private final int modeSinglePane = 1;
    private int layoutMode = modeSinglePane;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private MenuItem addNotifMenuItem = null;
    private MenuItem removeNotifMenuItem = null;
    private BannerAdController bannerAds = null;
    private boolean returningFromSettings = false;
    private FirebaseRemoteConfig remoteConfig;
    private FrameLayout adContainer;


    private Intent buildShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String body = "Ciao,\n ho scaricato " + AppSettings.appName + " sul mio Android."
                + "\n\nCi sono tutte le ultime notizie delle migliori testate giornalistiche. E' anche possibile farsi leggere in automatico i titoli e il testo delle notizie."
                + "\nE' completamente GRATUITO e disponibile per Android 2.3 e successivo.\n\n";
        intent.putExtra(Intent.EXTRA_TEXT, body + AppSettings.shareText);
        intent.putExtra(Intent.EXTRA_SUBJECT, AppSettings.appName);
        return intent;
    }

    /**
     * Reads the remote headline-list version under a key built from the package name with dots
     * turned into underscores, e.g. "a.b.c" gives "a_b_c_vers_testate".
     */
    private synchronized void updateTestateVersion() {
        Log.d("MainActivity", "leggiParametriRemoti()");

        try {
            // Versione testate (serve per caricare versione aggiornata da file remoto)
            String keyTestateVers = getPackageName().replaceAll("\\.", "_") + "_vers_testate";
            long versTestate = remoteConfig.getLong(keyTestateVers);
            // A version of 0 or less means no remote value and is ignored; on any different value
            // the stored version is replaced and data_testate_online is set to 0 so the next check
            // reloads the list even if its date did not change.
            if (versTestate > 0) {
                long versTestatePrecedente = preferences.getLong("PREF_VERS_TESTATE", 0);
                if (versTestate != versTestatePrecedente) {
                    preferences.edit().putLong("PREF_VERS_TESTATE", versTestate).apply();
                    preferences.edit().putLong("data_testate_online", 0).apply(); // reset per aggiornare anche se ultima data uguale
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Clears the filter text, cancels pending image loads and empties the session before the
     * activity finishes, so no state is left behind for a later launch in the same process.
     */
    private void resetAppData() {
        HeadlineSelector.searchText = "";
        ImageLoadTask.cancelAll();
        appSession.clear();
    }


    /**
     * Only an intent that carries a "titolo" extra opens LiveActivity; subtitle and message are
     * passed on even when null.
     */
    private void handleLiveIntent(Intent intent) {
        String titolo = intent.getStringExtra("titolo");
        if (titolo == null) {
            return;
        }
        String sottotitolo = intent.getStringExtra("sottotitolo");
        String messaggio = intent.getStringExtra("messaggio");
        Intent ilive = new Intent(MainActivity.this, LiveActivity.class);
        ilive.putExtra("DATI_LIVE_TITOLO", titolo);
        ilive.putExtra("DATI_LIVE_SOTTOTITOLO", sottotitolo);
        ilive.putExtra("DATI_LIVE_MESSAGGIO", messaggio);

        startActivity(ilive);
    }

    /**
     * Inizializza il drawer (menu a comparsa)
     */
    private void setupNavigationMenu() {
        // se sono su tablet e su vista orizzontale imposto il drawer in base alla voce di menu scelta
        if (AppSettings.isTablet && AppSettings.isLandscape) {
            if (AppSettings.dualPane) {
                navigationView.getMenu().findItem(R.id.navigation_doppiopannello).setChecked(true);
            } else {
                navigationView.getMenu().findItem(R.id.navigation_singolopannello).setChecked(true);
            }
        }

        // inserisce i voci di menu personalizzabili
        navigationView.inflateMenu(R.menu.menu_drawer_items_custom);

        // inserisce le voci di menu fisse (impostazioni, info, ecc)
        navigationView.inflateMenu(R.menu.menu_drawer_items_finali);

        // add the listener
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);

                        // Handle navigation view item clicks here.
                        int id = menuItem.getItemId();

                        // returningFromSettings makes onResume reload the banner once when the
                        // user comes back.
                        if (id == R.id.navigation_impostazioni) {
                            drawerLayout.closeDrawer(navigationView);
                            Intent isettings = new Intent(MainActivity.this, ImpostazioniActivity.class);
                            startActivity(isettings);
                            returningFromSettings = true;
                            return true;
                        }

                        if (id == R.id.navigation_contatti) {
                            drawerLayout.closeDrawer(navigationView);
                            Intent contactIntent = new Intent(Intent.ACTION_SENDTO);
                            contactIntent.setData(Uri.parse("mailto:"));
                            contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contatti@app.example"});

                            PackageInfo packageInfo = null;
                            try {
                                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                /* Ignoro, sarà impostato a "nd" */
                            }
                            // If the package info cannot be read the subject carries "nd" as the
                            // version.
                            String versione = packageInfo != null ? packageInfo.versionName : "nd";
                            contactIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.custom_nome_app) + " - ver. " + versione);
                            String push_token_id = "";
                            String idSquadraPreferita = getString(R.string.custom_id_squadra);
                            // se abilitata l'app per le notifiche
                            if (!(idSquadraPreferita.isEmpty() || idSquadraPreferita.equals("-"))) {
                                String token = MainActivity.preferences.getString("push_token", null);
                                if (token != null) {
                                    push_token_id = "\n\n\n\n\nToken: " + token;
                                    Log.d("TEST", "TOKEN presente");
                                }
                            }
                            contactIntent.putExtra(Intent.EXTRA_TEXT, push_token_id);

                            try {
                                startActivity(Intent.createChooser(contactIntent, "Invia una mail..."));
                            } catch (android.content.ActivityNotFoundException ex) {
                                Toast.makeText(MainActivity.this, "No hai installato un client di posta.", Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }

                        if (id == R.id.navigation_info) {
                            drawerLayout.closeDrawer(navigationView);
                            Intent iinfo = new Intent(MainActivity.this, InfoActivity.class);
                            startActivity(iinfo);
                            return true;
                        }

                        if (id == R.id.navigation_dilloaunamico) {
                            drawerLayout.closeDrawer(navigationView);
                            Intent intent = buildShareIntent();
                            if (intent != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }

                        if (id == R.id.navigation_votaapp) {
                            drawerLayout.closeDrawer(navigationView);
                            RatingHelper.openRatingPage(MainActivity.this);
                            return true;
                        }

                        if (id == R.id.navigation_esci) {
                            drawerLayout.closeDrawer(navigationView);
                            confirmExit();
                            return true;
                        }

                        if (id == R.id.navigation_doppiopannello) {
                            drawerLayout.closeDrawer(navigationView);
                            // Selecting the pane mode that is already active does nothing; a
                            // change is saved and the activity is recreated so the matching layout
                            // is inflated.
                            if (!AppSettings.dualPane) {
                                AppSettings.dualPane = true;
                                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                                editor.putBoolean("impostazioni_doppiavista", AppSettings.dualPane);
                                editor.apply();
                                recreate();
                            }
                            return true;
                        }

                        if (id == R.id.navigation_singolopannello) {
                            drawerLayout.closeDrawer(navigationView);
                            if (AppSettings.dualPane) {
                                AppSettings.dualPane = false;
                                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                                editor.putBoolean("impostazioni_doppiavista", AppSettings.dualPane);
                                editor.apply();
                                recreate();
                            }
                            return true;
                        }

                        if (id == R.id.navigation_custom_1) {
                            drawerLayout.closeDrawer(navigationView);
                            Intent is = new Intent(MainActivity.this, CustomWebActivity.class);
                            is.putExtra("TITOLO", getString(R.string.custom_menu_1_parametro_titolo));
                            is.putExtra("URL", getString(R.string.custom_menu_1_parametro_url));
                            startActivity(is);
                            return true;
                        }

                        if (id == R.id.navigation_custom_2) {
                            drawerLayout.closeDrawer(navigationView);
                            Intent is = new Intent(MainActivity.this, CustomWebActivity.class);
                            is.putExtra("TITOLO", getString(R.string.custom_menu_2_parametro_titolo));
                            is.putExtra("URL", getString(R.string.custom_menu_2_parametro_url));
                            startActivity(is);
                            return true;
                        }

                        // Closing drawer on item click
                        drawerLayout.closeDrawer(navigationView);
                        return true;
                    }
                });
    }

    private void requestNotificationPermission() {
        // The runtime notification permission exists only from API 33; on older versions nothing
        // is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Se non sto mostrando un alert spiegando le ragioni del permesso e l'utente nn ha fatto clic su "Non chiedere più", controllare nuovamente il permesso.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // Request code 101 must match the case handled in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                }
            }
        }
    }

    private void initRemoteConfig() {
        // Inizializzazione Firebase Remote Config
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        // Settings and defaults are applied before fetching so that values read before the fetch
        // completes come from remote_config_defaults.
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // recupero dei parametri
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            updateTestateVersion();

                            // Dopo il recupero, i parametri vengono resi attivi (vedi fetchAndActivate)
                            Boolean updated = (Boolean) task.getResult();
                            Log.d("RemoteConfig", "Configurazione remota aggiornata: " + updated);
                        } else {
                            Log.d("RemoteConfig", "fetchAndActivate() FALLITA");
                            FirebaseCrashlytics.getInstance().recordException(new Exception("MainActivity: fetchAndActivate() FALLITA"));
                        }
                    }
                });
    }

    /**
     * Mostra un dialog di conferma uscita se abilitato nelle impostazioni.
     */
    private void confirmExit() {
        // Confirmation is on by default; when disabled the app data is reset and the activity
        // finishes at once.
        boolean exit = preferences.getBoolean("impostazioni_uscita", true);
        if (!exit) { // uscita senza richiesta di conferma
            resetAppData();
            finish();
        } else {
            // dialog di conferma uscita
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_custom_esci);
            // conferma uscita
            Button buttonSi = dialog.findViewById(R.id.esci_si);
            buttonSi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    resetAppData();
                    finish();
                }
            });
            // resta
            Button buttonNo = dialog.findViewById(R.id.esci_no);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onPositionChanged(HeadlineFragment fragment, int firstVisible) {
        if (testateFragment == null) {
            return;
        }
        testateFragment.updatePosition(fragment, firstVisible);
    }

    @Override
    public void onHeadlineSelected(Article article, int pos) {
        // Outside the two-pane layout the article opens in its own activity with the entry, the
        // article and the current zoom level as extras.
        if (layoutMode == modeDualPane) {
            // In the two-pane layout the article is shown in the embedded fragment; pos must be a
            // valid index into ConflictListManager.selectedEntries or get() throws.
            notiziaFragment.showArticle(article, (ConflictEntry) ConflictListManager.selectedEntries.get(pos));
        } else {
            // uso un activity separato (minore occupazione memoria)
            Intent notiziaIntent = new Intent(this, TestoNotiziaActivity.class);
            notiziaIntent.putExtra("PAR_NOTIZIA", article);
            notiziaIntent.putExtra("PAR_TESTATA", (Serializable) ConflictListManager.selectedEntries.get(pos));
            notiziaIntent.putExtra("PAR_ZOOM", AppSettings.zoomLevel);
            // If starting the activity fails, the article's HTML, body text and flag are cleared
            // and the article is opened again with a second intent carrying the lighter article.
            try {
                startActivity(notiziaIntent);
            } catch (Exception ex) {
                // perché eccezione su finestra preview browser in 'TestoNotiziaActivity' (=tolgo la finestra preview)
                article.setHtmlContent("");
                article.setBodyText("", false, false);
                article.setFlagged(false);
                Intent notiziaIntent2 = new Intent(this, TestoNotiziaActivity.class);
                notiziaIntent2.putExtra("PAR_NOTIZIA", article);
                notiziaIntent2.putExtra("PAR_TESTATA", (Serializable) ConflictListManager.selectedEntries.get(pos));
                notiziaIntent2.putExtra("PAR_ZOOM", AppSettings.zoomLevel);
                startActivity(notiziaIntent2);
            }
        }
    }

    @Override
    public void onBannerVisibilityChanged(int visibility) {
        if (bannerAds != null) {
            bannerAds.setBannerVisibility(visibility);
        }
    }

    @Override
    public void onBannerLoaded() {
    }

    @Override
    public void onBannerFailed() {
    }

    @Override
    public synchronized void onUpdateRequested(HeadlineFragment fragment, int firstVisible, int count) {
        if (testateFragment == null) {
            return;
        }
        testateFragment.updateProgress(fragment, firstVisible, count);
    }

    @Override
    public synchronized void onHeadlinesLoaded(HeadlineFragment fragment, int headlineCount) {
        // The count is passed on with 0 as the first visible position.
        onUpdateRequested(fragment, 0, headlineCount);
    }

    @Override
    public synchronized void onLoadStarted(HeadlineFragment fragment) {
        if (testateFragment == null) {
            return;
        }
        testateFragment.startLoading(fragment);
    }

    @Override
    public void onBackPressed() {
        // Se il drawer laterale è aperto consento di chiuderlo
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        // ... se sono a pannello singolo e se sono in modalità navigazione a tutto schermo, lo disabilito
        if ((layoutMode == modeDualPane) && (notiziaFragment != null)) {
            if (notiziaFragment.exitFullscreen()) {
                return;
            }
        }
        // ... se il pop-up controller dello zoom è aperto lo chiudo
        if ((notiziaFragment != null) && notiziaFragment.collapseZoomMenu()) {
            return;
        }
        // ... comprimo il menu di selezione testate
        if ((testateFragment != null) && testateFragment.collapseMenu()) {
            return;
        }
        // ... utente abilitato -> chiedo conferma uscita
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be loaded before remote config, because the fetch callback writes to
        // them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Inizializzazione Firebase Remote Config
        initRemoteConfig();

        // post inizializzazione
        ImpostazioniActivity.configurazioniModificate = false;
        // imposto i valori da preferences
        AppSettings.showImages = preferences.getBoolean("impostazioni_immagini", true); // true di default
        AppSettings.showTextInBrowser = preferences.getBoolean("impostazioni_testo_mostra_browser", false);  // false di default
        AppSettings.nativeViewerDisabled = preferences.getBoolean("impostazioni_testo_mostra_online", false);
        AppSettings.noStats = preferences.getBoolean("impostazioni_nostat", false);
        // Two panes are the default here, while the change listener falls back to false when the
        // key is missing.
        AppSettings.dualPane = preferences.getBoolean("impostazioni_doppiavista", true);

        // tablet?
        AppSettings.isTablet = getResources().getBoolean(R.bool.isTablet);

        // vista orizzontale?
        AppSettings.isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        AppSettings.dualViewAvailable = AppSettings.isTablet && AppSettings.isLandscape;

        // inizializzo la lettura continua del testo della notizia
        AppSettings.backgroundReading = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && preferences.getBoolean("impostazioni_continua_lettura", true);

        // aggiorna la notizia se cambia il testo dei titoli notizia
        AppSettings.useRssText = preferences.getBoolean("PREF_APP_USATESTRSS", false);
        Log.d("TEST Main", " testo: " + AppSettings.useRssText);

        // zoom salvato sulle impostazioni
        String livelloZoom = MainActivity.preferences.getString("impostazioni_zoom", "100");
        // A zoom value that is null or not an integer falls back to 100.
        try {
            if (livelloZoom != null)
                AppSettings.zoomLevel = Integer.parseInt(livelloZoom);
            else
                AppSettings.zoomLevel = 100;
        } catch (Exception ex) {
            AppSettings.zoomLevel = 100;
        }

        // colori di sfondo delle card
        AppSettings.cardBackgroundColor = ContextCompat.getColor(this, R.color.custom_colore_card_sfondo);
        AppSettings.selectedCardColor = ContextCompat.getColor(this, R.color.custom_colore_card_visto_sfondo);
        // testo app per condivisione
        AppSettings.shareText = getString(R.string.custom_testo_condivisione);
        AppSettings.appName = getString(R.string.custom_nome_app);

        // creo la sessione
        appSession = new AppSession(this);

        // api < 31 visualizza l'app con un tema di tipo "Splashscreen"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            setTheme(R.style.AppTheme);
        }

        // TABLET VISTA ORIZZONTALE -> FINESTRA SINGOLA?
        if (AppSettings.isTablet && AppSettings.isLandscape && !AppSettings.dualPane) {
            setContentView(R.layout.activity_main_tablet_singolo_fragment);
        } else {
            setContentView(R.layout.activity_main);
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        // Imposta la toolbar come Action Bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // imposto l'icona laterale e il titolo
            toolbar.setNavigationIcon(R.drawable.ic_action_navigation_menu);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitleTextColor(Color.WHITE);
            toolbar.setSubtitle(getString(R.string.custom_finestra_principale_sottotitolo));

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }

        // i tasti del volume regolano l'audio multimediale
        //noinspection deprecation
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // file testate entro 'dati/'
        ConflictListManager.listUrl = getString(R.string.custom_path_http_dati) + getString(R.string.custom_file_testate);
        ConflictListManager.listFile = getString(R.string.custom_file_testate);
        ConflictListManager.loaded = false;

        // cerco se esiste il fragment con la lista articoli
        if (savedInstanceState != null) {
            // rispristino dei fragment in cache
            notiziaFragment = (ArticleFragment) getSupportFragmentManager().findFragmentByTag("NOTIZIA");
            testateFragment = (HeadlineSelector) getSupportFragmentManager().findFragmentByTag("TESTATE");
        } else {
            notiziaFragment = null;
            testateFragment = null;
        }

        // The presence of the article container in the inflated layout decides the mode: when it
        // exists both panes are shown (modeDualPane); otherwise articles open in
        // TestoNotiziaActivity (modeSinglePane).
        if (findViewById(R.id.fragmentTestoNotizia) != null) {
            // inizialmente in tablet visualizzo 2 pannelli
            layoutMode = modeDualPane;
            // in caso di first-launch creo il fragment con la notizia
            if (notiziaFragment == null) {
                // Create an instance of ArticleFragment
                notiziaFragment = new ArticleFragment();
                // In case this activity was started with special instructions from an Intent,
                // pass the Intent's extras to the fragment as arguments
                notiziaFragment.setArguments(getIntent().getExtras());
                // Add the fragment to the 'fragmentTestoNotizia' container
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentTestoNotizia, notiziaFragment, "NOTIZIA").commit();
            }
            if (testateFragment == null) {
                testateFragment = new HeadlineSelector();
                testateFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentTestate, testateFragment, "TESTATE").commit();
            }
        } else {
            layoutMode = modeSinglePane;
            // in caso di first-launch creo il fragment con le testate
            if (testateFragment == null) {
                // Create an instance of HeadlineSelector
                testateFragment = new HeadlineSelector();
                // In case this activity was started with special instructions from an Intent,
                // pass the Intent's extras to the fragment as arguments
                testateFragment.setArguments(getIntent().getExtras());
                // Add the fragment to the 'fragmentTestate' container
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentTestate, testateFragment, "TESTATE").commit();
            }
            // A restored article fragment has no container in the single-pane layout, so it is
            // removed to keep it from staying attached after rotating from two panes to one.
            if (notiziaFragment != null) {
                // rimuovo la notizia se in doppio pannello
                getSupportFragmentManager().beginTransaction().remove(notiziaFragment).commit();
            }
        }

        // se avviata da una notifica live apro la finestra relativa
        Intent i = getIntent();
        if (i != null && savedInstanceState == null) {
            handleLiveIntent(i);
        }

        // ascolto le modifiche delle impostazioni
        preferences.registerOnSharedPreferenceChangeListener(this);

        // MENU LATERALE
        navigationView = findViewById(R.id.navigationView);
        setupNavigationMenu();

        // registro l'activity corrente per il text-to-speech principale
        speechController = new ActivityTracker(testateFragment, getApplicationContext());

        adContainer = findViewById(R.id.adFrameLayout);

        // preparazione pubblicità
        bannerAds = new BannerAdController(
                this,
                preferences,
                adContainer,
                getString(R.string.custom_codice_banner_titoli),
                getString(R.string.custom_codice_banner_applovin_titoli),
                null);

        // inizializzo l'informazione sulle scelte utente per la pubblicità
        bannerAds.refreshConsent();
    }


    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu Il menu di opzioni in cui andranno inseriti gli items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_principale, menu);

        // gestione menu notifiche
        String idSquadraPreferita = getString(R.string.custom_id_squadra);
        // se abilitata l'app per le notifiche
        if (!(idSquadraPreferita == null || idSquadraPreferita.isEmpty() || idSquadraPreferita.equals("-"))) {
            // lista notifiche
            addNotifMenuItem = menu.findItem(R.id.squadra_preferita_menu_notifiche_aggiungi);
            removeNotifMenuItem = menu.findItem(R.id.squadra_preferita_menu_notifiche_rimuovi);
            boolean push_attivo = preferences.getBoolean("impostazioni_push_stato", false);
            if (push_attivo) {
                addNotifMenuItem.setVisible(false);
                removeNotifMenuItem.setVisible(true);
            } else {
                addNotifMenuItem.setVisible(true);
                removeNotifMenuItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // The banner is released before disconnecting speech and unregistering the listener.
        if (bannerAds != null) {
            bannerAds.destroyBanners();
        }

        speechController.shutdown(); // disconnetto controller per TeS
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        // When settings changed, the activity starts itself again with the same intent so the new
        // layout or theme is used; otherwise, unless it is only recreated for a configuration
        // change, the article tables and cache are emptied.
        if (ImpostazioniActivity.configurazioniModificate) {
            // riavvio dell'activity -> nuovo child seleziona le dimensioni schermo corrette
            ImpostazioniActivity.configurazioniModificate = false;
            startActivity(getIntent());
        } else if (!isChangingConfigurations()) {
            // SVUOTAMENTO REFRESH AUTOMATICO CACHE
            ArticleDatabase db = new ArticleDatabase(this);
            db.cleanArticles();
            db.cleanCache();
            db.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLiveIntent(intent);
    }


    /**
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int itemId = item.getItemId();

        // scelta testata
        if (itemId == R.id.menu_vaia) {
            // The banner is hidden while the newspaper dialog is open and shown again when it
            // closes.
            onBannerVisibilityChanged(View.GONE);
            Dialog dialog = new HeadlineDialog(this, testateFragment);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onBannerVisibilityChanged(View.VISIBLE);
                }
            });
            dialog.show();
            return true;
        }

        // aggiungi alle notifiche squadra preferita
        if (itemId == R.id.squadra_preferita_menu_notifiche_aggiungi) {
            final Dialog notifDialog = new Dialog(this);
            notifDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            notifDialog.setContentView(R.layout.dialog_custom_notifiche_abilita);
            // conferma
            Button buttonSi = notifDialog.findViewById(R.id.custom_si);
            buttonSi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // registra sul server il dispositivo
                    PushRegistration.register(MainActivity.this, true);
                    // imposto il flag 'notifiche abilitate' nelle shared preferences
                    MainActivity.preferences.edit().putBoolean("impostazioni_push_stato", true).apply();
                    // aggiorno le voci di menu
                    addNotifMenuItem.setVisible(false);
                    removeNotifMenuItem.setVisible(true);
                    Toast.makeText(MainActivity.this, getString(R.string.msg_notifica_notizie_aggiunta), Toast.LENGTH_SHORT).show();
                    notifDialog.dismiss();
                }
            });
            // resta
            Button buttonNo = notifDialog.findViewById(R.id.custom_annulla);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifDialog.dismiss();
                }
            });
            notifDialog.show();

            return true;
        }

        // rimuovi dalle notifiche squadra preferita
        if (itemId == R.id.squadra_preferita_menu_notifiche_rimuovi) {
            final Dialog notifDialog = new Dialog(this);
            notifDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            notifDialog.setContentView(R.layout.dialog_custom_notifiche_disabilita);
            // conferma
            Button buttonSi = notifDialog.findViewById(R.id.custom_si);
            buttonSi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // registra sul server il dispositivo
                    PushRegistration.register(MainActivity.this, false);

                    // imposto il flag 'notifiche abilitate' nelle shared preferences
                    MainActivity.preferences.edit().putBoolean("impostazioni_push_stato", false).apply();
                    // aggiorno le voci di menu
                    addNotifMenuItem.setVisible(true);
                    removeNotifMenuItem.setVisible(false);
                    Toast.makeText(MainActivity.this, getString(R.string.msg_notifica_notizie_eliminata), Toast.LENGTH_SHORT).show();
                    notifDialog.dismiss();

                }
            });
            // resta
            Button buttonNo = notifDialog.findViewById(R.id.custom_annulla);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifDialog.dismiss();
                }
            });
            notifDialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // pausa controller text-to-speech
    @Override
    public void onPause() {
        speechController.stopIfSpeaking(0, false);
        // pausa aggiornamento periodico banner pubblicitario
        if (bannerAds != null) {
            bannerAds.pauseAdmobBanner();
        }
        super.onPause();
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed in requestPermissions.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // An empty result array counts as a refusal and is logged as an analytics event.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.w("ImpostazioniNotifiche", "Notifiche disabilitate dall'utente");
                    Bundle params = new Bundle();
                    params.putBoolean("posizione", false);
                    FirebaseAnalytics.getInstance(getBaseContext()).logEvent("permesso", params);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // post inizializzazione
        if (ImpostazioniActivity.configurazioniModificate) {
            finish();
            return;
        }
        // attiva aggiornamento periodico banner pubblicitario
        if (bannerAds != null) {
            bannerAds.resumeAdmobBanner();
        }
        if (returningFromSettings) {
            returningFromSettings = false;
            // bannerAds is set in onCreate, so it is not null once the activity has resumed.
            bannerAds.loadAdmobBanner();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("impostazioni_immagini")) {
            // si modifica tutte le immagini presenti ...
            AppSettings.showImages = MainActivity.preferences.getBoolean("impostazioni_immagini", true); // true
            if (testateFragment != null)
                testateFragment.refreshImages();
        } else if (key.equals("impostazioni_continua_lettura")) {
            // inizializzo la lettura continua del testo della notizia
            AppSettings.backgroundReading = MainActivity.preferences.getBoolean("impostazioni_continua_lettura", true);
            speechController.updateWakeLock(this);
        } else if (key.equals("impostazioni_nostat")) {
            // aggiorno la scelta sull'invio delle statistiche
            AppSettings.noStats = MainActivity.preferences.getBoolean("impostazioni_nostat", false);
        } else if (key.equals("impostazioni_doppiavista")) {
            // Changing the pane preference only sets the flag; the new layout is applied when the
            // activity is started again.
            AppSettings.dualPane = MainActivity.preferences.getBoolean("impostazioni_doppiavista", false);
            ImpostazioniActivity.configurazioniModificate = true;
        } else if (key.equals("impostazioni_push_stato")) {
            boolean abilitato = MainActivity.preferences.getBoolean(key, false); // false=disabilitato (default)
            if (abilitato) {
                requestNotificationPermission();
            }
        } else if (key.equals("impostazioni_tema_scuro")) {
            boolean temaScuroAbilitato = MainActivity.preferences.getBoolean("impostazioni_tema_scuro", false);
            // Turning dark theme off restarts only if night mode is currently forced on; turning
            // it on always restarts.
            if (!temaScuroAbilitato) {
                if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                    ImpostazioniActivity.configurazioniModificate = true;
                }
            } else {
                ImpostazioniActivity.configurazioniModificate = true;
            }
        } else if (key.equals("impostazioni_tema")) {
            ((MainApplication) getApplication()).applyTheme();
        }
    }

    /**
     * Return this activity.
     *
     * @return the Activity
     */
    @Override
    public Activity getActivity() {
        return this;
    }



}
