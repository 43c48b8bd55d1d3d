package com.ixmedex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ixmedex.doodlejump2.R;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Wrapper over ads SDK.
 * Provides ad units management.
 */
public class AdsMediationManager implements MessageHandler
{
    /**
     * Activity to run tasks on.
     */
    protected Activity activity;

    protected static final String TAG = "DJ10";

    public Handler taskDispatcher;

    /**
     * Indicators if respective ad types were shown.
     * Will be used for tracking app behaviour for further analysis.
     */
    protected boolean isInterstitialShown = false;
    protected boolean isVideoInterstitialShown = false;

    /**
     * Flag set when video interstitials lack the required permissions.
     */
    public boolean noPermissionsForVideoInterstitials = false;

    /**
     * Flag showes that permission suggestion was offered, so if user refused we will not suggest it any more.
     */
    private boolean doNotSuggestPermission = false;

    /**
     * Controls behaviour of ads mediation.
     */
    protected String mediationBehaviour = "all";

    /**
     * Time delay between refreshing an ad.
     */
    public static final int AD_REFRESH_DELAY = 5000;

    /**
     * Enables different test settings.
     */
    protected static boolean abTestingEnabled = false;

    /**
     * variable that will store current user's subscription for A/B group testing only.
     */
    protected static String abTestingSubscription = null;

    /**
     * Tasks which were slated to run when the manager was paused.
     */
    public ArrayList<Runnable> pendingRefreshTasks = new ArrayList<>();

