package hoop.hooppremium.musicStimulation;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import hoop.hooppremium.utils.Constants;

/**
 * Builds sine tones and plays them through an Android AudioTrack in streaming mode. createSinWave
 * makes samples between -1 and 1, getPCM turns them into bytes, and writeSound queues them.
 * createPlayer must run before writeSound or destroyAudioTrack, since audioTrack is null until
 * then. writeSound also clears the shared Constants.Algorithms.isBeep flag.
 */
public class AudioGenerator {

    public AudioTrack audioTrack;
    private int sampleRate;

    public AudioGenerator(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public double[] createSinWave(int numSamples, double freqOfTone) {

        double[] sample = new double[numSamples];

        for (int i = 0; i < numSamples; i++) {
            // One cycle spans sampleRate / freqOfTone samples: with 8000 Hz and a 1000 Hz tone a
            // cycle lasts 8 samples, and i = 2 gives sin(pi/2) = 1.
            sample[i] = Math.sin(
                    (double) (2 * Math.PI * i / (sampleRate / freqOfTone)));
        }

        return sample;
    }

    /**
     * Converts samples to 16-bit little-endian PCM.
     */
    public byte[] getPCM(double[] sample) {

        byte[] pcm = new byte[sample.length * 2];

        int idx = 0;

        for (double dVal : sample) {
            // Scales 1.0 to 32767 and -1.0 to -32767, which fits a short.
            short val = (short) (dVal * 32767);
            // The low byte goes first; for example 0x1234 is stored as 0x34 and then 0x12.
            pcm[idx++] = (byte) (val & 0x00ff);
            pcm[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        return pcm;
    }

    public void createPlayer() {

        // The buffer is sampleRate bytes long, which at 2 bytes per mono sample holds half a
        // second of audio.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                sampleRate, AudioTrack.MODE_STREAM);
        audioTrack.setVolume(0.3f);
        audioTrack.play();
    }

    public void writeSound(double[] sample) {
        byte[] pcm = getPCM(sample);
        audioTrack.write(pcm, 0, pcm.length);
        Constants.Algorithms.isBeep = false;
    }

    public void destroyAudioTrack() {
        audioTrack.stop();
        audioTrack.release();
    }

}
