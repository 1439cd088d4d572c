/*
 * Thin wrappers over android.util.Log that put every SDK message under the one tag "BradeMex", so
 * a single logcat filter shows them all.
 */
package com.brademex.common.logging;

import android.util.Log;

public final class BradeMexLog {
    private static final String TAG = "BradeMex";

    private BradeMexLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }
}
