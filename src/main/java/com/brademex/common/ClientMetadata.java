/*
 * Gathers what the SDK reports about the app and the device: build fields, telephony operator and
 * country, Android id, IPv4 address, network type, WebView user agent and three meta-data values
 * from the app's manifest. Most getters read the system on each call; only the ad uuid and the
 * advertising id are stored, in volatile fields so that other threads see them.
 * getInstance(Context) must run first, as BradeMexInit.initialize does, because the no-argument
 * getInstance only returns an instance made earlier.
 */
package com.brademex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.brademex.common.util.DeviceUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * What the ad server is told about the app and the device. One instance serves the app; the ad
 * uuid from the server and the Google Play advertising id are kept in it.
 */
public class ClientMetadata {
    /**
     * Keys of the application meta-data entries that getCustomerNo, getChannelNo and getBrandNo
     * read.
     */
    private static final String CUSTOMER_NO_KEY = "BRADEMEX_CUSTOMER_NO";
    private static final String CHANNEL_NO_KEY = "BRADEMEX_CHANNEL_NO";
    private static final String BRAND_NO_KEY = "BRADEMEX_BRAND_NO";

    /**
     * Shared instance, guarded by the class lock that both getInstance methods hold.
     */
    private static ClientMetadata sInstance;

    private final Context mContext;
    /**
     * Written from other threads, such as GpsHelper's executor for the advertising id, and read
     * elsewhere; hence volatile.
     */
    private volatile String mAdUUId;
    private volatile String mGPId;

    private ClientMetadata(Context context) {
        mContext = context;
    }

    /**
     * Keys the instance by application context, so calls from any Activity share one. If the
     * application context differs from the stored one, a new instance replaces it, and its ad uuid
     * and advertising id start out null again.
     */
    public static synchronized ClientMetadata getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new ClientMetadata(appContext);
        }
        return sInstance;
    }

    /**
     * The instance made by getInstance(Context) before, or null.
     */
    public static synchronized ClientMetadata getInstance() {
        return sInstance;
    }

    public String getAdUUId() {
        return mAdUUId;
    }

    public void setAdUUId(String adUUId) {
        mAdUUId = adUUId;
    }

    public String getGPId() {
        return mGPId;
    }

    /**
     * Package-private, so only code in this package, such as GpsHelper, sets the advertising id.
     */
    void setGPId(String gpId) {
        mGPId = gpId;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getNetworkOperator() {
        return getTelephonyManager().getNetworkOperator();
    }

    public String getIsoCountryCode() {
        return getTelephonyManager().getNetworkCountryIso();
    }

    public String getAndroidId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getCustomerNo() {
        return getMetaData(CUSTOMER_NO_KEY);
    }

    public String getChannelNo() {
        return getMetaData(CHANNEL_NO_KEY);
    }

    public String getBrandNo() {
        return getMetaData(BRAND_NO_KEY);
    }

    public String getIPv4Address() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // No address can be read; none is sent.
        }
        return null;
    }

    /**
     * Three kinds of answer: "unknown" without the network state permission, "none" when no
     * network is active, otherwise the type name, such as WIFI or MOBILE.
     */
    public String getActiveNetworkTypeString() {
        if (!DeviceUtils.isPermissionGranted(mContext, "android.permission.ACCESS_NETWORK_STATE")) {
            return "unknown";
        }
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo == null ? "none" : networkInfo.getTypeName();
    }

    public String getWebViewUserAgent() {
        return WebSettings.getDefaultUserAgent(mContext);
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns the value as a string whatever its type, so an integer entry of 1001 comes back as
     * "1001". Null when the app's info can't be found, it has no meta-data, or the key is absent.
     */
    private String getMetaData(String key) {
        try {
            Bundle metaData = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
