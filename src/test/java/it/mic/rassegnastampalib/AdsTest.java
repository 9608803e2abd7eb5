/*
 * Robolectric tests for ads. They cover the banner inside MainActivity with a stored consent
 * string, a BannerAdController given an empty first unit id that shows an AppLovin MaxAdView, a
 * controller started with no active network, and the interstitial loader with and without an
 * activity. Results are read from the views in a container, from Esito counters, and from log
 * lines captured by ShadowLog. reset runs before each test because the headline lists and the
 * privacy flag are static and would carry over between tests.
 */
package it.mic.rassegnastampalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.applovin.mediation.ads.MaxAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import admob.BannerView;
import app.ads.BannerAdController;
import app.ads.InterstitialAdLoader;
import app.headlines.ConflictListManager;
import it.mic.rassegnastampalib.main.MainActivity;

/** The banner as MainActivity shows it, the AppLovin fallback, a failed consent and interstitials. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** Callback of a controller built by the test: counts the outcomes. */
    private static class Esito implements BannerAdController.BannerCallback {
        final Activity activity;
        /**
         * The counters only grow, and tests poll them with waitFor to learn which callback has
         * arrived.
         */
        int caricati;
        int falliti;

        Esito(Activity activity) {
            this.activity = activity;
        }

        @Override public void onBannerLoaded() {
            caricati++;
        }

        @Override public void onBannerFailed() {
            falliti++;
        }

        /**
         * Returns the activity the test built, for the controller to use.
         */
        @Override public Activity getActivity() {
            return activity;
        }
    }

    @Before
    public void reset() {
        // Clears static state so each test starts with no loaded headlines, privacy options not
        // required, and an empty log.
        ConflictListManager.loaded = false;
        ConflictListManager.allEntries.clear();
        ConflictListManager.selectedEntries.clear();
        BannerAdController.privacyOptionsRequired.set(false);
        ShadowLog.clear();
    }

    private static FrameLayout contenitore(Activity activity) {
        FrameLayout frame = new FrameLayout(activity);
        // Each call replaces the activity's content with a new empty frame, so a second controller
        // in the same test gets its own container.
        activity.setContentView(frame);
        return frame;
    }

    private static List<String> log(String tag) {
        // Keeps only the message text of each captured line, so assertions can use contains with
        // exact strings.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void bannerDiMainActivity() {
        // a stored TCF string longer than 10 purposes
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("IABTCF_PurposeConsents", "11111111110101").commit();
        // The consent preference is committed synchronously before the server and activity start,
        // so it is already stored when the app runs.
        TestSupport.startServer();
        MainActivity activity = TestSupport.startMain();
        FrameLayout ad = activity.findViewById(R.id.adFrameLayout);
        // The banner is added asynchronously, so the test polls until the frame holds exactly one
        // child and it is a BannerView.
        TestSupport.waitFor(() -> ad.getChildCount() == 1 && ad.getChildAt(0) instanceof BannerView);
        View banner = ad.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(BannerAdController.privacyOptionsRequired.get());
        // The logged property holds only the first ten characters of the fourteen-character stored
        // string.
        assertTrue(log("FirebaseAnalytics").contains("proprietà utente custom_consensi=1111111111"));

        // "Vai a" hides the banner while its dialog is open
        shadowOf(activity).clickMenuItem(R.id.menu_vaia);
        assertEquals(View.GONE, banner.getVisibility());
        // Dismissing the dialog and idling the main looper runs the queued work that makes the
        // banner visible again.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void ripiegoSuAppLovin() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = contenitore(activity);
        Esito esito = new Esito(activity);
        // The first id is empty and the second is banner_titoli. The test expects a MaxAdView, not
        // a BannerView, in the frame.
        BannerAdController controller = new BannerAdController(esito,
                PreferenceManager.getDefaultSharedPreferences(activity), frame, "", "banner_titoli", null);
        // Loading is asynchronous, so the test waits for the loaded counter before inspecting the
        // frame.
        controller.manageConsent(false);
        TestSupport.waitFor(() -> esito.caricati > 0);
        assertEquals(1, frame.getChildCount());
        assertTrue(frame.getChildAt(0) instanceof MaxAdView);
        // every purpose accepted in the consent form: AppLovin is told the user consents
        assertTrue(log("AppLovinPrivacy").contains("consenso dell'utente: true"));
        // the banner shown again after hiding is the AppLovin one
        controller.setBannerVisibility(View.GONE);
        // setBannerVisibility acts on whichever banner is in the frame, here the MaxAdView.
        assertEquals(View.GONE, frame.getChildAt(0).getVisibility());
        controller.setBannerVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, frame.getChildAt(0).getVisibility());

        // neither unit id: the failure reaches the callback
        FrameLayout altro = contenitore(activity);
        Esito nessuno = new Esito(activity);
        new BannerAdController(nessuno, PreferenceManager.getDefaultSharedPreferences(activity),
                altro, "", "", null).manageConsent(false);
        // With both ids empty, the outcome that arrives is onBannerFailed, and caricati staying 0
        // shows no load was reported.
        TestSupport.waitFor(() -> nessuno.falliti > 0);
        assertEquals(0, nessuno.caricati);
    }

    @Test
    public void consensoSenzaConnessioneCaricaAdMob() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the consent step runs offline. The test expects the AdMob banner
        // to load anyway and privacy options to stay not required.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = contenitore(activity);
        Esito esito = new Esito(activity);
        new BannerAdController(esito, PreferenceManager.getDefaultSharedPreferences(activity), frame,
                "ca-app-pub-3940256099942544/6300978111", "banner_titoli", null).manageConsent(false);
        TestSupport.waitFor(() -> esito.caricati > 0);
        assertTrue(frame.getChildAt(0) instanceof BannerView);
        assertEquals(View.VISIBLE, frame.getChildAt(0).getVisibility());
        assertFalse(BannerAdController.privacyOptionsRequired.get());
    }

    @Test
    public void interstiziale() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAdLoader loader = new InterstitialAdLoader(activity, "ca-app-pub-3940256099942544/1033173712");
        // Idling the main looper runs the interstitial's queued callbacks, which log the showed
        // and dismissed lines checked below.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> righe = log("Interstitial");
        assertTrue(righe.contains("Ad showed fullscreen content."));
        assertTrue(righe.contains("Ad dismissed fullscreen content."));
        // The private interstitialAd field is read by reflection, and it is expected to be null
        // once the dismiss line has been logged.
        Field annuncio = InterstitialAdLoader.class.getDeclaredField("interstitialAd");
        annuncio.setAccessible(true);
        assertNull(annuncio.get(loader));

        // without an activity nothing is loaded
        ShadowLog.clear();
        // With a null activity, nothing is logged under the Interstitial tag.
        new InterstitialAdLoader(null, "ca-app-pub-3940256099942544/1033173712");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log("Interstitial").isEmpty());
    }
}
