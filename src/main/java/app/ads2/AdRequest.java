/*
 * Holds the values of one ad request; the constructor sets each of them once, and every field is
 * final.
 */
package app.ads2;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

/**
 * Campi comuni di una richiesta di annuncio, condivisi da BannerAdConfig e NativeAdConfig.
 */
public class AdRequest {
    private final Context context;
    private final String adUnitId;
    private final Bundle publisherServerExtras;
    private final Bundle adRequestExtras;
    private final boolean isTesting;
    private final Location location;
    private final int keywordLevel;
    private final int tagForChildDirectedTreatment;
    private final String contentUrl;
    private final String completeRequestString;

    /**
     * Stores each argument as given, with no checks. Nulls are accepted, and the Bundles and the
     * Location are kept by reference, so later changes the caller makes to those objects show
     * through here.
     */
    public AdRequest(Context context, String adUnitId, Bundle publisherServerExtras,
                     Bundle adRequestExtras, boolean isTesting, Location location, int keywordLevel,
                     int tagForChildDirectedTreatment, String contentUrl, String completeRequestString) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.publisherServerExtras = publisherServerExtras;
        this.adRequestExtras = adRequestExtras;
        this.isTesting = isTesting;
        this.location = location;
        this.keywordLevel = keywordLevel;
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
        this.contentUrl = contentUrl;
        this.completeRequestString = completeRequestString;
    }
}
