package app.sos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.model.ServerConfig;
import app.model.ServerInfo;
import app.network.CacheManager;
import com.campmobile.core.sos.library.common.LoggingType;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import sos.upload.server.UploadServer;

/**
 * Initialize's cache steps on a second start (a JVM of its own): what a previous start stored, the current
 * version and the Geo-IP location under the service code, is read back instead of redone.
 */
@RunWith(RobolectricTestRunner.class)
public class SosRestartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void secondStartKeepsStoredVersionAndCachedLocation() throws Exception {
        UploadServer server = UploadServer.start();
        try {
            System.setProperty("sos.server.port", String.valueOf(server.getPort()));
            File root = folder.getRoot();
            assertThrows(IllegalStateException.class, Sos::getCacheSize);

            // as the previous start left it
            CacheManager.saveSosVersionInfo(root, Sos.version);
            ServerConfig cached = new ServerConfig();
            cached.setUdServer("localhost");
            CacheManager.saveGeoIpLocation(root, "RESTART", cached);

            // the environment names a host that cannot be reached: only the cached location can
            Sos.initialize(RuntimeEnvironment.getApplication(), new ServerInfo("LOCAL", "KR", "nowhere.invalid", "nowhere.invalid", "nowhere.invalid"), root, "RESTART", "1.0");

            assertTrue(ShadowLog.getLogsForTag("Upgrader").isEmpty());
            assertEquals(Sos.version, CacheManager.loadSosVersionInfo(root, 1024));

            Sos.dispatchLog(LoggingType.ERROR, Collections.<String, Object>singletonMap("message", "after restart"));
            long deadline = System.currentTimeMillis() + 10000;
            while (server.getLogs().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(1, server.getLogs().size());
            assertEquals("after restart", server.getLogs().get(0).get("message"));
        } finally {
            server.stop();
        }
    }
}
