/*
 * Ad formats known to the SDK; NATIVE is the only one.
 */
package com.brademex.common;

public enum AdFormat {
    NATIVE
}
