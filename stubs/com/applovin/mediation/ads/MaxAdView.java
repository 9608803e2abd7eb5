// Stand-in for the AppLovin MAX banner view, which no registry here serves. It draws a visible
// placeholder instead of an ad once a load succeeds, which it does when an ad unit id is set.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

/** A banner placeholder: the text "Pubblicità (AppLovin)" on a light blue strip, shown once loaded. */
public class MaxAdView extends FrameLayout {

    private static final String TAG = "MaxAdView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private boolean destroyed = false;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        TextView placeholder = new TextView(context);
        placeholder.setText("Pubblicità (AppLovin)");
        placeholder.setTextColor(Color.rgb(0x0D, 0x2B, 0x45));
        placeholder.setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xFA));
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setVisibility(GONE);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * This is only logged and the parameter changes nothing here, unlike the real view.
     */
    public void setExtraParameter(String key, String value) {
        Log.d(TAG, "parametro " + key + "=" + value);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /** Reports the outcome on the main thread, as the SDK does. */
    public void loadAd() {
        mainHandler.post(() -> {
            // With no listener set, this stub neither loads nor shows, unlike the real view, which
            // loads regardless.
            if (destroyed || listener == null) {
                return;
            }
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdLoadFailed(adUnitId, new MaxError("ID del blocco annunci mancante"));
            } else {
                getChildAt(0).setVisibility(VISIBLE);
                listener.onAdLoaded(new MaxAd());
            }
        });
    }

    /** The placeholder never changes, so refreshing only shows in the log. */
    public void startAutoRefresh() {
        Log.d(TAG, "aggiornamento automatico attivo");
    }

    public void stopAutoRefresh() {
        Log.d(TAG, "aggiornamento automatico fermo");
    }

    /** Drops pending results and the placeholder. */
    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
