package hoop.hooppremium.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Gives every screen a voice (speak) and feedback tones (tones). Both exist from construction, so
 * an instance made with new and never attached (motor.Algorithms) can call them; they play
 * nothing until onCreate gives them their engines.
 */
public class SoundFeedbackActivity extends LoggingTestActivity {
    private static final String TAG = "HOOP SoundFeedback:";

    protected Speaker speak = new Speaker();
    protected Tones tones = new Tones();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        speak.start(this);
        tones.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Subclasses shut down speak themselves after this; only the tone generator is freed here.
        tones.release();
    }

    /**
     * Text to speech in the device language. Text asked for before the engine is ready is spoken
     * once it is.
     */
    public static class Speaker implements TextToSpeech.OnInitListener {
        private TextToSpeech tts;
        private boolean ready = false;
        private String pending;

        void start(Context context) {
            tts = new TextToSpeech(context, this);
        }

        @Override
        public void onInit(int status) {
            if (status != TextToSpeech.SUCCESS || tts == null) {
                Log.v(TAG, "Exception: TextToSpeech init status " + status);
                return;
            }
            tts.setLanguage(Locale.getDefault());
            ready = true;
            if (pending != null) {
                tts.speak(pending, TextToSpeech.QUEUE_FLUSH, null, null);
                pending = null;
            }
        }

        // Says text, dropping whatever was being said
        public void speakFlush(String text) {
            if (tts == null) return;
            if (!ready) {
                pending = text;
                return;
            }
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }

        // Stops speaking, including text still waiting for the engine
        public void silence() {
            pending = null;
            if (tts != null) tts.stop();
        }

        // Releases the engine; later calls do nothing
        public void shutdown() {
            pending = null;
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        }
    }

    /**
     * Short feedback tones: ack for a right answer, nack for a wrong one, beep as a neutral cue.
     */
    public static class Tones {
        private static final int TONE_MS = 200;
        private ToneGenerator generator;

        void start() {
            try {
                generator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                // The device has no audio for tones; they stay silent
                Log.v(TAG, "Exception: " + e);
            }
        }

        void release() {
            if (generator != null) {
                generator.release();
                generator = null;
            }
        }

        private void play(int tone) {
            if (generator != null) generator.startTone(tone, TONE_MS);
        }

        public void ackBeep() {
            play(ToneGenerator.TONE_PROP_ACK);
        }

        public void nackBeep() {
            play(ToneGenerator.TONE_PROP_NACK);
        }

        public void beep() {
            play(ToneGenerator.TONE_PROP_BEEP);
        }

        public void stopTone() {
            if (generator != null) generator.stopTone();
        }
    }
}
