/*
 * Initializes Sos with 1024-byte chunks against a local UploadServer and starts two uploads. Each
 * upload is wrapped in a ChunkCallbackAdapter with its own index, 0 or 1, around one shared
 * UploadListener. The listener records results and progress per index and collects every failure.
 * The test then requires no failures, a result for both indexes, each URL ending in its own file's
 * name, and three progress calls per index.
 */
package app.upload.task.cancel;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.IdUrlPair;
import app.model.ServerInfo;
import app.model.TransferStats;
import app.sos.core.Sos;
import com.campmobile.core.sos.library.common.ExecutionType;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sos.upload.server.UploadServer;
import upload.callback.UploadListener;

/** One UploadListener follows two uploads, each through its own ChunkCallbackAdapter. */
@RunWith(RobolectricTestRunner.class)
public class ChunkCallbackAdapterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void oneListenerHearsEachUploadWithItsIndex() throws Exception {
        UploadServer server = UploadServer.start();
        try {
            // The server's port is set under sos.server.port before initialize.
            System.setProperty("sos.server.port", String.valueOf(server.getPort()));
            File root = folder.getRoot();
            // chunks of 1024 bytes, so each 3000-byte file goes up in three parts
            Sos.initialize(RuntimeEnvironment.getApplication(), new ServerInfo("LOCAL", "KR", "localhost", "localhost", "localhost"),
                    root, "ADAPTER", "1.0", -1, 1024L, -1, -1, 0, -1);
            Sos.setUserId("user-1");

            // These are concurrent collections because both uploads report at once from threads
            // other than the test's.
            Map<Integer, IdUrlPair> results = new ConcurrentHashMap<>();
            Map<Integer, Integer> progress = new ConcurrentHashMap<>();
            List<String> failures = new CopyOnWriteArrayList<>();
            // Success, creation failure or a precheck error counts this down once per upload;
            // preparation and chunk upload failures are only listed and do not count it down.
            CountDownLatch ended = new CountDownLatch(2);
            UploadListener listener = new UploadListener() {
                @Override
                public void onFileUploadProgress(int fId, int uploaded, int total, TransferStats stats) {
                    // Counts progress calls per index, and each file's three chunks should give 3.
                    progress.merge(fId, 1, Integer::sum);
                }

                @Override
                public void onFileUploadSuccess(int fId, IdUrlPair idInfo, TransferStats stats) {
                    results.put(fId, idInfo);
                    ended.countDown();
                }

                @Override
                public void onCreationFailure(int fileId, Exception e) {
                    failures.add(fileId + ": " + e);
                    ended.countDown();
                }

                @Override
                public void onPreparationFailure(int fId, Exception e) {
                    failures.add(fId + ": " + e);
                }

                @Override
                public void onFileUploadFailure(int fId, String key, Exception e) {
                    failures.add(fId + ": " + e);
                }

                @Override
                public void onFileUploadComplete(Map<Integer, IdUrlPair> idInfoMap, Map<Integer, TransferStats> elapsedTimeMap) {
                }

                @Override
                public void onPreCheckError(Exception e) {
                    failures.add("precheck: " + e);
                    ended.countDown();
                }
            };

            File first = video(root);
            File second = video(root);
            // The test expects each adapter's index to come back as the fId of that upload's
            // callbacks.
            Sos.upload("uuid-a", "A", first.getPath(), ExecutionType.PARALLEL, new ChunkCallbackAdapter(0, listener), () -> false);
            Sos.upload("uuid-b", "B", second.getPath(), ExecutionType.PARALLEL, new ChunkCallbackAdapter(1, listener), () -> false);

            assertTrue("uploads did not end", ended.await(30, SECONDS));
            assertTrue(failures.toString(), failures.isEmpty());
            assertEquals(new HashSet<>(Arrays.asList(0, 1)), results.keySet());
            // the server names the cover after the file each upload opened its session for
            assertTrue(results.get(0).getUrl(), results.get(0).getUrl().endsWith("/" + first.getName()));
            assertTrue(results.get(1).getUrl(), results.get(1).getUrl().endsWith("/" + second.getName()));
            // 3000 bytes in 1024-byte chunks are 1024 + 1024 + 952, three parts, so each index
            // gets three progress calls.
            assertEquals(Integer.valueOf(3), progress.get(0));
            assertEquals(Integer.valueOf(3), progress.get(1));
        } finally {
            server.stop();
        }
    }

    private static File video(File dir) throws Exception {
        byte[] bytes = new byte[3000];
        // The content is unseeded random data; only its size matters.
        new Random().nextBytes(bytes);
        // createTempFile gives each video its own name, which the URL checks need to tell the
        // uploads apart.
        File video = File.createTempFile("clip", ".mp4", dir);
        Files.write(video.toPath(), bytes);
        return video;
    }
}
