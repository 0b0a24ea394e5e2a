/*
 * Stand-in for Google Play services' Status (com.google.android.gms.common.api): the outcome of a
 * command; codes of zero or less are successes.
 */
package com.google.android.gms.common.api;

public final class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }
}
