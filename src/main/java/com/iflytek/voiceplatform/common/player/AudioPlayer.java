/*
 * Plays one audio path at a time through a new MediaPlayer that is prepared asynchronously, and
 * forwards its events to the PlayerListener. play sets the playing flag; completion, errors and
 * stop clear it. release frees the player without notifying the listener.
 */
package com.iflytek.voiceplatform.common.player;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Audio player: plays one file with MediaPlayer
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private PlayerListener listener;
    private MediaPlayer mediaPlayer;
    private boolean playing;

    public AudioPlayer(Context context, PlayerListener listener) {
        this.listener = listener;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play(String path) {
        // The flag is set before preparing, so isPlaying is already true while the source loads.
        playing = true;
        listener.onPrepareStart();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failing setDataSource goes down the same path as a player error, so the listener
            // gets onError with MEDIA_ERROR_UNKNOWN instead of an exception.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void stop() {
        if (playing) {
            playing = false;
            // reset returns the player to its idle state; play always builds a new player.
            mediaPlayer.reset();
            listener.onStopped();
        }
    }

    public void release() {
        playing = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only after prepareAsync has finished, and the listener hears onPrepared
        // after start.
        mp.start();
        listener.onPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
        listener.onCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playing = false;
        listener.onError(what);
        // Returning true marks the error as handled, which keeps MediaPlayer from also calling
        // onCompletion.
        return true;
    }
}
