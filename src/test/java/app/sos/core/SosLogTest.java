/*
 * Runs Sos against a local UploadServer and checks its logging path. A log passed to
 * Sos.dispatchLog arrives at /v1/log/error with the service keys added. A server answer with the
 * sos flag set causes a new Geo-IP location to be stored in the cache. Sos is initialized once per
 * JVM by the @Before method, and the tests poll because dispatch returns before the log arrives. A
 * last test checks that a second initialize leaves the first one's settings in place.
 */
package app.sos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.IdUrlPair;
import app.model.ServerConfig;
import app.model.ServerInfo;
import app.model.TransferStats;
import app.network.CacheManager;
import app.network.SosLogParams;
import com.campmobile.core.sos.library.common.ExecutionType;
import com.campmobile.core.sos.library.common.LoggingType;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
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

/** Logs sent through Sos.dispatchLog and the "sos": true answer that refreshes the Geo-IP location. */
@RunWith(RobolectricTestRunner.class)
public class SosLogTest {

    private static UploadServer server;
    private static File cacheRoot;

    @BeforeClass
    public static void startServer() throws Exception {
        server = UploadServer.start();
        // The server's port is published under sos.server.port before any initialize in this class
        // runs.
        System.setProperty("sos.server.port", String.valueOf(server.getPort()));
        cacheRoot = Files.createTempDirectory("sos-log-test").toFile();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initialize() {
        if (!Sos.isInitialized()) {
            Sos.initialize(RuntimeEnvironment.getApplication(), new ServerInfo("LOCAL", "KR", "localhost", "localhost", "localhost"), cacheRoot, "test", "1.0");
            Sos.setUserId("user-2");
        }
        // The sos flag is cleared before every test, so only the test that sets it sees that
        // answer.
        server.setSos(false);
    }

    @Test
    public void dispatchedLogReachesTheServerWithItsKeys() throws Exception {
        // buildErrorLog is given no request and an exception. The log still carries the request
        // keys, with a null requestId and -1 as fileSize, as the assertions below check.
        Sos.dispatchLog(LoggingType.ERROR, SosLogParams.buildErrorLog(null, new IllegalStateException("boom")));

        Map<String, Object> log = awaitLog();
        assertTrue(server.getRequests().stream().anyMatch(request -> request.path.equals("/v1/log/error")));
        assertEquals("test", log.get("serviceCode"));
        assertEquals("1.0", log.get("serviceVersion"));
        assertEquals("user-2", log.get("serviceUserId"));
        assertEquals("boom", log.get("message"));
        assertTrue(String.valueOf(log.get("stackTrace")).contains("IllegalStateException"));
        assertTrue(log.containsKey("requestId") && log.containsKey("requestType") && log.containsKey("fileName"));
        assertNull(log.get("requestId"));
        assertEquals(-1, ((Number) log.get("fileSize")).intValue());
    }

    @Test
    public void sosAnswerStoresAFreshGeoIpLocation() throws Exception {
        // Right after initialize, the stored location expires after 3600000 ms (one hour), so a
        // change to 3000 ms can only come from the server's answer.
        assertEquals(3600000L, CacheManager.loadGeoIpLocation(cacheRoot, "test", 1024).getExpiryTimeMillis());
        server.setSos(true);

        Sos.dispatchLog(LoggingType.ERROR, SosLogParams.buildErrorLog(null, null));

        ServerConfig stored = null;
        // Storing happens after the log call returns, so the cache is polled every 50 ms for up to
        // 10 seconds until the expiry reads 3000 ms.
        for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; Thread.sleep(50)) {
            stored = CacheManager.loadGeoIpLocation(cacheRoot, "test", 1024);
            if (stored != null && stored.getExpiryTimeMillis() == 3000L) {
                break;
            }
        }
        assertNotNull(stored);
        assertEquals(3000L, stored.getExpiryTimeMillis());
        assertEquals("localhost", stored.getUdServer());
        assertEquals("localhost", stored.getIpAddr());
    }

    /** Initialize's defaults: the 5-argument initialize keeps the default chunk size, and a second call changes nothing. */
    @Test
    public void defaultsStayAndASecondInitializeIsIgnored() throws Exception {
        // Sos is already initialized, so this call is not checked: the null context, server and
        // folder raise no exception, and the key stays test/1.0 instead of other/2.0.
        Sos.initialize(null, null, null, "other", "2.0");
        assertEquals("test/1.0", Sos.getServiceKey());

        File video = new File(cacheRoot, "small.mp4");
        Files.write(video.toPath(), new byte[2000]);
        CountDownLatch success = new CountDownLatch(1);
        Sos.upload("uuid-small", "title", video.getPath(), ExecutionType.PARALLEL, new FileUploadListener() {
            @Override public void onFileUploadSuccess(IdUrlPair idInfo, TransferStats stats) { success.countDown(); }
            @Override public void onFailure(Exception e) { }
            @Override public void onUploadFailure(String key, Exception e) { }
            @Override public void onPreCheckError(Exception e) { }
        }, () -> false);

        assertTrue(success.await(20, TimeUnit.SECONDS));
        // The session request names a chunk size of 5242880 bytes (5 × 1024 × 1024), because the
        // five-argument initialize sets none.
        assertTrue(server.getRequests().stream().anyMatch(request -> request.path.equals("/v1/video/session")
                && "small.mp4".equals(request.params.get("fileName")) && "5242880".equals(request.params.get("chunkSize"))));
    }

    /**
     * Returns the newest log the server holds, polling every 50 ms for up to 10 seconds before it
     * fails.
     */
    private static Map<String, Object> awaitLog() throws InterruptedException {
        for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; Thread.sleep(50)) {
            if (!server.getLogs().isEmpty()) {
                return server.getLogs().get(server.getLogs().size() - 1);
            }
        }
        throw new AssertionError("no log reached the server");
    }
}
