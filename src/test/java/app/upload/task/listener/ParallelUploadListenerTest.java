/*
 * Runs chunk and normal uploads end to end against a local UploadServer. Each test writes a
 * temporary file of random bytes, wraps GeoIpLocationTask requests in UploadTask objects and hands
 * them to Sos.submitTasks. It then waits on a CountDownLatch that a ParallelUploadListener
 * subclass counts down each time it has handled a task's end. A Recorder receives the listener's
 * callbacks and counts successes, failures and completions, and the tests compare those counts
 * with the bytes the server stored and the chunk requests it logged. The server, root directory
 * and Sos state are static and set up by the first @Before that finds Sos uninitialized, so later
 * tests reuse one server and one request log.
 */
package app.upload.task.listener;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.IdUrlPair;
import app.model.ServerInfo;
import app.model.ServiceInfo;
import app.model.TransferStats;
import app.network.CacheManager;
import app.sos.core.Sos;
import app.sos.upload.param.ExtraUploadParams;
import app.sos.upload.param.FileUploadParams;
import app.upload.task.UploadTask;
import com.campmobile.core.sos.library.common.ExecutionType;
import com.campmobile.core.sos.library.common.FileType;
import com.campmobile.core.sos.library.common.LoggingType;
import com.campmobile.core.sos.library.common.RequestType;
import com.campmobile.core.sos.library.common.SosVersion;
import com.campmobile.core.sos.library.common.UploadType;
import com.campmobile.core.sos.library.common.UploadWay;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sos.upload.request.GeoIpLocationTask;
import sos.upload.request.UploadInfo;
import sos.upload.server.UploadServer;
import upload.callback.FileUploadListener;
import upload.callback.ParamProcessor;

/** Prepared chunk uploads and normal uploads run by Sos.submitTasks and heard by one ParallelUploadListener. */
@RunWith(RobolectricTestRunner.class)
public class ParallelUploadListenerTest {

    /**
     * Chunk size in bytes. Every test file is a whole number of units, so unit i in units() spans
     * exactly i*UNIT to (i+1)*UNIT-1; unit 2, for example, covers bytes 2000 to 2999.
     */
    private static final int UNIT = 1000;

    private static UploadServer server;
    /**
     * Shared temporary directory: Sos's root, where write() puts test files, and where
     * CacheManager keeps metadata; stop() deletes it.
     */
    private static File root;

    /**
     * Runs before every test, but the isInitialized guard means the server is started and Sos
     * initialized only when Sos has not been set up yet.
     */
    @Before
    public void startOnce() throws Exception {
        if (!Sos.isInitialized()) {
            server = UploadServer.start();
            // The server's port is put in this property before Sos.initialize is called.
            System.setProperty("sos.server.port", String.valueOf(server.getPort()));
            root = Files.createTempDirectory("sos-batch").toFile();
            Sos.initialize(RuntimeEnvironment.getApplication(), new ServerInfo("LOCAL", "KR", "localhost", "localhost", "localhost"), root, "BATCH", "1.0");
        }
    }

    /**
     * Runs once after all tests of the class.
     */
    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            // Reverse order of the walk puts every child before its parent directory, so each
            // directory is already empty when its turn to be deleted comes.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void chunkUnitsOfAPreparedUploadReportOneSuccessAndDropTheMetaData() throws Exception {
        // Three units of UNIT bytes each, matching the unit count of 3 used by metaData() and
        // units().
        byte[] bytes = randomBytes(3 * UNIT);
        File video = write(bytes);
        String id = prepare(video);
        // Saved metadata whose unit array starts all zero; the last assertion shows that a
        // successful upload removes it.
        CacheManager.saveMetaData(root, metaData(id, video));
        Recorder recorder = new Recorder();
        // One count per task, because the listener's onFinished counts down once for each task it
        // handles.
        CountDownLatch finished = new CountDownLatch(3);

        // All three unit tasks share one listener, which is told the batch size of 3.
        Sos.submitTasks(UploadType.CHUNK, ExecutionType.PARALLEL, units(id, video, 3, listener(3, recorder, finished)));

