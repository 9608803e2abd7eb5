// Stand-in for the Google Mobile Ads SDK's interstitial ad, which no registry here serves. It
// shows nothing full screen: showing reports the ad as shown, seen and closed at once.
package admobinterstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import admob.FullScreenCallback;
import admob.LoadError;
import admob.LoadRequest;
import admob.ShowError;

/** A loaded interstitial ad. */
public final class Interstitial {

    private FullScreenCallback callback;

    private Interstitial() {
    }

    /** Reports the outcome on the main thread; the load fails when no ad unit id is given. */
    public static void load(Activity activity, String adUnitId, LoadRequest request,
                            InterstitialLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadError("ID del blocco annunci mancante"));
            } else {
                loadCallback.onAdLoaded(new Interstitial());
            }
        });
    }

    public void setFullScreenCallback(FullScreenCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        // Without a callback this stub shows nothing, unlike the SDK, which shows the ad anyway.
        if (callback == null) {
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            callback.onAdFailedToShow(new ShowError("attività non più in primo piano"));
            return;
        }
        callback.onAdShowed();
        callback.onAdImpression();
        callback.onAdDismissed();
    }
}
