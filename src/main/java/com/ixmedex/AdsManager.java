package com.ixmedex;

import android.app.Activity;

public class AdsManager implements MessageHandler
{
    private static final String TAG = "DoodleJump2";

    /**
     * Manager which is currently handling ads.
     */
    private AdsMediationManager adsMediationManager = null;

    /**
     * Set to true when the flag below was set before a manager was created.
     */
    public boolean pendingNoPermissionsForVideoInterstitials = false;

    /**
     * Value of the video interstitial permission flag kept while there is no manager.
     *
     * @see AdsMediationManager#noPermissionsForVideoInterstitials
     */
    private boolean noPermissionsForVideoInterstitials = false;

    /**
     * If true the manager is initialized when ads initialization is requested.
     */
    private boolean managerPendingToBeInitialized = true;

    /**
     * Tells if the ads mediation SDK was initialized (true if it was initialized).
     */
    private boolean adsMediationSdkWasInitialized = false;

    private int numberGamesBetweenAds = 3;

    private int numberGamesBeforeAds = 5;

    private int numberOfUsersToHaveAdsFreeSessions = 0;

    private int hoursToRefreshFreeSessions = 0;

    /**
     * Ad types which can be loaded and showed.
     */
    private int managerAdTypesToLoad;

    /**
     * Enables different test settings.
     */
    private boolean abTestingEnabled = false;

    private Activity activity;

    /**
     * Creates the mediation manager matching the user's age.
     */
    protected void initManager(boolean testMode)
    {
        boolean isAdultUser = AgeGateSettings.isAdultUser(activity);

        if (adsMediationManager == null)
        {
            if (isAdultUser)
                adsMediationManager = new AppLovinManager(activity, managerAdTypesToLoad, testMode);
            else
                adsMediationManager = new IronSourceManager(activity, managerAdTypesToLoad, testMode);

            NotificationCenter.registerMessageHandler(adsMediationManager);

            if (pendingNoPermissionsForVideoInterstitials)
            {
                adsMediationManager.noPermissionsForVideoInterstitials = noPermissionsForVideoInterstitials;
                pendingNoPermissionsForVideoInterstitials = false;
            }
        }

        // Check if a manager was created.
        if (adsMediationManager != null)
        {
            showLegalDialogs();
        }
    }

    /**
     * Initializes the ads SDK and then the ad units of the manager.
     */
    private void showLegalDialogs()
    {
        boolean isAdultUser = AgeGateSettings.isAdultUser(activity);

        if (isAdultUser)
        {
            AppLovinManager.initAdvertisementSDK(activity, new SdkInitializationCompletedListener()
            {
                @Override
                public void onInitializationFinished()
                {
                    if (adsMediationManager != null)
                        adsMediationManager.initAdUnits();
                }

            });
        }
        else
        {
            IronSourceManager.initAdvertisementSDK(activity, new SdkInitializationCompletedListener()
            {
                @Override
                public void onInitializationFinished()
                {
                    if (adsMediationManager != null)
                        adsMediationManager.initAdUnits();
                }

            });
        }
    }


    /**
     * Starts video interstitials in the mediation manager.
     */
    protected void startVideoInterstitials()
    {
        if (adsMediationManager != null)
            adsMediationManager.startVideoInterstitials();
    }

    /**
     * Sets the indicator if video interstitials lack the required permissions.
     *
     * @param noPermissionsForVideoInterstitials true if video interstitials lack permissions, false otherwise.
     */
    public void setNoPermissionsForVideoInterstitials(boolean noPermissionsForVideoInterstitials)
    {
        if (adsMediationManager != null)
            adsMediationManager.noPermissionsForVideoInterstitials = noPermissionsForVideoInterstitials;
        else
        {
            pendingNoPermissionsForVideoInterstitials = true;
            this.noPermissionsForVideoInterstitials = noPermissionsForVideoInterstitials;
        }
    }

    /**
     * Constructor.
     *
     * @param activity Activity to interact with.
     */
    public AdsManager(Activity activity, int adTypesToLoad)
    {
        this.activity = activity;
        this.managerAdTypesToLoad = adTypesToLoad;
    }

    /**
     * Stops ads SDK activity and cleans up.
     */
    public void destroy()
    {
        if (adsMediationManager != null)
        {
            NotificationCenter.unregisterMessageHandler(adsMediationManager);
            adsMediationManager.destroy();
            adsMediationManager = null;
        }

        activity = null;
    }

    @Override
    public int handleMessage(int msgId, Object data, int sender)
    {
        if (msgId == Messages.Msg_On_Start || msgId == Messages.Msg_Pause || msgId == Messages.Msg_Resume ||
            msgId == Messages.Msg_On_Stop || msgId == Messages.Msg_On_Destroy || msgId == Messages.Msg_On_Back_Pressed)
        {
            // Lifecycle messages are handled by the mediation manager.
        }
        else if (msgId == Messages.Msg_Process_Ads_Initialization)
        {
            if (managerPendingToBeInitialized)
            {
                NativeMessageData nativeMessageData = (NativeMessageData) data;
                int isTestMode = nativeMessageData.getIntParam("adsTestMode");
                initManager(isTestMode != 0);
            }
        }
        else if (msgId == Messages.Msg_AgeGate_Result)
        {
            NativeMessageData nativeMessageData = (NativeMessageData) data;
            int age = nativeMessageData.getIntParam("age");
            AgeGateSettings.getInstance().setAge(age);
        }
        else if (msgId == Messages.Msg_AdsConsent_Result)
        {
            if (adsMediationManager != null)
                adsMediationManager.initAdUnits();
        }

        return 0;
    }
}
