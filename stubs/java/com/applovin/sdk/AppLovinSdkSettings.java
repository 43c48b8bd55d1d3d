// Stand-in for the AppLovin MAX SDK's settings type.
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
