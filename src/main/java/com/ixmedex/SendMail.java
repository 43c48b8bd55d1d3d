/*
 * Turns a Msg_Send_Mail message into an ACTION_SENDTO intent whose data is a mailto URI built from
 * the "recipient" param, with subject and body as extras, and starts it from the activity held in
 * a static field. ActivityLifecycleHandler clears that field when the activity NotificationCenter
 * refers to is destroyed, and from then on these messages start nothing.
 */
package com.ixmedex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the mail app for Msg_Send_Mail with the recipient, subject and body of the message.
 * With no current activity nothing is opened.
 */
public class SendMail implements MessageHandler {

    /**
     * Shared by every handler instance and set from outside through setCurrentActivity; null means
     * no activity can start the intent.
     */
    private static Activity activity = null;

    public static void setCurrentActivity(Activity currentActivity) {
        activity = currentActivity;
    }

    @Override
    public int handleMessage(int msgId, Object obj, int unused) {
        if (msgId == Messages.Msg_Send_Mail && activity != null) {
            NativeMessageData data = (NativeMessageData) obj;

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + data.getStringParam("recipient")));
            intent.putExtra(Intent.EXTRA_SUBJECT, data.getStringParam("subject"));
            intent.putExtra(Intent.EXTRA_TEXT, data.getStringParam("body"));

            // If no installed app handles ACTION_SENDTO, the exception is caught and logged
            // instead of reaching the caller.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("SendMail", "No mail app to send with.");
            }
        }

        // Answers 0 whether or not mail was opened, and also for every other message id.
        return 0;
    }
}
