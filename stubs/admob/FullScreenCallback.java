// Stand-in for the Google Mobile Ads SDK's full-screen content callback, which no registry here
// serves.
package admob;

/** Told what happens to a full-screen ad once it is shown. */
public abstract class FullScreenCallback {

    public void onAdDismissed() {
    }

    public void onAdFailedToShow(ShowError error) {
    }

    public void onAdShowed() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
