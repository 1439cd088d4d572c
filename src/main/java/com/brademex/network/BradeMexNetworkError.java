/*
 * A VolleyError that tags an ad-server failure with a Reason and, for some failures, a refresh
 * time in milliseconds that callers read back through the getters.
 */
package com.brademex.network;

import com.brademex.volley.VolleyError;

public class BradeMexNetworkError extends VolleyError {

    public enum Reason {
        WARMING_UP,
        NO_FILL,
        BAD_HEADER_DATA,
        BAD_BODY
    }

    private final Reason mReason;
    /**
     * This is null unless the constructor taking a time was used. The constructor that takes a
     * cause always leaves it null.
     */
    private final Integer mRefreshTimeMillis;

    public BradeMexNetworkError(String message, Reason reason) {
        this(message, reason, null);
    }

    public BradeMexNetworkError(String message, Reason reason, Integer refreshTimeMillis) {
        super(message, null);
        mReason = reason;
        mRefreshTimeMillis = refreshTimeMillis;
    }

    public BradeMexNetworkError(String message, Throwable cause, Reason reason) {
        super(message, cause);
        mReason = reason;
        mRefreshTimeMillis = null;
    }

    public Reason getReason() {
        return mReason;
    }

    public Integer getRefreshTimeMillis() {
        return mRefreshTimeMillis;
    }
}
