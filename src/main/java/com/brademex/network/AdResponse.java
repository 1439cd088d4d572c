/*
 * A snapshot of one ad from the ad server, made only through its Builder. The builder's setters
 * each return it for chaining, and build copies every field into the response's final fields.
 * Boxed Integer and Boolean fields let null stand for a value that was never set. Server extras
 * are kept in a TreeMap, so they iterate in key order.
 */
package com.brademex.network;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * One ad as the ad server described it, made by its Builder.
 */
public class AdResponse {
    private final String mAdUnitId;
    private final String mAdType;
    private final String mFullAdType;
    /**
     * Null when never set; callers must check before unboxing, or they get a NullPointerException.
     */
    private final Integer mRefreshTimeMillis;
    private final String mNetworkId;
    private final String mNetworkType;
    private final String mRedirectUrl;
    private final String mClickTrackingUrl;
    private final Boolean mScrollable;
    private final Integer mWidth;
    private final Integer mHeight;
    private final String mResponseBody;
    private final JSONObject mJsonBody;
    private final String mCustomEventClassName;
    private final Map<String, String> mServerExtras;

    /**
     * Copies each builder field once, so later builder changes don't reach this response, apart
     * from changes made through the shared extras map.
     */
    private AdResponse(Builder builder) {
        mAdUnitId = builder.adUnitId;
        mAdType = builder.adType;
        mFullAdType = builder.fullAdType;
        mRefreshTimeMillis = builder.refreshTimeMillis;
        mNetworkId = builder.networkId;
        mNetworkType = builder.networkType;
        mRedirectUrl = builder.redirectUrl;
        mClickTrackingUrl = builder.clickTrackingUrl;
        mScrollable = builder.scrollable;
        mWidth = builder.width;
        mHeight = builder.height;
        mResponseBody = builder.responseBody;
        mJsonBody = builder.jsonBody;
        mCustomEventClassName = builder.customEventClassName;
        // The map is not copied: responses built from one builder, with no setServerExtras call
        // between the builds, hold the same map object.
        mServerExtras = builder.serverExtras;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getAdType() {
        return mAdType;
    }

    public String getFullAdType() {
        return mFullAdType;
    }

    public Integer getRefreshTimeMillis() {
        return mRefreshTimeMillis;
    }

    public String getAdNetworkId() {
        return mNetworkId;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getClickTrackingUrl() {
        return mClickTrackingUrl;
    }

    public Boolean getScrollable() {
        return mScrollable;
    }

    public Integer getWidth() {
        return mWidth;
    }

    public Integer getHeight() {
        return mHeight;
    }

    public String getStringBody() {
        return mResponseBody;
    }

    /**
     * True exactly when setJsonBody was given a non-null object; the string body is separate and
     * may be set as well.
     */
    public boolean hasJson() {
        return mJsonBody != null;
    }

    public JSONObject getJsonBody() {
        return mJsonBody;
    }

    public String getCustomEventClassName() {
        return mCustomEventClassName;
    }

    /**
     * Returns the stored map itself, so changes made through it show in this response and in any
     * other response that shares the map.
     */
    public Map<String, String> getServerExtras() {
        return mServerExtras;
    }

    public static class Builder {
        private String adUnitId;
        private String adType;
        private String fullAdType;
        private Integer refreshTimeMillis;
        private String networkId;
        private String networkType;
        private String redirectUrl;
        private String clickTrackingUrl;
        private Boolean scrollable;
        private Integer width;
        private Integer height;
        private String responseBody;
        private JSONObject jsonBody;
        private String customEventClassName;
        /**
         * Starts as an empty map, so a response built without setServerExtras never returns null
         * extras.
         */
        private Map<String, String> serverExtras = new TreeMap<String, String>();

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setAdType(String adType) {
            this.adType = adType;
            return this;
        }

        public Builder setFullAdType(String fullAdType) {
            this.fullAdType = fullAdType;
            return this;
        }

        public Builder setRefreshTimeMilliseconds(Integer refreshTimeMilliseconds) {
            this.refreshTimeMillis = refreshTimeMilliseconds;
            return this;
        }

        public Builder setNetworkId(String networkId) {
            this.networkId = networkId;
            return this;
        }

        public Builder setNetworkType(String networkType) {
            this.networkType = networkType;
            return this;
        }

        public Builder setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        public Builder setClickTrackingUrl(String clickTrackingUrl) {
            this.clickTrackingUrl = clickTrackingUrl;
            return this;
        }

        public Builder setScrollable(Boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        /**
         * Width and height are set together; either may be null.
         */
        public Builder setDimensions(Integer width, Integer height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setResponseBody(String responseBody) {
            this.responseBody = responseBody;
            return this;
        }

        public Builder setJsonBody(JSONObject jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        public Builder setCustomEventClassName(String customEventClassName) {
            this.customEventClassName = customEventClassName;
            return this;
        }

        /**
         * Copies into a fresh TreeMap, so later changes to the caller's map don't show here. Keys
         * come out sorted: {b=2, a=1} iterates as a, then b. A null map or a null key throws
         * NullPointerException.
         */
        public Builder setServerExtras(Map<String, String> serverExtras) {
            this.serverExtras = new TreeMap<String, String>(serverExtras);
            return this;
        }

        /**
         * Can be called more than once. Each call reads the fields as they are at that moment, so
         * the builder can be changed and built again.
         */
        public AdResponse build() {
            return new AdResponse(this);
        }
    }
}
