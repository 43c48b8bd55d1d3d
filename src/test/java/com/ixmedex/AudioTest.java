/*
 * Tests AudioTrackManager against Robolectric's shadow AudioTrack. A listener records each track
 * when it is first written, counts writes per track, and notes whether any non-zero sample was
 * written. Decoding runs on a worker thread named AudioTrackManager, so tests poll with await
 * rather than idling the looper. A wrapped asset manager can run a hook while the worker opens a
 * sound, and teardown destroys the manager and joins the worker so its writes don't reach the next
 * test's listener.
 */
package com.ixmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

public class AudioTest extends GameHarness {
    private static final String TONE = "sfx/tone.ogg";
    private static final String HIGH_TONE = "sfx/high-tone.ogg";

    /** Platform tracks in the order they were first written to, their writes, and whether any sample was sound. */
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    /**
     * Concurrent collections and a volatile flag, because the worker thread writes these while the
     * test thread polls them.
     */
    private final Map<AudioTrack, Integer> writes = new ConcurrentHashMap<>();
    private volatile boolean heardSound = false;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audioData, format) -> {
        if (!tracks.contains(track)) {
            tracks.add(track);
        }
        writes.merge(track, 1, Integer::sum);
        for (byte sample : audioData) {
            heardSound |= sample != 0;
        }
    };
    private AudioTrackManager manager;
    /** Run once by the worker, outside its monitor, when it opens the next sound to decode. */
    private volatile Runnable whileDecoding;

    @Before
    public void listenToTheSpeaker() {
        ShadowAudioTrack.addAudioDataListener(listener);
        // The wrapped context lets getAssets fire the one-shot hook. The field is cleared before
        // the hook runs, so the hook fires at most once even if it leads to another getAssets
        // call.
        manager = new AudioTrackManager(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                Runnable hook = whileDecoding;
                whileDecoding = null;
                if (hook != null) {
                    hook.run();
                }
                return super.getAssets();
            }
        });
    }

    private static List<Thread> workers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("AudioTrackManager")).collect(Collectors.toList());
    }

    /** The worker ends after its last pass; until then the next test's listener would hear it. */
    @After
    public void stopSound() throws InterruptedException {
        manager.destroy();
        // Each worker gets 5 seconds to finish; one still alive fails the test before the listener
        // is removed.
        for (Thread thread : workers()) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /**
     * Polls every 10 ms for up to 500 tries, about 5 seconds, then asserts so that a timeout fails
     * instead of passing silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void soundEffectsAreDecodedPlayedPausedStoppedAndUnloaded() throws Exception {
        manager.preloadSound(TONE);
        int id = manager.playEffect(TONE);
        // An effect's id is its path's hash code. Once unloaded, the same path plays as -1.
        assertEquals(TONE.hashCode(), id);
        await(() -> heardSound);
        AudioTrack track = tracks.get(0);

        manager.pauseEffect(id);
        await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
        manager.resumeEffect(id);
        await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        manager.stopEffect(id);
        await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
        manager.unloadEffect(TONE);
        await(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
        assertEquals(-1, manager.playEffect(TONE));
    }

    @Test
    public void aMissingAssetShutsOnlyItsTrackDown() throws Exception {
        manager.preloadSound("sfx/missing.ogg");
        // A path never preloaded answers -1 at once. The missing asset gets 100 ms to fail, then a
        // good tone still plays and only one track was ever written, so the failure wrote nothing
        // and the worker kept going.
        assertEquals(-1, manager.playEffect("sfx/none-preloaded.ogg"));
        manager.playEffect("sfx/missing.ogg");
        Thread.sleep(100);

        manager.preloadSound(TONE);
        manager.playEffect(TONE);
        await(() -> heardSound);
        assertEquals(1, tracks.size());
    }

    @Test
    public void allEffectsPauseResumeAndStopTogether() throws Exception {
        manager.preloadSound(TONE);
        manager.playEffect(TONE);
        await(() -> !tracks.isEmpty());
        AudioTrack track = tracks.get(0);

        manager.pauseAllEffects();
        await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
        manager.resumeAllEffects();
        await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        manager.stopAllEffects();
        await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
    }

    @Test
    public void unloadingOneEffectLeavesTheOthersPlaying() throws Exception {
        manager.preloadSound(TONE);
        manager.playEffect(TONE);
        await(() -> tracks.size() == 1);
        manager.preloadSound(HIGH_TONE);
        manager.playEffect(HIGH_TONE);
        await(() -> tracks.size() == 2);
        AudioTrack unloaded = tracks.get(0);
        AudioTrack other = tracks.get(1);

        manager.unloadEffect(TONE);
        await(() -> unloaded.getState() == AudioTrack.STATE_UNINITIALIZED);
        // The other track's write count must keep growing after the unload, which shows it is
        // still being fed.
        int written = writes.get(other);
        await(() -> writes.get(other) > written);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, other.getPlayState());
    }

    @Test
    public void aSoundAddedWhileTheWorkerIsBusyStillPlays() throws Exception {
        // Waits until the worker blocks for work, then arms the hook so that HIGH_TONE is
        // preloaded and played while TONE is being opened. TONE is only preloaded and never
        // played, so any sound heard came from HIGH_TONE.
        Thread worker = workers().get(0);
        await(() -> worker.getState() == Thread.State.WAITING);
        whileDecoding = () -> {
            manager.preloadSound(HIGH_TONE);
            manager.playEffect(HIGH_TONE);
        };

        manager.preloadSound(TONE);
        await(() -> heardSound);
    }

    @Test
    public void destroyWhilePausedReleasesTheTracks() throws Exception {
        manager.preloadSound(TONE);
        manager.playEffect(TONE);
        await(() -> !tracks.isEmpty());

        // Pausing before destroy must not stop destroy from releasing the track to
        // STATE_UNINITIALIZED.
        manager.onPause();
        manager.destroy();
        await(() -> tracks.get(0).getState() == AudioTrack.STATE_UNINITIALIZED);
    }
}
