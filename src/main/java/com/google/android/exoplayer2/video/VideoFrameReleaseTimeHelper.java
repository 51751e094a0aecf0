package com.google.android.exoplayer2.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Choreographer;
import android.view.WindowManager;

/**
 * <p>
 * Helper class to adjust video frame release times for a suitable display refresh rate.
 */
@TargetApi(16)
public final class VideoFrameReleaseTimeHelper {

    // The number of subsequent frames to account for when determining if their release time is sufficiently consistent to enable remapping.
    private static final int MIN_FRAMES_FOR_ADJUSTMENT = 6;

    // The maximum amount of time that a frame can deviate from the corresponding vsync (vertical synchronization) time. If two frame offsets are less than this apart they will be considered consistent with one another.
    // 帧和相应的垂直同步垂直同步时间最大的偏移时间
    // 如果两帧相隔的时间低于此值，将被视为与彼此保持一致
    private static final long MAX_ALLOWED_DRIFT_NS = 20000000L;

    private static final String THREAD_NAME_HANDLER = "ChoreographerOwner:Handler";

    // 是否启用垂直同步
    private final boolean vsyncEnabled;
    // 垂直同步的持续时间，纳秒ns
    private final long vsyncDurationNs;
    // 垂直同步的偏移时间(刷新时间*80%)
    private final long vsyncOffsetNs;

    /**
     * In case vsyncEnabled=true
     * 定制垂直同步采样器
     */
    private final ChoreographerOwner vsyncSampler;


    // 上一帧调整后的帧时间
    private long lastFrameReleaseTimeNs;
    // 上一帧的显示时间戳(微秒)
    private long lastSampleTimeUs;
    // 调整后的最后一帧放帧的时间
    private long adjustedLastFrameTimeNs;

    // 是否已有同步帧
    private boolean haveSync;
    // 同步帧未调整的放帧时间
    private long syncUnadjustedReleaseTimeNs;
    // 同步帧的显示时间(纳秒)
    private long syncFramePresentationTimeNs;
    // 自同步帧以来经过的帧数
    private long frameCount;

    public VideoFrameReleaseTimeHelper() {
        // Without a Context there is no vsync sampler, so release times are smoothed but never
        // snapped to a vsync.
        this(-1.0, /* vsyncEnabled= */false);
    }

    /**
     * @param context A context
     */
    public VideoFrameReleaseTimeHelper(Context context) {
        this(getDefaultDisplayRefreshRate(context), /* vsyncEnabled= */true);
    }

    private VideoFrameReleaseTimeHelper(double defaultDisplayRefreshRate, boolean vsyncEnabled) {
        this.vsyncEnabled = vsyncEnabled;
        if (vsyncEnabled) {
            vsyncSampler = ChoreographerOwner.getInstance();
            // At 60 Hz: 1,000,000,000 / 60 = 16,666,666 ns per vsync. The offset is 16,666,666 *
            // 80 / 100 = 13,333,332 ns.
            vsyncDurationNs = (long) (1000000000d / defaultDisplayRefreshRate);
            vsyncOffsetNs = vsyncDurationNs * 80 / 100;
        } else {
            vsyncSampler = null;
            vsyncDurationNs = -1;
            vsyncOffsetNs = -1;
        }
    }

    /**
     * Clearing haveSync makes the next frame passed in become the new sync frame.
     */
    public void enable() {
        haveSync = false;
        if (vsyncEnabled) {
            vsyncSampler.subscribe();
        }
    }

    public void disable() {
        if (vsyncEnabled) {
            vsyncSampler.unsubscribe();
        }
    }

