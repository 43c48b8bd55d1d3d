// Stand-in for Unity LevelPlay's interstitial: the ad service and the ad's own screen can't be had
// here. Loading succeeds; the ad is ready until shown; showing calls back displayed, then closed.
// Callbacks come on the main thread, to the listener set at that time, if any.
package com.unity3d.mediation.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayInterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LevelPlayAdInfo adInfo;
    private LevelPlayInterstitialAdListener listener;
    private boolean ready = false;

    public LevelPlayInterstitialAd(String adUnitId) {
        adInfo = new LevelPlayAdInfo();
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            ready = true;
            if (listener != null) {
                listener.onAdLoaded(adInfo);
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd(Activity activity) {
        ready = false;
        handler.post(() -> {
            if (listener != null) {
                listener.onAdDisplayed(adInfo);
            }
        });
        handler.post(() -> {
            if (listener != null) {
                listener.onAdClosed(adInfo);
            }
        });
    }
}
