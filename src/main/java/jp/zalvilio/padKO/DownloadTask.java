/*
 * A plain mutable record for one download slot: its URL, target name, expected size and CRC, retry
 * counters and state flags. reset returns every field to its initial value, so a slot can be
 * reused.
 */
package jp.zalvilio.padKO;

/**
 * One download slot of DownloadManager. size is in bytes, minutes becomes the file time, and
 * progressFactor (0 to 1) is the share of an unfinished download counted as done.
 */
class DownloadTask {
    boolean active;
    boolean done;
    boolean retryPending;
    boolean claimed;
    String url;
    String fileName;
    int size;
    int crc;
    int attempts;
    int minutes;
    int priority;
    int kind;
    int failures;
    double lastAttemptTime;
    float progressFactor;

    /**
     * Matches the defaults of a new instance; any field added to the class needs a line here too.
     */
    void reset() {
        active = false;
        done = false;
        retryPending = false;
        claimed = false;
        url = null;
        fileName = null;
        size = 0;
        crc = 0;
        attempts = 0;
        minutes = 0;
        priority = 0;
        kind = 0;
        failures = 0;
        lastAttemptTime = 0.0d;
        progressFactor = 0.0f;
    }
}
