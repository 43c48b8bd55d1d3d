// Stand-in for the SafeDK ad-monitoring SDK's start hook: ad monitoring is not rebuilt.
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
    }
}
