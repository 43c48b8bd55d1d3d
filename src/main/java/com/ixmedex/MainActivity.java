/*
 * Hosts the game and wires the platform services into NotificationCenter. onCreate builds the ads,
 * billing and Play Games managers and registers each as a message handler; onDestroy unregisters
 * them. Lifecycle callbacks are forwarded to the Play Games manager. Activity results are routed
 * by request code between the storage-permission settings flow and Play Games sign-in. The
 * storage-permission flow starts in checkForPermissions and, whichever way it goes, ends by
 * posting Msg_Android_Permissions_Settings_Ready. Every touch is also reported to DetectTouchUtils
 * before normal dispatch.
 */
package com.ixmedex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixmedex.doodlejump2.R;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;

public class MainActivity extends BaseActivity {

    private AdsManager adsManager = null;

    private GooglePlayBillingManager billingManager = null;

    private GooglePlayGamesServicesManager playGamesServicesManager = null;

	/**
	 * Request code for the runtime permission prompt, matched in onRequestPermissionsResult.
	 */
	private final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1034;
    /**
     * Request code for the app settings screen. onActivityResult checks it before anything else,
     * so it must differ from the codes the Play Games manager uses.
     */
    private final int PERMISSION_REQUEST_CODE = 1035;

	public void openApplicationSettings() {
		// Opens the system details page for this app's own package and expects the result under
		// PERMISSION_REQUEST_CODE.
		Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getPackageName()));
		safedk_MainActivity_startActivityForResult(this, appSettingsIntent, PERMISSION_REQUEST_CODE);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // registerAdsManager creates the ads manager only once, even if it is called again.
        registerAdsManager(AdType.Any);
        billingManager = new GooglePlayBillingManager(this);

        playGamesServicesManager = new GooglePlayGamesServicesManager(this);

        NotificationCenter.registerMessageHandler(billingManager);
        NotificationCenter.registerMessageHandler(playGamesServicesManager);
    }

    private void registerAdsManager(int types) {
        // This guard keeps a second call from creating and registering another AdsManager.
        if (adsManager != null) {
            return;
        }
        adsManager = new AdsManager(this, types);
        NotificationCenter.registerMessageHandler(adsManager);
    }

    public void requestPermissions() {
		// Request write permission
		ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * With the permission already granted, Msg_Android_Permissions_Settings_Ready is sent at once.
	 * Otherwise the system prompt is requested directly only when the stored flag is set; on a
	 * first request an in-game alert is shown instead.
	 */
	public void checkForPermissions() {

		if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			SharedPreferences prefs = MainActivity.this.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
			// This flag is written by onRequestPermissionsResult after a denial the system will no
			// longer prompt for.
			boolean userRejectionSet = prefs.getBoolean("isNeverAskForPermissionSet", false);

			if (userRejectionSet) {
                requestPermissions();
			} else {
				// requesting permission first time
                NativeMessageData msgData = new NativeMessageData(Messages.Msg_Show_Alert_Dialog);
                msgData.setIntParam("alert_dialog_id", Messages.Dialog_PermissionStorageSuggest);
                msgData.setStringParam("message", MainActivity.this.getString(R.string.popup_permission_suggestion));
                msgData.setStringParam("positive_button_text", MainActivity.this.getString(R.string.popup_tap_to_continue));
                // The alert carries its dialog ID plus message and button text from string
                // resources; the system prompt is not requested on this path.
                NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, msgData, 0, 0);
            }
		} else {
            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
        }
	}

	/**
	 * Answer to requestPermissions(). A denial the system will no longer ask about (no rationale
	 * to show) is stored so the next request goes to the settings screen; Msg_Android_Permissions_Settings_Ready
	 * is sent either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
			// An empty grantResults, which the system delivers when the request is interrupted,
			// counts as a denial.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("isNeverAskForPermissionSet", true).apply();
			}
			if (adsManager != null) {
				// Video interstitials are flagged as lacking permission whenever the grant is
				// missing.
				adsManager.setNoPermissionsForVideoInterstitials(!granted);
			}
			NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        if (playGamesServicesManager != null) {
            playGamesServicesManager.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playGamesServicesManager != null) {
            playGamesServicesManager.onStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playGamesServicesManager != null) {
            playGamesServicesManager.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each manager is unregistered before its reference is dropped, so NotificationCenter
        // stops delivering messages to it. Only the ads manager also gets destroy.
        if (null != adsManager) {
            NotificationCenter.unregisterMessageHandler(adsManager);
            adsManager.destroy();
            adsManager = null;
        }
        if (null != billingManager) {
            NotificationCenter.unregisterMessageHandler(billingManager);
            billingManager = null;
        }
        if (null != playGamesServicesManager) {
            NotificationCenter.unregisterMessageHandler(playGamesServicesManager);
            playGamesServicesManager = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Coming back from the app settings screen, video interstitials start only if the
        // permission is now granted. Msg_Android_Permissions_Settings_Ready is sent either way.
        if (requestCode == PERMISSION_REQUEST_CODE) {
			if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				adsManager.startVideoInterstitials();
			}
            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
			return;
		} else if (playGamesServicesManager != null) {
            if (playGamesServicesManager.onActivityResult(requestCode, responseCode, intent)) {
                return;
            }
        }

        super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Logs the call and skips a null intent; otherwise it hands the intent to
     * BrandSafetyUtils.detectAdClick before starting it for a result.
     */
    public static void safedk_MainActivity_startActivityForResult(MainActivity mainActivity, Intent intent, int requestCode){
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/ixmedex/MainActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
        mainActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Every touch is passed to DetectTouchUtils first; the return value is still that of the
        // normal dispatch.
        DetectTouchUtils.activityOnTouch(this, "org.coco2dx", ev);
        return super.dispatchTouchEvent(ev);
    }
}
