/*
 * Drives the ads flow through game messages. The age-gate result picks the network: 18 gets
 * AppLovin and 12 gets LevelPlay with child-directed metadata. Initialization, loading and showing
 * are then checked through the status answers fromGame returns and the messages sent back to the
 * game. Other tests cover teardown in the middle of initialization, a recreated activity, the
 * storage-permission suggestion before video ads, and the cover that takes input after an
 * interstitial.
 */
package com.ixmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixmedex.doodlejump2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class AdsTest extends GameHarness {

    /**
     * Sends the age before initialization, since the network chosen in the tests below follows it.
     * Test mode is off (0), and once the main looper is idle the completion message must have
     * reached the game.
     */
    private void startAds(int age) {
        fromGame(Messages.Msg_AgeGate_Result, "age", age);
        fromGame(Messages.Msg_Process_Ads_Initialization, "adsTestMode", 0);
        idle();
        assertTrue(seen.contains(Messages.Msg_Ads_Initialization_Completed));
    }

    /**
     * Status is 0 before any load and 1 with adTypeSelected Interstitial once loaded. Showing
     * answers 1, and exactly one WillAppear and a DidDisappear reach the game. Status is 1 again
     * afterwards, so the next interstitial was loaded after the show.
     */
    private void showsAnInterstitialAndLoadsTheNext() {
        assertEquals(0, fromGame(Messages.Msg_Request_Ad_Status).getIntParam("status"));
        fromGame(Messages.Msg_Load_Ad, "adType", AdType.Interstitial);
        idle();
        NativeMessageData status = fromGame(Messages.Msg_Request_Ad_Status);
        assertEquals(1, status.getIntParam("status"));
        assertEquals(AdType.Interstitial, status.getIntParam("adTypeSelected"));

        assertEquals(1, fromGame(Messages.Msg_Show_Ad, "adType", AdType.Interstitial).getIntParam("status"));
        idle();

        assertEquals(1, toGame(Messages.Msg_Ad_WillAppear).size());
        assertTrue(seen.contains(Messages.Msg_Ad_DidDisappear));
        assertEquals(1, fromGame(Messages.Msg_Request_Ad_Status).getIntParam("status"));
    }

    @Test
    public void adultsGetAppLovin() {
        start();

        startAds(18);
        showsAnInterstitialAndLoadsTheNext();

        assertTrue(log("AppLovinSdk").contains("Initialized"));
        assertFalse(log("LevelPlay").contains("Initialized"));
    }

    @Test
    public void childrenGetLevelPlayWithChildDirectedSettings() {
        start();

        startAds(12);
        showsAnInterstitialAndLoadsTheNext();

        assertTrue(log("LevelPlay").contains("Initialized"));
        assertTrue(log("LevelPlay").contains("metadata is_child_directed=true"));
        assertTrue(log("LevelPlay").contains("metadata AdMob_TFCD=true"));
        // The child-directed COPPA metadata must be logged before the SDK logs Initialized;
        // comparing the two indexOf positions checks that order.
        assertTrue(log("LevelPlay").indexOf("metadata UnityAds_coppa=true") < log("LevelPlay").indexOf("Initialized"));
        assertFalse(log("AppLovinSdk").contains("Initialized"));
    }

    @Test
    public void withoutAMediationManagerAdsMessagesAreLeftAlone() {
        start();
        fromGame(Messages.Msg_AdsConsent_Result);
        idle();

        fromGame(Messages.Msg_AgeGate_Result, "age", 18);
        fromGame(Messages.Msg_Process_Ads_Initialization, "adsTestMode", 0);
        // Only two main-looper tasks run before the activity is destroyed. The SDK still logs
        // Initialized, but the completion message never reaches the game.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop().destroy();
        idle();

        assertTrue(log("AppLovinSdk").contains("Initialized"));
        assertFalse(seen.contains(Messages.Msg_Ads_Initialization_Completed));
    }

    @Test
    public void adStatusFollowsTheLoad() {
        start();
        startAds(13);

        fromGame(Messages.Msg_Load_Ad, "adType", AdType.Interstitial);
        // Running a single task leaves the load in flight. Status is 0 with Interstitial in
        // adTypesLoading, and a show request for the loading ad answers 2.
        shadowOf(Looper.getMainLooper()).runOneTask();
        NativeMessageData loading = fromGame(Messages.Msg_Request_Ad_Status);
        assertEquals(0, loading.getIntParam("status"));
        assertEquals(AdType.Interstitial, loading.getIntParam("adTypesLoading"));
        assertEquals(2, fromGame(Messages.Msg_Show_Ad, "adType", AdType.Interstitial).getIntParam("status"));
        idle();

        // No WillAppear arrives after idling, so a show answered 2 does not play once the load
        // finishes. VideoInterstitial, never loaded, answers 0.
        assertTrue(toGame(Messages.Msg_Ad_WillAppear).isEmpty());
        assertEquals(0, fromGame(Messages.Msg_Show_Ad, "adType", AdType.VideoInterstitial).getIntParam("status"));
    }

    @Test
    public void aNewActivityLeavesOneAdsManager() {
        start();
        startAds(18);
        // After the first activity is destroyed and a second one is built, ads start again. A
        // single WillAppear for a single show means only one manager reacted.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startAds(18);

        fromGame(Messages.Msg_Load_Ad, "adType", AdType.Interstitial);
        idle();
        fromGame(Messages.Msg_Show_Ad, "adType", AdType.Interstitial);
        idle();

        assertEquals(1, toGame(Messages.Msg_Ad_WillAppear).size());
    }

    private void denyStorage(boolean forGood) {
        // A rationale flag of true means the user may still be asked; false (forGood) makes the
        // denial permanent. 1034 is the storage request code, as DialogAndPermissionTest also
        // asserts.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, !forGood);
        activity.onRequestPermissionsResult(1034, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void videoWithoutStoragePermissionSuggestsItOnce() {
        start();
        denyStorage(false);
        startAds(18);

        // With storage denied, a video show answers 0 and pops the rewards-permission dialog. The
        // second show pops none, so the suggestion appears once.
        assertEquals(0, fromGame(Messages.Msg_Show_Ad, "adType", AdType.VideoInterstitial).getIntParam("status"));
        idle();
        assertEquals(activity.getString(R.string.popup_permission_required_for_rewards),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowAlertDialog.reset();
        fromGame(Messages.Msg_Show_Ad, "adType", AdType.VideoInterstitial);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedForGoodTheSuggestionPointsToSettings() {
        start();
        startAds(18);
        denyStorage(true);
        // A denial with no rationale is stored under isNeverAskForPermissionSet, and the later
        // suggestion points to the settings screen instead.
        assertTrue(activity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("isNeverAskForPermissionSet", false));

        fromGame(Messages.Msg_Show_Ad, "adType", AdType.VideoInterstitial);
        idle();

        assertEquals(activity.getString(R.string.popup_permission_required_for_rewards_in_settings),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void interstitialCoverTakesTouchesAndKeysForAWhile() {
        start();

        UIInterstitialAdCover cover = new UIInterstitialAdCover(activity);
        long now = SystemClock.uptimeMillis();
        // The cover consumes both touch and Back while attached. It stays through 1199 ms of
        // looper time and is detached at exactly 1200 ms.
        assertTrue(cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertTrue(cover.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(cover.getParent() != null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1199));
        assertTrue(cover.getParent() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(cover.getParent());
    }
}
