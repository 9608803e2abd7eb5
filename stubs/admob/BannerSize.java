// Stand-in for the Google Mobile Ads SDK's banner size, which no registry here serves.
package admob;

import android.content.Context;

/** The size of a banner, in dp. */
public final class BannerSize {

    /** Height of the stand-in's adaptive banner, in dp. */
    private static final int ADAPTIVE_HEIGHT_DP = 50;

    final int width;
    final int height;

    private BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An adaptive banner as wide as widthDp. */
    public static BannerSize forWidth(Context context, int widthDp) {
        // Context ignored; SDK height depends on it.
        return new BannerSize(widthDp, ADAPTIVE_HEIGHT_DP);
    }
}
