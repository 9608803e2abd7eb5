// Stand-in for the Firebase Remote Config settings class, which no registry here serves. The app
// sets nothing on it, so it holds no values.
package com.google.firebase.remoteconfig;

/** Remote-config settings, made by {@link Builder}. */
public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    /** Builder of the settings. */
    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
