/*
 * Callback interface reporting that an ad load finished, with an AdLoadError.
 */
package app.ads2;

import app.ads.AdLoadError;

public interface AdCallback
{
    void onAdLoaded(AdLoadError error);

}
