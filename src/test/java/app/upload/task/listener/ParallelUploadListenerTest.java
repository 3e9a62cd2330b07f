package app.upload.task.listener;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.IdUrlPair;
import app.model.ServerInfo;
import app.model.TransferStats;
import app.sos.core.Sos;
import app.sos.upload.param.ChunkUploadParams;
import app.sos.upload.param.ThumbnailUploadParams;
import app.sos.upload.param.TokenUploadParams;
import app.upload.task.UploadTask;
import com.campmobile.core.sos.library.common.ExecutionType;
import com.campmobile.core.sos.library.common.RequestType;
import com.campmobile.core.sos.library.common.UploadType;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sos.upload.request.ChunkInfoTask;
import sos.upload.request.InfoTask;
import sos.upload.request.UnitUploadTask;
import sos.upload.server.UploadServer;
import upload.callback.FileUploadListener;
import upload.callback.ParamProcessor;

/** J5: batches of validation requests run by Sos.submitTasks and heard by one ParallelUploadListener. */
@RunWith(RobolectricTestRunner.class)
public class ParallelUploadListenerTest {

    private static UploadServer server;
    private static File root;

    @Before
    public void startOnce() throws Exception {
        if (!Sos.isInitialized()) {
            server = UploadServer.start();
            System.setProperty("sos.server.port", String.valueOf(server.getPort()));
            root = Files.createTempDirectory("sos-batch").toFile();
            Sos.initialize(RuntimeEnvironment.getApplication(), new ServerInfo("LOCAL", "KR", "localhost", "localhost", "localhost"), root, "BATCH", "1.0");
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void parallelBatchOfWholeFileReportsOneSuccess() throws Exception {
        String key = openSession(true);
        Recorder recorder = new Recorder();
        CountDownLatch finished = new CountDownLatch(2);

        Sos.submitTasks(UploadType.NORMAL, ExecutionType.PARALLEL, validations(key, listener(recorder, finished)));

        assertTrue(finished.await(20, SECONDS));
        assertEquals("successes", 1, recorder.successes.get());
        assertEquals("failures", 0, recorder.failures.get());
        assertTrue(recorder.result.getUrl(), recorder.result.getUrl().startsWith("/videos/"));
        assertEquals(2, validationsOf(key));
    }

    @Test
    public void batchWithoutSuccessIsRecheckedThenFailsOnce() throws Exception {
        String key = openSession(false);
        Recorder recorder = new Recorder();
        CountDownLatch finished = new CountDownLatch(2);

        Sos.submitTasks(UploadType.CHUNK, ExecutionType.PARALLEL, validations(key, listener(recorder, finished)));

        assertTrue(finished.await(20, SECONDS));
        assertEquals("failures", 1, recorder.failures.get());
        assertEquals("successes", 0, recorder.successes.get());
        // two validations, then the recheck sends the last one again
        assertEquals(3, validationsOf(key));
    }

    @Test
    public void cancelledQueuedBatchCompletesOnceAndSendsNothing() throws Exception {
        // A real request whose interceptor holds the single sequential thread until released.
        CountDownLatch release = new CountDownLatch(1);
        ParamProcessor holding = new ParamProcessor() {
            @Override
            public String transformValue(String value) {
                try {
                    release.await(20, SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return value;
            }

            @Override
            public Map<String, Object> processParams(Map<String, Object> params) {
                return params;
            }
        };
        UploadTask blocker = new UploadTask(new ChunkInfoTask(root, RequestType.VIDEO_VALIDATE, new ThumbnailUploadParams(openSession(true)), "localhost", 0, holding, null), null);
        Sos.submitTasks(UploadType.NORMAL, ExecutionType.SEQUENTIAL, Collections.singletonList(blocker));

        String key = openSession(true);
        Recorder recorder = new Recorder();
        CountDownLatch finished = new CountDownLatch(2);
        List<UploadTask> batch = validations(key, listener(recorder, finished));
        Sos.submitTasks(UploadType.NORMAL, ExecutionType.SEQUENTIAL, batch);
        Sos.cancelAllTasks(Collections.singletonMap(0, batch));
        release.countDown();

        blocker.get(20, SECONDS);
        assertTrue(finished.await(20, SECONDS));
        assertEquals("onComplete", 1, recorder.completes.get());
        assertEquals(0, recorder.successes.get() + recorder.failures.get());
        assertEquals(0, validationsOf(key));
    }

    /** Opens a session through the library's own session task and, if asked, uploads the whole file in one chunk. */
    private static String openSession(boolean upload) throws Exception {
        byte[] bytes = new byte[3000];
        new Random().nextBytes(bytes);
        File video = Files.createTempFile(root.toPath(), "clip", ".mp4").toFile();
        Files.write(video.toPath(), bytes);
        String key = new UnitUploadTask(root, RequestType.VIDEO_SESSION, new TokenUploadParams(video.getName(), "title", video, bytes.length), "localhost", 0, null, null)
                .call().getResponseBody().getToken().getToken();
        if (upload) {
            new InfoTask(root, RequestType.VIDEO_UPLOAD, new ChunkUploadParams(key, video, video.getName(), 0, 1, bytes.length, bytes.length), "localhost", 0, null, null).call();
        }
        return key;
    }

    private static List<UploadTask> validations(String key, ParallelUploadListener listener) {
        List<UploadTask> tasks = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            tasks.add(new UploadTask(new ChunkInfoTask(root, RequestType.VIDEO_VALIDATE, new ThumbnailUploadParams(key), "localhost", 0, null, null), listener));
        }
        return tasks;
    }

    /** The real listener; the latch only tells when it has handled a task's end. */
    private static ParallelUploadListener listener(FileUploadListener callback, CountDownLatch finished) {
        return new ParallelUploadListener(2, callback) {
            @Override
            protected void onFinished(UploadTask task) {
                super.onFinished(task);
                finished.countDown();
            }
        };
    }

    private static int validationsOf(String key) {
        int count = 0;
        for (UploadServer.Request request : server.getRequests()) {
            if (request.path.equals("/v1/video/graphql") && new String(request.body, StandardCharsets.UTF_8).contains(key)) {
                count++;
            }
        }
        return count;
    }

    static final class Recorder extends FileUploadListener {
        final AtomicInteger successes = new AtomicInteger();
        final AtomicInteger failures = new AtomicInteger();
        final AtomicInteger completes = new AtomicInteger();
        volatile IdUrlPair result;

        @Override
        public void onFileUploadSuccess(IdUrlPair idInfo, TransferStats stats) {
            result = idInfo;
            successes.incrementAndGet();
        }

        @Override
        public void onUploadFailure(String key, Exception e) {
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
