// Stand-in for the Google Mobile Ads SDK's banner listener, which no registry here serves.
package admob;

/** Told how a banner's load ended. */
public abstract class AdEventListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadError error) {
    }
}
