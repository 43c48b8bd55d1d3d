package com.ixmedex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Drops the current activity from the handlers that keep it once that activity is destroyed, so
 * they take their "no activity registered" branches instead of using a dead activity.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == NotificationCenter.activity) {
            UtilityMessageHandler.setCurrentActivity(null);
            SendMail.setCurrentActivity(null);
        }
    }
}
