// Stand-in for the Google Mobile Ads SDK's banner view, which no registry here serves. It draws a
// visible placeholder instead of an ad once a load succeeds, which it does when an ad unit id is set.
package admob;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner placeholder: the text "Pubblicità (AdMob)" on a light yellow strip, shown once loaded. */
public class BannerView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextView placeholder;
    private String adUnitId;
    private AdEventListener listener;
    private boolean destroyed = false;

    public BannerView(Context context) {
        super(context);
        placeholder = new TextView(context);
        placeholder.setText("Pubblicità (AdMob)");
        placeholder.setTextColor(Color.rgb(0x33, 0x33, 0x00));
        placeholder.setBackgroundColor(Color.rgb(0xFF, 0xF5, 0xB0));
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setVisibility(GONE);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, dp(50)));
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(BannerSize size) {
        placeholder.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(size.height)));
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    /** Reports the outcome on the main thread, as the SDK does. */
    public void load(LoadRequest request) {
        // The request is ignored and nothing is fetched: success needs only a non-empty ad unit
        // id.
        mainHandler.post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdFailedToLoad(new LoadError("ID del blocco annunci mancante"));
            } else {
                placeholder.setVisibility(VISIBLE);
                listener.onAdLoaded();
            }
        });
    }

    /** Nothing refreshes in the stand-in, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    /** Drops pending results and the placeholder. */
    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
