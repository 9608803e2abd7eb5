// Stand-in for the AppLovin SDK's utilities, which no registry here serves.
package com.applovin.sdk;

import android.content.Context;

/** Unit conversion and the size type of AppLovin ads. */
public final class AppLovinSdkUtils {

    private AppLovinSdkUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A size in dp. */
    public static final class Size {

        private final int height;

        public Size(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }
}
