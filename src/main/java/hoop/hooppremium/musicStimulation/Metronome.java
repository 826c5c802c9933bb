package hoop.hooppremium.musicStimulation;

import android.os.Handler;
import android.util.Log;

import hoop.hooppremium.utils.Constants;

/**
 * Ticks at bpm beats per minute while play() runs on the caller's background thread. Each beat
 * sends one message to the handler and plays a short tone: the first beat of every group of
 * `beat` beats uses the beat sound, the others the sound. A 0 Hz tone is a silent tick that still
 * counts as a beat. A metronome plays once: after pause() or stop(), play() returns at once.
 */
public class Metronome {
    private static final String TAG = "HOOP Metronome:";
    private static final int SAMPLE_RATE = 8000;
    private static final int TICK_SAMPLES = SAMPLE_RATE / 10;
    private static final long SLICE_MS = 20;

    private final int beat;
    private final int bpm;
    private double beatSound = 440;
    private double sound = 440;
    private Handler mHandler;
    private final AudioGenerator audioGenerator = new AudioGenerator(SAMPLE_RATE);
    private volatile boolean paused = false;
    private boolean playerCreated = false;
    private boolean released = false;

    public Metronome(int beat, int bpm) {
        this.beat = beat;
        this.bpm = bpm;
    }

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    // Tone of the first beat of each group, in Hz
    public void setBeatSound(double beatSound) {
        this.beatSound = beatSound;
    }

    // Tone of the other beats, in Hz
    public void setSound(double sound) {
        this.sound = sound;
    }

    /**
     * Blocks until pause() or stop() and returns the number of beats played. The beats follow the
     * clock, one every 60000/bpm ms from the start.
     */
    public int play() {
        synchronized (this) {
            if (paused || released) return 0;
            audioGenerator.createPlayer();
            playerCreated = true;
        }
        double[] beatTick = audioGenerator.createSinWave(TICK_SAMPLES, beatSound);
        double[] tick = audioGenerator.createSinWave(TICK_SAMPLES, sound);
        long interval = 60000L / bpm;
        long start = System.nanoTime() / 1000000L;
        int beats = 0;
        try {
            while (!paused) {
                mHandler.sendMessage(mHandler.obtainMessage());
                synchronized (this) {
                    if (released) break;
                    Constants.Algorithms.isBeep = true;
                    // writeSound puts isBeep back to false once the tick is written
                    audioGenerator.writeSound(beats % beat == 0 ? beatTick : tick);
                }
                beats++;
                // Wait for the next beat in short slices so that pause() ends play() quickly
                long wait;
                while (!paused && (wait = start + beats * interval - System.nanoTime() / 1000000L) > 0) {
                    Thread.sleep(Math.min(wait, SLICE_MS));
                }
            }
        } catch (InterruptedException e) {
            Log.v(TAG, "Exception: " + e);
        }
        return beats;
    }

    // Ends play(); before play() has started, play() then returns 0
    public void pause() {
        paused = true;
    }

    // Ends play() and releases the audio; safe to call more than once
    public synchronized void stop() {
        paused = true;
        if (playerCreated && !released) audioGenerator.destroyAudioTrack();
        released = true;
    }
}
