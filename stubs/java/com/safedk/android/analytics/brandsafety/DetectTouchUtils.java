// Stand-in for the SafeDK ad-monitoring SDK's touch hook: ad monitoring is not rebuilt.
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent event) {
    }
}