    // 垂直帧时间调整至最接近的Vsync（垂直同步）
    public long adjustReleaseTime(long framePresentationTimeUs, long unadjustedReleaseTimeNs) {
        // Input timestamps are microseconds; all internal arithmetic is in nanoseconds.
        long framePresentationTimeNs = framePresentationTimeUs * 1000;

        // Until we know better, the adjustment will be a no-op.
        long adjustedFrameTimeNs = framePresentationTimeNs;
        long adjustedReleaseTimeNs = unadjustedReleaseTimeNs;

        // 帧和相应的同步帧在MAX_ALLOWED_DRIFT_NS一致则可以全部调整
        if (haveSync) {
            // We have a frame that defines a sync. 定义一个同步的帧

            // Can we use this frame to synchronize?
            if (framePresentationTimeUs != lastSampleTimeUs) {
                // We have a new frame.
                frameCount++;
                // A repeated presentation time is not counted as a new frame and does not move the
                // base forward. Only a new timestamp advances it.
                adjustedLastFrameTimeNs = lastFrameReleaseTimeNs;
            }

            // Fewer than 6 frames since the sync frame gives no smoothing, only the drift check.
            // For example, frames every 33,333,333 ns give an average of 200,000,000 / 6 =
            // 33,333,333 ns at frameCount 6. That average is added to the previous adjusted frame
            // time.
            if (frameCount >= MIN_FRAMES_FOR_ADJUSTMENT) {
                // frameCount frames have passed since we set the current sync frame. Use them to calculate the estimated frame time for the current frame.
                // 当前帧的预估时间
                long candidateAdjustedFrameTimeNs = adjustedLastFrameTimeNs
                        + (framePresentationTimeNs - syncFramePresentationTimeNs) / frameCount;
                // 该偏差足以证明不同步吗
                if (isDriftTooLarge(candidateAdjustedFrameTimeNs, unadjustedReleaseTimeNs)) {
                    // The estimate strayed more than 20 ms from the caller's clock, so this frame
                    // becomes the new sync frame below.
                    haveSync = false;
                } else {
                    adjustedFrameTimeNs = candidateAdjustedFrameTimeNs;
                    // The release time moves by the same amount the adjusted frame time moved
                    // since the sync frame.
                    adjustedReleaseTimeNs = syncUnadjustedReleaseTimeNs
                            + (adjustedFrameTimeNs - syncFramePresentationTimeNs);
                }
            } else {
                // 该偏差足以证明不同步吗
                // Check in case the frame arrived too late or early.
                if (isDriftTooLarge(framePresentationTimeNs, unadjustedReleaseTimeNs)) {
                    haveSync = false;
                }
            }
        }

        // If we need to sync then do so.
        if (!haveSync) {
            // A freshly chosen sync frame is returned unadjusted, because adjustedFrameTimeNs and
            // adjustedReleaseTimeNs still hold the input values.
            syncFramePresentationTimeNs = framePresentationTimeNs;
            syncUnadjustedReleaseTimeNs = unadjustedReleaseTimeNs;
            frameCount = 0;
            haveSync = true;
            onSyncFrameChanged();
        }

        // Record the frame details.
        lastSampleTimeUs = framePresentationTimeUs;
        // This stores the adjusted frame time, not the release time. It is the base that becomes
        // adjustedLastFrameTimeNs on the next new frame.
        lastFrameReleaseTimeNs = adjustedFrameTimeNs;

        // A sampled time of 0 means no vsync has been sampled yet, or the last subscriber left. If
        // a sample exists, the release is snapped to the nearest vsync and moved 80% of a vsync
        // period earlier.
        if (vsyncSampler == null || vsyncSampler.sampledFrameTimeNs == 0) {
            // 没有垂直同步采样时直接返回调整后的放帧时间
            return adjustedReleaseTimeNs;
        }
        // 通过定制同步采样器来调整渲染时间
        return closestVsync(
                adjustedReleaseTimeNs,
                /* sampledVsyncTimeNs= */ vsyncSampler.sampledFrameTimeNs,
                vsyncDurationNs) - vsyncOffsetNs;
    }

    /**
     * Called every time a new sync frame is chosen, including the first frame after enable().
     */
    protected void onSyncFrameChanged() {
    }


    /**
     * 帧时间与放帧时间相对同步帧的偏差是否超过 MAX_ALLOWED_DRIFT_NS
     */
    private boolean isDriftTooLarge(long frameTimeNs, long releaseTimeNs) {
        // Both clocks are measured from the sync frame. For example, 100 ms of frame time against
        // 125 ms of release time is 25 ms of drift, which exceeds the 20 ms limit.
        long elapsedFrameTimeNs = frameTimeNs - syncFramePresentationTimeNs;
        long elapsedReleaseTimeNs = releaseTimeNs - syncUnadjustedReleaseTimeNs;
        // Check for drift >20 milliseconds
        return Math.abs(elapsedReleaseTimeNs - elapsedFrameTimeNs) > MAX_ALLOWED_DRIFT_NS;
    }

