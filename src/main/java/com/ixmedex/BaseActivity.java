/*
 * Forwards the activity's lifecycle, back-button and touch events to the rest of the app, mostly
 * as NotificationCenter messages.
 */
package com.ixmedex;

import android.os.Bundle;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.util.Random;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class BaseActivity extends AppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is registered with these helpers before Msg_Init_Services is sent at the
        // end of onCreate.
        NotificationCenter.setActivity(this);
        UtilityMessageHandler.setCurrentActivity(this);
        SendMail.setCurrentActivity(this);

        if (Cocos2dxHelper.getActivity() != null) {
            // A stored 0, the default when the key is unset, means no group has been chosen yet.
            // nextInt(2) + 1 picks 1 or 2 and stores it, so later launches keep the same group.
            int group = Cocos2dxHelper.getIntegerForKey("DJ10_testing_group", 0);
            if (group == 0) {
                Cocos2dxHelper.setIntegerForKey("DJ10_testing_group", new Random().nextInt(2) + 1);
            }
        }

        NotificationCenter.sendMessage(Messages.Msg_Init_Services, null, 0, 0);
    }

    protected void onStart() {
        super.onStart();

        NotificationCenter.sendMessage(Messages.Msg_On_Start, null, 0, 0);
    }

    protected void onStop() {
        super.onStop();

        NotificationCenter.sendMessage(Messages.Msg_On_Stop, null, 0, 0);
    }

    /**
     * super.onBackPressed() is not called, so the default back handling does not run; only the
     * message is sent.
     */
    public void onBackPressed() {
        NotificationCenter.sendMessage(Messages.Msg_On_Back_Pressed, null, 0, 0);
    }

    protected void onDestroy() {
        super.onDestroy();

        // The destroy message goes out before NotificationCenter.onDestroy() runs.
        NotificationCenter.sendMessage(Messages.Msg_On_Destroy, null, 0, 0);

        NotificationCenter.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        NotificationCenter.sendMessage(Messages.Msg_Pause, null, 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        NotificationCenter.sendMessage(Messages.Msg_Resume, null, 0, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch is reported to DetectTouchUtils and then dispatched normally; the normal
        // dispatch result is returned.
        DetectTouchUtils.activityOnTouch(BaseActivity.this, "org.coco2dx", event);
        return super.dispatchTouchEvent(event);
    }
}
