package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.g.e;

/**
 * Stand-in for the media player library, under the short names the app calls: this is the player,
 * and it hands on to android.media.MediaPlayer. Preparing a source makes a new MediaPlayer; errors
 * reach the listener on the main thread, as the library delivers them.
 */
public class r {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private e_2.a listener;
    private boolean playWhenReady;
    private float volume = 1.0f;
    private long positionMs;
    private long startMs;

    /** Prepares a source, starting at a position sought before, or else at 0. */
    public void a(e source) {
        releaseMediaPlayer();
        MediaPlayer player = new MediaPlayer();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(new d_2("MediaPlayer error " + what + "/" + extra, null));
                return true;
            }
        });
        try {
            source.a(player);
            player.prepare();
        } catch (Exception ex) {
            player.release();
            reportError(new d_2("Source error", ex));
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

    private void reportError(final d_2 error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(error);
                }
            }
        });
    }

    /** Plays when ready, or pauses. */
    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public boolean b() {
        return playWhenReady;
    }

    /** Stops, keeping the position. */
    public void c() {
        releaseMediaPlayer();
    }

    /** Releases the player. */
    public void d() {
        releaseMediaPlayer();
        listener = null;
    }

    /** The window index; a source here is one window. */
    public int g() {
        return 0;
    }

    /** The position in ms. */
    public long i() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : positionMs;
    }

    /** Seeks within the window. */
    public void a(int windowIndex, long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) this.positionMs);
        } else {
            startMs = this.positionMs;
        }
    }

    public void a(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void a(e_2.a listener) {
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
