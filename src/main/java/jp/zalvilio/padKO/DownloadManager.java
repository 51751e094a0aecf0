/*
 * Runs a scheduler thread over a fixed array of download slots. allocateSlots creates the slots,
 * enqueue fills the first free one, and workLoop repeatedly takes a task from takeNextTask and
 * starts a DownloadWorker for it, keeping at most 4 downloads active. Each pass also calls
 * sampleProgress, which recomputes the per-mille of bytes left and a ring of remaining-time
 * estimates. Task flags, slots and counters are shared with the workers, and both sides guard them
 * by locking this manager instance. With no slots for more than 600 seconds, the loop ends and
 * running turns false.
 */
package jp.zalvilio.padKO;

class DownloadManager extends Thread {
    /**
     * Workers raise this on entering download and lower it on leaving, under the manager lock;
     * workLoop reads it to cap concurrent downloads at 4.
     */
    int activeCount;
    AppDelegate delegate;
    DownloadTask[] slots;
    int slotCount;
    /**
     * Ring of up to 8 remaining-time estimates in seconds, written by sampleProgress and averaged
     * by getAverageSecondsLeft.
     */
    float remainingTimeSamples[];
    int percentLeft;
    boolean running;
    int retryCount;
    int bytesDone;
    int pendingCount;
    int sampleIndex;
    int sampleCount;
    double startTime;
    double lastSampleTime;
    /**
     * Share of total bytes not yet done, from 0 to 1000; getPercentLeft and getFractionLeft derive
     * their values from it.
     */
    int permilleLeft;
    double lastTickTime;

    DownloadManager(AppDelegate app) {
        this.delegate = app;
        this.running = false;
    }

    public void run() {
        workLoop();
    }

