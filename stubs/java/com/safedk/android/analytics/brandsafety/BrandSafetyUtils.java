// Stand-in for the SafeDK ad-monitoring SDK's ad-click hook: ad monitoring is not rebuilt.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
    }
}
