/*
 * Callbacks for a MediationInterstitialAdapter, reporting load failure either as an AdLoadError or
 * as a bare int code, plus opening, closing and leaving the application.
 */
package app.ads2;

import app.ads.AdLoadError;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

public interface InterstitialAdListener
{
    void onAdFailedToLoadWithError(MediationInterstitialAdapter adapter, AdLoadError error);

    void onAdFailedToLoadWithCode(MediationInterstitialAdapter adapter, int errorCode);

    void onAdOpened(MediationInterstitialAdapter adapter);

    void onAdClosed(MediationInterstitialAdapter adapter);

    void onAdLeftApplication(MediationInterstitialAdapter adapter);
}
