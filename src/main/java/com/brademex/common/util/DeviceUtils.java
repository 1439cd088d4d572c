/*
 * Answers device questions for the SDK: whether a package is installed, whether the network is up,
 * and whether the app holds a permission.
 */
package com.brademex.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtils {

    /**
     * Installed means the package manager knows the name; NameNotFoundException is the only
     * not-installed signal.
     */
    public static boolean appInstalledOrNot(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True without the network state permission, since the state can't be read then.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (!isPermissionGranted(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // An active network that is still connecting counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // checkCallingOrSelfPermission also checks the calling process during an IPC; outside one,
        // it checks this app alone.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
