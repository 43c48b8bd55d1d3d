// Stand-in for the App Center SDK: its service can't be reached from here. start() keeps that it
// is configured, for which application and with which services.
package com.microsoft.appcenter;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AppCenter {
    static final String LOG_TAG = "AppCenter";

    private static Application sApplication = null;
    private static final List<Class<?>> sServices = new ArrayList<>();

    public static boolean isConfigured() {
        return sApplication != null;
    }

    public static void start(Application application, String appSecret, Class<?>... services) {
        sApplication = application;
        for (Class<?> service : services) {
            sServices.add(service);
            Log.i(LOG_TAG, "Started service " + service.getSimpleName());
        }
    }

    public static boolean isStarted(Class<?> service) {
        return sServices.contains(service);
    }

    public static Application getApplication() {
        return sApplication;
    }
}
