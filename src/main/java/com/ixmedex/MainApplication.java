/*
 * Sets up the application process: it loads the native game library and wires itself, a utility
 * handler and a mail handler into NotificationCenter. It also starts App Center analytics and
 * crash reporting when a consent-result or init-services message arrives, an activity exists and
 * the stored DJ10_consent value is nonzero. Once crash reporting reports a minidump directory,
 * that path goes to the native setUpBreakpad.
 */
package com.ixmedex;

import android.app.Application;
import android.content.Context;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MainApplication extends Application implements MessageHandler {

    static {
        // Runs when the class loads, before onCreate, so that setUpBreakpad and the native methods
        // NotificationCenter calls during onCreate can bind.
        System.loadLibrary("cocos2dcpp");
    }

    private native void setUpBreakpad(String path);

    public void onPause() {
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/ixmedex/MainApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_MainApplication_onCreate(this);
    }

    public static void safedk_MainApplication_onCreate(MainApplication application) {
        application.superOnCreate();
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());

        // initialize must come first: it creates the Handler that the thread-safe send path posts
        // to, bound to this main thread, and sets up the native side.
        NotificationCenter.initialize();
        NotificationCenter.registerMessageHandler(application);

        NotificationCenter.registerMessageHandler(new UtilityMessageHandler(application));
        NotificationCenter.registerMessageHandler(new SendMail());
    }

    // Gives the static onCreate body access to Application.onCreate()
    private void superOnCreate() {
        super.onCreate();
    }

    private void initServices() {
        if (Cocos2dxHelper.getActivity() != null) {
            if (Cocos2dxHelper.getIntegerForKey("DJ10_consent", 0) != 0) {

                // This check stops App Center from starting twice when both messages arrive; the
                // minidump lookup below still runs on each qualifying message.
                if (!AppCenter.isConfigured()) {
                    UtilityMessageHandler.analyticsSessionStarted = true;
                    AppCenter.start(this, "<APP_CENTER_APP_SECRET>", Analytics.class, Crashes.class);
                }

                Crashes.getMinidumpDirectory().thenAccept(new AppCenterConsumer<String>() {
                    @Override
                    public void accept(String minidumpDirectory) {
                        // The lookup completes asynchronously, and a null directory leaves
                        // setUpBreakpad uncalled.
                        if (minidumpDirectory != null) {
                            setUpBreakpad(minidumpDirectory);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public int handleMessage(int msgId, Object obj, int unused) {
        if (msgId == Messages.Msg_Consent_Result || msgId == Messages.Msg_Init_Services) {
            initServices();
        }

        return 0;
    } //  handleMessage
}
