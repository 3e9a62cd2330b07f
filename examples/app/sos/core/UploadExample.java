/*
 * Starts a local upload server, points the library at its port through the sos.server.port
 * property, and initializes Sos with a 64 KiB chunk size and a user id. It then uploads either the
 * file named by the file property or 300 KiB of random bytes written into the cache directory.
 * Each listener callback prints its event, and four of them count down one latch, so the main
 * thread waits up to 120 seconds for the first of success, failure, completion or pre-check error.
 * Afterwards it prints the session requests the server recorded and, for each distinct upload key,
 * whether the server's stored copy matches the file byte for byte; the server is stopped in
 * finally whatever happens.
 */
package app.sos.core;

import android.content.Context;
import app.model.IdUrlPair;
import app.model.ServerInfo;
import app.model.TransferStats;
import app.upload.task.UploadTask;
import com.campmobile.core.sos.library.common.ExecutionType;
import com.campmobile.core.sos.library.common.RequestType;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sos.upload.server.UploadServer;
import upload.callback.FileUploadListener;

/**
 * The library's example, not a test: uploads a video through Sos to the local upload server
 * replacement and prints each callback and the result.
 *
 *   mvn -B test -Dtest=UploadExample -Dsurefire.failIfNoSpecifiedTests=false [-Dfile=/path/to/video]
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    /**
     * 300 KiB over 64 KiB is four full pieces plus 44 KiB, so the generated sample does not divide
     * evenly by this size.
     */
    private static final int CHUNK_SIZE = 64 * 1024;

    @Test
    public void upload() throws Exception {
        UploadServer server = UploadServer.start();
        try {
            // Must come before any request: RequestType.getPort reads this property on every call,
            // so requests reach the port this server was given.
            System.setProperty("sos.server.port", String.valueOf(server.getPort()));
            Context context = RuntimeEnvironment.getApplication();
            File cacheRoot = new File(context.getCacheDir(), "sos-example");
            print("server on 127.0.0.1:" + server.getPort() + ", cache " + cacheRoot);

            Sos.initialize(context, new ServerInfo("LOCAL", "KR", "localhost", "localhost", "localhost"), cacheRoot,
                    "example", "1.0", -1, CHUNK_SIZE, -1, 2, -1, -1);
            // Uploads are refused until a user id is set, as ErrorCode.SERVICE_USER_ID_REQUIRED
            // states, so this has to precede Sos.upload.
            Sos.setUserId("example-user");

            File video;
            // A file named with -Dfile wins; otherwise a sample is generated inside the cache
            // directory.
            if (System.getProperty("file") != null) {
                video = new File(System.getProperty("file"));
            } else {
                video = new File(cacheRoot, "sample.mp4");
                // 300 * 1024 = 307200 random bytes, new on each run, so the final byte-for-byte
                // check compares real content.
                byte[] data = new byte[300 * 1024];
                new Random().nextBytes(data);
                Files.write(video.toPath(), data);
            }
            print("uploading " + video + " (" + video.length() + " bytes, chunks of " + CHUNK_SIZE + ")");

            // One count is enough: the first ending callback releases the wait, and later
            // countDown calls on a latch already at zero do nothing, so onComplete after
            // onFileUploadSuccess is harmless.
            CountDownLatch end = new CountDownLatch(1);
            // The current time in the id makes each run's upload id differ from the last.
            Sos.upload("example-" + System.currentTimeMillis(), "Example video", video.getPath(), ExecutionType.PARALLEL, new FileUploadListener() {
                @Override public void onStart() { print("onStart"); }
                @Override public void onFileDataPreparation(long totalBytes) { print("onFileDataPreparation: " + totalBytes + " bytes"); }
                @Override public void onCreation(List<UploadTask> requests) { print("onCreation: " + requests.size() + " chunk tasks"); }
                @Override public void onFileUploadCancel(int chunkCount) { print("onFileUploadCancel (first chunk started): " + chunkCount); }
                @Override protected void onFileDataUploadProgress(long bytes, long total, int index, int count) { print("onFileDataUploadProgress: chunk " + index + "/" + count + " wrote " + bytes + " of " + total + " bytes"); }
                @Override public void onFileUploadProgress(int done, int total, TransferStats stats) { print("onFileUploadProgress: " + done + "/" + total + " chunks"); }
                @Override public void onRequestRetry(RequestType request, int retryCount, long delay, Exception e) { print("onRequestRetry: " + request + " #" + retryCount + " in " + delay + " ms: " + e); }
                @Override public void onFileUploadSuccess(IdUrlPair result, TransferStats stats) {
                    print("onFileUploadSuccess: id = " + result.getId() + ", path = " + result.getUrl());
                    end.countDown();
                }
                // This callback does not count down, so after an error the wait ends only through
                // onFailure, onPreCheckError or onComplete.
                @Override public void onUploadFailure(String requestId, Exception e) { print("onUploadFailure: " + requestId + ": " + e); }
                @Override public void onFailure(Exception e) { print("onFailure: " + e); end.countDown(); }
                @Override public void onComplete() { print("onComplete"); end.countDown(); }
                @Override public void onPreCheckError(Exception e) { print("onPreCheckError: " + e); end.countDown(); }
            }, () -> false);

            // await returns false on timeout; the example then still prints what the server
            // recorded instead of stopping.
            if (!end.await(120, TimeUnit.SECONDS)) {
                print("no end after 120 s");
            }
            for (UploadServer.Request request : server.getRequests()) {
                if (request.path.equals("/v1/video/session")) {
                    print("server: session for " + request.params.get("fileName") + ", " + request.params.get("fileSize") + " bytes");
                }
            }
            // Several upload requests can carry the same key, so distinct prints one line per
            // session; the file is read again for each key.
            server.getRequests().stream().filter(request -> request.path.equals("/v1/video/upload")).map(request -> request.params.get("key")).distinct()
                    .forEach(key -> print("server: session " + key + " holds a copy identical to the file: "
                            + java.util.Arrays.equals(server.getStoredFile(key), readAll(video))));
        } finally {
            server.stop();
        }
    }

    /**
     * Wraps IOException in UncheckedIOException so the read can run inside the forEach lambda,
     * which cannot throw checked exceptions.
     */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The prefix tells these lines apart from Robolectric's and the library's own output.
     */
    private static void print(String line) {
        System.out.println("[UploadExample] " + line);
    }
}
