/*
 * Fail-fast argument checks; checkNotNull throws NullPointerException on null.
 */
package com.brademex.common;

public final class Preconditions {

    private Preconditions() {
    }

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException("Object can not be null.");
        }
    }
}
