// Stand-in for the AppLovin MAX error, which no registry here serves.
package com.applovin.mediation;

/** Why an ad did not load or show. */
public final class MaxError {

    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