    /**
     * Inits ad units or SDK as needed.
     * Mediation SDK should be already ready at this point.
     *
     */
    public void initAdUnits()
    {
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Ads_Initialization_Completed, null, 0, 0);
    }

    /**
     * Derived classes should start video interstitials.
     */
    protected void startVideoInterstitials(){
        noPermissionsForVideoInterstitials = false;
    }

    private Long getCurrentTime()
    {
        Calendar cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();
        return currentLocalTime.getTime() / 1000;
    }

    /**
     * Randomly select user ad behavior.
     *
     * @return subscription_level Value of the subscription_level to apply.
     */
    private static String selectABTestingSubscription(Context context)
    {
        if (abTestingSubscription == null)
        {
            abTestingSubscription = AdConstants.AdNetworkGroupA;

            try
            {
                Random random = new Random(System.currentTimeMillis());
                int response = random.nextInt(100);

                if (response >= 50)
                    abTestingSubscription = AdConstants.AdNetworkGroupB;
            }
            catch (Exception e)
            {}
        }

        return abTestingSubscription;
    }

    /**
     * Enables ads behaviour for The AB Testing purposes.
     */
    public void enableABTesting()
    {
        abTestingEnabled = true;
    }

    /**
     * Constructor.
     *
     * @param activity Activity to interact with.
     */
    public AdsMediationManager(Activity activity, int desiredTypes)
    {
        this.activity = activity;
        taskDispatcher = new Handler();
    }

    /**
     * Stops ads SDK activity and cleans up.
     */
    public void destroy()
    {
        taskDispatcher.removeCallbacksAndMessages(null);
        taskDispatcher = null;

        activity = null;
    }

    /**
     * Refreshes the ad units.
     *
     * @param adTypes The type of Ad.
     */
    public void refreshAdUnits(int adTypes)
    {

    }

    /**
     * Displays suggestion to user that it is good to grant permission for video ads.
     */
    private void showVideoPermissionSuggestion()
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        boolean isNeverAsk = sharedPreferences.getBoolean("isNeverAskForPermissionSet", false);

        NativeMessageData showAlertDialogMessageData = new NativeMessageData(Messages.Msg_Show_Alert_Dialog);
        showAlertDialogMessageData.setIntParam("alert_dialog_id", Messages.Dialog_PermissionStorageDeny);
        showAlertDialogMessageData.setStringParam("message", activity.getString(R.string.popup_permission_suggestion));
        showAlertDialogMessageData.setStringParam("positive_button_text", activity.getString(R.string.popup_tap_to_continue));

        if (isNeverAsk)
        {
            showAlertDialogMessageData.setStringParam("message", activity.getString(R.string.popup_permission_required_for_rewards_in_settings));
            showAlertDialogMessageData.setStringParam("positive_button_text", activity.getString(R.string.popup_settings));
            showAlertDialogMessageData.setStringParam("negative_button_text", activity.getString(R.string.popup_tap_to_continue));
        }
        else
        {
            showAlertDialogMessageData.setStringParam("message", activity.getString(R.string.popup_permission_required_for_rewards));
            showAlertDialogMessageData.setStringParam("positive_button_text", activity.getString(R.string.popup_grant_permission));
            showAlertDialogMessageData.setStringParam("negative_button_text", activity.getString(R.string.popup_no_thanks));

        }

        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, showAlertDialogMessageData, 0, 0);

    }

    /**
     * Derived classes handle an available ad of the given type.
     *
     * @param adType type of ad which we need to load.
     */
    protected void loadAd(int adType)
    {
    }

    protected AdStatus GetAdStatus(int adTypes)
    {
        return AdStatus.kStatus_NotAvailable;
    }

    /**
     * Action to do when activity is started.
     */
    protected void OnStart()
    {
    }

    /**
     * Action to do when activity is resumed.
     */
    protected void OnResume()
    {
    }

    /**
     * Action to do when activity is stopped.
     */
    protected void OnStop()
    {
    }

    /**
     * Action to do when back button is pressed.
     */
    protected void OnBackPressed()
    {
    }

    /**
     * Action to do when activity is paused.
     */
    protected void OnPause()
    {
    }

    /**
     * Action to do when activity is being destroyed.
     */
    protected void OnDestroy()
    {
    }

    protected enum AdStatus
    {
        kStatus_NotAvailable(0),
        kStatus_Available(1),
        kStatus_Loading(2);

        private final int value;

        AdStatus(int i)
        {
            value = i;
        }

        public int getValue()
        {
            return value;
        }
    }

    public void setMediationBehaviour(String mediationBehaviour)
    {
        this.mediationBehaviour = mediationBehaviour;
    }

    @Override
    public int handleMessage(int msgId, Object data, int sender)
    {
        if (msgId == Messages.Msg_On_Start)
        {
            OnStart();
        }
        else if (msgId == Messages.Msg_Pause)
        {
            OnPause();
            taskDispatcher.removeCallbacksAndMessages(null);
        }
        else if (msgId == Messages.Msg_Resume)
        {
            OnResume();

            for (Runnable runnable : pendingRefreshTasks)
                taskDispatcher.postDelayed(runnable, AD_REFRESH_DELAY);
        }
        else if (msgId == Messages.Msg_On_Stop)
        {
            OnStop();
        }
        else if (msgId == Messages.Msg_On_Back_Pressed)
        {
            OnBackPressed();
        }
        else if (msgId == Messages.Msg_On_Destroy)
        {
            OnDestroy();

            if (isInterstitialShown || isVideoInterstitialShown)
            {
                Map<String, String> tracker_map = new HashMap<>();
                tracker_map.put("Interstitial Type", isVideoInterstitialShown ? "Video" : "Regular");

                Analytics.trackEvent("Activity destroyed during interstitial shown", tracker_map);
            }
            else
            {
                Analytics.trackEvent("Activity destroyed");
            }

        }
        else if (msgId == Messages.Msg_Load_Ad)
        {
            NativeMessageData nativeMessageData = (NativeMessageData) data;
            int adType = nativeMessageData.getIntParam("adType");
            if (AdType.HasInterstitial(adType))
                refreshAdUnits(adType);
        }
        else if (msgId == Messages.Msg_Request_Ad_Status)
        {
            NativeMessageData nativeMessageData = (NativeMessageData) data;
            int availableAdTypes = 0;
            int loadingAdTypes = 0;
            int selectedAdTypeForPlacementId  = 0;

            AdStatus videoAdStatus = GetAdStatus(AdType.VideoInterstitial);
            if (videoAdStatus == AdStatus.kStatus_Available)
                availableAdTypes |= AdType.VideoInterstitial;

            else if (videoAdStatus == AdStatus.kStatus_Loading)
                loadingAdTypes |= AdType.VideoInterstitial;

            AdStatus adStatus = GetAdStatus(AdType.Interstitial);
            if (adStatus == AdStatus.kStatus_Available)
                availableAdTypes |= AdType.Interstitial;

            else if (adStatus == AdStatus.kStatus_Loading)
                loadingAdTypes |= AdType.Interstitial;

            if (AdType.HasVideoInterstitial(availableAdTypes))
                selectedAdTypeForPlacementId = AdType.VideoInterstitial;
            else if (AdType.HasInterstitial(availableAdTypes))
                selectedAdTypeForPlacementId = AdType.Interstitial;

            nativeMessageData.setIntParam("status", availableAdTypes > 0 ? AdStatus.kStatus_Available.getValue() : AdStatus.kStatus_NotAvailable.getValue());
            nativeMessageData.setIntParam("adTypesAvailable", availableAdTypes);
            nativeMessageData.setIntParam("adTypesLoading", loadingAdTypes);
            nativeMessageData.setIntParam("adTypeSelected", selectedAdTypeForPlacementId);
        }
        else if (msgId == Messages.Msg_Show_Ad)
        {
            NativeMessageData nativeMessageData = (NativeMessageData) data;
            final int adTypeDef = nativeMessageData.getIntParam("adType");
            AdStatus status = AdStatus.kStatus_NotAvailable;
            AdStatus adTypeStatus = GetAdStatus(adTypeDef);
            if (AdType.HasInterstitial(adTypeDef))
            {
                if (adTypeStatus == AdStatus.kStatus_Available)
                    status = AdStatus.kStatus_Available;
                else if (adTypeStatus == AdStatus.kStatus_Loading)
                    status = AdStatus.kStatus_Loading;
            }
            else if (AdType.HasVideoInterstitial(adTypeDef))
            {
                if (adTypeStatus == AdStatus.kStatus_Available)
                    status = AdStatus.kStatus_Available;

                else if (adTypeStatus == AdStatus.kStatus_Loading)
                    status = AdStatus.kStatus_Loading;

                if (noPermissionsForVideoInterstitials && !doNotSuggestPermission)
                {
                    showVideoPermissionSuggestion();
                    status = AdStatus.kStatus_NotAvailable;
                    doNotSuggestPermission = true;
                }
            }

            // If ad is available, hand it over on the UI thread
            if (activity != null && status == AdStatus.kStatus_Available)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadAd(adTypeDef);
                    }
                });
            }

            nativeMessageData.setIntParam("status", status.getValue());
        }

        return 0;
    }
}
