/*
 * Lays a transparent full-screen view over an activity that takes focus and swallows every touch
 * and key press. After 1200 ms it removes itself through a Handler that posts the view as its own
 * Runnable.
 */
package com.ixmedex;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class UIInterstitialAdCover extends RelativeLayout implements Runnable {

    public UIInterstitialAdCover(Activity activity) {
        super(activity);

        try {
            this.setBackgroundColor(0x00000000);
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.requestFocus();

            activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The Handler binds to the constructing thread's Looper. If any step here throws, the
            // catch detaches the already-added view at once.
            new Handler().postDelayed(this, 1200L);
        }
        catch (Exception e) {
            removeViewFromParent();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        return true;
    }

    public void removeViewFromParent() {
        try {
            // Does nothing once the view is detached, so the timed run after an earlier removal
            // has no effect.
            if (this.getParent() != null) {
                ((ViewGroup) this.getParent()).removeView(this);
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public void run() {
        removeViewFromParent();
    }
}
