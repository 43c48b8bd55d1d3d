// Stand-in for Cocos2d-x's AppActivity: the engine is not part of this project. It runs GL-thread
// work at once on the calling thread and makes itself the helper's activity.
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
