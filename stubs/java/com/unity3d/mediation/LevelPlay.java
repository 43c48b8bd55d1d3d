// Stand-in for Unity LevelPlay: the ad service can't be had here. Metadata is kept as given, and
// initialising succeeds on the main thread.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LevelPlay {
    private static final Map<String, String> metaData = new HashMap<>();

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
        Log.i("LevelPlay", "metadata " + key + "=" + value);
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("LevelPlay", "Initialized");
            listener.onInitSuccess(new LevelPlayConfiguration());
        });
    }
}
