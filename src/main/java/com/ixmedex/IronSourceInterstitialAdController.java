/*
 * Wraps one LevelPlay interstitial ad unit and tracks its progress in a small state machine that
 * callers poll through getState. loadAd marks the unit Loading and arms a 40-second watchdog
 * timer. The SDK's listener callbacks then move the state to Ready, Failed or OnScreen, each
 * through runOnUiThread. When the ad is closed the game is notified and the next load starts at
 * once, so a shown ad is replaced without outside help. destroy cancels any pending watchdog and
 * detaches this object as listener.
 */
package com.ixmedex;

import android.app.Activity;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import java.util.Timer;
import java.util.TimerTask;

public class IronSourceInterstitialAdController implements LevelPlayInterstitialAdListener {

    private static final String TAG = "DJ2";
    private Activity activity;
    private LevelPlayInterstitialAd interstitialAd;

    public enum AdControllerState {
        kState_Idle,
        kState_Loading,
        kState_Failed,
        kState_Ready,
        kState_OnScreen
    }
    /**
     * Starts Idle. loadAd changes it directly; the SDK callbacks change it through runOnUiThread.
     * The manager reads it to decide whether to reload.
     */
    private AdControllerState controllerState = AdControllerState.kState_Idle;

    IronSourceInterstitialAdController(Activity activity, String adUnitID) {
        this.activity = activity;
        interstitialAd = new LevelPlayInterstitialAd(adUnitID);
        interstitialAd.setListener(this);
    }

    public void destroy() {
        if (null != loadingTimer) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        interstitialAd.setListener(null);
    }

    /**
     * The timer of the load in progress, or null. It is replaced on each loadAd, so stale
     * watchdogs can tell they are out of date.
     */
    private Timer loadingTimer = null;

    /**
     * Load watchdog. If the load is still Loading when this fires, it is marked Failed so
     * refreshAdUnits will try again. It fires on the Timer thread and changes the state on the UI
     * thread, only for the load that scheduled it.
     */
    private class LoadingTimerTask extends TimerTask {
        /**
         * Captured when the task is constructed, so loadAd must assign the new Timer before
         * creating the task. A later loadAd replaces loadingTimer and makes this task's check
         * fail.
         */
        private final Timer timer = loadingTimer;

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingTimer == timer) {
                        loadingTimer.cancel();
                        loadingTimer = null;
                        if (controllerState == AdControllerState.kState_Loading) {
                            controllerState = AdControllerState.kState_Failed;
                        }
                    }
                }
            });
        }
    }

    private void loadAd() {
        // Cancelling the previous watchdog first keeps at most one armed. Even if an old one has
        // already queued its UI runnable, its captured timer no longer matches.
        if (null != loadingTimer) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        loadingTimer = new Timer();
        TimerTask loadingTimerTask = new LoadingTimerTask();
        // First run comes after 40000 ms. A period of Long.MAX_VALUE means it effectively never
        // repeats, and the task cancels its timer when it runs in any case.
        loadingTimer.schedule(loadingTimerTask, 40000, Long.MAX_VALUE);
        // The state is set before the SDK call, so a poll right after refreshAd sees Loading
        // rather than the previous state.
        controllerState = AdControllerState.kState_Loading;
        interstitialAd.loadAd();
    }

    public void refreshAd() {
        loadAd();
    }

    public AdControllerState getState() {
        return controllerState;
    }

    public boolean isInterstitialAdReady() {
        // Asks the SDK directly rather than reading controllerState, so the answer does not depend
        // on a state update still queued on the UI thread.
        return interstitialAd.isAdReady();
    }

    /**
     * Returns false without showing anything when no ad is ready; true only means the show was
     * requested.
     */
    public boolean presentInterstitialAd() {
        if (isInterstitialAdReady()) {
            interstitialAd.showAd(activity);
            return true;
        }
        return false;
    }

    @Override
    public void onAdLoaded(LevelPlayAdInfo adInfo) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controllerState = AdControllerState.kState_Ready;
            }
        });
    }

    @Override
    public void onAdLoadFailed(LevelPlayAdError error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controllerState = AdControllerState.kState_Failed;
            }
        });
    }

    @Override
    public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
        LevelPlayInterstitialAdListener.super.onAdInfoChanged(adInfo);
    }

    @Override
    public void onAdClosed(LevelPlayAdInfo adInfo) {
        LevelPlayInterstitialAdListener.super.onAdClosed(adInfo);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
                controllerState = AdControllerState.kState_Idle;
                // Going back to Idle and loading at once means a closed ad is replaced without
                // waiting for refreshAdUnits.
                loadAd();
            }
        });
    }

    @Override
    public void onAdDisplayFailed(LevelPlayAdError adError, LevelPlayAdInfo adInfo) {
        LevelPlayInterstitialAdListener.super.onAdDisplayFailed(adError, adInfo);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Failed lets the manager's refreshAdUnits start a new load.
                controllerState = AdControllerState.kState_Failed;
            }
        });
    }

    @Override
    public void onAdDisplayed(LevelPlayAdInfo adInfo) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controllerState = AdControllerState.kState_OnScreen;
            }
        });
    }

    @Override
    public void onAdClicked(LevelPlayAdInfo adInfo) {
        LevelPlayInterstitialAdListener.super.onAdClicked(adInfo);
    }

    public void setMediationBehaviour(String str) {
    }
}
