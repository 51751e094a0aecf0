/*
 * Plays one local video through either ExoPlayer, when requested and the device runs API 16 or
 * later, or the framework MediaPlayer otherwise, behind one shared state field. Callers call
 * initialize with a Context and a container, which under ExoPlayer receives a controller-less
 * player view. They then call setDataSource and drive play, pause, stop and reset. onResume
 * creates the ExoPlayer and release tears everything down. The last requested path, looping,
 * volume and asset flag are remembered so setPlayWhenReady can reload the source. The ExoPlayer
 * resume window and position saved on pause and stop are sought to when a source is next prepared.
 */
package jp.zalvilio.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileInputStream;

public class VideoPlayer {
    // 状態値
    private static final int STATE_STOPPED = 4112;
    private static final int STATE_PREPARED = 4113;
    private static final int STATE_PLAYING = 4114;
    private static final int STATE_PAUSED = 4115;
    private static final int STATE_RESET = 4116;

    /**
     * INDEX_UNSET in resumeWindow means no saved resume point; prepareSource checks only
     * resumeWindow, not resumePosition.
     */
    private static final int INDEX_UNSET = -1;
    private static final long TIME_UNSET = -9223372036854775807L;
    // 対応しているメディア種別
    private static final int TYPE_OTHER = 3;

    private final String TAG = "ExoPlayer";

    private Context context;

    // ExoPlayer (API16以降)
    private SimpleExoPlayerView playerView;
    /**
     * Fixed by the constructor; every public method branches on it to pick the back end for this
     * object's lifetime.
     */
    private boolean useExoPlayer = false;
    private SimpleExoPlayer player;
    /**
     * This field is static: it holds the looping source most recently built by any VideoPlayer.
     */
    private static LoopingMediaSource loopingMediaSource;
    private DefaultTrackSelector trackSelector;
    /**
     * Written by saveResumePosition and cleared by resetResumePosition; used by prepareSource to
     * seek before preparing.
     */
    private int resumeWindow;
    private long resumePosition;
    private DataSource.Factory dataSourceFactory;
    /**
     * Created on the thread that calls initialize and passed to ExtractorMediaSource for its event
     * delivery.
     */
    private Handler handler;

    // For Media Player (API16未満)
    private MediaPlayer mediaPlayer;

    // 状態管理
    private int playbackState;
    /**
     * Last requested source settings, replayed by setPlayWhenReady when it reloads the source.
     */
    private String sourcePath;
    private boolean looping;
    private float volume;
    private boolean fromAssets;

    public VideoPlayer() {
        this(true);
    }
    /**
     * ExoPlayer is used only when asked for and the SDK is at least 16; for example
     * VideoPlayer(true) on API 15 falls back to MediaPlayer.
     */
    public VideoPlayer(boolean isUseExoPlayer) {
        if (isUseExoPlayer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            useExoPlayer = true;
        }
    }

    /**
     * Must run before setDataSource, which needs context for assets and, under ExoPlayer, the data
     * source factory built here; the player itself is created later.
     */
    public void initialize(final Context context,
                           ViewGroup viewGroup) {
        this.context = context;

        if (useExoPlayer) {
            setupPlayerView(viewGroup);
        }
    }

    /**
     * Creates the ExoPlayer only if none exists; does nothing on the MediaPlayer path.
     */
    public void onResume() {
        if (useExoPlayer) {
            createPlayer();
        }
    }

