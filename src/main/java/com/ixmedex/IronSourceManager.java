/*
 * Ad mediation manager that serves interstitials through the LevelPlay SDK and a single
 * IronSourceInterstitialAdController. The static initAdvertisementSDK runs first and, on each of
 * its paths, reports back through the completion listener. initAdUnits then creates the
 * controller. After that, refreshAdUnits starts loads, GetAdStatus reports availability and loadAd
 * shows a ready ad. Ad-type arguments are tested with AdType.HasInterstitial; requests that do not
 * include the interstitial type do nothing here.
 */
package com.ixmedex;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;

public final class IronSourceManager extends AdsMediationManager implements MessageHandler {

    private static final String appKey = "YOUR_IRONSOURCE_APP_KEY";
    private IronSourceInterstitialAdController ISInterstitial = null;

    /**
     * Set to the most recently constructed manager.
     */
    private static IronSourceManager instance = null;

    private int desiredTypes;
    private boolean adsTestMode;

    public IronSourceManager(Activity activity, int desiredTypes, boolean isAdsTestMode) {
        super(activity, desiredTypes);

        instance = this;

        this.desiredTypes = desiredTypes;
        adsTestMode = isAdsTestMode;
    }

    public void destroy() {
        // The controller is destroyed first, so its watchdog timer is cancelled before the base
        // class tears down.
        if (ISInterstitial != null) {
            ISInterstitial.destroy();
            ISInterstitial = null;
        }
        pendingRefreshTasks.clear();
        pendingRefreshTasks = null;
        super.destroy();
    }

    protected AdStatus GetAdStatus(int adTypes) {
        // Ready gives Available, and not ready but Loading gives Loading. Idle, Failed and
        // OnScreen give NotAvailable, as do no controller yet and a mask without the interstitial
        // type.
        AdStatus status = AdStatus.kStatus_NotAvailable;

        if (AdType.HasInterstitial(adTypes)) {
            if (ISInterstitial != null) {
                if (ISInterstitial.isInterstitialAdReady()) {
                    status = AdStatus.kStatus_Available;
                } else if (ISInterstitial.getState() == IronSourceInterstitialAdController.AdControllerState.kState_Loading) {
                    status = AdStatus.kStatus_Loading;
                }
            }
        }
        return status;
    }

    protected void loadAd(int adTypes) {
        // This shows an ad rather than loading one. When the SDK reports ready, Msg_Ad_WillAppear
        // with adTypeSelected and Available status is posted before the ad is presented. If none
        // is ready, nothing is posted.
        if (AdType.HasInterstitial(adTypes)) {
            if (ISInterstitial != null && ISInterstitial.isInterstitialAdReady()) {
                NativeMessageData data = new NativeMessageData(Messages.Msg_Ad_WillAppear);
                data.setIntParam("adTypeSelected", AdType.Interstitial);
                data.setIntParam("status", AdStatus.kStatus_Available.getValue());
                NotificationCenter.sendMessage(Messages.Msg_Platform_Message, data, 0, 0);
                ISInterstitial.presentInterstitialAd();
            }
        }
    }

    public static void initAdvertisementSDK(Activity activity, SdkInitializationCompletedListener sdkInitializationListener) {

        // For users AgeGateSettings does not report as adult, the SDK is told to treat the device
        // as child-directed for each listed network before init.
        if (!AgeGateSettings.isAdultUser(activity)) {

            LevelPlay.setMetaData("is_deviceid_optout", "true");

            LevelPlay.setMetaData("is_child_directed", "true");
            LevelPlay.setMetaData("Google_Family_Self_Certified_SDKS", "true");
            LevelPlay.setMetaData("AppLovin_AgeRestrictedUser", "true");

            LevelPlay.setMetaData("AdMob_TFUA", "true");
            LevelPlay.setMetaData("AdMob_TFCD", "true");

            LevelPlay.setMetaData("DT_IsChild", "true");
            LevelPlay.setMetaData("DT_COPPA", "true");

            LevelPlay.setMetaData("InMobi_AgeRestricted", "true");

            LevelPlay.setMetaData("Vungle_coppa", "true");

            LevelPlay.setMetaData("Mintegral_COPPA", "true");

            LevelPlay.setMetaData("UnityAds_coppa", "true");

            // Init request built from the app key and a fixed user ID string.
            LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(appKey)
                    .withUserId("UserID")
                    .build();

            // The listener is called on init success and on failure alike, and in the adult branch
            // below, so a caller that passes one always continues.
            LevelPlay.init(activity, initRequest, new LevelPlayInitListener() {
                @Override
                public void onInitSuccess(LevelPlayConfiguration configuration) {

                    if (null != sdkInitializationListener) {
                        sdkInitializationListener.onInitializationFinished();
                    }

                }

                @Override
                public void onInitFailed(LevelPlayInitError error) {

                    if (null != sdkInitializationListener) {
                        sdkInitializationListener.onInitializationFinished();
                    }

                }
            });

        }
        else {
            if (null != sdkInitializationListener) {
                sdkInitializationListener.onInitializationFinished();
            }
        }
    }

    public static void showConsentFormDialog(final Activity activity) {
        // Shows no form; it only posts Msg_Ads_Initialization_Completed through the thread-safe
        // path.
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Ads_Initialization_Completed, null, 0, 0);
    }

    public static void assignConsentStatus(boolean isAllowed) {
    }

    public void initAdUnits() {
        // The controller starts Idle and does not load here; the first refreshAdUnits call starts
        // loading.
        ISInterstitial = new IronSourceInterstitialAdController(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID");
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Ads_Initialization_Completed, null, 0, 0);
    }

    public void refreshAdUnits(int adTypes) {
        if (AdType.HasInterstitial(adTypes)) {
            // Reloads only from Idle, Failed or OnScreen. Ready and Loading are left alone, so a
            // ready ad is not replaced and a running load is not restarted.
            if (ISInterstitial != null && ISInterstitial.getState() != IronSourceInterstitialAdController.AdControllerState.kState_Ready && ISInterstitial.getState() != IronSourceInterstitialAdController.AdControllerState.kState_Loading) {
                ISInterstitial.refreshAd();
            }
        }
    }

    public void setMediationBehaviour(String str) {
        mediationBehaviour = str;
    }

    public void startVideoInterstitials() {
        setMediationBehaviour(this.mediationBehaviour);
    }

    protected void OnResume() {
    }

    protected void OnPause() {
    }

    protected void OnStart() {
    }

    protected void OnStop() {
    }

    protected void OnDestroy() {
    }

    protected void OnBackPressed() {
    }
}
