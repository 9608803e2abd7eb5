/*
 * Banner request configuration that passes every request parameter unchanged to the AdRequest
 * constructor and keeps the BannerSpec in a final field.
 */
package app.ads2;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import app.ads.BannerSpec;

public class BannerAdConfig extends AdRequest
{

    private final BannerSpec bannerSpec;

    public BannerAdConfig(Context context, String adUnitId,
                          Bundle publisherServerExtras, Bundle adRequestExtras,
                          boolean isTesting, Location location, int keywordLevel,
                          int tagForChildDirectedTreatment, String contentUrl, BannerSpec bannerSpec, String completeRequestString)
    {
        // The superclass is built first, so bannerSpec can be assigned only after super returns.
        // The banner spec is the one argument not forwarded.
        super(context, adUnitId, publisherServerExtras, adRequestExtras, isTesting, location,
                keywordLevel, tagForChildDirectedTreatment, contentUrl, completeRequestString);
        this.bannerSpec = bannerSpec;
    }
}
