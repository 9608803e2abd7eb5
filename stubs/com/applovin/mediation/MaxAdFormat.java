// Stand-in for the AppLovin MAX ad formats, which no registry here serves.
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

/** An ad format; only the banner is used. */
public final class MaxAdFormat {

    public static final MaxAdFormat BANNER = new MaxAdFormat(50);

    private final int adaptiveHeightDp;

    private MaxAdFormat(int adaptiveHeightDp) {
        this.adaptiveHeightDp = adaptiveHeightDp;
    }

    /** The size of an adaptive ad of this format, in dp. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        return new AppLovinSdkUtils.Size(adaptiveHeightDp);
    }
}
