// Stand-in for the User Messaging Platform SDK's consent form, which no registry here serves. The
// stand-in draws no form; only the listener type is used by the app.
package com.google.android.ump;

/** The consent form. */
public final class ConsentForm {

    private ConsentForm() {
    }

    /** Told when the form has closed, with the error or null. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
