package app.sos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.ServerConfig;
import app.model.ServerInfo;
import app.network.CacheManager;
import app.network.SosLogParams;
import com.campmobile.core.sos.library.common.LoggingType;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sos.upload.server.UploadServer;

/** J4: logs sent through Sos.dispatchLog and the "sos": true answer that refreshes the Geo-IP location. */
@RunWith(RobolectricTestRunner.class)
public class SosLogTest {

    private static UploadServer server;
    private static File cacheRoot;

    @BeforeClass
    public static void startServer() throws Exception {
        server = UploadServer.start();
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
        server.setSos(false);
    }

    @Test
    public void dispatchedLogReachesTheServerWithItsKeys() throws Exception {
        Sos.dispatchLog(LoggingType.ERROR, SosLogParams.buildErrorLog(null, new IllegalStateException("boom")));

        Map<String, Object> log = awaitLog();
        assertTrue(server.getRequests().stream().anyMatch(request -> request.path.equals("/v1/log/error")));
        assertEquals("test", log.get("serviceCode"));
        assertEquals("test/1.0", log.get("serviceVersion"));
        assertEquals("user-2", log.get("serviceUserId"));
        assertEquals("boom", log.get("message"));
        assertTrue(String.valueOf(log.get("stackTrace")).contains("IllegalStateException"));
        assertTrue(log.containsKey("requestId") && log.containsKey("requestType") && log.containsKey("fileName"));
        assertNull(log.get("requestId"));
        assertEquals(-1, ((Number) log.get("fileSize")).intValue());
    }

    @Test
    public void sosAnswerStoresAFreshGeoIpLocation() throws Exception {
        assertEquals(3600000L, CacheManager.loadGeoIpLocation(cacheRoot, "test", 1024).getExpiryTimeMillis());
        server.setSos(true);

        Sos.dispatchLog(LoggingType.ERROR, SosLogParams.buildErrorLog(null, null));

        ServerConfig stored = null;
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

    private static Map<String, Object> awaitLog() throws InterruptedException {
        for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; Thread.sleep(50)) {
            if (!server.getLogs().isEmpty()) {
                return server.getLogs().get(server.getLogs().size() - 1);
            }
        }
        throw new AssertionError("no log reached the server");
    }
}
