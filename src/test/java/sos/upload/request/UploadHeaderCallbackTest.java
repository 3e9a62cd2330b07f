/*
 * Checks that an UploadHeaderCallback attached to a UnitUploadTask shapes the real HTTP request a
 * local UploadServer receives. The test starts the server, points Sos at it through the
 * sos.server.port property and a TemporaryFolder root, and submits one VIDEO_SESSION task. It then
 * reads the server's single logged request and checks its path, query, headers and form
 * parameters. The server is stopped in finally, so it stops even when an assertion fails.
 */
package sos.upload.request;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.model.ServerInfo;
import app.sos.core.Sos;
import app.sos.upload.model.TokenResponseHandler;
import app.sos.upload.param.TokenUploadParams;
import app.upload.task.UploadTask;
import com.campmobile.core.sos.library.common.ExecutionType;
import com.campmobile.core.sos.library.common.RequestType;
import com.campmobile.core.sos.library.common.UploadType;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sos.upload.server.UploadServer;
import upload.callback.UploadHeaderCallback;

/** A request task's UploadHeaderCallback adds a header, rewrites the URL and the parameters. */
@RunWith(RobolectricTestRunner.class)
public class UploadHeaderCallbackTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerUrlAndParamsReachTheServer() throws Exception {
        // A fresh server for this test, so its request log holds only this test's request.
        UploadServer server = UploadServer.start();
        try {
            System.setProperty("sos.server.port", String.valueOf(server.getPort()));
            File root = folder.getRoot();
            // Service code HEADER and version 2.5; the version appears later as the X-SOS-Service
            // header.
            Sos.initialize(RuntimeEnvironment.getApplication(), new ServerInfo("LOCAL", "KR", "localhost", "localhost", "localhost"), root, "HEADER", "2.5");
            File video = new File(root, "clip.mp4");
            // 1500 zero bytes, so the fileSize parameter the server sees must be "1500".
            Files.write(video.toPath(), new byte[1500]);

            UploadHeaderCallback interceptor = new UploadHeaderCallback() {
                @Override
                public void applyHeaders(Map<String, String> headerParams) {
                    headerParams.put("X-Caller-Tag", "tag-7");
                }

                @Override
                public String transformValue(String value) {
                    // Appends a query to the value; the server then sees path /v1/video/session
                    // with query caller=rewritten.
                    return value + "?caller=rewritten";
                }

                @Override
                public Map<String, Object> processParams(Map<String, Object> params) {
                    // Copies the params before changing them; fileName is overwritten and
                    // callerParam is added.
                    Map<String, Object> changed = new HashMap<>(params);
                    changed.put("callerParam", "added");
                    changed.put("fileName", "renamed.mp4");
                    return changed;
                }
            };
            UploadTask task = new UploadTask(new UnitUploadTask(root, RequestType.VIDEO_SESSION,
                    new TokenUploadParams("clip.mp4", "title", video, video.length()), "localhost", 0, interceptor, null), null);
            Sos.submitTasks(UploadType.NORMAL, ExecutionType.PARALLEL, Collections.singletonList(task));

            // Waits up to 20 seconds; a non-null token in the parsed response shows the request
            // succeeded.
            assertNotNull(((TokenResponseHandler) task.get(20, SECONDS).getResponseBody()).getToken().getToken());
            List<UploadServer.Request> requests = server.getRequests();
            assertEquals(1, requests.size());
            UploadServer.Request request = requests.get(0);
            assertEquals("/v1/video/session", request.path);
            assertEquals("caller=rewritten", request.query);
            assertEquals("tag-7", header(request, "X-Caller-Tag"));
            assertEquals("2.5", header(request, "X-SOS-Service"));
            assertEquals("added", request.params.get("callerParam"));
            // The processor's value replaces the original file name.
            assertEquals("renamed.mp4", request.params.get("fileName"));
            // A parameter the processor left alone reaches the server unchanged.
            assertEquals("1500", request.params.get("fileSize"));
        } finally {
            server.stop();
        }
    }

    /**
     * Header names are matched case-insensitively and multiple values are joined with commas; null
     * when the header is absent.
     */
    private static String header(UploadServer.Request request, String name) {
        for (Map.Entry<String, List<String>> entry : request.headers.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return String.join(",", entry.getValue());
            }
        }
        return null;
    }
}
