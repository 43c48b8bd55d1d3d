/*
 * Holds one shared instance that hands out the AppLovin SDK key, and only for an adult user.
 */
package com.ixmedex;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

public class AppLovinSdkShared {
    private static final String TAG = "AppLovinSDK";
    private static final String keyId = "YOUR_APPLOVIN_SDK_KEY";

    private static AppLovinSdk sdk = null;
    private static AppLovinSdkSettings defaultSettings = null;
    private static AppLovinSdkShared sSharedDelegate = new AppLovinSdkShared();

    public static AppLovinSdkShared getInstance() {
        return sSharedDelegate;
    }

    /**
     * Returns keyId only when the context is non-null and AgeGateSettings reports an adult user;
     * otherwise it returns an empty string.
     */
    public String getSdkKey(Context context) {

        if (null != context && AgeGateSettings.isAdultUser(context)) {
            return keyId;
        }
        return "";
    }
}
