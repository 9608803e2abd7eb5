/*
 * Loads a single interstitial ad and shows it as soon as the load completes; the constructor
 * starts the load and no separate show call exists. The loaded ad is kept in a field only until it
 * is dismissed or fails to show, or is left null when loading fails.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;

import admobinterstitial.Interstitial;
import admobinterstitial.InterstitialLoadCallback;

import admob.FullScreenCallback;
import admob.LoadError;
import admob.LoadRequest;
import admob.ShowError;

/** Gestisce la creazione di un singolo annuncio interstitiale */
public class InterstitialAdLoader {

    // Keep this as instance variable:
    private Interstitial interstitialAd = null;

    /**
     * Construction alone triggers the load and, on success, the display.
     */
    public InterstitialAdLoader(Activity activity, String interstitialUnitId) {
        loadInterstitial(activity,interstitialUnitId);
    }

    // ============================================================
    // GESTIONE ADS INTERSTITIALE
    // ============================================================

    private void loadInterstitial(Activity activity, String adUnitId) {

        // Without an activity nothing is loaded or shown.
        if (activity == null){
            return;
        }

        // Loading is asynchronous; the outcome arrives in one of the two callbacks below.
        Interstitial.load(
                activity,
                adUnitId,
                new LoadRequest.Builder().build(),
                new InterstitialLoadCallback() {
                    @Override
                    public void onAdLoaded(Interstitial ad) {
                        // Kept in the field so the full-screen callbacks can clear it after the ad
                        // ends.
                        interstitialAd = ad;
                        Log.i("Interstitial","onAdLoaded");
                        interstitialAd.setFullScreenCallback(
                                new FullScreenCallback() {
                                    @Override
                                    public void onAdDismissed() {
                                        // Called when fullscreen content is dismissed.
                                        Log.d("Interstitial", "Ad dismissed fullscreen content.");
                                        // Cleared after dismissal so a shown ad is not kept for
                                        // reuse.
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdFailedToShow(ShowError adError) {
                                        // Called when fullscreen content failed to show.
                                        Log.e("Interstitial","Ad failed to show fullscreen content.");
                                        // A failed show also clears the ad.
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdShowed() {
                                        // Called when fullscreen content is shown.
                                        Log.d("Interstitial","Ad showed fullscreen content.");
                                    }

                                    @Override
                                    public void onAdClicked() {
                                        // Called when a click is recorded for an ad.
                                        Log.d("Interstitial", "Ad was clicked.");
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        // Called when an impression is recorded for an ad.
                                        Log.d("Interstitial","Ad recorded an impression.");
                                    }
                                });
                        // Shows immediately with the activity passed at construction.
                        interstitialAd.show(activity);

                    }

                    @Override
                    public void onAdFailedToLoad(LoadError loadAdError) {
                        // Handle the error.
                        Log.d("Interstitial", loadAdError.toString());
                        // Load failure leaves no ad stored and nothing shown.
                        interstitialAd = null;
                    }
                });
    }


}
