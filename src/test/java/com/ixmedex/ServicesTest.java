/*
 * Checks that AppCenter and crash reporting start only after the game reports consent, and that
 * analytics events logged before consent are held and then sent. giveConsent stores the consent
 * value through Cocos2dxHelper, sends Msg_Consent_Result and runs the main looper.
 */
package com.ixmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ServicesTest extends GameHarness {

    private void giveConsent() {
        Cocos2dxHelper.setIntegerForKey("DJ10_consent", 1);
        fromGame(Messages.Msg_Consent_Result);
        idle();
    }

    @Test
    public void consentStartsAppCenterOnceAndSetsUpBreakpad() {
        start();
        assertTrue(log("AppCenter").isEmpty());

        giveConsent();
        // After the second activity, AppCenter's two services are still logged as started once,
        // while the breakpad line appears twice.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(List.of("Started service Analytics", "Started service Crashes"), log("AppCenter"));
        File minidumps = new File(activity.getFilesDir(), "error/minidump");
        assertTrue(minidumps.isDirectory());
        String breakpad = "breakpad minidump directory: " + minidumps.getAbsolutePath();
        assertEquals(2, log("cocos2dcpp").stream().filter(breakpad::equals).count());
    }

    @Test
    public void analyticsEventsWaitForAppCenterThenGoWithTheirProperties() {
        start();
        fromGame(Messages.Msg_Analytics_Log_Event, "event", "level_started",
                "keys", new Object[] {"level", "mode"}, "params", new Object[] {3, "easy"});
        idle();
        assertTrue(log("AppCenterAnalytics").isEmpty());

        giveConsent();
        fromGame(Messages.Msg_Analytics_Log_Event, "event", "level_ended",
                "keys", new Object[] {"level", "score"}, "params", new Object[] {3});
        fromGame(Messages.Msg_Analytics_Log_Event, "event", "menu");
        idle();

        // The first event waited for consent. level_ended has more keys than params, and menu has
        // none, so both are logged without properties.
        assertEquals(List.of("Event level_started {mode=easy, level=3}", "Event level_ended", "Event menu"),
                log("AppCenterAnalytics"));
    }
}
