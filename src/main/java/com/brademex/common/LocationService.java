/*
 * Picks the device's last known location from the GPS and network providers, as allowed by the
 * SDK's location awareness setting and the app's permissions.
 */
package com.brademex.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.brademex.common.util.DeviceUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LocationService {

    /**
     * The newer of the GPS and network fixes the app may read, or null when location is disabled,
     * not permitted or unknown. TRUNCATED rounds both coordinates to the given number of digits.
     */
    public static Location getLastKnownLocation(Context context, int precision,
                                                BradeMex.LocationAwareness awareness) {
        if (awareness == BradeMex.LocationAwareness.DISABLED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Each provider is read only when its own permission is granted; with neither permission
        // the result is null.
        if (DeviceUtils.isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION")) {
            best = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (DeviceUtils.isPermissionGranted(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The network fix wins when there is no GPS fix or when it is newer. GPS at time 1000
            // and network at time 2000 picks network. A null network fix keeps GPS.
            if (best == null || (network != null && network.getTime() > best.getTime())) {
                best = network;
            }
        }
        if (best != null && awareness == BradeMex.LocationAwareness.TRUNCATED) {
            // HALF_DOWN rounding of the decimal form: with precision 6, 12.3456785 becomes
            // 12.345678 and 12.3456786 becomes 12.345679. The chosen Location object itself is
            // changed.
            best.setLatitude(BigDecimal.valueOf(best.getLatitude()).setScale(precision, RoundingMode.HALF_DOWN).doubleValue());
            best.setLongitude(BigDecimal.valueOf(best.getLongitude()).setScale(precision, RoundingMode.HALF_DOWN).doubleValue());
        }
        return best;
    }
}
