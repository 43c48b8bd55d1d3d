/*
 * Handles platform requests that the game posts through NotificationCenter: it shows alert
 * dialogs, checks the network before a scores switch, runs the storage-permission flow, kills the
 * process, reports device facts (CPU core count, build version, display cutout heights), launches
 * the in-app review flow, and forwards analytics events to App Center. handleMessage picks a
 * branch by message id. Query branches write their answers back into the NativeMessageData they
 * were given. Dialog and network branches instead post a new NativeMessageData under
 * Msg_Platform_Message, and dialog results come back into this same handler through that id. Most
 * branches read the static activity, so setCurrentActivity must have run before those messages
 * arrive.
 */
package com.ixmedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.ixmedex.doodlejump2.R;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One instance keeps its own pair of analytics queues, while the activity is static and shared by
 * every instance.
 */
public class UtilityMessageHandler implements MessageHandler {

    /**
     * Read only in the Msg_Analytics_Log_Event branch. Until it is true, incoming events only
     * accumulate in pendingAnalyticsEvents.
     */
    public static boolean analyticsSessionStarted = false;

    /**
     * Events waiting to be sent to App Center. The capacity of 12 only sizes the first backing
     * array; the list grows past it.
     */
    private ArrayList<NativeMessageData> pendingAnalyticsEvents = new ArrayList<>(12);
    /**
     * Cleared just before each flush loop, then copied into pendingAnalyticsEvents after the loop,
     * so pending holds exactly this list's contents once a flush ends.
     */
    private ArrayList<NativeMessageData> cachedAnalyticsEvents = new ArrayList<>(12);
    private Context context;
    /**
     * Static, so one setCurrentActivity call serves every handler instance. It is null until set;
     * the dialog and permission branches check for that, and the notch branches catch the
     * resulting exception inside their try blocks.
     */
    private static Activity activity = null;

    public UtilityMessageHandler(Context context) {
        this.context = context;
    }

