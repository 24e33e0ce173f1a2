/*
 * Stand-in for Google Analytics of Google Play services (not served): builds the parameters of
 * a hit, which Tracker.send writes to the log.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {

        private final Map<String, String> params = new HashMap<>();

        public AppViewBuilder() {
            params.put("hitType", "appview");
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
