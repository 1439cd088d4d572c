package com.brademex.nativeads;

import java.util.ArrayList;
import java.util.List;

/**
 * Where native ads go in a stream of content.
 */
public class BradeMexNativeAdPositioning {

    /**
     * Positioning that the ad server gave: fixed positions, then an ad every interval items.
     */
    public static class BradeMexClientPositioning {
        private final ArrayList<Integer> mFixedPositions = new ArrayList<Integer>();
        private int mRepeatingInterval;

        public BradeMexClientPositioning addFixedPosition(int position) {
            mFixedPositions.add(position);
            return this;
        }

        public BradeMexClientPositioning enableRepeatingPositions(int interval) {
            mRepeatingInterval = interval;
            return this;
        }

        public List<Integer> getFixedPositions() {
            return mFixedPositions;
        }

        public int getRepeatingInterval() {
            return mRepeatingInterval;
        }
    }
}
