// Stand-in for the AppLovin SDK's entry point, which no registry here serves: starting it needs no
// network.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Starts the AppLovin SDK. */
public final class AppLovinSdk {

    private static AppLovinSdk instance;

    /** Told when the SDK has started. */
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /**
     * This is only logged, and the provider changes nothing in this stub.
     */
    public void setMediationProvider(String provider) {
        Log.d("AppLovinSdk", "mediazione: " + provider);
    }

    /** Tells the listener, on the main thread, that the SDK has started. */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }
}
