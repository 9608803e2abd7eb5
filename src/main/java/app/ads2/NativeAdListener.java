/*
 * Callbacks for a MediationNativeAdapter. A successful load delivers the NativeAdMapper that holds
 * the ad's assets, and a failure delivers an AdLoadError. The click callback and one
 * onAdImpression overload also receive an e10 value.
 */
package app.ads2;

import app.ads.AdLoadError;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;
import com.google.android.gms.internal.ads.e10;

public interface NativeAdListener
{
    void onAdLoaded(MediationNativeAdapter adapter, NativeAdMapper mapper);

    void onAdFailedToLoad(MediationNativeAdapter adapter, AdLoadError error);

    void onAdOpened(MediationNativeAdapter adapter);

    void onAdClicked(MediationNativeAdapter adapter, e10 templateAd, String name);

    void onAdLeftApplication(MediationNativeAdapter adapter);

    void onAdImpression(MediationNativeAdapter adapter);

    void onAdClosed(MediationNativeAdapter adapter);

    void onAdImpression(MediationNativeAdapter adapter, e10 templateAd);
}
