/*
 * Owns a set of AudioTrack objects and one worker thread, started in the constructor, that drives
 * them. Tracks are found in a map keyed by the asset name's hashCode, which also serves as the
 * effect id. The same tracks sit in a list that the worker shares under its own lock. Control
 * methods change a track's desired state and then wake the worker. Each pass, the worker runs
 * every listed track, drops finished ones, and sleeps on threadStateMonitor when no track is
 * active. onPause, onResume and destroy switch the worker's mode through the same monitor.
 */
package com.ixmedex;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.ArrayList;

public final class AudioTrackManager implements Runnable {
    private enum ThreadState {Active, Pause, Shutdown}

    private Object threadStateMonitor;
    private ThreadState threadState;
    /**
     * Used only by the caller methods, never by the worker; mAudioTrackList is the collection the
     * worker reads.
     */
    private SparseArray<AudioTrack> mAudioTrackMap;
    private ArrayList<AudioTrack> mAudioTrackList;
    private Context mContext;
    private AudioManager mAudioManager;

    public AudioTrackManager(Context context) {
        threadStateMonitor = new Object();
        threadState = ThreadState.Active;
        mAudioTrackMap = new SparseArray<AudioTrack>();
        mAudioTrackList = new ArrayList<AudioTrack>();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mContext = context;

        Thread t = new Thread(this, "AudioTrackManager");
        t.start();

    }

