/*
 * Tests VideoPlayer on both of its paths against Robolectric's ShadowMediaPlayer. Every source
 * reports a 10 s duration, so a 64-byte file of zeros is enough to play. play(ms) advances the
 * main looper's clock, which moves playback position. Position checks allow 100 ms of slack. Each
 * test builds a player with initialize and setDataSource; the ExoPlayer path adds a
 * SimpleExoPlayerView as the content root's first child.
 */
package jp.zalvilio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** J10 playback of a 10 s file, on the ExoPlayer path and the MediaPlayer path. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private Activity activity;
    private ViewGroup root;
    private String path;

    @Before
    public void setUp() throws Exception {
        // MediaInfo(10000, 0) gives a 10000 ms duration and no preparation delay, for every data
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = activity.findViewById(android.R.id.content);
        File file = new File(activity.getFilesDir(), "intro.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are never decoded; only the path is passed on.
            out.write(new byte[64]);
        }
        path = file.getPath();
    }

    private static void play(long millis) {
        // idleFor advances the looper's clock by millis and runs what falls due, which is how
        // playback time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private VideoPlayer prepared(boolean useExoPlayer, boolean looping) {
        VideoPlayer player = new VideoPlayer(useExoPlayer);
        player.initialize(activity, root);
        // Volume 0.5 is checked through the shadow on the MediaPlayer path.
        player.setDataSource(path, looping, 0.5f, false);
        return player;
    }

    @Test
    public void exoPlayerPathPlaysPausesAndResumesWhereItStopped() {
        VideoPlayer player = prepared(true, false);
        assertTrue(root.getChildAt(0) instanceof SimpleExoPlayerView);
        assertTrue(player.play());
        play(2000);
        assertEquals(2000, player.getCurrentPosition(), 100);
        player.pause();
        assertFalse(player.isPlaying());
        // On this path the position reads 0 while paused, yet playback resumes at 2000, so 1000 ms
        // later it reads 3000.
        assertEquals(0, player.getCurrentPosition());
        player.setPlayWhenReady(true);
        assertTrue(player.isPlaying());
        play(1000);
        assertEquals(3000, player.getCurrentPosition(), 100);
        player.stop();
        assertFalse(player.isPlaying());
        // stop() keeps the player on the ExoPlayer path, whereas the MediaPlayer path below
        // releases it.
        assertTrue(player.hasPlayer());
    }

    @Test
    public void mediaPlayerPathPlaysPausesAndStops() {
        VideoPlayer player = prepared(false, false);
        // The private field is read so the volume can be checked on the MediaPlayer itself: 0.5
        // from setDataSource, then 0.25.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        player.setVolume(0.25f);
        assertEquals(0.25f, shadowOf(mediaPlayer).getRightVolume(), 0f);
        assertTrue(player.play());
        play(1500);
        assertEquals(1500, player.getCurrentPosition(), 100);
        player.pause();
        assertFalse(player.isPlaying());
        player.setPlayWhenReady(true);
        assertTrue(player.isPlaying());
        play(500);
        assertEquals(2000, player.getCurrentPosition(), 100);
        player.stop();
        assertFalse(player.hasPlayer());
        assertFalse(player.isPlaying());
    }

    @Test
    public void setPlayWhenReadyFromPreparedAndReset() {
        for (boolean useExoPlayer : new boolean[] {true, false}) {
            VideoPlayer player = prepared(useExoPlayer, false);
            // On a prepared player that is not playing, reset() returns true. After playback
            // starts it returns false and stops playback.
            assertTrue(player.reset()); // nothing playing: nothing to do
            player.setPlayWhenReady(false);
            assertFalse(player.isPlaying());
            player.setPlayWhenReady(true);
            assertTrue(player.isPlaying());
            assertFalse(player.reset());
            assertFalse(player.isPlaying());
            player.release();
            assertFalse(player.hasPlayer());
        }
    }

    @Test
    public void loopingKeepsPlayingPastTheEnd() {
        for (boolean useExoPlayer : new boolean[] {true, false}) {
            VideoPlayer player = prepared(useExoPlayer, true);
            player.play();
            // 12000 ms on a 10000 ms looping clip wraps around to position 2000.
            play(12000);
            assertTrue(player.isPlaying());
            assertEquals(2000, player.getCurrentPosition(), 100);
        }
    }

    @Test
    public void anErrorPreparesThePlayersOwnClipAgain() {
        String loopPath = path.replace("intro", "loop");
        DataSource loop = DataSource.toDataSource(Uri.fromFile(new File(loopPath)).toString());
        // The loop file lasts 4000 ms and every other source 10000 ms. A second player is prepared
        // with the loop first, so recovery from the error must pick this player's own clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(loop) ? 4000 : 10000, 0));
        VideoPlayer other = new VideoPlayer(true);
        other.initialize(activity, root);
        other.setDataSource(loopPath, true, 1f, false);
        VideoPlayer player = prepared(true, false);
        player.play();
        SimpleExoPlayer exo = ReflectionHelpers.getField(player, "player");
        // The SimpleExoPlayer used here holds a MediaPlayer field, whose error listener the test
        // fires directly.
        MediaPlayer failing = ReflectionHelpers.getField(exo, "mediaPlayer");
        shadowOf(failing).invokeErrorListener(1, 0);
        play(6000);
        assertTrue(player.isPlaying());
        // A 4 s loop would read 2000 after 6000 ms; 6000 shows the 10 s clip was prepared again.
        assertEquals(6000, player.getCurrentPosition(), 100); // its own 10 s clip, not the other's 4 s loop
    }

    @Test
    public void unsupportedStreamIsRefused() {
        VideoPlayer player = new VideoPlayer(true);
        player.initialize(activity, root);
        // An .m3u8 path is not played: after 1000 ms the position is still 0.
        player.setDataSource(path.replace(".mp4", ".m3u8"), false, 1f, false);
        player.play();
        play(1000);
        assertEquals(0, player.getCurrentPosition());
    }
}
