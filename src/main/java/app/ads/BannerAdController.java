/*
 * Runs the consent flow through Google's User Messaging Platform and then shows one adaptive
 * banner in a given FrameLayout, trying the AdMob-style BannerView first and AppLovin MAX as a
 * fallback. manageConsent starts it: a consent info update leads to showConsentFormIfRequired and
 * onConsentResult, or to onConsentError, and each of these, like the immediate canRequestAds
 * check, can call initializeAdmobSdk, whose once-guard lets the first caller win. That method adds
 * the banner to the container and waits for a layout pass, then setupAdmobBanner sizes and loads
 * it and starts an interstitial load. A failed AdMob load goes to initApplovin,
 * setupApplovinBanner and loadApplovinBanner; whichever onAdLoaded fires last owns the container
 * and sets adType, which setBannerVisibility reads. consentString, filled after the consent form,
 * decides the consent flag passed to AppLovin.
 */
package app.ads;

import admobinit.InitListener;
import admobinit.InitStatus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import admob.AdEventListener;
import admob.BannerSize;
import admob.BannerView;
import admob.LoadError;
import admob.LoadRequest;
import admob.RequestConfig;

public class BannerAdController {

    /**
     * Static, so it is shared by every controller in the process; showConsentFormIfRequired sets
     * it to true when UMP reports that a privacy options entry point is required, and nothing in
     * this class sets it back to false.
     */
    public static AtomicBoolean privacyOptionsRequired = new AtomicBoolean(false); // controlla se ci sono opzioni nelle impostazioni privacy (AdMob/UMP)

    /**
     * Receives onBannerLoaded or onBannerFailed from both ad networks' listeners, and supplies the
     * activity once, in the constructor.
     */
    private final BannerCallback callback;
    private final Activity activity;
    /**
     * Read for the IABTCF_PurposeConsents string after the consent form closes.
     */
    private final SharedPreferences prefs;
    /**
     * After any successful load it holds only the winning banner view, because each onAdLoaded
     * clears it before adding its own view.
     */
    private final FrameLayout container;

    private final String admobUnitId;
    /**
     * A null value disables the AppLovin fallback; onAdFailedToLoad then reports onBannerFailed
     * directly.
     */
    private final String applovinUnitId;
    /**
     * A null value disables the interstitial; loadInterstitial returns without creating a loader.
     */
    private final String interstitialUnitId;

    /**
     * 1 when the AdMob banner loaded last, 2 when the AppLovin banner did; setBannerVisibility
     * uses it to pick which banner to show again.
     */
    private int adType = 1;
    /**
     * First ten characters at most of IABTCF_PurposeConsents, set in onConsentResult; while it is
     * still empty loadApplovinBanner sends consent as given.
     */
    private String consentString = "";

    /**
     * Created in initializeAdmobSdk; until then it is null, which the public pause, resume,
     * visibility and destroy methods check for.
     */
    private BannerView admobBanner = null;
    /**
     * Created in setupApplovinBanner only after an AdMob load fails and AppLovin initializes; a
     * later call replaces the reference with a new view.
     */
    private MaxAdView applovinBanner = null;

    /**
     * Becomes true on the first global layout of the container, so the banner is set up only once
     * its width can be measured.
     */
    private boolean layoutReady = false;
    /**
     * Null until manageConsent runs; both setup methods return early while it is null, so
     * manageConsent has to be called first.
     */
    private ConsentInformation consentInfo = null;

    // ============================================================
    // INIZIALIZZAZIONE DELL'ADMOB SDK
    // ============================================================

    private final AtomicBoolean admobInitialized = new AtomicBoolean(false); // AdMob non ancora inizializzato
    /**
     * Guards AppLovin initialization; after the first call initApplovin only reloads the existing
     * banner.
     */
    private final AtomicBoolean applovinInitialized = new AtomicBoolean(false); // AppLovin non ancora inizializzato

