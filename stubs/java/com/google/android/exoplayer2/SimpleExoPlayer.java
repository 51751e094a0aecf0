package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * Stand-in for the media player library: this is the player, and it hands on to
 * android.media.MediaPlayer. Preparing a source makes a new MediaPlayer; errors
 * reach the listener on the main thread, as the library delivers them.
 */
public class SimpleExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private ExoPlayer.EventListener listener;
    private boolean playWhenReady;
    private float volume = 1.0f;
    private long positionMs;
    private long startMs;

    /** Prepares a source, starting at a position sought before, or else at 0. */
    public void prepare(MediaSource source) {
        releaseMediaPlayer();
        MediaPlayer player = new MediaPlayer();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra, null));
                return true;
            }
        });
        try {
            // MediaPlayer.prepare() blocks the calling thread until the source is ready, unlike
            // the library, whose prepare returns at once and loads on its own playback thread.
            source.applyTo(player);
            player.prepare();
        } catch (Exception ex) {
            player.release();
            reportError(new ExoPlaybackException("Source error", ex));
            return;
        }
        mediaPlayer = player;
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.seekTo((int) startMs);
        startMs = 0;
        if (playWhenReady) {
            mediaPlayer.start();
        }
    }

    private void reportError(final ExoPlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    /** Plays when ready, or pauses. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Stops, keeping the position. */
    public void stop() {
        releaseMediaPlayer();
    }

    /** Releases the player. */
    public void release() {
        releaseMediaPlayer();
        listener = null;
    }

    /** The window index; a source here is one window. */
    public int getCurrentWindowIndex() {
        return 0;
    }

    /** The position in ms. */
    public long getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : positionMs;
    }

    /** Seeks within the window. */
    public void seekTo(int windowIndex, long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) this.positionMs);
        } else {
            startMs = this.positionMs;
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void addListener(ExoPlayer.EventListener listener) {
        // A new listener replaces the old one here, unlike the library, which keeps every added
        // listener; and only onPlayerError is ever called.
        this.listener = listener;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            positionMs = mediaPlayer.getCurrentPosition();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
