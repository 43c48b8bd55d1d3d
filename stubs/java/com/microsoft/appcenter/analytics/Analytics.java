// Stand-in for App Center Analytics: events are logged in place of being sent.
package com.microsoft.appcenter.analytics;

import android.util.Log;

import com.microsoft.appcenter.AppCenter;

import java.util.Map;

public final class Analytics {
    private static final String LOG_TAG = "AppCenterAnalytics";

    public static void trackEvent(String name) {
        trackEvent(name, null);
    }

    public static void trackEvent(String name, Map<String, String> properties) {
        if (AppCenter.isStarted(Analytics.class)) {
            Log.i(LOG_TAG, "Event " + name + (properties == null ? "" : " " + properties));
        }
    }
}
