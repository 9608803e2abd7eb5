// Stand-in for AndroidX WebKit's WebViewFeature: the served androidx.webkit 1.4.0 lacks
// algorithmic darkening, so the two classes the app uses are stood in here, answering from the
// framework's API level.
package androidx.webkit;

import android.os.Build;

/** Tells which WebView features this device has. */
public final class WebViewFeature {

    public static final String FORCE_DARK = "FORCE_DARK";
    public static final String ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING";

    private WebViewFeature() {
    }

    /** Force dark comes with API 29, algorithmic darkening with API 33. */
    public static boolean isFeatureSupported(String feature) {
        switch (feature) {
            case FORCE_DARK:
                return Build.VERSION.SDK_INT >= 29;
            case ALGORITHMIC_DARKENING:
                return Build.VERSION.SDK_INT >= 33;
            default:
                return false;
        }
    }
}
