/*
 * Connects the AppLovin SDK to the app's ad mediation layer, for interstitial ads only. The static
 * initAdvertisementSDK runs first: it sets user consent, starts the SDK with the key from
 * AppLovinSdkShared and the "max" mediation provider, then calls the listener. An instance builds
 * its interstitial controller in initAdUnits, reloads it through refreshAdUnits, reports readiness
 * through GetAdStatus and shows the ad through loadAd. Any ad type without the interstitial flag
 * gets kStatus_NotAvailable and no action.
 */
package com.ixmedex;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

public final class AppLovinManager extends AdsMediationManager implements MessageHandler {
    /**
     * Null until initAdUnits runs and again after destroy; every method that uses it checks for
     * null first.
     */
    private AppLovinInterstitialAdController ALInterstitial;
    private int desiredTypes;
    private boolean adsTestMode;

    /**
     * Set by each constructor call, so it refers to the most recently created manager.
     */
    private static AppLovinManager instance;

    public AppLovinManager(Activity activity, int desiredTypes, boolean adsTestMode) {
        super(activity, desiredTypes);

        ALInterstitial = null;
        instance = this;
        this.desiredTypes = desiredTypes;
        this.adsTestMode = adsTestMode;
    }

    @Override
    protected void OnBackPressed() {
    }

    @Override
    protected void OnStart() {
    }

    @Override
    protected void OnResume() {
    }

    @Override
    protected void OnPause() {
    }

    @Override
    protected void OnStop() {
    }

    @Override
    protected void OnDestroy() {
    }

    public static void initAdvertisementSDK(Activity activity, SdkInitializationCompletedListener sdkInitializationListener) {
        // Consent is set to true just before each initialization, so the SDK always starts with
        // consent granted.
        AppLovinPrivacySettings.setHasUserConsent(true);
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(
                AppLovinSdkShared.getInstance().getSdkKey(activity)
        )
                .setMediationProvider("max")
                .build();

        // The callback ends the same way for APPLIES, DOES_NOT_APPLY and any other consent state:
        // the listener, if one was given, is told that initialization finished. A null listener is
        // skipped.
        AppLovinSdk.getInstance(activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                    if (sdkInitializationListener != null) {
                        sdkInitializationListener.onInitializationFinished();
                    }
                } else if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
                    // No need to show consent dialog, proceed with initialization
                    if (sdkInitializationListener != null) {
                        sdkInitializationListener.onInitializationFinished();
                    }
                } else {
                    // Handle unknown application of GDPR
                    if (sdkInitializationListener != null) {
                        sdkInitializationListener.onInitializationFinished();
                    }
                }
            }
        });
    }

    public static void assignConsentStatus(boolean value) {
    }

    public static void showConsentFormDialog(final Activity activity) {
        // No dialog is shown; the initialization-completed message is posted at once.
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Ads_Initialization_Completed, null, 0, 0);
    }

    @Override
    public void initAdUnits() {
        // The controller is created before the completion message is posted, so it already exists
        // when that message goes out.
        ALInterstitial = new AppLovinInterstitialAdController(activity, "YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID");

        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Ads_Initialization_Completed, null, 0, 0);
    }

    @Override
    public void refreshAdUnits(final int adTypes) {
        if (AdType.HasInterstitial(adTypes)) {
            if (ALInterstitial != null) {
                // A reload is requested only when the ad is neither ready nor loading, so repeated
                // calls don't start a second load while one is pending or while a ready ad is
                // waiting.
                if (ALInterstitial.getState() != AppLovinInterstitialAdController.AdControllerState.kState_Ready &&
                        ALInterstitial.getState() != AppLovinInterstitialAdController.AdControllerState.kState_Loading) {
                    ALInterstitial.refreshAd();
                }
            }
        }
    }

    @Override
    public void setMediationBehaviour(String behaviour) {
        mediationBehaviour = behaviour;
    }

    @Override
    public void startVideoInterstitials() {
        setMediationBehaviour(mediationBehaviour);
    }

    @Override
    public void destroy() {
        if (ALInterstitial != null) {
            ALInterstitial.destroy();
            ALInterstitial = null;
        }

        pendingRefreshTasks.clear();
        pendingRefreshTasks = null;

        super.destroy();
    }

    @Override
    protected AdStatus GetAdStatus(int adTypes) {
        // Example: interstitial flag set, controller loading and not ready gives kStatus_Loading.
        // Ready is checked first, so it wins over loading. No flag or no controller gives
        // kStatus_NotAvailable.
        AdStatus adStatus = AdStatus.kStatus_NotAvailable;
        if (AdType.HasInterstitial(adTypes)) {
            if (ALInterstitial != null) {
                if (ALInterstitial.isInterstitialAdReady()) {
                    adStatus = AdStatus.kStatus_Available;
                } else if (ALInterstitial.getState() == AppLovinInterstitialAdController.AdControllerState.kState_Loading) {
                    adStatus = AdStatus.kStatus_Loading;
                }
            }
        }
        return adStatus;
    }

    @Override
    protected void loadAd(int adTypes) {
        if (AdType.HasInterstitial(adTypes)) {
            // This only presents an ad that is already ready; if none is ready, nothing is loaded
            // or sent.
            if (ALInterstitial != null && ALInterstitial.isInterstitialAdReady()) {
                // Msg_Ad_WillAppear, carrying the interstitial type and the available status, is
                // sent before the ad is presented.
                NativeMessageData data = new NativeMessageData(Messages.Msg_Ad_WillAppear);
                data.setIntParam("adTypeSelected", AdType.Interstitial);
                data.setIntParam("status", AdStatus.kStatus_Available.getValue());
                NotificationCenter.sendMessage(Messages.Msg_Platform_Message, data, 0, 0);
                ALInterstitial.presentInterstitialAd();
            }
        }
    }
}
