// Stand-in for the Google Mobile Ads SDK's interstitial load callback, which no registry here
// serves.
package admobinterstitial;

import admob.LoadError;

/** Told how an interstitial's load ended. */
public abstract class InterstitialLoadCallback {

    public void onAdLoaded(Interstitial ad) {
    }

    public void onAdFailedToLoad(LoadError error) {
    }
}
