// Stand-in for the Google Mobile Ads SDK's entry point, which no registry here serves: starting it
// needs no network, and the request configuration is only logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import admob.RequestConfig;
import admobinit.InitListener;
import admobinit.InitStatus;

/** Starts the ads SDK. */
public final class MobileAds {

    private MobileAds() {
    }

    /** Tells the listener, on the main thread, that the SDK has started. */
    public static void initialize(Context context, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitialized(new InitStatus()));
    }

    public static void setRequestConfiguration(RequestConfig config) {
        Log.d("MobileAds", String.valueOf(config));
    }
}
