/*
 * Tracks one interstitial ad through the IronSource SDK as a simple state machine. The constructor
 * registers the controller as the SDK's interstitial listener, refreshAd starts a load guarded by
 * a 40-second timeout, and the SDK callbacks move controllerState between the enum's states.
 * Closing an ad posts a disappear message and immediately starts loading the next one. The timeout
 * runs on the Timer's own thread and writes the same state field as the callbacks.
 */
package com.ixmedex;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.util.Timer;
import java.util.TimerTask;

//=================================================================================

public class InterstitialAdController implements InterstitialListener {

    private static final String TAG = "DJ10";

    public enum AdControllerState {
        kState_Idle,
        kState_Loading,
        kState_Failed,
        kState_Ready,
        kState_OnScreen
    }

    private String adUnit = "";

    /**
     * Written by the SDK callbacks and by the timeout task, and read through getState.
     */
    private AdControllerState controllerState = AdControllerState.kState_Idle;
    private Activity activity = null;

    private Timer loadingTimer = null;

    InterstitialAdController(Activity _activity, String _adUnit) {

        activity = _activity;

        // the ad unit argument is not used

        // set the listener so we can get the callbacks
        IronSource.setInterstitialListener(this);
    }

    //=================================================================================

    public void refreshAd() {
        // Starts a new load whatever the current state, replacing any pending timeout.
        loadAd();
    }

    public void destroy () {
    }

    public void setMediationBehaviour(String behaviour) {
    }

    //=================================================================================

    private void loadAd() {

        // Cancels the previous timeout so it cannot later mark this newer load as failed.
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }

        // marks the load as failed if no callback arrives within 40 seconds
        TimerTask loadingTask =  new LoadingTimerTask();

        loadingTimer = new Timer();
        // The first run comes after 40 * 1000L = 40000 ms. The Long.MAX_VALUE period means no
        // second run arrives in practice, and run() also cancels the timer.
        loadingTimer.schedule(loadingTask, 40 * 1000L, Long.MAX_VALUE);

        // Set before the SDK call so a callback that arrives quickly overwrites Loading rather
        // than being overwritten by it.
        controllerState = AdControllerState.kState_Loading;

        // load interstitial ad
        IronSource.loadInterstitial();
    }

    //=================================================================================

    private class LoadingTimerTask extends TimerTask {
        @Override
        public void run() {
            if (loadingTimer != null) {
                loadingTimer.cancel();
                loadingTimer = null;
            }
            // Only a load still pending becomes Failed, so Ready or OnScreen reached before the 40
            // seconds is kept.
            if (controllerState == AdControllerState.kState_Loading) {
                controllerState = AdControllerState.kState_Failed;
            }
        }
    }

    //=================================================================================

    public AdControllerState getState() {
        return controllerState;
    }

    //---------------------------------------------------------------------------------

    public boolean isInterstitialAdReady() {
        // Asks the SDK directly rather than trusting controllerState.
        return IronSource.isInterstitialReady();
    }

    //---------------------------------------------------------------------------------

    public boolean presentInterstitialAd() {
        // Returns false without showing or changing state when nothing is loaded; later states
        // come from the callbacks.
        if (isInterstitialAdReady()) {
            IronSource.showInterstitial();
            return true;
        }
        return false;
    }

    //---------------------------------------------------------------------------------

    @Override
    public void onInterstitialAdReady() {
        controllerState = AdControllerState.kState_Ready;
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError i_error) {
        // The timeout keeps running, but when it fires it leaves Failed unchanged.
        controllerState = AdControllerState.kState_Failed;
    }

    @Override
    public void onInterstitialAdOpened() {
        controllerState = AdControllerState.kState_OnScreen;
    }

    @Override
    public void onInterstitialAdClicked() {
    }

    @Override
    public void onInterstitialAdClosed() {
        // Listeners are notified before the state resets and the next load begins.
        NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
        controllerState = AdControllerState.kState_Idle;
        //try to load next ad after it was closed
        loadAd();
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        controllerState = AdControllerState.kState_OnScreen;
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        controllerState = AdControllerState.kState_Failed;
    }

    //---------------------------------------------------------------------------------

}

//=================================================================================
