/*
 * Tests DownloadManager and DownloadWorker against a com.sun HttpServer on a free local port. The
 * server answers every path with a fixed body and records the User-Agent and a request count for
 * the tests to check. serve() builds a fresh AppDelegate activity and manager before each test,
 * and stop() releases the slots and stops the server afterwards. Some tests push one task through
 * fetch on the test thread, so the task's fields are final when it returns. Others start the
 * manager as its own thread and poll it or wait on it.
 */
package jp.zalvilio.padKO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/** J6 background downloads, from an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The 19-byte body served for every path except /sound.bin. fetch also passes its length as
     * the expected size.
     */
    private static final byte[] MAP = "map data 0123456789".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SOUND = "sound data".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String userAgent;
    /**
     * Counts requests across server threads, so a test can prove a retry never reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private AppDelegate app;
    private DownloadManager manager;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Any other path, such as /a, /short.bin or /map4.bin, gets MAP.
            byte[] body = path.equals("/sound.bin") ? SOUND : MAP;
            if (path.equals("/empty.bin")) {
                // A length of -1 tells HttpServer there is no body, so the worker reads an empty
                // response.
                exchange.sendResponseHeaders(200, -1);
            } else {
                // /short.bin announces 10 more bytes than it writes (29 announced, 19 sent), so
                // the body ends early.
                exchange.sendResponseHeaders(200, path.equals("/short.bin") ? body.length + 10 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = Robolectric.buildActivity(AppDelegate.class).setup().get();
        manager = new DownloadManager(app);
    }

    @After
    public void stop() {
        manager.releaseSlots();
        server.stop(0);
    }

    /**
     * Keeps only the low 32 bits of the CRC as a signed int, the same cast the engine shadow's
     * izCrcCalc uses, so expected and computed values compare equal.
     */
    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    /**
     * Uses one slot, size MAP.length and time value 10, then runs the worker's download() on this
     * thread instead of start(). Its effects on the task can then be asserted at once.
     */
    private DownloadTask fetch(int kind, String name, int crc) {
        manager.allocateSlots(1);
        manager.enqueue(kind, 0, base + name, "dl/" + name, 10, MAP.length, crc);
        DownloadTask task = manager.takeNextTask();
        new DownloadWorker(manager).setTask(task).download();
        return task;
    }

    /**
     * Waits until the manager thread has set running before allocating slots. Daemon, so a manager
     * that never stops cannot keep the test JVM alive.
     */
    private void startManager(int slots) throws InterruptedException {
        manager.setDaemon(true);
        manager.start();
        while (!manager.running) {
            Thread.sleep(10);
        }
        manager.allocateSlots(slots);
    }

    @Test
    public void managerDownloadsTheQueue() throws Exception {
        startManager(4);
        manager.enqueue(1, 0, base + "map.bin", "data/map.bin", 60, MAP.length, crc(MAP));
        manager.enqueue(4, 0, base + "sound.bin", "data/sound.bin", 90, SOUND.length, 0);
        // Polls up to 500 × 20 ms = 10 s until no bytes are outstanding and nothing is pending.
        for (int wait = 0; wait < 500 && (manager.sampleProgress() != 0 || manager.getPendingCount() != 0); wait++) {
            Thread.sleep(20);
        }
        assertEquals(0, manager.sampleProgress());
        assertEquals(0, manager.getPendingCount());
        File map = new File(app.getExtFilePath() + "data/map.bin");
        File sound = new File(app.getExtFilePath() + "data/sound.bin");
        assertArrayEquals(MAP, Files.readAllBytes(map.toPath()));
        assertArrayEquals(SOUND, Files.readAllBytes(sound.toPath()));
        // The fifth enqueue argument is in minutes, added to the second 978307200: 60 gives
        // (978307200 + 3600) × 1000 ms.
        assertEquals((978307200L + 60 * 60) * 1000, map.lastModified());
        assertEquals((978307200L + 90 * 60) * 1000, sound.lastModified());
        assertEquals(app.getUserAgent(), userAgent);
    }

    @Test
    public void wrongCrcWritesNothingAndWaitsForRetry() {
        // A CRC off by one makes the check fail. Nothing is written, and the task is left
        // unclaimed with one failure and a retry pending.
        DownloadTask task = fetch(1, "map.bin", crc(MAP) + 1);
        assertFalse(new File(app.getExtFilePath() + "dl/map.bin").exists());
        assertFalse(task.done);
        assertTrue(task.retryPending);
        assertEquals(1, task.failures);
        assertFalse(task.claimed);
    }

    @Test
    public void aFailedFileWaitsBeforeItIsAskedForAgain() throws Exception {
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L); // after 2001, where nowSeconds() is positive
        startManager(1);
        manager.enqueue(1, 0, base + "map.bin", "dl/map.bin", 10, MAP.length, crc(MAP) + 1);
        // Two seconds are less than the retry wait, so only the first, failing request reaches the
        // server.
        Thread.sleep(2000);
        assertEquals(1, requests.get());
    }

    @Test
    public void workersCountThemselvesUnderTheManagersLock() throws Exception {
        manager.allocateSlots(1);
        manager.enqueue(1, 0, base + "map.bin", "dl/map.bin", 10, MAP.length, crc(MAP));
        DownloadWorker worker = new DownloadWorker(manager).setTask(manager.takeNextTask());
        synchronized (manager) {
            worker.start();
            Thread.sleep(500);
            // Once the block ends the worker takes the lock, downloads, and counts itself out
            // again, so the active count returns to 0.
            assertEquals(0, requests.get()); // the worker waits for the lock before it counts itself
        }
        worker.join();
        assertTrue(worker.task.done);
        assertEquals(0, manager.getActiveCount());
    }

    @Test
    public void kindsFourAndFiveSkipTheCrc() throws Exception {
        for (int kind = 4; kind <= 5; kind++) {
            // Passes CRC 0 and still expects completion. A distinct name per kind keeps the two
            // files apart.
            DownloadTask task = fetch(kind, "map" + kind + ".bin", 0);
            assertTrue(task.done);
            assertArrayEquals(MAP, Files.readAllBytes(new File(app.getExtFilePath() + "dl/map" + kind + ".bin").toPath()));
        }
    }

    @Test
    public void shortOrMissingBodyMarksARetry() {
        for (String name : new String[] {"short.bin", "empty.bin"}) {
            // Kind 2 with a body that is cut short or missing: no file, not done, retry pending.
            DownloadTask task = fetch(2, name, 0);
            assertFalse(task.done);
            assertTrue(task.retryPending);
            assertFalse(new File(app.getExtFilePath() + "dl/" + name).exists());
        }
    }

    @Test
    public void fullSlotsDropAnEnqueueAndRetriesComeLast() {
        manager.allocateSlots(2);
        manager.enqueue(1, 0, base + "a", "a", 0, 10, 0);
        manager.enqueue(1, 0, base + "b", "b", 0, 10, 0);
        // Only two slots exist, so this third enqueue is dropped, as the pending count of 2 shows.
        manager.enqueue(1, 0, base + "c", "c", 0, 10, 0);
        assertEquals(2, manager.getPendingCount());
        // Flags "a" as a retry, so takeNextTask hands out "b" first, then "a", then null once both
        // are taken.
        manager.slots[0].retryPending = true;
        assertEquals(base + "b", manager.takeNextTask().url);
        assertEquals(base + "a", manager.takeNextTask().url);
        assertNull(manager.takeNextTask());
    }

    @Test
    public void progressFigures() {
        manager.allocateSlots(2);
        // -1 while no slot holds a task.
        assertEquals(-1f, manager.getAverageSecondsLeft(), 0f);
        manager.enqueue(1, 0, base + "a", "a", 0, 300, 0);
        manager.enqueue(1, 0, base + "b", "b", 0, 700, 0);
        // The 300-byte task counts as finished, leaving 700 bytes outstanding.
        manager.slots[0].done = true;
        manager.startTime -= 10; // as if 10 s had passed since the slots were made
        manager.lastSampleTime -= 10;
        assertEquals(700, manager.sampleProgress());
        assertEquals(1, manager.getPendingCount());
        // 700 of 1000 bytes left is 70 percent.
        assertEquals(70, manager.getPercentLeft());
        assertEquals(700f / 30f, manager.getAverageSecondsLeft(), 0.01f); // 300 bytes in 10 s, 700 left
    }
}