    /**
     * releasePlayer saves the resume point before freeing ExoPlayer, so a later prepare can seek
     * back to it.
     */
    public void release() {
        releasePlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Stops any current source, records the new settings, then opens and prepares the source
     * without starting it. Every exception, including an unsupported type from buildMediaSource,
     * is caught and only printed.
     */
    public void setDataSource(String path, boolean looping, float volume, boolean fromAssets) {
        try {
            if (useExoPlayer) {
                if (player != null) {
                    // 操作回避
                    if (playbackState != STATE_RESET) {
                        // 停止済み以外は停止処理が必要
                        if (playbackState != STATE_PAUSED) {
                            // The resume point is kept only when paused, so a paused video
                            // reloaded by setPlayWhenReady continues where it stopped; from any
                            // other state it restarts at the beginning.
                            resetResumePosition();
                        }
                        // The same ExoPlayer instance is reused for the new source.
                        player.stop();
                    }

                    // クリア状態
                    sourcePath = null;
                    this.looping = false;
                    this.volume = 0.0f;
                }
                // player is null when onResume has not run yet or after release.
                if (player == null) {
                    createPlayer();
                }
            } else {
                if (mediaPlayer != null) {
                    // 操作回避
                    if (playbackState != STATE_RESET) {
                        // 停止済み以外は停止処理が必要
                        mediaPlayer.stop();
                        // reset returns MediaPlayer to its idle state so setDataSource can be
                        // called again on the same instance.
                        mediaPlayer.reset();
                    }
                    // クリア状態
                    sourcePath = null;
                    this.looping = false;
                    this.volume = 0.0f;
                }

                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
            }

            // 状態維持
            playbackState = STATE_PREPARED;
            // Recorded before the source is opened, so these values stay set even if opening
            // throws below.
            sourcePath = path;
            this.looping = looping;
            this.volume = volume;
            this.fromAssets = fromAssets;

            if (useExoPlayer) {
                MediaSource mediaSource;

                if (fromAssets) {
                    context.getAssets();
                    mediaSource = buildMediaSource(Uri.parse("asset:///" + path), null);
                } else {
                    mediaSource = buildMediaSource(Uri.fromFile(new File(path)), null);
                }

                // prepareSource leaves playWhenReady false; playback begins only through play or
                // setPlayWhenReady.
                prepareSource(mediaSource, looping);
                player.setVolume(volume);
            } else {
                if (fromAssets) {
                    // Offset and length are passed because an asset lives inside the APK file
                    // rather than in its own file.
                    AssetFileDescriptor afd = context.getAssets().openFd(path);
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(),
                            afd.getLength());
                    afd.close();
                } else {
                    File file = new File(path);
                    FileInputStream inputStream = new FileInputStream(path);
                    mediaPlayer.setDataSource(inputStream.getFD(), 0, file.length());
                    inputStream.close();
                }

                // Synchronous prepare: blocks until the media is ready, so play can call start
                // right after.
                mediaPlayer.prepare();
                mediaPlayer.setLooping(looping);
                mediaPlayer.setVolume(volume, volume);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ExoPlayer is only paused and keeps its source, while MediaPlayer is released and nulled, so
     * the next setDataSource creates a fresh one.
     */
    public void stop() {
        if (useExoPlayer) {
            if (player != null) {
                saveResumePosition();
                player.setPlayWhenReady(false);
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }

        // 状態維持
        playbackState = STATE_STOPPED;
    }

    /**
     * Returns milliseconds only in the PLAYING state and 0 otherwise; ExoPlayer's long position is
     * cast to int.
     */
    public int getCurrentPosition() {
        int position = 0;

        if (useExoPlayer) {
            if (player != null) {
                if (playbackState == STATE_PLAYING) {
                    position = (int) player.getCurrentPosition();
                }
            }
        } else {
            if (mediaPlayer != null) {
                if (playbackState == STATE_PLAYING) {
                    position = mediaPlayer.getCurrentPosition();
                }
            }
        }
        return position;
    }

    /**
     * Under ExoPlayer, true whenever a player exists; under MediaPlayer, the isPlaying value read
     * right after start.
     */
    public boolean play() {
        boolean result = true;
        if (useExoPlayer) {
            if (player != null) {
                player.setPlayWhenReady(true);
                playbackState = STATE_PLAYING;
            } else {
                result = false;
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                result = mediaPlayer.isPlaying();
                playbackState = STATE_PLAYING;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns false when it actually stopped a playing or paused video, and true when there was
     * nothing to reset.
     */
    public boolean reset() {
        boolean result = false;
        if (playbackState == STATE_PLAYING
                || playbackState == STATE_PAUSED) {
            // 再生中の場合
            if (useExoPlayer) {
                if (player != null) {
                    saveResumePosition();
                    player.setPlayWhenReady(false);
                }
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    // MediaPlayer is idle after this, so setDataSource must run before it can play
                    // again.
                    mediaPlayer.reset();
                }
            }

            playbackState = STATE_RESET;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Acts only in the PLAYING state; ExoPlayer saves its position first so a reload can resume
     * from it.
     */
    public void pause() {
        if (playbackState == STATE_PLAYING) {
            if (useExoPlayer) {
                if (player != null) {
                    saveResumePosition();
                    player.setPlayWhenReady(false);
                }
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
            playbackState = STATE_PAUSED;
        }
    }

    /**
     * Acts only from PAUSED or PREPARED. Under ExoPlayer it always reloads the remembered source
     * through setDataSource, which sets the state to PREPARED, then applies playWhenReady and
     * overwrites the state. From PAUSED the saved position survives the reload.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playbackState == STATE_PAUSED || playbackState == STATE_PREPARED) {
            if (playWhenReady) {
                // pause中の場合
                if (useExoPlayer) {
                    // Both SDK branches create the player if missing, reload the source and start
                    // it.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        if (player != null) {
                            setDataSource(sourcePath, looping, volume, fromAssets);
                            player.setPlayWhenReady(true);
                            playbackState = STATE_PLAYING;
                        } else {
                            // 再接続
                            createPlayer();
                            setDataSource(sourcePath, looping, volume, fromAssets);
                            player.setPlayWhenReady(true);
                            playbackState = STATE_PLAYING;
                        }
                    } else {
                        if (player == null) {
                            // 再接続
                            createPlayer();
                            setDataSource(sourcePath, looping, volume, fromAssets);
                            player.setPlayWhenReady(true);
                            playbackState = STATE_PLAYING;
                        } else {
                            // 既に接続済みの場合
                            setDataSource(sourcePath, looping, volume, fromAssets);
                            player.setPlayWhenReady(true);
                            playbackState = STATE_PLAYING;
                        }
                    }
                } else {
                    // まだRead状態
                    if (mediaPlayer == null) {
                        // The reload leaves MediaPlayer prepared but not started, and the state is
                        // forced back to PAUSED so the next call with true starts it.
                        setDataSource(sourcePath, looping, volume, fromAssets);
                        playbackState = STATE_PAUSED;
                    } else {
                        // 再開
                        mediaPlayer.start();
                        playbackState = STATE_PLAYING;
                    }
                }
            } else {
                // playing->pause
                if (useExoPlayer) {
                    // The source is reloaded but left paused; afterwards the state is PAUSED, so a
                    // later call with true reloads again and resumes.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        if (player == null) {
                            // 再接続
                            createPlayer();
                        }
                        setDataSource(sourcePath, looping, volume, fromAssets);
                        player.setPlayWhenReady(false);
                    } else {
                        // pause中の場合
                        if (player == null) {
                            // 再接続
                            createPlayer();
                        }
                        setDataSource(sourcePath, looping, volume, fromAssets);
                        player.setPlayWhenReady(false);
                    }
                } else {
                    if (mediaPlayer == null) {
                        setDataSource(sourcePath, looping, volume, fromAssets);
                    }
                }
                playbackState = STATE_PAUSED;
            }
        }
    }

    /**
     * Under ExoPlayer this is the playWhenReady flag, which stays true while buffering or after an
     * error restart.
     */
    public boolean isPlaying() {
        if (useExoPlayer) {
            if (player != null) {
                return player.getPlayWhenReady();
            }
            return false;
        }
        return (mediaPlayer != null && playbackState == STATE_PLAYING);
    }

    /**
     * The value is stored only when a player exists, so a volume set before setDataSource is not
     * remembered.
     */
    public void setVolume(float v) {
        if (useExoPlayer) {
            if (player != null) {
                player.setVolume(v);
                volume = v;
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(v, v);
                volume = v;
            }
        }
    }

    public boolean hasPlayer() {
        if (useExoPlayer) {
            return player != null;
        } else {
            return mediaPlayer != null;
        }
    }

    /**
     * Clears the resume point and builds the data source factory and Handler; Handler() needs a
     * Looper on the calling thread. The view goes in at index 0, so it draws beneath the
     * container's other children.
     */
    private void setupPlayerView(ViewGroup viewGroup) {
        resetResumePosition();
        dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "AudioPlayer"));
        handler = new Handler();

        playerView = new SimpleExoPlayerView(context);
        playerView.setUseController(false);
        addPlayerView(viewGroup);
    }

    private void addPlayerView(ViewGroup viewGroup) {
        viewGroup.addView(playerView, 0);
    }

    /**
     * No-op when a player exists; depends on playerView from setupPlayerView, so initialize must
     * have run with ExoPlayer enabled.
     */
    private void createPlayer() {
        boolean needNewPlayer = (player == null);
        if (!needNewPlayer) {
            return;
        }

        AdaptiveTrackSelection.Factory trackSelectorFactory = new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
        trackSelector = new DefaultTrackSelector(trackSelectorFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
        playerView.setPlayer(player);
    }

    /**
     * Saves the position first so the next prepareSource seeks back to it.
     */
    private void releasePlayer() {
        if (player == null) {
            return;
        }

        saveResumePosition();
        player.release();
        player = null;
        trackSelector = null;
    }

    /**
     * Requires a non-null player; every caller checks for one first.
     */
    private void saveResumePosition() {
        resumeWindow = player.getCurrentWindowIndex();
        resumePosition = player.getCurrentPosition();
    }


    private void resetResumePosition() {
        resumeWindow = INDEX_UNSET;
        resumePosition = TIME_UNSET;
    }

    /**
     * With looping, the source is wrapped so it repeats without end, and the wrapper is also
     * stored in the static field. It then registers an error listener and prepares paused.
     */
    private void prepareSource(MediaSource mediaSource, boolean enableLooping) {
        // 自動リピート
        if (enableLooping) {
            loopingMediaSource = new LoopingMediaSource(mediaSource);
            mediaSource = loopingMediaSource;
        }
        // The error listener below prepares this player's own source again.
        final MediaSource preparedSource = mediaSource;
        // エラー発生した場合
        player.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onPositionDiscontinuity() {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // On any playback error, restarts the same source from scratch and starts playing,
                // whatever the previous play state was.
                player.stop();
                player.prepare(preparedSource);
                player.setPlayWhenReady(true);
            }

        });

        // Seeking before prepare makes playback begin at the saved window and position.
        boolean haveResumePosition = resumeWindow != INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        player.prepare(mediaSource);
        player.setPlayWhenReady(false);
    }

    /**
     * With no extension, the type is inferred from the URI. Any inferred type other than
     * TYPE_OTHER throws IllegalStateException, which setDataSource catches.
     */
    private MediaSource buildMediaSource(Uri uri, String extension) {
        int type = TextUtils.isEmpty(extension) ? Util.inferContentType(uri)
                : Util.inferContentType("." + extension);
        if (type != TYPE_OTHER) {
            throw new IllegalStateException("Unsupported type: " + type);
        }
        return new ExtractorMediaSource(uri, dataSourceFactory,
                new DefaultExtractorsFactory(), handler, null);
    }

}
