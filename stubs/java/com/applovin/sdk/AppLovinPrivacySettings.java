// Stand-in for the AppLovin MAX SDK's privacy settings: the ad service can't be had here.
package com.applovin.sdk;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent) {
    }
}
