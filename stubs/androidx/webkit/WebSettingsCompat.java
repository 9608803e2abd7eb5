// Stand-in for AndroidX WebKit's WebSettingsCompat: the served androidx.webkit 1.4.0 lacks
// algorithmic darkening, so the two classes the app uses are stood in here, handing on to the
// framework's WebSettings.
package androidx.webkit;

import android.webkit.WebSettings;

/** Dark-mode settings of a WebView. */
public final class WebSettingsCompat {

    @SuppressWarnings("deprecation")
    public static final int FORCE_DARK_ON = WebSettings.FORCE_DARK_ON;

    private WebSettingsCompat() {
    }

    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        requireFeature(WebViewFeature.FORCE_DARK);
        settings.setForceDark(forceDarkMode);
    }

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        requireFeature(WebViewFeature.ALGORITHMIC_DARKENING);
        settings.setAlgorithmicDarkeningAllowed(allow);
    }

    private static void requireFeature(String feature) {
        if (!WebViewFeature.isFeatureSupported(feature)) {
            throw new UnsupportedOperationException(feature + " non supportato su questo dispositivo");
        }
    }
}
