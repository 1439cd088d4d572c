/*
 * Reasons a native ad or a recommendation load fails, passed to failure callbacks.
 */
package com.brademex.nativeads;

public enum NativeErrorCode {
    NATIVE_RENDERER_CONFIGURATION_ERROR,
    INVALID_RESPONSE,
    EMPTY_AD_RESPONSE,
    UNSPECIFIED
}
