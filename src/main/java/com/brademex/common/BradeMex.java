package com.brademex.common;

/**
 * The SDK's settings: how the device location goes into ad requests.
 */
public class BradeMex {

    public enum LocationAwareness {
        NORMAL, TRUNCATED, DISABLED
    }

    private static final LocationAwareness LOCATION_AWARENESS = LocationAwareness.NORMAL;
    private static final int LOCATION_PRECISION = 6;

    public static LocationAwareness getLocationAwareness() {
        return LOCATION_AWARENESS;
    }

    public static int getLocationPrecision() {
        return LOCATION_PRECISION;
    }
}
