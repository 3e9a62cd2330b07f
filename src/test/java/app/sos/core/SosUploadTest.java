/*
 * Uploads real files through Sos.upload to a local UploadServer and checks what arrives and which
 * listener calls are made. The cases are: a multi-chunk file stored byte for byte with a video id
 * and URL, a non-ASCII file name, an upload with no listener, prechecks that send nothing, a
 * cancel signal that stops before any chunk, and a failing server that yields onUploadFailure,
 * onFailure and an error log. Sos is initialized once with 64 KiB chunks and one retry, while the
 * user id and the server's failure switch are reset before each test. The Recorder listener turns
 * callbacks into an event list and the latches the tests wait on.
 */
package app.sos.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.model.IdUrlPair;
import app.model.ServerInfo;
import app.model.TransferStats;
import app.upload.task.UploadTask;
import com.campmobile.core.sos.library.common.ErrorCode;
import com.campmobile.core.sos.library.common.ExecutionType;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sos.upload.server.UploadServer;
import upload.callback.FileUploadListener;

/** The video upload through Sos against the upload server replacement: the whole upload and the rules around it. */
@RunWith(RobolectricTestRunner.class)
public class SosUploadTest {

    /**
     * The chunk size handed to initialize: 64 × 1024 = 65536 bytes.
     */
    private static final int CHUNK = 64 * 1024;
    private static UploadServer server;
    private static File dir;

    @BeforeClass
    public static void startServer() throws Exception {
        server = UploadServer.start();
        System.setProperty("sos.server.port", String.valueOf(server.getPort()));
        dir = Files.createTempDirectory("sos-upload-test").toFile();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initialize() {
        // Sos can be initialized only once per JVM, so later tests reuse this setup.
        if (!Sos.isInitialized()) {
            // The token names no host: every upload request goes to ipAddr. One retry per chunk.
            Sos.initialize(RuntimeEnvironment.getApplication(), new ServerInfo("LOCAL", "KR", "localhost", "localhost", "upload-token"),
                    new File(dir, "cache"), "test", "1.0", -1, CHUNK, -1, 2, 1, -1);
        }
        // The user id is set on every test because the precheck test clears it.
        Sos.setUserId("user-1");
        // Only the failure test turns failing uploads on, and this line turns them off again for
        // the other tests.
        server.setFailUploads(false);
    }

    @Test
    public void uploadOfSeveralChunksArrivesWholeAndEndsInSuccess() throws Exception {
        // 300 × 1024 = 307200 bytes over 65536-byte chunks gives 4.6875, so there are five chunks:
        // four full ones and one of 45056 bytes.
        byte[] data = new byte[300 * 1024];
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(data);
        File video = write("video.mp4", data);

        Recorder recorder = upload(video, () -> false);

        assertTrue(recorder.events.toString(), recorder.end.await(30, TimeUnit.SECONDS));
        // The key on the chunk requests for video.mp4 names the file the server assembled; the key
        // of the last matching request is kept.
        String key = null;
        for (UploadServer.Request request : server.getRequests()) {
            if (request.path.equals("/v1/video/upload") && "video.mp4".equals(request.params.get("fileName"))) {
                key = request.params.get("key");
            }
        }
        // The stored bytes must equal the whole original, so every chunk arrived and was placed in
        // order.
        assertArrayEquals(data, server.getStoredFile(key));
        assertEquals("start", recorder.events.get(0));
        assertTrue(recorder.events.toString(), recorder.events.contains("preparation " + data.length));
        // "creation 5" is the number of upload tasks and "progress 5/5" is the last progress call,
        // both matching the five chunks.
        assertTrue(recorder.events.toString(), recorder.events.contains("creation 5"));
        assertTrue(recorder.events.toString(), recorder.events.contains("progress 5/5"));
        assertNotNull(recorder.result);
        assertTrue(recorder.result.getId(), recorder.result.getId().startsWith("video-"));
        // The expected URL joins /videos/, the returned id and the file name.
        assertEquals("/videos/" + recorder.result.getId() + "/video.mp4", recorder.result.getUrl());
        assertEquals("success", recorder.events.get(recorder.events.size() - 1));
    }

    /** The session's JSON and the chunks' text parts carry a Korean file name as UTF-8. */
    @Test
    public void koreanFileNameArrivesIntact() throws Exception {
        // 1000 bytes fit in one chunk, so this test checks only how the name travels.
        Recorder recorder = upload(write("영상.mp4", new byte[1000]), () -> false);

        assertTrue(recorder.events.toString(), recorder.end.await(30, TimeUnit.SECONDS));
        assertEquals("/videos/" + recorder.result.getId() + "/영상.mp4", recorder.result.getUrl());
        assertTrue(server.getRequests().stream().anyMatch(request -> request.path.equals("/v1/video/upload")
                && "영상.mp4".equals(request.params.get("fileName"))));
    }

    @Test
    public void uploadWithoutListenerStillSendsTheChunks() throws Exception {
        byte[] data = new byte[100 * 1024];
        new Random(3).nextBytes(data);
        File video = write("quiet.mp4", data);
        // No listener is passed, so success can only be seen on the server. The loop polls for up
        // to 20 seconds until a chunk request for quiet.mp4 leads to a stored file equal to the
        // data.
        Sos.upload("uuid-quiet", "title", video.getPath(), ExecutionType.PARALLEL, null, () -> false);

        for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until; Thread.sleep(50)) {
            for (UploadServer.Request request : server.getRequests()) {
                if (request.path.equals("/v1/video/upload") && "quiet.mp4".equals(request.params.get("fileName"))
                        && Arrays.equals(data, server.getStoredFile(request.params.get("key")))) {
                    return;
                }
            }
        }
        throw new AssertionError("the file's chunks did not arrive");
    }

