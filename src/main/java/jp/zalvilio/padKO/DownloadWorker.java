/*
 * Performs one download attempt per thread for a task given by DownloadManager. download counts
 * itself into the manager's activeCount, issues a GET, reads exactly Content-Length bytes, saves
 * them according to the task kind, and records the outcome on the task under the manager lock. On
 * success the task is marked done. A short or unsized body and a failed save set retryPending and
 * count a failure, while an exception sets retryPending alone. Each path clears claimed so that
 * takeNextTask can hand the task out again.
 */
package jp.zalvilio.padKO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class DownloadWorker extends Thread {
    AppDelegate delegate;
    DownloadManager manager;
    DownloadTask task;

    DownloadWorker(DownloadManager mgr) {
        this.manager = mgr;
        this.delegate = mgr.delegate;
    }

    /**
     * A null argument keeps the current task. The method returns this, so the manager can chain
     * start().
     */
    DownloadWorker setTask(DownloadTask t) {
        if (t != null) {
            this.task = t;
        }
        return this;
    }

    public boolean saveToExternal(byte[] data) {
        String extFullPath = this.delegate.getExtFilePath() + this.task.fileName;
        // Passes data.length explicitly, so the whole body is written.
        if (!this.delegate.saveExtDownload(extFullPath, data, data.length)) {
            return false;
        }
        // Sets the file time to the task's minutes converted to seconds, e.g. 5 becomes 300.
        this.delegate._izFileSetFileTime(extFullPath, this.task.minutes * 60);
        return true;
    }

    public boolean saveByKind(byte[] data) {
        // Kinds 4 and 5 skip the CRC check. Only kind 1 is verified, and every other kind is
        // written unchecked. Both branches build the path from getExtFilePath.
        switch (this.task.kind) {
            case 4:
            case 5:
                return saveToExternal(data);
            default:
                String localPath = this.delegate.getExtFilePath() + this.task.fileName;
                if (this.task.kind == 1 && this.delegate.izCrcCalc(data, data.length) != this.task.crc) {
                    return false;
                }
                if (!this.delegate._izFileWrite(localPath, data, data.length)) {
                    // Removes a partial file, so a failed write leaves nothing that could later
                    // pass as complete.
                    this.delegate._izFileDelete(localPath);
                    return false;
                }
                this.delegate._izFileSetFileTime(localPath, this.task.minutes * 60);
                return true;
        }
    }

    public void download() {
        HttpURLConnection conn = null;
        InputStream in = null;
        // The count rises before any network work and falls only at the end of the method, on
        // every path.
        synchronized (this.manager) {
            this.manager.activeCount++;
            this.task.lastAttemptTime = this.manager.nowSeconds();
        }
        try {
            URL url = new URL(this.task.url);
            if (this.task.url.startsWith("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", this.delegate.getUserAgent());
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.connect();
            // -1 when the server sends no length, and readBody then returns null, which sets the
            // task up for a retry.
            int contentLength = conn.getContentLength();
            in = conn.getInputStream();
            byte[] buf = readBody(in, contentLength);
            if (buf == null) {
                synchronized (this.manager) {
                    this.task.retryPending = true;
                    this.task.failures++;
                }
            } else {
                // A complete body with a code other than 200 sets neither done nor retryPending.
                // With claimed cleared below, the first pass of takeNextTask can pick the task
                // again.
                switch (conn.getResponseCode()) {
                    case 200:
                        boolean ok = saveByKind(buf);
                        synchronized (this.manager) {
                            if (ok) {
                                this.task.done = true;
                            } else {
                                this.task.retryPending = true;
                                this.task.failures++;
                            }
                        }
                        break;
                    default:
                        conn.getErrorStream().close();
                        break;
                }
            }
            synchronized (this.manager) {
                this.task.claimed = false;
            }
        } catch (Exception e) {
            // Unlike a short body or a failed save, an exception does not increase failures.
            synchronized (this.manager) {
                this.task.retryPending = true;
                this.task.claimed = false;
            }
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        synchronized (this.manager) {
            // Always reached, because the catch and finally blocks handle every exception thrown
            // above.
            this.manager.activeCount--;
        }
        System.gc();
    }

    public void run() {
        download();
    }

    /**
     * Reads exactly length bytes in 8 KB chunks; for example, 20000 bytes arrive as 8192, 8192 and
     * 3616. Returns null when the length is unknown or zero, or when the stream ends early. The
     * initial buffer is capped at 64 KB, so a large declared length does not preallocate all of
     * it.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
        if (length <= 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 65536));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                return null;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
