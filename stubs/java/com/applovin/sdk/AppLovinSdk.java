// Stand-in for the AppLovin MAX SDK: the ad service can't be had here. Initialising succeeds and
// calls back on the main thread.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk sInstance = null;

    public static AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("AppLovinSdk", "Initialized");
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }
}
