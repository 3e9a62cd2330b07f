/*
 * Exercises the HTTP layer that the upload, log and validation requests share. It covers an error
 * answer with no body, a multipart file part whose range runs past the end of its file, and a
 * GraphQL validation query carrying Korean text. Sos is initialized only when it is not already,
 * since its state is static and shared between tests. The first test answers with a bare JDK
 * HttpServer; the others use UploadServer, whose getRequests lists the requests it recorded.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.model.ServerInfo;
import app.model.body.MultipartRequestBody;
import app.model.body.RequestBodyFactory;
import app.sos.core.Sos;
import app.sos.upload.model.UploadResponse;
import app.sos.upload.param.ThumbnailUploadParams;
import com.campmobile.core.sos.library.common.HttpContentType;
import com.campmobile.core.sos.library.common.RequestType;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sos.upload.request.ChunkInfoTask;
import sos.upload.server.UploadServer;

/** What every upload, log and batch request rests on: answers without a body, and bodies with non-ASCII text. */
@RunWith(RobolectricTestRunner.class)
public class SosHttpClientTest {

    @Before
    public void initialize() throws Exception {
        if (!Sos.isInitialized()) {
            Sos.initialize(RuntimeEnvironment.getApplication(), new ServerInfo("LOCAL", "KR", "localhost", "localhost", "localhost"),
                    Files.createTempDirectory("sos-http").toFile(), "HTTP", "1.0");
        }
    }

    @Test
    public void errorStatusWithoutBodyComesBackWithItsStatusCode() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            // A length of -1 tells the JDK server to send no body, so the client sees only the 503
            // status.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        bare.start();
        try {
            String url = "http://localhost:" + bare.getAddress().getPort() + RequestType.GEOIPLOCATION_UPDATE.getPath();
            HttpURLConnection connection = SosHttpClient.openConnection(url, "request-1", RequestType.GEOIPLOCATION_UPDATE, null, 5000, 5000, null);
            UploadResponse response = SosHttpClient.execute(connection, "request-1", RequestType.GEOIPLOCATION_UPDATE, null, false, null);
            response.validateStatusCode();
            fail("503 passed");
        } catch (IllegalStateException e) {
            // The message carries the status number, so a caller can tell which code the server
            // sent.
            assertEquals("Incorrect Response Status Code : 503", e.getMessage());
        } finally {
            bare.stop(0);
        }
    }

    /** A file that shrank after its range was planned: the part is not padded, the request fails. */
    @Test
    public void filePartPastTheEndOfTheFileIsNotPadded() throws Exception {
        File video = File.createTempFile("short", ".mp4");
        // The file holds 500 bytes, while the part below describes 0 through 999, 1000 bytes,
        // twice what is there.
        Files.write(video.toPath(), new byte[500]);
        MultipartRequestBody body = (MultipartRequestBody) RequestBodyFactory.create(HttpContentType.MULTIPART_FORM_DATA);
        body.addPart(new BasicNameValuePair("userId", "user-1"));
        body.setFilePart(new MultipartRequestBody.FilePart("file", video, 0, 1, 0, 999, 1000));
        UploadServer server = UploadServer.start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + RequestType.NORMAL_UPLOAD.getPath()).openConnection();
            connection.setRequestMethod("POST");
            // Writing must fail with IOException instead of padding the missing 500 bytes, and the
            // empty request list shows the server recorded no request from the short body.
            body.writeBody(connection, false, null);
            fail("answered " + connection.getResponseCode() + " to " + server.getRequests());
        } catch (IOException e) {
            assertTrue(server.getRequests().toString(), server.getRequests().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void validationQueryWithKoreanTextArrivesIntact() throws Exception {
        UploadServer server = UploadServer.start();
        // Set before the task is built because RequestType.getPort reads the property on each
        // call, sending the request to this server.
        System.setProperty("sos.server.port", String.valueOf(server.getPort()));
        try {
            // The server knows no video with this id and refuses it, so the call ends in
            // IllegalStateException and the test goes on to inspect the request.
            new ChunkInfoTask(null, RequestType.VIDEO_VALIDATE, new ThumbnailUploadParams("영상-1"), "localhost", 0, null, null).call();
            fail("the server knows no such video");
        } catch (IllegalStateException e) {
            // The validation request is the only one sent, so it is the first recorded.
            String query = server.getRequests().get(0).params.get("query");
            // Finding the id in quotes inside the query shows the Korean characters crossed the
            // request unchanged.
            assertTrue(query, query.contains("video(id : \"영상-1\""));
        } finally {
            server.stop();
        }
    }
}
