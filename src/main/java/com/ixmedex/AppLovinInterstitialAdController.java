/*
 * Wraps one AppLovin MAX interstitial unit and tracks it as a small state machine: idle, loading,
 * ready, on screen or failed. Each load arms a 40-second timer that marks a still-loading ad as
 * failed. A hidden ad triggers a new load at once. SDK callbacks and the timeout change the state
 * only from runnables posted to the activity's UI thread, so the state changes happen in one order
 * on that thread.
 */
package com.ixmedex;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides AppLovin interstitial ad serving functionality.
 */
public class AppLovinInterstitialAdController implements MaxAdListener
{
    private static final String TAG = "DJ2";

    private MaxInterstitialAd interstitialAd;
    private Activity activity;

    private AdControllerState controllerState = AdControllerState.kState_Idle;

    /**
     * Timer of the current load; it is replaced on each load and cleared on timeout or destroy, so
     * at most one timeout is pending.
     */
    private Timer loadingTimer = null;

    public enum AdControllerState
    {
        kState_Idle,
        kState_Loading,
        kState_Failed,
        kState_Ready,
        kState_OnScreen
    }

    /**
     * Timeout for one load. It captures loadingTimer when it is constructed, and loadAd does that
     * right after creating the new timer, so the task can later tell whether its load is still the
     * current one.
     */
    private class LoadingTimerTask extends TimerTask
    {
        /**
         * Timer of the load this task times; a newer load or destroy replaces it.
         */
        private final Timer timer = loadingTimer;

        @Override
        public void run()
        {
            // The state is changed on the UI thread, like the load callbacks and new loads do.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A stale task whose load was replaced or destroyed finds a different timer
                    // and does nothing, so it cannot fail a newer load. For example, with a load
                    // at 0 s and a reload at 30 s, the first task fires at 40 s, sees the second
                    // timer and returns.
                    if (loadingTimer == timer)
                    {
                        loadingTimer.cancel();
                        loadingTimer = null;

                        // An ad that already loaded, failed or is showing keeps its state.
                        if (controllerState == AdControllerState.kState_Loading)
                        {
                            // Loading timed out
                            controllerState = AdControllerState.kState_Failed;
                        }
                    }
                }
            });
        }
    }

    public void refreshAd()
    {
        loadAd();
    }

    private void loadAd()
    {
        if (loadingTimer != null)
        {
            loadingTimer.cancel();
            loadingTimer = null;
        }

        loadingTimer = new Timer();
        final LoadingTimerTask task = new LoadingTimerTask();

        // First run after 40000 ms; with a period of Long.MAX_VALUE the task in effect runs only
        // once.
        loadingTimer.schedule(task, 40000, Long.MAX_VALUE);

        controllerState = AdControllerState.kState_Loading;
        interstitialAd.loadAd();
    }

    public void setMediationBehaviour(String mediationBehaviour)
    {}

    public AdControllerState getState()
    {
        return controllerState;
    }

    AppLovinInterstitialAdController(Activity activity, String unitId)
    {
        this.activity = activity;
        interstitialAd = new MaxInterstitialAd(unitId, activity);
        interstitialAd.setListener(this);
    }

    public boolean isInterstitialAdReady()
    {
        return interstitialAd.isReady();
    }

    /**
     * Returns false without showing when the SDK reports no ready ad; the state becomes on screen
     * only when onAdDisplayed arrives.
     */
    public boolean presentInterstitialAd()
    {
        if (isInterstitialAdReady())
        {
            interstitialAd.showAd();
            return true;
        }

        return false;
    }

    public void destroy()
    {
        // Drops the pending timeout before the SDK ad is released.
        if (loadingTimer != null)
        {
            loadingTimer.cancel();
            loadingTimer = null;
        }

        interstitialAd.destroy();
    }

    /** AppLovin Interstitial Listeners */

    @Override
    public void onAdLoaded(final MaxAd ad)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                controllerState = AdControllerState.kState_Ready;
            }
        });
    }

    @Override
    public void onAdDisplayed(final MaxAd ad)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                controllerState = AdControllerState.kState_OnScreen;
            }
        });
    }

    @Override
    public void onAdHidden(final MaxAd ad)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Announces the dismissal, then starts the next load straight away with a fresh
                // timeout.
                NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
                controllerState = AdControllerState.kState_Idle;
                loadAd();
            }
        });
    }

    @Override
    public void onAdClicked(final MaxAd ad)
    {

    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Nothing in this class retries a failed load; it stays failed until refreshAd is
                // called.
                controllerState = AdControllerState.kState_Failed;
            }
        });
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                controllerState = AdControllerState.kState_Failed;
            }
        });
    }
}