    /**
     * Reads a public static int field by name through reflection; any lookup or access failure
     * prints the stack trace and returns 0.
     */
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getField(variableName);
            try {
                return idField.getInt(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Each track is marked SHUTDOWN and the map is cleared, then the worker is woken so it sees
     * the Shutdown state, leaves its loop and releases the tracks.
     */
    public void destroy() {
        int size = mAudioTrackMap.size();
        for (int i = 0; i < size; i++) {
            AudioTrack soundInstance = mAudioTrackMap.valueAt(i);
            try {
                soundInstance.destroy();
            } catch (Exception e) {
                Log.e("destroyAll", "AudioTrack::destroy threw an exception " + e);
            }
        }
        mAudioTrackMap.clear();

        synchronized (threadStateMonitor) {
            threadState = ThreadState.Shutdown;
            threadStateMonitor.notifyAll();
        }

        mContext = null;
    }

    @Override
    public void run() {
        // A snapshot array reused across passes. It starts with 25 slots; when the list outgrows
        // it, it is replaced by one twice the list size, so 30 tracks gives 60 slots.
        AudioTrack audioTracksToRun[] = new AudioTrack[25];
        while (threadState != ThreadState.Shutdown) {
            int currentAudioTracksCount;

            synchronized (mAudioTrackList) {
                currentAudioTracksCount = mAudioTrackList.size();
                if (currentAudioTracksCount > audioTracksToRun.length) {
                    audioTracksToRun = new AudioTrack[currentAudioTracksCount * 2];
                }

                for (int i = 0; i < currentAudioTracksCount; i++) {
                    audioTracksToRun[i] = mAudioTrackList.get(i);
                }
            }

            // Tracks run outside the list lock, so callers can add tracks while a blocking audio
            // write is in progress. A track that reports shutdown is removed from the list.
            for (int i = 0; i < currentAudioTracksCount; i++) {
                AudioTrack audioTrack = audioTracksToRun[i];

                if (audioTrack.run()) {
                    synchronized (mAudioTrackList) {
                        mAudioTrackList.remove(audioTrack);
                    }
                }
            }

            synchronized (threadStateMonitor) {
                try {
                    // While paused, each snapshot track gets one pass so pending pause or stop
                    // requests reach the platform track; then the thread waits until it is woken.
                    while (threadState == ThreadState.Pause) {
                        for (int i = 0; i < currentAudioTracksCount; i++) {
                            audioTracksToRun[i].run();
                        }

                        threadStateMonitor.wait();
                    }

                    // The scan stops at the first active track. The thread sleeps only when none
                    // are active and destroy() has not asked it to end. It reads the list, not the
                    // snapshot, so a track added during the pass keeps the thread awake.
                    boolean wait = false;
                    synchronized (mAudioTrackList) {
                        for (int i = 0; i < mAudioTrackList.size(); i++) {
                            if (wait) {
                                break;
                            }

                            wait = mAudioTrackList.get(i).isActive();
                        }
                    }

                    if (!wait && threadState != ThreadState.Shutdown) {
                        threadStateMonitor.wait();
                    }
                } catch (Exception e) {
                }
            }
        }

        // destroy() marked every track SHUTDOWN; this last pass releases them.
        synchronized (mAudioTrackList) {
            for (AudioTrack audioTrack : mAudioTrackList) {
                audioTrack.run();
            }
        }
    }

    /**
     * Wakes one waiter; in this class only the worker waits on this monitor.
     */
    private void NotifyThread() {
        synchronized (threadStateMonitor) {
            threadStateMonitor.notify();
        }
    }

    public void preloadSound(String audioName) {
        // A duplicate name, or a name with the same hashCode, reuses the existing track and adds
        // nothing.
        int audioId = audioName.hashCode();
        AudioTrack track = mAudioTrackMap.get(audioId);
        if (track == null) {
            track = new AudioTrack(audioName, mContext);
            mAudioTrackMap.put(audioId, track);

            synchronized (mAudioTrackList) {
                mAudioTrackList.add(track);
            }

            NotifyThread();
        }
    }

    public int playEffect(String audioName) {
        int audioId = audioName.hashCode();
        try {
            AudioTrack soundInstance = mAudioTrackMap.get(audioId);
            if (soundInstance == null) {
                return -1;
            }
            // Volume is the music stream level as a fraction of its maximum; for example, level 7
            // of 15 gives about 0.47.
            float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = volume / maxVolume;
            soundInstance.play(volume, true);

            NotifyThread();
        } catch (Exception e) {
            Log.e("AudioThreadManager", "Msg_Play_Sound failed: \n" + e);
            return -1;
        }
        // The returned id is the name's hashCode, and the other effect methods take it. -1 means
        // the name was not preloaded or the call failed.
        return audioId;
    }

    public void stopEffect(int audioId) {
        AudioTrack sound = mAudioTrackMap.get(audioId);
        if (sound != null) {
            sound.stop();

            NotifyThread();
        }
    }

    /**
     * There is no wake-up here: a playing track picks up the new volume on its next pass, and an
     * idle one picks it up once the worker is next woken.
     */
    public void setEffectVolume(int audioId, float volume) {
        AudioTrack sound = mAudioTrackMap.get(audioId);
        if (sound != null) {
            sound.setVolume(volume);
        }
    }

    public void resumeEffect(int audioId) {
        AudioTrack sound = mAudioTrackMap.get(audioId);
        if (sound != null) {
            sound.resume();

            NotifyThread();
        }
    }

    public void pauseEffect(int audioId) {
        AudioTrack sound = mAudioTrackMap.get(audioId);
        if (sound != null) {
            sound.pause();

            NotifyThread();
        }
    }

    public void unloadEffect(String audioName) {
        int audioId = audioName.hashCode();
        AudioTrack sound = mAudioTrackMap.get(audioId);
        if (sound != null) {
            // The track leaves the map now but stays in the worker's list until its next run
            // releases it and returns true.
            sound.destroy();
            mAudioTrackMap.remove(audioId);

            NotifyThread();
        }
    }

    /**
     * This and the other two all-effects methods change every mapped track, then wake the worker
     * once.
     */
    public void pauseAllEffects() {
        int size = mAudioTrackMap.size();
        for (int i = 0; i < size; i++) {
            mAudioTrackMap.valueAt(i).pause();
        }

        NotifyThread();
    }

    public void resumeAllEffects() {
        int size = mAudioTrackMap.size();
        for (int i = 0; i < size; i++) {
            mAudioTrackMap.valueAt(i).resume();
        }

        NotifyThread();
    }

    public void stopAllEffects() {
        int size = mAudioTrackMap.size();
        for (int i = 0; i < size; i++) {
            mAudioTrackMap.valueAt(i).stop();
        }

        NotifyThread();
    }

    public void onResume() {
        synchronized (threadStateMonitor){
            threadState = ThreadState.Active;
            threadStateMonitor.notify();
        }
    }

    /**
     * In Pause mode the worker runs each track once per wake-up and otherwise waits until onResume
     * or destroy.
     */
    public void onPause() {
        synchronized (threadStateMonitor){
            threadState = ThreadState.Pause;
            threadStateMonitor.notify();
        }
    }
}
