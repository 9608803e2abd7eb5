// Stand-in for the Google Mobile Ads SDK's MediationBannerAdapter type, which no registry here serves. The app
// only names it in its mediation listener interfaces.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdapter {
}