    @Test
    public void prechecksAfterInitializeReachOnPreCheckError() throws Exception {
        // The request count is taken first because neither precheck may add a request.
        int requests = server.getRequests().size();
        Sos.setUserId(null);
        Recorder noUser = upload(write("a.mp4", new byte[10]), () -> false);
        // A cleared user id fails the precheck with an IllegalStateException, while a missing file
        // fails it with an IllegalArgumentException.
        assertEquals(IllegalStateException.class, noUser.preCheckError.getClass());
        assertEquals(ErrorCode.SERVICE_USER_ID_REQUIRED.getExceptionMessage(), noUser.preCheckError.getMessage());

        Sos.setUserId("user-1");
        Recorder noFile = upload(new File(dir, "missing.mp4"), () -> false);
        assertEquals(IllegalArgumentException.class, noFile.preCheckError.getClass());
        assertEquals(ErrorCode.FILE_NOT_EXIST.getExceptionMessage(), noFile.preCheckError.getMessage());
        assertEquals(requests, server.getRequests().size());
    }

    @Test
    public void cancelledSignalEndsInOnCompleteWithoutChunks() throws Exception {
        // The cancel signal reports true from the start, so the upload ends in onComplete and no
        // chunk request for b.mp4 reaches the server.
        Recorder recorder = upload(write("b.mp4", new byte[100 * 1024]), () -> true);

        assertTrue(recorder.end.await(10, TimeUnit.SECONDS));
        assertEquals("complete", recorder.events.get(recorder.events.size() - 1));
        for (UploadServer.Request request : server.getRequests()) {
            assertTrue(request.path, !request.path.equals("/v1/video/upload") || !"b.mp4".equals(request.params.get("fileName")));
        }
    }

