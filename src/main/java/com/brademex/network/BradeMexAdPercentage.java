/*
 * Turns one server result into a weighted list of ad network entries and then picks one entry at
 * random, in proportion to its percent. setConfigure must run first. It stores the result's aduuid
 * in ClientMetadata, then walks the result's list and adds one AdConfigure per Map item to
 * mAdConfigures. Entries of type "external" also carry custom event class details and a refresh
 * time, and filterPolicy may drop them; other entries keep only type, id and percent.
 * getConfigureRand reads the filled list, and the object is Serializable so a loaded instance can
 * be saved to and reloaded from a cache file.
 */
package com.brademex.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.brademex.common.ClientMetadata;
import com.brademex.common.logging.BradeMexLog;
import com.brademex.common.util.DeviceUtils;
import com.droi.sdk.core.DroiObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BradeMexAdPercentage implements Serializable {
    /**
     * Filled only by setConfigure, in server order; a second call appends to the list rather than
     * replacing it.
     */
    private final ArrayList<AdConfigure> mAdConfigures;
    /**
     * File name used together with the ad unit id as the key when BradeMexAdPercentageSource saves
     * or reloads an instance.
     */
    public static final String ADZODIACADORDERING_CACHE_FILE_NAME = "_ordering.cache";

    public BradeMexAdPercentage() {
        mAdConfigures = new ArrayList<>();
    }

    public boolean setConfigure(Context context, DroiObject droiObject) throws JSONException, ClassCastException {

        String adUUId = BradeMexResultsUtils.extractStringBrademexResult(droiObject, "aduuid");
        // Without an aduuid nothing is stored and no entry is parsed.
        if (adUUId == null) {
            BradeMexLog.e("Unable to show ads because ad uuid could not be loaded from the BradeMex ad server.");
            return false;
        }

        // store aduuid
        ClientMetadata clientMetadata = ClientMetadata.getInstance(context);
        // The aduuid is saved before the list is checked, so it stays set even when a missing list
        // makes this method return false.
        clientMetadata.setAdUUId(adUUId);


        ArrayList list = BradeMexResultsUtils.extractArrayListBradeMexResult(droiObject, "list");
        if (list == null)
            return false;


        for (int i = 0; i < list.size(); i++) {
            // Any item that is not a Map aborts the whole parse, and entries added before it stay
            // in mAdConfigures.
            if (!(list.get(i) instanceof Map))
                throw new ClassCastException("Invalid percentage info. in JSON response");

            JSONObject one = new JSONObject((Map) list.get(i));
            // optString gives an empty string for a missing key, so networkType is not null and
            // isExternalNetwork can compare it.
            String networkType = one.optString("networktype");
            String networkId = one.optString("network_id");
            double percent = one.optDouble("percent");
            AdConfigure adConfigure = new AdConfigure(networkType, networkId, percent);
            if (adConfigure.isExternalNetwork()) {
                // A filtered-out entry is skipped entirely, so it adds no weight in
                // getConfigureRand.
                if (filterPolicy(context, one) == false)
                    continue;
                adConfigure.withAdInstanceContent(one.optString("ad-instance-content"));
                adConfigure.withAdType(one.optString("adtype"));
                adConfigure.withCustomEventClassData(one.optString("custom-event-class-data"));
                adConfigure.withCustomEventClassName(one.optString("custom-event-class-name"));
                adConfigure.withRefreshTime(Integer.valueOf(one.optString("refreshtime")));
                BradeMexLog.i("AdConfigure percentage: " + adConfigure.getCustomEventClassName() + " " + adConfigure.getPercent());
            } else {
                BradeMexLog.i("AdConfigure percentage: " + adConfigure.getNetworkType() + " " + adConfigure.getPercent());
            }
            mAdConfigures.add(adConfigure);
        }

        return true;
    }

    /**
     * Keeps an entry unless its lowercased custom event class name contains the marker checked
     * below and the matching app package is not installed; every other name passes.
     */
    private boolean filterPolicy(Context context, JSONObject jsonObject) {
        String customEventName = jsonObject.optString("custom-event-class-name").toLowerCase();

        if (customEventName.contains("facebook")) {
            return DeviceUtils.appInstalledOrNot(context, "com.facebook.katana");
        } else
            return true;
    }

    /**
     * As a non-static inner class, each instance holds a reference to its enclosing
     * BradeMexAdPercentage, so both classes must stay Serializable for the cache to write them.
     */
    public class AdConfigure implements Serializable {
        @NonNull
        private String networkType;
        @NonNull
        private String networkId;
        @NonNull
        private Double percent;
        private String customEventClassName;
        private String customEventClassData;
        private String adInstanceContent;
        private String adType;
        private Integer refreshTime;

        private static final String EXTERNAL_NETWORK = "external";

        AdConfigure(String type, String id, double percent) {
            this.networkType = type;
            this.networkId = id;
            this.percent = percent;

            this.customEventClassName = null;
            this.customEventClassData = null;
            this.adInstanceContent = null;
            this.adType = null;
            this.refreshTime = null;
        }

        AdConfigure withCustomEventClassName(String className) {
            this.customEventClassName = className;
            return this;
        }

        AdConfigure withCustomEventClassData(String data) {
            this.customEventClassData = data;
            return this;
        }

        AdConfigure withAdInstanceContent(String content) {
            this.adInstanceContent = content;
            return this;
        }

        AdConfigure withAdType(String type) {
            this.adType = type;
            return this;
        }

        AdConfigure withRefreshTime(int time) {
            this.refreshTime = time;
            return this;
        }

        @NonNull
        public Double getPercent() {
            return percent;
        }

        public boolean isExternalNetwork() {
            // The comparison ignores case, so "External" and "EXTERNAL" also count as external.
            if (networkType.equalsIgnoreCase(EXTERNAL_NETWORK))
                return true;
            else
                return false;
        }

        public Integer getRefreshTime() {
            return refreshTime;
        }

        public String getAdInstanceContent() {
            return adInstanceContent;
        }

        @NonNull
        public String getNetworkId() {
            return networkId;
        }

        public String getAdType() {
            return adType;
        }

        public String getCustomEventClassData() {
            return customEventClassData;
        }

        public String getCustomEventClassName() {
            return customEventClassName;
        }

        @NonNull
        public String getNetworkType() {
            return networkType;
        }
    }

    /**
     * Weighted random pick. With percents 20, 30 and 50 the total is 100; a random 40 minus 20
     * leaves 20, then minus 30 leaves -10, so the second entry is returned. Percents act as
     * relative weights and need not sum to 100.
     */
    public AdConfigure getConfigureRand() {
        double total = 0;
        for (int i = 0; i < mAdConfigures.size(); i++) {
            total += mAdConfigures.get(i).getPercent();
        }

        double guess = Math.random() * total;

        for (int i = 0; i < mAdConfigures.size(); i++) {
            guess -= mAdConfigures.get(i).getPercent();
            if (guess <= 0)
                return mAdConfigures.get(i);
        }

        // Reached when the list is empty, because the total is then 0 and the loop never runs. A
        // missing percent also ends here, because optDouble yields NaN, which turns the total NaN,
        // and no comparison with NaN is true.
        return null;
    }
}