    public void workLoop() {
        this.activeCount = 0;
        this.percentLeft = 0;
        this.slotCount = 0;
        this.slots = null;
        this.remainingTimeSamples = null;
        this.running = true;
        // Starts the idle clock. Each pass that has slots refreshes it, so the loop ends only
        // after 600 seconds in a row without slots.
        this.lastTickTime = nowSeconds();
        while (true) {
            try {
                if (this.slotCount > 0) {
                    if (this.activeCount < 4) {
                        DownloadTask task = takeNextTask();
                        if (task != null) {
                            // The flag is cleared under the lock before relaunching, so a failure
                            // in the new attempt can set it again.
                            if (task.retryPending) {
                                synchronized (this) {
                                    task.retryPending = false;
                                }
                                // nowSeconds gives whole seconds, so a difference below 1.0 means
                                // the last attempt began in the same second, e.g. 500 and 500. In
                                // that case the retry waits 3 seconds before starting.
                                if (task.lastAttemptTime > 0.0d && nowSeconds() - task.lastAttemptTime < 1.0d) {
                                    Thread.sleep(3000);
                                }
                            }
                            // activeCount rises only when the new worker thread reaches download,
                            // so the 50 ms pause gives it time to count itself before the limit of
                            // 4 is checked again.
                            new DownloadWorker(this).setTask(task).start();
                            Thread.sleep(50);
                        }
                    } else {
                        Thread.sleep(50);
                    }
                    // sampleProgress returns 0 to 1000 (per-mille still to download); this rounds it
                    // to 0 to 100, so 745 gives 75.
                    this.percentLeft = (int) ((sampleProgress() / 10.0f) + 0.5f);
                    this.lastTickTime = nowSeconds();
                } else {
                    Thread.sleep(250);
                    if (nowSeconds() - this.lastTickTime > 600.0d) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Exceptions, including an interrupted sleep, are printed and the loop keeps
                // running.
                e.printStackTrace();
            }
        }
        this.running = false;
    }

    public void onWorkStart() {
    }

    public void onWorkEnd() {
    }

    /**
     * Replaces any previous slots and resets progress. permilleLeft of 1000 means nothing is done
     * yet. sampleIndex of -1 makes the first sample restart the ring.
     */
    public void allocateSlots(int count) {
        try {
            synchronized (this) {
                if (this.slots != null) {
                    releaseSlots();
                }
                // Runs under the same lock that enqueue, takeNextTask and sampleProgress use, so
                // none of them sees a half-built array.
                this.slotCount = count;
                this.slots = new DownloadTask[this.slotCount];
                this.startTime = nowSeconds();
                this.lastSampleTime = this.startTime;
                this.sampleIndex = -1;
                this.permilleLeft = 1000;
                this.pendingCount = 0;
                this.retryCount = 0;
                this.bytesDone = 0;
                // Eight entries, matching the ring size that sampleProgress wraps at and caps
                // sampleCount to.
                this.remainingTimeSamples = new float[8];
                for (int z = 0; z < 8; z++) {
                    this.remainingTimeSamples[z] = 0.0f;
                }
                for (int i = 0; i < this.slotCount; i++) {
                    // Every index gets a fresh task, so enqueue and takeNextTask can read the
                    // flags of each slot without null checks.
                    this.slots[i] = new DownloadTask();
                    this.slots[i].reset();
                }
            }
        } catch (Throwable th) {
        }
    }

    public void releaseSlots() {
        synchronized (this) {
            DownloadTask[] old = this.slots;
            this.slots = null;
            this.slotCount = 0;
            if (old != null) {
                for (int i = 0; i < this.slotCount; i++) {
                    old[i] = null;
                }
            }
        }
        System.gc();
    }

    /**
     * Claims the first slot whose active flag is false. When every slot is active, or no slots
     * exist, the request is dropped without notice and pendingCount is unchanged.
     */
    public void enqueue(int type, int priority, String url, String file, int delay, int size, int crc) {
        synchronized (this) {
            DownloadTask[] tasks = this.slots;
            if (tasks != null) {
                int i = 0;
                while (i < this.slotCount) {
                    if (tasks[i].active) {
                        i++;
                    } else {
                        tasks[i].active = true;
                        tasks[i].url = new String(url);
                        tasks[i].fileName = new String(file);
                        tasks[i].size = size;
                        tasks[i].crc = crc;
                        tasks[i].attempts = 0;
                        // Stored as minutes; the worker sets the saved file's time to minutes * 60
                        // seconds.
                        tasks[i].minutes = delay;
                        tasks[i].priority = priority;
                        tasks[i].kind = type;
                        tasks[i].failures = 0;
                        tasks[i].lastAttemptTime = 0.0d;
                        // Counts accepted requests; sampleProgress later overwrites it with the
                        // number still pending.
                        this.pendingCount++;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Claiming happens under the lock, so two workers never receive the same task. The worker
     * clears claimed after its attempt, which lets the task be picked again if it is not done.
     */
    public DownloadTask takeNextTask() {
        synchronized (this) {
            DownloadTask[] tasks = this.slots;
            if (tasks == null) {
                return null;
            }
            // Tasks that are not waiting for a retry come first.
            for (int i = 0; i < this.slotCount; i++) {
                if (tasks[i].active && !tasks[i].done && !tasks[i].retryPending && !tasks[i].claimed) {
                    tasks[i].claimed = true;
                    return tasks[i];
                }
            }
            // Second pass: a task waiting for a retry is taken only when no fresh task is
            // available.
            for (int i = 0; i < this.slotCount; i++) {
                if (tasks[i].active && !tasks[i].done && !tasks[i].claimed) {
                    tasks[i].claimed = true;
                    return tasks[i];
                }
            }
            return null;
        }
    }

    public float getAverageSecondsLeft() {
        // -1 signals that no estimate exists yet, for example before the first sample or right
        // after a sample with no measurable rate.
        if (this.sampleCount <= 0) {
            return -1.0f;
        }
        float total = 0.0f;
        for (int i = 0; i < this.sampleCount; i++) {
            total += this.remainingTimeSamples[i];
        }
        // Only the first sampleCount entries are filled, so the average ignores stale slots; once
        // 8 samples exist, the whole ring counts.
        return total / this.sampleCount;
    }

    public int getPercentLeft() {
        // Rounds to the nearest percent: 1000 gives 100 and 4 gives 0.
        return (int) ((this.permilleLeft / 10.0f) + 0.5f);
    }

    public float getFractionLeft() {
        return this.permilleLeft / 1000.0f;
    }

    public int getPendingCount() {
        return this.pendingCount;
    }

    /**
     * Finished tasks count their full size, and unfinished ones count size * progressFactor.
     * Example: sizes 600 (done) and 400 with a factor of 0.5 give doneTotal 800 of 1000, so 200
     * per-mille is left and pendingCount becomes 1.
     */
    public int sampleProgress() {
        int newPermilleLeft;
        synchronized (this) {
            DownloadTask[] tasks = this.slots;
            newPermilleLeft = 0;
            if (tasks == null) {
                this.pendingCount = 0;
                this.permilleLeft = 0;
            } else {
                long fileTotal = 0;
                long doneTotal = 0;
                int pending = 0;
                for (int i = 0; i < this.slotCount; i++) {
                    if (tasks[i].active) {
                        fileTotal += tasks[i].size;
                        if (tasks[i].done) {
                            doneTotal += tasks[i].size;
                        } else {
                            pending++;
                            // Adds this task's partial bytes. The sum is kept in a long so that
                            // many int sizes can add up without overflow.
                            doneTotal = (long) (doneTotal + tasks[i].size * tasks[i].progressFactor);
                        }
                    }
                }
                this.pendingCount = pending;
                if (fileTotal > 0) {
                    // When fileTotal is 0, for example when no slot is active, the value stays 0
                    // and no time sample is taken.
                    newPermilleLeft = 1000 - ((int) ((1000.0f * (((float) doneTotal) / ((float) fileTotal))) + 0.5f));
                    double elapsed = nowSeconds();
                    // A time estimate is taken at most once every half second.
                    if (elapsed - this.lastSampleTime > 0.5d) {
                        double sinceStart = (double) ((float) (elapsed - this.startTime));
                        this.lastSampleTime = elapsed;
                        // The rate is an average since allocateSlots. Example: 800 bytes after 20
                        // s gives 40 bytes/s, and the 200 bytes left give 10 s.
                        float bytesPerSec = ((float) doneTotal) / ((float) sinceStart);
                        float remaining = -1.0f;
                        if (bytesPerSec > 0.0f) {
                            remaining = ((float) (fileTotal - doneTotal)) / bytesPerSec;
                        }
                        // A zero rate gives -1, and the first sample after allocateSlots has
                        // sampleIndex -1. Either one restarts the ring, so earlier estimates are
                        // dropped.
                        if (remaining < 0.0f || this.sampleIndex < 0) {
                            this.sampleIndex = 0;
                            this.sampleCount = 0;
                        }
                        this.remainingTimeSamples[this.sampleIndex++] = remaining;
                        if (this.sampleIndex >= 8) {
                            this.sampleIndex = 0;
                        }
                        this.sampleCount++;
                        if (this.sampleCount > 8) {
                            this.sampleCount = 8;
                        }
                    }
                }
            }
        }
        // Written outside the lock; readers may briefly see the previous value.
        this.permilleLeft = newPermilleLeft;
        return newPermilleLeft;
    }

    // Seconds relative to 2001-01-01 00:00:00 UTC.
    double nowSeconds() {
        // Integer division drops the milliseconds before the shift, so the result is always a
        // whole number of seconds.
        return (System.currentTimeMillis() / 1000) - 978307200;
    }

    public int getActiveCount() {
        return this.activeCount;
    }
}
