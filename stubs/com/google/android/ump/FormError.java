// Stand-in for the User Messaging Platform SDK's form error, which no registry here serves.
package com.google.android.ump;

/** Why a consent step failed. */
public final class FormError {

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
