package ge.lemondo.myphone.utils;

import android.media.AudioManager;

/**
 * Ring-back tone heard while an outgoing call rings. Starting while it plays, or stopping while it
 * is silent, does nothing.
 */
public class ToneGenerator {

    private android.media.ToneGenerator toneGenerator;

    public synchronized void startRingBack() {
        if (toneGenerator == null) {
            toneGenerator = new android.media.ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            toneGenerator.startTone(android.media.ToneGenerator.TONE_SUP_RINGTONE);
        }
    }

    public synchronized void stopRingBack() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
