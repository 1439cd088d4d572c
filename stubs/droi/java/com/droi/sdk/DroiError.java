// Stand-in for the Droi cloud SDK's DroiError (the SDK is not served): the outcome of a cloud call.
package com.droi.sdk;

public class DroiError {
    public static final int OK = 0;

    private int mCode = OK;
    private String mMessage = "";

    public boolean isOk() {
        return mCode == OK;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "DroiError " + mCode + ": " + mMessage;
    }
}
