package hoop.hooppremium.tools;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one short raw sample at a time; a new play replaces the sound still playing.
 */
public class SoundPlayer {
    private MediaPlayer mediaPlayer;

    public void play(Context context, int rawId) {
        stopPlaying();
        // MediaPlayer.create returns null when the sample can't be opened; the tap then stays silent
        mediaPlayer = MediaPlayer.create(context, rawId);
        if (mediaPlayer == null) return;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) stopPlaying();
            }
        });
        mediaPlayer.start();
    }

    // Stops and frees the current sound, if any
    public void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
