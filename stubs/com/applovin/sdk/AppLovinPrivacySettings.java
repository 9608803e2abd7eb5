// Stand-in for the AppLovin SDK's privacy settings, which no registry here serves: the values are
// only logged, since nothing reads them back.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

/** Receives the user's privacy choices. */
public final class AppLovinPrivacySettings {

    private static final String TAG = "AppLovinPrivacy";

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasConsent, Context context) {
        Log.d(TAG, "consenso dell'utente: " + hasConsent);
    }

    public static void setIsAgeRestrictedUser(boolean ageRestricted, Context context) {
        Log.d(TAG, "utente minorenne: " + ageRestricted);
    }
}
