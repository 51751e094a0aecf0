/*
 * Checks VideoFrameReleaseTimeHelper.adjustReleaseTime in two setups. Without a context it returns
 * the first six times unchanged, then times on a steady cadence that hides the jitter, and gives
 * up the cadence after a jump. Built with the application context, it learns the vsync period from
 * the main looper and moves release times onto it.
 */
package com.google.android.exoplayer2.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J12 release times: smoothed after six frames, re-synced after a jump, snapped to vsync. */
@RunWith(RobolectricTestRunner.class)
public class VideoFrameReleaseTimeHelperTest {
    private static final long FRAME_US = 33333;
    private static final long START_NS = 1_000_000_000L;

    @Test
    public void smoothsJitterAfterSixFramesAndResyncsOnAJump() {
        VideoFrameReleaseTimeHelper helper = new VideoFrameReleaseTimeHelper();
        helper.enable();
        for (int frame = 0; frame < 10; frame++) {
            // Jitter alternates +2 ms and -2 ms. From frame 6 on, the expected time is the cadence
            // anchored on frame 0's +2 ms. For frame 7 that is 1235331000 ns, where the raw time
            // was 1231331000 ns.
            long jitterNs = frame % 2 == 0 ? 2_000_000 : -2_000_000;
            long releaseNs = START_NS + frame * FRAME_US * 1000 + jitterNs;
            long expected = frame < 6 ? releaseNs : START_NS + 2_000_000 + frame * FRAME_US * 1000;
            assertEquals("frame " + frame, expected, helper.adjustReleaseTime(frame * FRAME_US, releaseNs));
        }
        // 30 ms past the cadence is far enough off that the raw time comes back unchanged.
        long lateNs = START_NS + 10 * FRAME_US * 1000 + 30_000_000;
        assertEquals(lateNs, helper.adjustReleaseTime(10 * FRAME_US, lateNs));
    }

    @Test
    public void snapsToTheSampledVsync() throws Exception {
        VideoFrameReleaseTimeHelper helper = new VideoFrameReleaseTimeHelper(RuntimeEnvironment.getApplication());
        helper.enable();
        long vsyncNs = 1_000_000_000L / 60;
        long releaseNs = 5_000_000_000L;
        long adjusted = releaseNs;
        // Up to 50 tries: idle the looper 100 ms so vsync samples arrive, wait 20 ms of real time,
        // step one 33.333 ms frame on, and stop once the result differs from the input.
        for (int wait = 0; wait < 50 && adjusted == releaseNs; wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // vsyncs come with time
            Thread.sleep(20);
            releaseNs += 33_333_000;
            adjusted = helper.adjustReleaseTime(releaseNs / 1000, releaseNs);
        }
        assertNotEquals(releaseNs, adjusted);
        // The nearest vsync, moved 80% of a period earlier.
        assertTrue(Math.abs(adjusted + vsyncNs * 80 / 100 - releaseNs) <= vsyncNs / 2);
    }
}