    /**
     * Runs its body once per controller: getAndSet flips the flag on the first call and returns
     * true on every later call. Exceptions from SDK initialization are swallowed and the method
     * still creates and sets up the banner.
     */
    private void initializeAdmobSdk() {
        Log.d("-Ad-", "ADV: initializeMobileAdsSdkAdmob()");
        // SDK già inizializzato - abbandono
        if (admobInitialized.getAndSet(true)) {
            Log.d("-Ad-", "ADV: SDK già inizializzato");
            return;
        }
        try {
            // The listener only logs; banner creation and loading go on without waiting for
            // initialization to finish.
            MobileAds.initialize(
                    activity,
                    new InitListener() {
                        @Override
                        public void onInitialized(InitStatus initializationStatus) {
                            Log.d("-Ad-", "ADV: inizializzazione SDK completata");
                        }
                    });
        } catch (Exception e) {
            // do nothing
        }

        // Setting test devices
        setAdmobTestDevices();

        // inizializzo adView
        admobBanner = new BannerView(activity);
        // The banner is added before setup, so the container's layout pass can run and give it a
        // measured width for getAdSize.
        container.addView(admobBanner);

        // posso gestire il listener se il layout è pronto
        if (layoutReady) {
            // Layout already seen, so the container width is usable and setup can run at once.
            setupAdmobBanner();
        } else {
            // Otherwise setup is deferred to the first layout pass, when getAdSize can read a
            // non-zero container width.
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.d("-Ad-", "ADV: onGlobalLayout()");
                    // Removing the listener first makes it fire a single time, since global layout
                    // events repeat on every pass.
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Guards against running setup twice if layoutReady was already set by the
                    // time this callback runs.
                    if (!layoutReady) {
                        layoutReady = true;
                        setupAdmobBanner();
                    }
                }
            });
        }
    }

    // ============================================================
    // GESTIONE DELLA PRIVACY
    // ============================================================

    private void onConsentResult(FormError error) {
        // Gestisce l'oggetto 'error', se errore
        if (error != null) {
            // A form error is logged and recorded, but the flow continues and still reads whatever
            // consent is stored.
            String msg = String.format("ADV: Richiesta consensi - %s: %s", error.getErrorCode(), error.getMessage());
            Log.e("-Ad-", msg);
            FirebaseCrashlytics.getInstance().recordException(new Exception(msg));
        }
        // qualunque sia il risultato, abbiamo raccolto il consenso impostato nell'app
        // prendo il consenso per eventuale Applovin
        String consent = prefs.getString("IABTCF_PurposeConsents", "");
        // Keeps the first ten purpose positions: an 11-character "11111111110" becomes
        // "1111111111", while a short "1011" or an absent value ("") is kept unchanged.
        if (consent.length() > 10) {
            consentString = consent.substring(0, 10);
        } else {
            consentString = consent;
        }
        Log.d("-Ad-", "Consensi IABTCF: " + consentString);
        // Stores the same trimmed string as an analytics user property so consent state can be
        // segmented.
        FirebaseAnalytics.getInstance(activity)
                .setUserProperty("custom_consensi", consentString);

          // Se è stato fornito il consenso
          if (consentInfo.canRequestAds()) {
            // Ads start only if UMP now allows requests; if not, nothing is initialized on this
            // path.
            Log.d("-Ad-", "ADV: consenso raccolto (dopo dialog)");
            // inizializza AdMob SDK
            initializeAdmobSdk();
        }
    }

    /**
     * Called on a successful consent info update; UMP shows the form only when it is required and
     * reports the outcome to onConsentResult.
     */
    private void showConsentFormIfRequired() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                activity,
                this::onConsentResult
        );
        // Checked right after the form is started, not after it closes, so it reflects the status
        // from the preceding info update.
        if (consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED){
            privacyOptionsRequired.set(true);
        }
    }

    /**
     * Called when the consent info update fails; ads are initialized anyway, without checking
     * canRequestAds.
     */
    private void onConsentError(FormError error) {
        Log.e("-Ad-", String.format("ADV: %s: %s", error.getErrorCode(), error.getMessage()));
        // Records only the message text, unlike onConsentResult, which includes the error code.
        FirebaseCrashlytics.getInstance().recordException(new Exception(error.getMessage()));

        // ==> carico comunque gli annunci
        initializeAdmobSdk();
    }

    /**
     * Implemented by the host: the two notifications arrive from ad listeners, and getActivity is
     * read once in the constructor.
     */
    public interface BannerCallback {
        void onBannerLoaded();
        void onBannerFailed();
        Activity getActivity();
    }

    /**
     * Only stores its arguments; no consent or ad work starts until manageConsent or
     * refreshConsent is called.
     */
    public BannerAdController(
            BannerCallback callback,
            SharedPreferences prefs,
            FrameLayout container,
            String admobUnitId,
            String applovinUnitId,
            String interstitialUnitId
    ) {
        this.callback = callback;
        this.activity = callback.getActivity();
        this.prefs = prefs;
        this.container = container;
        this.admobUnitId = admobUnitId;
        this.applovinUnitId = applovinUnitId;
        this.interstitialUnitId = interstitialUnitId;
    }

    // ============================================================
    // GESTIONE APPLOVIN
    // ============================================================


    /** Carico (o ricarico) l'annuncio dato che è finto SDK inizializzato */
    private synchronized void loadApplovinBanner() {
        // Does nothing while the AppLovin view has not been created; any exception from the
        // privacy call or the load is recorded instead of thrown.
        Log.d("-Ad-", "ADV: loadBannerApplovin()");
        try {
            if (applovinBanner != null) {
                // User consent is passed to AppLovin as true only when no consent string is stored
                // or its ten kept purposes are all set, "1111111111". Any other value sends false.
                if (!consentString.isEmpty() && !consentString.equals("1111111111")) {
                    AppLovinPrivacySettings.setHasUserConsent(false, activity);
                } else {
                    AppLovinPrivacySettings.setHasUserConsent(true, activity);
                }
                // The result arrives in the MaxAdViewAdListener set in setupApplovinBanner.
                applovinBanner.loadAd();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // ============================================================
    // SETUP ADS + PRIVACY
    // ============================================================

    public static void showPrivacyOptions(Activity activity, SharedPreferences prefs) {
        // Static and independent of any controller: it reopens the privacy options form and, on
        // dismissal, only refreshes the analytics property, leaving consentString and the loaded
        // banners untouched.
        Log.d("-Ad-", "ADV: gestioneConsenso()");

        // "reapre" la finestra dei consensi anche se erano stati dati
        UserMessagingPlatform.showPrivacyOptionsForm(
                activity,
                new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError error) {
                        // Gestisce l'oggetto 'error', se ne esiste uno
                        if (error != null) {
                            String msg = String.format("ADV: showPrivacyOptionsForm() - %s: %s", error.getErrorCode(), error.getMessage());
                            Log.e("-Ad-", msg);
                            FirebaseCrashlytics.getInstance().recordException(new Exception(msg));
                        }
                        // prendo il consenso per eventuale Applovin
                        String consent = prefs.getString("IABTCF_PurposeConsents", "-");
                        // Same ten-character trim as onConsentResult, so the analytics property
                        // has the same shape.
                        if (consent.length() > 10) consent = consent.substring(0, 10);
                        Log.d("-Ad-", "Consensi IABTCF: " + consent);
                        FirebaseAnalytics.getInstance(activity).setUserProperty("custom_consensi", consent);
                    }
                }
        );
    }

    /**
     * Returns an adaptive banner size whose width is in density-independent pixels, taken from the
     * container if it has been laid out, otherwise from the full display width.
     */
    private BannerSize getAdSize(Activity activity, FrameLayout adContainer) {

        // Determine the screen width (less decorations) to use for the ad width.
        Log.d("-Ad-", "ADV: getAdSize()");
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // se il contenitore ha già una larghezza uso quella, altrimenti la larghezza dello schermo
        if (adContainer.getWidth() != 0) {
            // A width of 0 means the container has not been measured yet, so the display width
            // stays in use.
            widthPixels = adContainer.getWidth();
        }

        // Pixels to dp with truncation: a 1080 px container at density 2.75 gives 392.7, cast down
        // to 392.
        int adWidth = (int) (widthPixels / density);

        // Ritorno la dimensione dell'adview
        return BannerSize.forWidth(activity, adWidth);
    }

    /** Imposto annuncio Applovin */
    private synchronized void setupApplovinBanner() {
        // Called from the AppLovin initialization callback; it builds the MAX view, wires its
        // listener, and starts the first load.
        Log.d("-Ad-", "ADV: impostaBannerApplovin()");
        try {
            // uscita improvvisa se il consenso non ancora impostato
            if (consentInfo == null) {
                Log.d("-Ad-", "ADV: consenso ancora non impostato. Sospeso caricamento banner.");
                return;
            }
            // procedo
            applovinBanner = new MaxAdView(applovinUnitId, activity);
            // The adaptive height is converted to pixels, because LayoutParams take pixels.
            int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
            // Example: an adaptive height of 50 dp at density 3 becomes 150 px for the layout
            // params.
            int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);
            applovinBanner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));
            // Asks MAX for an adaptive banner, matching the adaptive height used for the layout
            // params.
            applovinBanner.setExtraParameter("adaptive_banner", "true");

            // Both load and display failures report onBannerFailed; there is no retry to AdMob
            // from here.
            applovinBanner.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdClicked(MaxAd maxAd) {

                }

                @Override
                public void onAdCollapsed(MaxAd maxAd) {
                    Log.d("ADV", "onAdCollapsed");
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                    Log.d("ADV", "Applovin: onAdDisplayFailed " + maxError.getMessage());
                    callback.onBannerFailed();
                }

                @Override
                public void onAdDisplayed(MaxAd maxAd) {

                }

                @Override
                public void onAdExpanded(MaxAd maxAd) {
                    Log.d("ADV", "onAdExpanded");
                }

                @Override
                public void onAdHidden(MaxAd maxAd) {

                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                    Log.d("ADV", "Applovin: onAdLoadFailed " + maxError.getMessage());
                    callback.onBannerFailed();
                }

                @Override
                public void onAdLoaded(MaxAd maxAd) {
                    Log.d("ADV", "Applovin: onAdLoaded");

                    // rende invisibile l'admobBanner, rende visibile il bannerApplovin
                    adType = 2;
                    // The MAX view joins the container only on its first successful load; clearing
                    // first keeps a single banner in it.
                    container.removeAllViews();
                    container.addView(applovinBanner);
                    applovinBanner.setVisibility(View.VISIBLE);
                    // Auto refresh runs only while this banner is shown; setBannerVisibility and
                    // the AdMob onAdLoaded stop it again.
                    applovinBanner.startAutoRefresh();
                    // admobBanner is non-null here because this fallback is reached only through
                    // an AdMob load failure.
                    admobBanner.setVisibility(View.GONE);

                    callback.onBannerLoaded();

                }
            });
            // First load; later initApplovin calls reuse loadApplovinBanner on this same view.
            loadApplovinBanner();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /** Imposto annuncio AdMob */
    private synchronized void setupAdmobBanner() {
        // Reached after the first layout pass; it configures and loads the banner and also starts
        // an interstitial load.
        Log.d("-Ad-", "ADV: impostaECaricaAdAdmob()");
        // uscita improvvisa se il consenso non ancora impostato.
        if (consentInfo == null) {
            Log.d("-Ad-", "ADV: consenso ancora non impostato. Sospeso caricamento banner.");
            return;
        }
        // imposto e carico l'annuncio
        configureAdmobBanner();
        // predisponggo caricamento annuncio interstiziale
        loadInterstitial();
    }

    /**
     * Sets unit id, size and listener before loading; the size is computed here, so it depends on
     * the container's width at this moment.
     */
    private void configureAdmobBanner() {
        admobBanner.setAdUnitId(admobUnitId);
        BannerSize adSize = getAdSize(activity, container);
        admobBanner.setAdSize(adSize);

        // Define the listener for the banner
        admobBanner.setAdListener(new AdEventListener() {
            @Override
            public void onAdLoaded() {
                Log.d("-Ad-", "ADV: impostaECaricaBannerAdmob: onAdLoaded");
                // Marks AdMob as the current banner for setBannerVisibility.
                adType = 1;
                container.removeAllViews();
                container.addView(admobBanner);
                admobBanner.setVisibility(View.VISIBLE);
                // A banner may remain from an earlier AppLovin fallback; hiding it and stopping
                // its refresh keeps it from loading in the background.
                if (applovinBanner != null) {
                    applovinBanner.setVisibility(View.GONE);
                    applovinBanner.stopAutoRefresh();
                }
                callback.onBannerLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadError adError) {
                Log.i("-Ad-", "ADV: impostaECaricaBannerAdmob: " + "onAdFailedToLoad: " + adError.getMessage());
                // Hides the failed banner so the container shows nothing until a fallback
                // succeeds.
                admobBanner.setVisibility(View.GONE);
                // Tento con AppLovin, se impostato (deve anche già conlcuso il consenso)
                if (applovinUnitId != null) {
                    // Initializes AppLovin on the first failure, or only reloads its banner on
                    // later ones.
                    initApplovin();
                } else {
                    // No fallback unit configured, so the failure goes straight to the host.
                    callback.onBannerFailed();
                }
            }
        });
        // Start loading ads here...
        loadAdmobBanner();
    }

    // ============================================================
    // INTERSTITIAL
    // ============================================================

    private void loadInterstitial() {

        if (interstitialUnitId == null){
            return;
        }

        // The loader starts loading in its constructor and shows the ad itself; no reference is
        // kept here.
        new InterstitialAdLoader(activity, interstitialUnitId);
    }

    // ============================================================
    // TEST DEVICE
    // ============================================================

    /** Inizializza al test device le chiamate ADS */
    private synchronized void setAdmobTestDevices() {
        // Sets a global request configuration that marks the listed device ids as test devices; it
        // runs before the banner is created so its requests carry it.
        Log.d("-Ad-", "ADV: initAdmob()");
        // Test Devices
        List<String> testDeviceIds = Arrays.asList(
                "5C279C6AA0241517AF28B2F2CA22E23A",
                "6DA58904290D853CDA591FAAEC748DEF",
                "1588532644000C719C761A790EBE3103",
                "4917832E1A34E4B6E1CF88C0EBE1C132",
                "D9B50A4DF79AD9CDE1232088BFCE5BF2",
                "C65EC3659816DE38E76FAC6C251B01B9",
                "EA0808493F2DBCEDA114BE24B5D1DF09",
                "6D9DD578F6B70EBB8558D18B2CD85DA2",
                "5AFE466E468A438B0C812ACAAFED7D8F",
                "5AF096209CDE73485B2A670721A8794E"
                );
        // Set up
        RequestConfig configuration =
                new RequestConfig.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build();
        // Applies to every later request made through MobileAds, not only to this banner.
        MobileAds.setRequestConfiguration(configuration);
    }

    /** Inizializza Applovin */
    private synchronized void initApplovin() {
        Log.d("-Ad-", "ADV: initAppLovin()");

        // getAndSet returns true on every call after the first, so repeated AdMob failures just
        // reload the existing MAX view.
        if (applovinInitialized.getAndSet(true)) {
            Log.d("-Ad-", "ADV: SDK già inizializzato");
            loadApplovinBanner();
            return;
        }

        // Selects MAX as the mediation provider before initializing the SDK.
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        AppLovinSdk.initializeSdk(
                activity,
                new AppLovinSdk.SdkInitializationListener() {
                    @Override
                    public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                        // Flags the user as not age-restricted before any MAX ad is requested.
                        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, activity);
                        // The banner is built only after the SDK reports it is initialized.
                        setupApplovinBanner();
                    }
                }
        );
    }


    /** Inizia a caricare l'annuncio Admob */
    public synchronized void loadAdmobBanner() {
        // Public, so the host can reload the AdMob banner; any exception, including one from
        // calling it before the banner exists, is recorded instead of thrown.
        Log.d("-Ad-", "ADV: loadBannerAdmob()");
        try {
            LoadRequest adRequest = new LoadRequest.Builder().build();
            admobBanner.load(adRequest);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    // ============================================================
    // PUBLIC API
    // ============================================================

    /**
     * Sospende il banner AdMob
     */
    public void pauseAdmobBanner() {
        // Lifecycle pass-through; a no-op until the banner has been created.
        if (admobBanner != null) {
            admobBanner.pause();
        }
    }

    /**
     * Riprende il banner AdMob
     */
    public void resumeAdmobBanner() {
        if (admobBanner != null) {
            admobBanner.resume();
        }
    }

    /**
     * Nasconde o rende visibile i banner.
     */
    public void setBannerVisibility(int visibility) {
        // Nasconde il banner visibile
        if (visibility == View.GONE) {
            // Only View.GONE takes this branch; any other value, such as View.INVISIBLE, makes a
            // banner visible.
            if (admobBanner != null && admobBanner.getVisibility() == View.VISIBLE) {
                admobBanner.setVisibility(View.GONE);
            }
            // Stopping auto refresh with the hide stops MAX from loading while nothing is on
            // screen.
            if (applovinBanner != null && applovinBanner.getVisibility() == View.VISIBLE) {
                applovinBanner.setVisibility(View.GONE);
                applovinBanner.stopAutoRefresh();
            }

        } else {
            // rende visibile uno dei due (se presenti)
            if (admobBanner != null && adType == 1) {
                // adType chooses which banner comes back; if that banner was never created,
                // nothing is shown.
                admobBanner.setVisibility(View.VISIBLE);
            } else if (applovinBanner != null && adType == 2) {
                applovinBanner.setVisibility(View.VISIBLE);
                applovinBanner.startAutoRefresh();
            }
        }
    }

    /**
     * Releases both ad views; the fields are not cleared, so later calls still see them as
     * non-null.
     */
    public void destroyBanners() {
        if (admobBanner != null) admobBanner.destroy();
        if (applovinBanner != null) applovinBanner.destroy();
    }

    /**
     * Repeats the consent flow without clearing stored consent.
     */
    public void refreshConsent() {
        // richiede una nuova raccolta consenso
        manageConsent(false);
    }

    /**
     * With reset true the stored consent is cleared only when consentInfo already exists; on a
     * first call it is fetched instead. The info update runs asynchronously, so canRequestAds
     * below reads the consent stored from earlier sessions, and the callbacks may later call
     * initializeAdmobSdk again, which its once-guard turns into a no-op.
     */
    public void manageConsent(boolean reset)  {
        Log.d("-Ad-", "ADV: gestioneConsensoECaricaBanner()");

        // reset consenso ?
        if (reset && consentInfo != null) {
            Log.d("-Ad-", "ADV: reset consensi");
            // The same consentInfo object is kept and reused for the update that follows.
            consentInfo.reset();
        } else {
            // consentInfo fornisce utili informazioni sul consenso
            consentInfo = UserMessagingPlatform.getConsentInformation(activity);
        }

        // Tag usato da Google
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Do qualcosa quando ho una risposta
        consentInfo.requestConsentInfoUpdate(
                activity,
                params,
                // Mostro consenso se deve essere dato
                ()-> showConsentFormIfRequired(),
                // Gestione degli errori
                this::onConsentError);

        // Se è stato fornito il consenso
        if (consentInfo.canRequestAds()) {
            // Consent from a previous session already allows ads, so loading starts without
            // waiting for the update.
            Log.d("-Ad-", "ADV: consenso raccolto");
            // inizializza AdMob SDK (se non già fatto)
            initializeAdmobSdk();
        }
    }
}
