// Stand-in for the User Messaging Platform SDK's consent information, which no registry here
// serves. An update needs a connection; once it succeeds the user counts as one in the EU (privacy
// options required) and ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

/** The consent state of this process, from {@link UserMessagingPlatform#getConsentInformation}. */
public final class ConsentInformation {

    /** Where the TCF purpose consents are stored, in the default SharedPreferences. */
    static final String PURPOSE_CONSENTS = "IABTCF_PurposeConsents";

    /** Error code given when the update finds no connection. */
    private static final int ERROR_OFFLINE = 2;

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This starts false in every process, unlike UMP, which answers from consent stored by an
     * earlier run.
     */
    private volatile boolean canRequestAds = false;
    private volatile PrivacyOptionsRequirementStatus privacyStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Reports the outcome on the main thread: it fails when the device has no connection. */
    @SuppressWarnings("deprecation")
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // The under-age tag is only logged and changes no outcome here.
        Log.d("UMP", "aggiornamento consensi, minore d'età: " + params.tagForUnderAgeOfConsent);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        mainHandler.post(() -> {
            if (!online) {
                onFailure.onConsentInfoUpdateFailure(new FormError(ERROR_OFFLINE, "offline"));
                return;
            }
            privacyStatus = PrivacyOptionsRequirementStatus.REQUIRED;
            canRequestAds = true;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return canRequestAds;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyStatus;
    }

    /** Forgets the stored consent; ads wait for the next successful update. */
    public void reset() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PURPOSE_CONSENTS).apply();
        canRequestAds = false;
        privacyStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
    }

    /** Records the user's choice as if every purpose were accepted, when none is stored. */
    void recordAcceptedConsent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(PURPOSE_CONSENTS)) {
            prefs.edit().putString(PURPOSE_CONSENTS, "1111111111").apply();
        }
    }
}