        assertTrue(finished.await(20, SECONDS));
        // A single success for the whole file, not one per unit.
        assertEquals("successes", 1, recorder.successes.get());
        assertEquals("failures", 0, recorder.failures.get());
        assertEquals(id, recorder.result.getId());
        // The reported URL is built from the user id, the upload id and the file name.
        assertEquals("/uploads/user-1/" + id + "/" + video.getName(), recorder.result.getUrl());
        // The server's reassembled bytes must equal the original file.
        assertArrayEquals(bytes, server.getStoredFile(id));
        // Null means the metadata saved before the upload is gone.
        assertNull(CacheManager.loadMetaDataById(root, "user-1", id, 1024));
    }

    @Test
    public void batchThatLeavesAUnitOutIsRecheckedThenFailsOnce() throws Exception {
        // The file has three units, but only the first two are submitted below.
        File video = write(randomBytes(3 * UNIT));
        String id = prepare(video);
        Recorder recorder = new Recorder();
        // Two tasks, so two counts, although the server still sees a third chunk request.
        CountDownLatch finished = new CountDownLatch(2);

        // The listener is told a batch of 2, while every unit's params say the file has 3 units.
        Sos.submitTasks(UploadType.CHUNK, ExecutionType.PARALLEL, units(id, video, 2, listener(2, recorder, finished)));

        assertTrue(finished.await(20, SECONDS));
        // The batch ends in exactly one failure report rather than one per unit.
        assertEquals("failures", 1, recorder.failures.get());
        assertEquals("successes", 0, recorder.successes.get());
        // two units answered "continue", then the recheck sends the last one again
        assertEquals(3, chunksOf(id));
    }

    @Test
    public void normalUploadReportsTheServersIdAndUrl() throws Exception {
        byte[] bytes = randomBytes(UNIT);
        File video = write(bytes);
        // A whole-file upload: null id because no prepare request was made, unit count 1, unit
        // index 0, byte range 0 to UNIT-1 and size UNIT.
        FileUploadParams whole = new FileUploadParams("BATCH", UploadType.NORMAL, video, FileType.VIDEO, null, "user-1", 1, 0, 0, UNIT - 1, UNIT, 0);
        Recorder recorder = new Recorder();
        CountDownLatch finished = new CountDownLatch(1);

        // A single task on the sequential executor with its own one-task listener.
        Sos.submitTasks(UploadType.NORMAL, ExecutionType.SEQUENTIAL, Collections.singletonList(
                new UploadTask(new GeoIpLocationTask(root, RequestType.NORMAL_UPLOAD, whole, "localhost", 0, null, null), listener(1, recorder, finished))));

        assertTrue(finished.await(20, SECONDS));
        assertEquals("successes", 1, recorder.successes.get());
        // The id is read from the reported result because the server assigns it.
        assertEquals("/uploads/user-1/" + recorder.result.getId() + "/" + video.getName(), recorder.result.getUrl());
        assertArrayEquals(bytes, server.getStoredFile(recorder.result.getId()));
    }

    @Test
    public void cancelledQueuedBatchCompletesOnceAndSendsNothing() throws Exception {
        // A real request whose interceptor holds the single sequential thread until released.
        CountDownLatch release = new CountDownLatch(1);
        // Used by the blocker task below; it returns values and params unchanged and only delays.
        ParamProcessor holding = new ParamProcessor() {
            @Override
            public String transformValue(String value) {
                try {
                    // Waits at most 20 seconds, so a failing test cannot hang the sequential
                    // thread forever.
                    release.await(20, SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
                return value;
            }

            @Override
            public Map<String, Object> processParams(Map<String, Object> params) {
                return params;
            }
        };
        File video = write(randomBytes(2 * UNIT));
        // A prepare request with the holding processor and no listener; while it waits in
        // transformValue it occupies the sequential thread.
        UploadTask blocker = new UploadTask(new GeoIpLocationTask(root, RequestType.CHUNK_UPLOAD_PREPARATION, new ExtraUploadParams(LoggingType.ERROR, form(video)), "localhost", 0, holding, null), null);
        // Submitted first, so the batch queued next has to wait behind it.
        Sos.submitTasks(UploadType.NORMAL, ExecutionType.SEQUENTIAL, Collections.singletonList(blocker));

        // Called on the test thread through call(), so this prepare is not held up by the blocked
        // queue.
        String id = prepare(video);
        Recorder recorder = new Recorder();
        CountDownLatch finished = new CountDownLatch(2);
        List<UploadTask> batch = units(id, video, 2, listener(2, recorder, finished));
        // The two units are queued behind the blocker and cannot start yet.
        Sos.submitTasks(UploadType.NORMAL, ExecutionType.SEQUENTIAL, batch);
        // Cancels the batch, keyed by 0, while its tasks are still queued.
        Sos.cancelAllTasks(Collections.singletonMap(0, batch));
        // Released only after the cancel, so no unit of the batch can have started before it was
        // cancelled.
        release.countDown();

        // Waits for the blocker's own request to finish so the server log is complete before
        // chunks are counted.
        blocker.get(20, SECONDS);
        // Both cancelled tasks still reach onFinished, or the latch of 2 would not open.
        assertTrue(finished.await(20, SECONDS));
        assertEquals("onComplete", 1, recorder.completes.get());
        // Cancelled tasks report neither success nor failure, only the single onComplete.
        assertEquals(0, recorder.successes.get() + recorder.failures.get());
        // The server received no chunk for this id.
        assertEquals(0, chunksOf(id));
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        return bytes;
    }

    private static File write(byte[] bytes) throws Exception {
        // Created inside root so that stop() deletes it with the directory.
        File video = Files.createTempFile(root.toPath(), "clip", ".mp4").toFile();
        Files.write(video.toPath(), bytes);
        return video;
    }

    /** The prepare request's form values, as a caller hands them in. */
    private static Map<String, Object> form(File video) {
        // Every value is a String; length is the decimal file size, for example "2000" for a
        // two-unit file.
        Map<String, Object> form = new HashMap<>();
        form.put("userId", "user-1");
        form.put("length", String.valueOf(video.length()));
        form.put("serviceCode", "BATCH");
        form.put("filename", video.getName());
        return form;
    }

    /** Prepares a chunk upload through the library's own task and returns the server's id. */
    private static String prepare(File video) throws Exception {
        // call() runs the request synchronously on the calling thread and returns the server's
        // answer, from which the new id is read.
        return new GeoIpLocationTask(root, RequestType.CHUNK_UPLOAD_PREPARATION, new ExtraUploadParams(LoggingType.ERROR, form(video)), "localhost", 0, null, null)
                .call().getFileInfo().getId();
    }

    /**
     * Metadata matching what units() uploads: a parallel chunk upload of 3 units of UNIT bytes
     * with the given id.
     */
    private static UploadInfo metaData(String id, File video) {
        ServiceInfo service = new ServiceInfo("BATCH", "1.0");
        service.setUserId("user-1");
        UploadInfo info = new UploadInfo();
        info.setSosVersion(SosVersion.V_1_1_0);
        info.setService(service);
        info.setUploadType(UploadType.CHUNK);
        info.setUploadWay(UploadWay.PARALLEL);
        info.setFile(video);
        info.setFileLength(video.length());
        info.setFileType(FileType.VIDEO);
        info.setId(id);
        info.setUnitSize(UNIT);
        info.setUnitCount(3);
        // A fresh AtomicIntegerArray is all zeros, so no unit is marked done; UploadInfoTest shows
        // isComplete needs every entry to be 1.
        info.setUnitUploadInfo(new AtomicIntegerArray(3));
        return info;
    }

    /** The first count units of UNIT bytes each, of a file of three. */
    private static List<UploadTask> units(String id, File video, int count, ParallelUploadListener listener) {
        List<UploadTask> tasks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The unit count is always 3, so when count is below 3 the file's later units are
            // never submitted.
            FileUploadParams unit = new FileUploadParams("BATCH", UploadType.CHUNK, video, FileType.VIDEO, id, "user-1", 3, i, i * UNIT, (i + 1) * UNIT - 1, UNIT, 0);
            tasks.add(new UploadTask(new GeoIpLocationTask(root, RequestType.CHUNK_UPLOAD, unit, "localhost", 0, null, null), listener));
        }
        return tasks;
    }

    /** The real listener; the latch only tells when it has handled a task's end. */
    private static ParallelUploadListener listener(int count, FileUploadListener callback, CountDownLatch finished) {
        // An anonymous subclass of the real listener, so all of its behaviour is kept and only the
        // latch is added.
        return new ParallelUploadListener(count, callback) {
            @Override
            protected void onFinished(UploadTask task) {
                // super runs first, so when the latch opens the listener's callbacks to the
                // Recorder have already happened.
                super.onFinished(task);
                finished.countDown();
            }
        };
    }

    /**
     * Counts chunk requests for one upload id; the id filter is needed because the server's log
     * holds requests from every test.
     */
    private static int chunksOf(String id) {
        int count = 0;
        for (UploadServer.Request request : server.getRequests()) {
            if (request.path.equals("/v1/upload/chunk") && id.equals(request.params.get("id"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Listener callbacks arrive on upload threads while the test thread reads the results, hence
     * atomic counters and a volatile result.
     */
    static final class Recorder extends FileUploadListener {
        final AtomicInteger successes = new AtomicInteger();
        final AtomicInteger failures = new AtomicInteger();
        final AtomicInteger completes = new AtomicInteger();
        volatile IdUrlPair result;

        @Override
        public void onFileUploadSuccess(IdUrlPair idInfo, TransferStats stats) {
            // Keeps the most recent success; the tests expect at most one.
            result = idInfo;
            successes.incrementAndGet();
        }

        @Override
        public void onUploadFailure(String key, Exception e) {
            // Every failure callback feeds the same counter, so the failure assertions see any
            // failure path.
            failures.incrementAndGet();
        }

        @Override
        public void onFailure(Exception e) {
            failures.incrementAndGet();
        }

        @Override
        public void onPreCheckError(Exception e) {
            failures.incrementAndGet();
        }

        @Override
        public void onComplete() {
            completes.incrementAndGet();
        }
    }
}