    /** The failed chunk's error log reaches the log server by itself. */
    @Test
    public void failedChunkReportsFailureAndSendsAnErrorLog() throws Exception {
        // From here every chunk upload fails at the server.
        server.setFailUploads(true);
        File video = write("c.mp4", new byte[1000]);
        Recorder recorder = upload(video, () -> false);

        // The test waits for onUploadFailure first, then for the end latch, which onFailure counts
        // down with the message Video Upload Fail.
        assertTrue(recorder.events.toString(), recorder.uploadFailure.await(20, TimeUnit.SECONDS));
        assertTrue(recorder.events.toString(), recorder.end.await(5, TimeUnit.SECONDS));
        assertTrue(recorder.events.toString(), recorder.events.contains("failure Video Upload Fail"));
        // the configured retry count: the first attempt and one retry
        assertEquals(2, server.getRequests().stream().filter(request -> request.path.equals("/v1/video/upload")
                && "c.mp4".equals(request.params.get("fileName"))).count());

        Map<String, Object> log = null;
        // The error log is sent without any call from the test, so the server's first log is
        // polled for up to 10 seconds.
        for (long until = System.currentTimeMillis() + 10000; log == null && System.currentTimeMillis() < until; Thread.sleep(50)) {
            log = server.getLogs().isEmpty() ? null : server.getLogs().get(0);
        }
        assertNotNull("no error log arrived", log);
        assertTrue(server.getRequests().stream().anyMatch(request -> request.path.equals("/v1/log/error")));
        assertEquals("test", log.get("serviceCode"));
        assertEquals("user-1", log.get("serviceUserId"));
        // The log's requestId equals the key given to onUploadFailure, which ties the log to the
        // failed chunk.
        assertEquals(recorder.failedRequestId, log.get("requestId"));
        assertEquals("VIDEO_UPLOAD", log.get("requestType"));
        assertEquals("c.mp4", log.get("fileName"));
        // fileSize is the file's 1000 bytes, unlike the -1 of a log built without a request.
        assertEquals(1000, ((Number) log.get("fileSize")).intValue());
        // The stack trace must contain 500; if it does not, the log's message is shown.
        assertTrue(String.valueOf(log.get("message")), String.valueOf(log.get("stackTrace")).contains("500"));
        assertTrue(log.containsKey("serviceVersion") && log.containsKey("retryCount") && log.containsKey("uri"));
    }

    private static File write(String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * The uuid is built from the file name, so each test's upload gets its own.
     */
    private static Recorder upload(File video, app.upload.task.cancel.CancelSignal cancel) {
        Recorder recorder = new Recorder();
        Sos.upload("uuid-" + video.getName(), "title", video.getPath(), ExecutionType.PARALLEL, recorder, cancel);
        return recorder;
    }

    /**
     * Collects callbacks for the tests. Callbacks arrive on threads other than the test's, hence
     * the copy-on-write list and the volatile fields. The end latch is counted down by whichever
     * ending call comes first: success, complete, failure or precheck error.
     */
    private static final class Recorder extends FileUploadListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch end = new CountDownLatch(1);
        final CountDownLatch uploadFailure = new CountDownLatch(1);
        volatile IdUrlPair result;
        volatile Exception preCheckError;
        volatile String failedRequestId;

        @Override public void onStart() { events.add("start"); }
        @Override public void onFileDataPreparation(long totalBytes) { events.add("preparation " + totalBytes); }
        @Override public void onCreation(List<UploadTask> requests) { events.add("creation " + requests.size()); }
        @Override public void onFileUploadProgress(int done, int total, TransferStats stats) { events.add("progress " + done + "/" + total); }
        @Override public void onFileUploadSuccess(IdUrlPair idInfo, TransferStats stats) { result = idInfo; events.add("success"); end.countDown(); }
        @Override public void onComplete() { events.add("complete"); end.countDown(); }
        @Override public void onFailure(Exception e) { events.add("failure " + e.getMessage()); end.countDown(); }
        @Override public void onUploadFailure(String key, Exception e) { failedRequestId = key; events.add("uploadFailure"); uploadFailure.countDown(); }
        @Override public void onPreCheckError(Exception e) { preCheckError = e; events.add("precheck"); end.countDown(); }
    }
}
