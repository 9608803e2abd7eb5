// Stand-in for the Firebase Crashlytics SDK, which no registry here serves: recorded exceptions
// and breadcrumb messages are written to the log (tag "FirebaseCrashlytics") instead of being sent.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Logs the exceptions and messages that the app records. */
public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "eccezione registrata", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