    /**
     * Replaces the activity for all instances at once; passing null makes later dialogs return
     * without showing.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        activity = currentActivity;
    }

    /**
     * Compares message against the Messages ids in an if-else chain, so at most one branch runs
     * per call. data is cast to NativeMessageData wherever it is read, and data2 is not read. The
     * method returns 0 on every path that returns.
     */
    @Override
    public int handleMessage(int message, Object data, int data2) {

        // Reads title, message and up to three button labels from the request, and echoes
        // alert_dialog_id and user_data back in every result so the sender can match a reply to
        // its dialog.
        if (message == Messages.Msg_Show_Alert_Dialog) {
            final NativeMessageData finalData = (NativeMessageData) data;

            // Returning here posts no Msg_Alert_Dialog_Result, so the sender gets no reply for
            // this dialog.
            if (activity == null) {
                return 0;
            }

            try {
                // Wrapping the activity in AppTheme makes the dialog use the app's style instead
                // of the activity's current theme.
                Context contextThemeWrapper = new ContextThemeWrapper(activity, R.style.AppTheme);
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

                // Title and message are set only when non-null; an empty string is still passed to
                // the builder.
                if (finalData.getStringParam("title") != null) {
                    builder.setTitle(finalData.getStringParam("title"));
                }

                if (finalData.getStringParam("message") != null) {
                    builder.setMessage(finalData.getStringParam("message"));
                }

                boolean hasSetButtons = false;

                // A button counts only when its label is non-null and non-empty. For example,
                // positive_button_text of "" adds no positive button and no cancel listener for
                // it.
                boolean hasSetPositiveButton = false;
                if (finalData.getStringParam("positive_button_text") != null && !finalData.getStringParam("positive_button_text").isEmpty()) {
                    hasSetPositiveButton = true;
                }

                boolean hasSetNegativeButton = false;
                if (finalData.getStringParam("negative_button_text") != null && !finalData.getStringParam("negative_button_text").isEmpty()) {
                    hasSetNegativeButton = true;
                }

                boolean hasSetNeutralButton = false;
                if (finalData.getStringParam("neutral_button_text") != null && !finalData.getStringParam("neutral_button_text").isEmpty()) {
                    hasSetNeutralButton = true;
                }

                // A click posts a result with positive_button_selected true. The other two
                // selection flags are simply absent from the result.
                if (hasSetPositiveButton) {
                    hasSetButtons = true;
                    builder.setPositiveButton(finalData.getStringParam("positive_button_text"),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            NativeMessageData messageData = new NativeMessageData(Messages.Msg_Alert_Dialog_Result);
                            messageData.setBooleanParam("positive_button_selected", true);
                            messageData.setIntParam("alert_dialog_id", finalData.getIntParam("alert_dialog_id"));
                            messageData.setLongParam("user_data", finalData.getLongParam("user_data"));
                            NotificationCenter.sendMessage(Messages.Msg_Platform_Message, messageData, 0, 0);
                        }
                    });

                    // Each later setOnCancelListener call replaces this one. Because positive,
                    // negative and neutral are configured in that order, a cancel reports the last
                    // configured kind. For example, with positive and negative labels both set,
                    // backing out reports negative_button_selected.
                    builder.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    NativeMessageData messageData = new NativeMessageData(Messages.Msg_Alert_Dialog_Result);
                                    messageData.setBooleanParam("positive_button_selected", true);
                                    messageData.setIntParam("alert_dialog_id", finalData.getIntParam("alert_dialog_id"));
                                    messageData.setLongParam("user_data", finalData.getLongParam("user_data"));
                                    NotificationCenter.sendMessage(Messages.Msg_Platform_Message, messageData, 0, 0);
                                }
                            }
                    );
                }

                // Mirrors the positive case but sets negative_button_selected. Its cancel listener
                // overrides the positive one registered above.
                if (hasSetNegativeButton) {
                    hasSetButtons = true;
                    builder.setNegativeButton(finalData.getStringParam("negative_button_text"),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            NativeMessageData messageData = new NativeMessageData(Messages.Msg_Alert_Dialog_Result);
                            messageData.setBooleanParam("negative_button_selected", true);
                            messageData.setIntParam("alert_dialog_id", finalData.getIntParam("alert_dialog_id"));
                            messageData.setLongParam("user_data", finalData.getLongParam("user_data"));
                            NotificationCenter.sendMessage(Messages.Msg_Platform_Message, messageData, 0, 0);
                        }
                        });

                        builder.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        NativeMessageData messageData = new NativeMessageData(Messages.Msg_Alert_Dialog_Result);
                                        messageData.setBooleanParam("negative_button_selected", true);
                                        messageData.setIntParam("alert_dialog_id", finalData.getIntParam("alert_dialog_id"));
                                        messageData.setLongParam("user_data", finalData.getLongParam("user_data"));
                                        NotificationCenter.sendMessage(Messages.Msg_Platform_Message, messageData, 0, 0);
                                    }
                                }
                        );
                }

                // Configured last, so when a neutral label exists its cancel listener is the one
                // that survives.
                if (hasSetNeutralButton) {
                    hasSetButtons = true;
                    builder.setNeutralButton(finalData.getStringParam("neutral_button_text"),
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                NativeMessageData messageData = new NativeMessageData(Messages.Msg_Alert_Dialog_Result);
                                messageData.setBooleanParam("neutral_button_selected", true);
                                messageData.setIntParam("alert_dialog_id", finalData.getIntParam("alert_dialog_id"));
                                messageData.setLongParam("user_data", finalData.getLongParam("user_data"));
                                NotificationCenter.sendMessage(Messages.Msg_Platform_Message, messageData, 0, 0);
                            }
                    });

                    builder.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    NativeMessageData messageData = new NativeMessageData(Messages.Msg_Alert_Dialog_Result);
                                    messageData.setBooleanParam("neutral_button_selected", true);
                                    messageData.setIntParam("alert_dialog_id", finalData.getIntParam("alert_dialog_id"));
                                    messageData.setLongParam("user_data", finalData.getLongParam("user_data"));
                                    NotificationCenter.sendMessage(Messages.Msg_Platform_Message, messageData, 0, 0);
                                }
                            }
                    );
                }

                // With no labels at all, a neutral "Ok" button is added whose click posts nothing.
                // Only a cancel produces a result, and that result reports
                // neutral_button_selected.
                if (!hasSetButtons) {
                    Log.i("Msg_Show_Alert_Dialog", "No AlertDialog buttons set! Defaulting to Ok.");
                    builder.setNeutralButton("Ok",
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    NativeMessageData messageData = new NativeMessageData(Messages.Msg_Alert_Dialog_Result);
                                    messageData.setBooleanParam("neutral_button_selected", true);
                                    messageData.setIntParam("alert_dialog_id", finalData.getIntParam("alert_dialog_id"));
                                    messageData.setLongParam("user_data", finalData.getLongParam("user_data"));
                                    NotificationCenter.sendMessage(Messages.Msg_Platform_Message, messageData, 0, 0);
                                }
                            }
                    );
                }

                // Any exception from building or showing the dialog is logged and swallowed, so
                // the sender receives no result in that case.
                AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception e) {
                Log.e("Msg_Show_Alert_Dialog", "Failed to show an alert dialog!");
                e.printStackTrace();
            }
        }

        else if (message == Messages.Msg_Scores_RequestNetwork) {
            // getConnectionType returns 0 when there is no recognised transport, and any nonzero
            // type counts as connected. On success, Msg_Scores_PrepareToSwitch carries the
            // requested scoresType back unchanged.
            final NativeMessageData finalData = (NativeMessageData) data;

            switch (getConnectionType(activity.getApplicationContext())) {
                case 0:
                    NativeMessageData noNetworkData = new NativeMessageData(Messages.Msg_Scores_NoNetwork);
                    NotificationCenter.sendMessage(Messages.Msg_Platform_Message, noNetworkData, 0, 0);
                    break;
                default: {
                    int scoresType = finalData.getIntParam("scoresType");

                    NativeMessageData messageData = new NativeMessageData(Messages.Msg_Scores_PrepareToSwitch);
                    messageData.setIntParam("scoresType", scoresType);
                    NotificationCenter.sendMessage(Messages.Msg_Platform_Message, messageData, 0, 0);
                } break;
            }
        }

        else if (message == Messages.Msg_Launch_Android_Permissions_Settings) {
            // Casting null yields null, so the null check below also covers the case where no
            // activity has been registered.
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity != null) {
                mainActivity.checkForPermissions();
            } else {
                // With no activity registered, Msg_Android_Permissions_Settings_Ready is posted
                // through the thread-safe path instead of checking permissions.
                NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
            }
        }

        else if (message == Messages.Msg_Platform_Message) {
            // Receives the dialog results this class posts from its own listeners. data may be
            // null here, unlike in the other branches.
            if (data != null) {
                final NativeMessageData finalData = (NativeMessageData) data;

                // Only Msg_Alert_Dialog_Result is acted on; every other platform event falls
                // through with no effect.
                if (finalData.eventId == Messages.Msg_Alert_Dialog_Result) {

                    // Dialog_PermissionStorageDeny: the positive button opens app settings once
                    // the user has chosen never to be asked again, and requests permissions
                    // otherwise. Any other choice posts Msg_Android_Permissions_Settings_Ready.
                    if (finalData.getIntParam("alert_dialog_id") == Messages.Dialog_PermissionStorageDeny) {
                        if (finalData.getBooleanParam("positive_button_selected")) {
                            MainActivity mainActivity = (MainActivity) activity;
                            if (mainActivity != null) {
                                // The never-ask flag comes from the "sharedPreferences" file under
                                // isNeverAskForPermissionSet and defaults to false. So with no
                                // stored value the positive button requests permissions rather
                                // than opening settings.
                                SharedPreferences prefs = activity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                                boolean neverAskForPermission = prefs.getBoolean("isNeverAskForPermissionSet", false);
                                if (neverAskForPermission) {
                                    mainActivity.openApplicationSettings();
                                } else {
                                    mainActivity.requestPermissions();
                                }
                            }

                        } else {
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
                        }
                    } else if (finalData.getIntParam("alert_dialog_id") == Messages.Dialog_PermissionStorageSuggest) {
                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.requestPermissions();
                        } else {
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
                        }
                    }

                }
            }
        }

        else if (message == Messages.Msg_Terminate) {
            // Ends the app's own process immediately, so the return below is never reached on this
            // path.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        else if (message == Messages.Msg_System_Configuration) {
            // Counts cpuN entries under the sysfs cpu directory and answers in numCpuCores.
            final NativeMessageData finalData = (NativeMessageData) data;

            // Stays 1 when the count cannot be taken. If listFiles returns null, reading
            // files.length throws, the empty catch absorbs it, and 1 is reported.
            int numCpuCores = 1;
            try {
                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        // Pattern.matches needs the whole name to match, so cpufreq and cpuidle
                        // are skipped. Every cpuN entry is counted: entries cpu0 to cpu11 give 12.
                        return Pattern.matches("cpu[0-9]+", pathname.getName());
                    }
                });
                numCpuCores = files.length;
            }
            catch(Exception e) { }

            finalData.setIntParam("numCpuCores", numCpuCores);
        }

        else if (message == Messages.Msg_Get_BuildInfo) {
            // Looks up this app's own package and answers in versionName and versionCode.
            final NativeMessageData finalData = (NativeMessageData) data;

            Context ctx = activity.getApplicationContext();
            PackageManager pkgManager = ctx.getPackageManager();
            String packageName = ctx.getPackageName();

            // These defaults are what the caller receives when the package lookup throws
            // NameNotFoundException.
            String versionName = "";
            int versionCode = 0;
            try {
                versionName = pkgManager.getPackageInfo(packageName, 0).versionName;
                versionCode = pkgManager.getPackageInfo(packageName, 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            finalData.setStringParam("versionName", versionName);
            finalData.setIntParam("versionCode", versionCode);
        }

        else if (message == Messages.Msg_Device_Get_TopNotchHeight) {
            // Display cutouts can only be queried from API 28 (P); older devices report 0.
            final NativeMessageData finalData = (NativeMessageData) data;

            // Takes the tallest cutout rect that touches the top edge (top == 0) and reports its
            // bottom coordinate. For example, rects with bottoms 80 and 120, both at top 0, give
            // 120.
            int notchHeight = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    // getRootWindowInsets returns null while the view is detached, and the empty
                    // catch then leaves notchHeight at 0.
                    DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if (cutout != null) {
                        java.util.List<Rect> rects = cutout.getBoundingRects();
                        for (Rect rect : rects) {
                            if ((rect.top == 0) && (notchHeight < rect.bottom)) {
                                notchHeight = rect.bottom;
                            }
                        }
                    }
                } catch (Exception e) { }
            }

            finalData.setIntParam("notchHeight", notchHeight);
        }

        else if (message == Messages.Msg_Device_Get_BottomNotchHeight) {
            // Bottom counterpart of the top-notch query. It looks only at rects whose bottom edge
            // equals the decor view height.
            final NativeMessageData finalData = (NativeMessageData) data;

            int notchHeight = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    View view = activity.getWindow().getDecorView();
                    DisplayCutout cutout = view.getRootWindowInsets().getDisplayCutout();
                    if (cutout != null) {
                        java.util.List<Rect> rects = cutout.getBoundingRects();
                        for (Rect rect : rects) {
                            // Reports the rect's height rather than its coordinate. For example,
                            // with a view height of 2400 and a rect from 2300 to 2400, the height
                            // is 100; with several such rects, the largest wins.
                            int height = rect.bottom - rect.top;
                            if ((rect.bottom == view.getHeight()) && (notchHeight < height)) {
                                notchHeight = height;
                            }
                        }
                    }
                } catch (Exception e) { }
            }

            finalData.setIntParam("notchHeight", notchHeight);
        }

        else if (message == Messages.Msg_Show_RankView) {
            // The Play in-app review runs in two asynchronous steps. The flow is launched only if
            // requesting ReviewInfo succeeds; a failure is dropped silently, and the empty
            // completion listener means the outcome is never reported back.
            ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(task1 -> {
                    });
                }
            });
        }

        else if (message == Messages.Msg_Native_Message) {
            // Writes the string under "message" to the debug log with the [DJ2] tag; a missing
            // string is skipped.
            final NativeMessageData finalData = (NativeMessageData)data;

            String value = finalData.getStringParam("message");
            if (value != null) {
                Log.d("[DJ2]", value);
            }
        }

        else if (message == Messages.Msg_Analytics_Log_Event) {
            // Every event is queued first. Events that arrive before the session starts or before
            // App Center is configured stay queued, and all of them go out in arrival order on the
            // first later event after both conditions hold.
            pendingAnalyticsEvents.add((NativeMessageData)data);

            if (analyticsSessionStarted && AppCenter.isConfigured() && (pendingAnalyticsEvents.size() > 0)) {
                cachedAnalyticsEvents.clear();

                for (int eventIndex = 0; eventIndex < pendingAnalyticsEvents.size(); eventIndex++) {
                    NativeMessageData messageData = pendingAnalyticsEvents.get(eventIndex);
                    // The event name, keys and params are read per event, so each queued event
                    // keeps its own parameters.
                    String eventName = messageData.getStringParam("event");

                    List<Object> keys = messageData.getListParam("keys");
                    List<Object> values = messageData.getListParam("params");
                    boolean isKeyValueValid = true;
                    // Parameters are attached only when both lists are non-empty and the same
                    // length. For example, keys [a, b] with params [1] sends just the event name.
                    if (keys.size() == 0 || (keys.size() != values.size())) {
                        isKeyValueValid = false;
                    }

                    if (isKeyValueValid) {
                        HashMap<String, String> eventParams = new HashMap<>();
                        for (int paramIndex = 0; paramIndex < keys.size(); paramIndex++) {
                            // String.valueOf turns a null entry into "null". A repeated key
                            // overwrites the earlier value in the HashMap, so only the last pair
                            // for that key is sent.
                            eventParams.put(String.valueOf(keys.get(paramIndex)), String.valueOf(values.get(paramIndex)));
                        }

                        Analytics.trackEvent(eventName, eventParams);
                    } else {
                        Analytics.trackEvent(eventName);
                    }
                }
                // Drops the events just sent and then restores whatever cachedAnalyticsEvents
                // holds, which was emptied before the loop.
                pendingAnalyticsEvents.clear();
                pendingAnalyticsEvents.addAll(cachedAnalyticsEvents);
            }
        }

        return 0;
    }


    //
    // Connectivity type
    //
    private static int getConnectionType(Context context){

        int result = 0;

        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager != null) {

            NetworkCapabilities networkCapabilities =
                    connManager.getNetworkCapabilities( connManager.getActiveNetwork() );

            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    result = 2;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    result = 1;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    result = 3;
                }
            }

        }

        return result;

    }


}
