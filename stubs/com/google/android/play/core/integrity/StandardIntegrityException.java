// Stand-in for Google Play's Integrity service: a failed prepare or token request. Not shipped in
// the jar.
package com.google.android.play.core.integrity;

public class StandardIntegrityException extends Exception {
    private final int errorCode;

    StandardIntegrityException(int errorCode, String message) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
