/*
 * Native request configuration that forwards every request parameter to the AdRequest constructor
 * and keeps an extra zz value in a final field. Unlike BannerAdConfig, its extra argument comes
 * last in the constructor, after completeRequestString.
 */
package app.ads2;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.internal.ads.zz;

public class NativeAdConfig extends AdRequest
{

    private final zz adData;

    public NativeAdConfig(Context context, String adUnitId,
                          Bundle publisherServerExtras, Bundle adRequestExtras,
                          boolean isTesting, Location location, int keywordLevel,
                          int tagForChildDirectedTreatment, String contentUrl, String completeRequestString,
                          zz adData)
    {
        // Every argument except adData goes to the superclass in the same order the constructor
        // receives it.
        super(context, adUnitId, publisherServerExtras, adRequestExtras, isTesting, location,
                keywordLevel, tagForChildDirectedTreatment, contentUrl, completeRequestString);
        this.adData = adData;
    }
}
