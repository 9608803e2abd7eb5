/*
 * Callbacks for a banner mediation adapter: load success or failure, opening, leaving the
 * application, closing and app events. Each callback names the MediationBannerAdapter that raised
 * it.
 */
package app.ads2;

import app.ads.AdLoadError;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

public interface BannerAdListener
{
    void onAdLoaded(MediationBannerAdapter adapter);

    void onAdFailedToLoad(MediationBannerAdapter adapter, AdLoadError error);

    void onAdOpened(MediationBannerAdapter adapter);

    void onAdLeftApplication(MediationBannerAdapter adapter);

    void onAdClosed(MediationBannerAdapter adapter);

    void onAppEvent(MediationBannerAdapter adapter, String name, String data);
}
