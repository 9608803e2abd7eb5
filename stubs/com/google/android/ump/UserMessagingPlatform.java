// Stand-in for the User Messaging Platform SDK's entry point, which no registry here serves. No
// form is drawn: the user's choice is recorded as if every purpose were accepted.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Gives the consent information and "shows" the consent forms. */
public final class UserMessagingPlatform {

    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    /**
     * One ConsentInformation per process, that is per application: a new application (as each
     * Robolectric test has) starts from a fresh consent state.
     */
    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null
                || consentInformation.context != context.getApplicationContext()) {
            consentInformation = new ConsentInformation(context);
        }
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        recordChoice(activity, listener);
    }

    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        recordChoice(activity, listener);
    }

    /** On the main thread, stores the accepted consent and tells the listener the form closed. */
    private static void recordChoice(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            info.recordAcceptedConsent();
            listener.onConsentFormDismissed(null);
        });
    }
}
