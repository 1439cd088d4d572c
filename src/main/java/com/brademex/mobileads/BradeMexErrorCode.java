/*
 * Error codes for ad loads; NO_CONNECTION and WARMUP are the only two.
 */
package com.brademex.mobileads;

public enum BradeMexErrorCode {
    NO_CONNECTION,
    WARMUP
}
