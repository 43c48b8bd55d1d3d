/*
 * Plays one decoded audio asset as a looping PCM stream, driven by a worker thread. Callers change
 * only the desired state and volume through play, pause, resume, stop, setVolume and destroy. run
 * is called again and again by the worker; it compares these values with the last applied ones and
 * drives the platform AudioTrack to match. The first run decodes the asset and creates the stream.
 * A decode failure or a requested shutdown releases everything, and run then returns true so the
 * caller can drop the track.
 */
package com.ixmedex;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AudioTrack {
    private InputStream audioDataStream;
    private android.media.AudioTrack audioTrack;
    private Context context;
    private String assetFilename;

    enum AudioTrackState {
        STOP, PLAY, PAUSE, SHUTDOWN
    }
    /**
     * The desired state, written by the control methods; lastKnownState is what run last applied.
     */
    private AudioTrackState state;
    private AudioTrackState lastKnownState;
    private int playbackBufferSize;
    private float volume;
    private float lastKnownVolume;
    private boolean isAudioDataInitialized;

    /**
     * Each track has its own buffer. Initialization creates it, and shutdown sets it to null.
     */
    private byte[] buffer;

    //ALL METHODS ARE CALLED FROM DIFFERENT THREAD
    AudioTrack(String assetFilename, Context context) {
        isAudioDataInitialized = false;
        audioDataStream = null;
        audioTrack = null;
        state = AudioTrackState.STOP;
        lastKnownState = AudioTrackState.STOP;
        playbackBufferSize = 1024;
        volume = 1f;
        lastKnownVolume = 1f;
        this.assetFilename = assetFilename;
        this.context = context;
    }

    public void destroy() {
        state = AudioTrackState.SHUTDOWN;
    }

    /**
     * The new volume and state take effect on the worker's next run.
     */
    public void play(float initialVolume, boolean isLooping) {
        volume = initialVolume;

        if (state != AudioTrackState.PLAY) {
            state = AudioTrackState.PLAY;
        }
    }

    public void stop() {
        state = AudioTrackState.STOP;
    }

    /**
     * Only PLAY moves to PAUSE and only PAUSE moves back to PLAY, so pausing a stopped track or
     * resuming a playing one changes nothing.
     */
    public void pause() {
        if (state == AudioTrackState.PLAY) {
            state = AudioTrackState.PAUSE;
        }
    }

    public void resume() {
        if (state == AudioTrackState.PAUSE) {
            state = AudioTrackState.PLAY;
        }
    }

    /**
     * True while a state change is pending or the track is or was playing. For example, STOP with
     * last state STOP gives false, and PAUSE requested while the last state is PLAY gives true.
     * The manager's thread stays awake while any track returns true.
     */
    boolean isActive() {
        return (lastKnownState != state || state == AudioTrackState.PLAY || lastKnownState == AudioTrackState.PLAY);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public boolean run() {
        AudioTrackState newState = lastKnownState;
        float newVolume = lastKnownVolume;
        // The desired state is read once. Callers may change it during this pass; the change is
        // applied on the next one.
        AudioTrackState state = this.state;

        // Decoding happens lazily on the worker's first pass, not in the constructor.
        if(!isAudioDataInitialized) {
            try {
                byte[] audioData = readAndDecodeOgg(context.getAssets(), assetFilename);
                audioDataStream = new ByteArrayInputStream(audioData);
                // The buffer is twice the platform minimum for 22050 Hz mono 16-bit. For example,
                // a minimum of 1024 bytes gives 2048 bytes, which is 1024 samples or about 46 ms
                // of sound per write.
                playbackBufferSize = 2 * android.media.AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playbackBufferSize, android.media.AudioTrack.MODE_STREAM);
                buffer = new byte[playbackBufferSize];
                isAudioDataInitialized = true;
            }
            catch(Exception e) {
                // A failed decode or setup ends the track: the release branch below runs in this
                // same pass.
                newState = AudioTrackState.SHUTDOWN;
            }
        }

        // A requested shutdown releases on this pass, since the manager drops the track after it.
        if (state == AudioTrackState.SHUTDOWN) {
            newState = AudioTrackState.SHUTDOWN;
        }

        if(newState != AudioTrackState.SHUTDOWN) {
            // The switch runs only when the desired state differs from the last applied one; it
            // records the new state so later passes skip it.
            if (newState != state) {
                int playState = audioTrack.getPlayState();

                switch (state) {
                    case STOP: {
                        // Stopping rewinds the decoded data to its start, so the next play begins
                        // at the beginning.
                        if (playState != android.media.AudioTrack.PLAYSTATE_STOPPED) {
                            audioTrack.stop();
                            try {
                                audioDataStream.reset();
                            } catch (IOException e) {
                            }
                        }
                        newState = state;
                        break;
                    }
                    case PAUSE: {
                        if (playState == android.media.AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack.pause();
                        }
                        newState = state;
                        break;
                    }
                    case PLAY: {
                        if (playState != android.media.AudioTrack.PLAYSTATE_PLAYING) {
                            try {
                                newState = state;
                                audioTrack.play();
                            }
                            catch (IllegalStateException e) {
                                // If play() throws, STOP is recorded while PLAY is still desired,
                                // so the next pass tries again.
                                newState = AudioTrackState.STOP;
                            }
                        }
                        else {
                            newState = state;
                        }
                        break;
                    }
                    case SHUTDOWN: {
                        newState = state;
                        break;
                    }
                }
            }

            if (newState == AudioTrackState.PLAY) {
                try {
                    int remainingBytesToRead = buffer.length;
                    int readBufferOffset = 0;
                    int bytesRead;

                    // Fills the whole buffer and rewinds the stream whenever it runs dry, so
                    // playback loops with no gap and every write is full length.
                    do {
                        bytesRead = audioDataStream.read(buffer, readBufferOffset, remainingBytesToRead);
                        if (bytesRead > 0) {
                            remainingBytesToRead -= bytesRead;
                            readBufferOffset += bytesRead;
                        }
                        if (audioDataStream.available() <= 0) {
                            audioDataStream.reset();
                        }
                    }
                    while (remainingBytesToRead > 0);

                    // In stream mode this write blocks until the data is queued, which paces the
                    // worker thread.
                    audioTrack.write(buffer, 0, buffer.length);
                } catch (Exception e) {
                    newState = AudioTrackState.SHUTDOWN;
                    Log.e("Custom AudioTrack", "Failed to read/write to audio track.");
                }
            }

            // Volume is compared with the last applied value, so setStereoVolume is called only on
            // a change, with the same gain on both sides.
            if (newVolume != volume) {
                newVolume = volume;
                audioTrack.setStereoVolume(newVolume, newVolume);
            }
        }
        else {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }

            if (audioDataStream != null) {
                try {
                    audioDataStream.close();
                }
                catch (IOException e) {
                }
                audioDataStream = null;
            }

            buffer = null;
        }

        lastKnownState = newState;
        lastKnownVolume = newVolume;

        // True tells the manager this track is finished and can be removed from its list.
        return (lastKnownState == AudioTrackState.SHUTDOWN);
    }

    /**
     * Returns the decoded asset bytes, which run plays as 16-bit mono PCM at 22050 Hz.
     */
    private native static byte[] readAndDecodeOgg(Object am, String audioFilename);
}
