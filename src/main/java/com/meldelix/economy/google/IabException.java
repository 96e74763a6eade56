/*
 * Carries an IabResult, so callers of consume and of the inventory query get the failure's code
 * and message.
 */
package com.meldelix.economy.google;

/**
 * Thrown by the blocking IabHelper calls when the store or the helper reports a failure.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        this(response, message, null);
    }

    public IabException(int response, String message, Exception cause) {
        super(message, cause);
        // The result's message gets the code appended, while the exception's own message stays as
        // given.
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