    /**
     * @param frameTimeNs  调整偏差后的帧时间
     * @param vsyncTimeNs  采样到的垂直同步时间
     * @param vsyncDurationNs 垂直同步周期
     * @return 最接近的垂直同步时间
     */
    private static long closestVsync(long frameTimeNs, long vsyncTimeNs, long vsyncDurationNs) {
        // Integer division truncates toward zero, so the snap can land on either side of
        // frameTimeNs. For example, with vsync 1,000 and period 100, a frame at 1,180 snaps to
        // 1,100, and a frame at 950 snaps to 1,000.
        long snappedTimeNs = vsyncTimeNs + (frameTimeNs - vsyncTimeNs) / vsyncDurationNs * vsyncDurationNs;
        long lowerVsyncTimeNs;
        long upperVsyncTimeNs;
        if (frameTimeNs <= snappedTimeNs) {
            lowerVsyncTimeNs = snappedTimeNs - vsyncDurationNs;
            upperVsyncTimeNs = snappedTimeNs;
        } else {
            lowerVsyncTimeNs = snappedTimeNs;
            upperVsyncTimeNs = snappedTimeNs + vsyncDurationNs;
        }
        // 距离相等时取较早的垂直同步时间
        long upperVsyncTimeOffsetNs = upperVsyncTimeNs - frameTimeNs;
        long lowerVsyncTimeOffsetNs = frameTimeNs - lowerVsyncTimeNs;

        return upperVsyncTimeOffsetNs < lowerVsyncTimeOffsetNs ? upperVsyncTimeNs : lowerVsyncTimeNs;
    }

    /**
     * 默认显示器的刷新率
     */
    private static float getDefaultDisplayRefreshRate(Context context) {
        // This is the default display's refresh rate in frames per second. It is read once, at
        // construction.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRefreshRate();
    }

    /**
     * 在独立的线程上通过 Choreographer 采样垂直同步时间
     */
    private static final class ChoreographerOwner implements Handler.Callback, Choreographer.FrameCallback {

        private static final int CREATE_CHOREOGRAPHER = 0;
        private static final int MSG_SUBSCRIBE = 1;
        private static final int MSG_UNSUBSCRIBE = 2;
        /**
         * This is a single instance shared by every helper. Its thread starts when the class is
         * first used.
         */
        private static final ChoreographerOwner INSTANCE = new ChoreographerOwner();

        public static ChoreographerOwner getInstance() {
            return INSTANCE;
        }


        private final HandlerThread handlerThread;
        private final Handler handler;
        private Choreographer choreographer;
        /**
         * This field is written on the handler thread and read from the caller's thread in
         * adjustReleaseTime, hence volatile.
         */
        public volatile long sampledFrameTimeNs; // 最近一次采样的帧时间(纳秒)，0 表示没有采样
        /**
         * subscriberCount is only changed on the handler thread, so it needs no locking.
         */
        private int subscriberCount; // 订阅者数量

        private ChoreographerOwner() {
            handlerThread = new HandlerThread(THREAD_NAME_HANDLER);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
            // Choreographer.getInstance() needs a Looper thread, so it runs as a message on the
            // handler thread. Queued first, it runs before any subscribe message.
            handler.sendEmptyMessage(CREATE_CHOREOGRAPHER);
        }


        public void subscribe() {
            handler.sendEmptyMessage(MSG_SUBSCRIBE);
        }

        public void unsubscribe() {
            handler.sendEmptyMessage(MSG_UNSUBSCRIBE);
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            sampledFrameTimeNs = frameTimeNanos;
            // Re-posting with a 500 ms delay samples vsync about twice a second instead of on
            // every frame.
            choreographer.postFrameCallbackDelayed(this, 500L);
        }

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case CREATE_CHOREOGRAPHER:
                    initializeChoreographer();
                    return true;
                case MSG_SUBSCRIBE:
                    onSubscribe();
                    return true;
                case MSG_UNSUBSCRIBE:
                    onUnsubscribe();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * 获取一个针对当前线程的由系统维护的Choreographer实例
         */
        private void initializeChoreographer() {
            choreographer = Choreographer.getInstance();
        }

        // 第一个订阅者开始接收帧回调
        private void onSubscribe() {
            subscriberCount++;
            if (subscriberCount == 1) {
                choreographer.postFrameCallback(this);
            }
        }

        private void onUnsubscribe() {
            subscriberCount--;
            // The last unsubscribe stops the callbacks and zeroes the sample, so adjustReleaseTime
            // stops snapping.
            if (subscriberCount == 0) {
                // 取消注册的实例
                choreographer.removeFrameCallback(this);
                sampledFrameTimeNs = 0;
            }
        }
    }
}
