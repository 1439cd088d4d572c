package com.brademex.mobileads;

import com.brademex.common.AdFormat;
import com.brademex.nativeads.BradeMexCustomEventNative;
import com.brademex.network.BradeMexResultsUtils;
import com.droi.sdk.core.DroiObject;

/**
 * Names the custom event class that loads an ad of a given format and type.
 */
public class AdTypeTranslator {

    public enum CustomEventType {
        BRADEMEX_NATIVE(BradeMexCustomEventNative.class.getName());

        private final String mClassName;

        CustomEventType(String className) {
            mClassName = className;
        }

        @Override
        public String toString() {
            return mClassName;
        }
    }

    /**
     * Native JSON ads load through BradeMexCustomEventNative and "custom" ads through the class
     * that the results name; any other type has no custom event here.
     */
    public static String getCustomEventName(AdFormat adFormat, String adType, String fullAdType,
                                            DroiObject results) {
        if ("custom".equals(adType)) {
            return BradeMexResultsUtils.extractStringBrademexResult(results, "custom-event-class-name");
        }
        if ("json".equals(adType) || "json_video".equals(adType)) {
            return CustomEventType.BRADEMEX_NATIVE.toString();
        }
        return null;
    }
}
