/*
 * Initializes Sos once over a new temporary folder and then inspects that folder. The first start
 * logs one upgrade and writes the version and the Geo-IP location. The cache size, hasCache and
 * removeCache then follow the entries the tests place under the sos subfolder. The folder is
 * walked and deleted after all the tests have run.
 */
package app.sos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.ServerInfo;
import app.network.CacheManager;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The cache and the cache steps of initialize on a fresh cache folder: the first start, then a video's entry. */
@RunWith(RobolectricTestRunner.class)
public class SosCacheTest {

    /**
     * These are static because JUnit creates a new instance for each test while Sos keeps its
     * first initialize, and later tests need the root and the log lines from that one start.
     */
    private static File root;
    private static List<ShadowLog.LogItem> upgrades;

    @Before
    public void startOnce() throws Exception {
        if (!Sos.isInitialized()) {
            root = Files.createTempDirectory("sos-cache").toFile();
            Sos.initialize(RuntimeEnvironment.getApplication(), new ServerInfo("LOCAL", "KR", "upload.example", "upload.example", "upload.example"), root, "CACHE", "1.0");
            // The Upgrader lines are copied at the first start, so the test that reads them sees
            // that start's lines whichever test runs first.
            upgrades = new ArrayList<>(ShadowLog.getLogsForTag("Upgrader"));
        }
    }

    @AfterClass
    public static void removeFolder() throws Exception {
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            // Reverse order visits files before their parent folders, because File.delete cannot
            // remove a folder that still holds entries.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void firstStartUpgradesOnceAndStoresVersionAndLocation() {
        assertEquals(1, upgrades.size());
        assertEquals("Upgrading From null To " + Sos.version, upgrades.get(0).msg);
        assertEquals(Sos.version, CacheManager.loadSosVersionInfo(root, 1024));
        assertEquals("upload.example", CacheManager.loadGeoIpLocation(root, "CACHE", 1024).getUdServer());
    }

    @Test
    public void videoEntryCountsInSizeUntilRemoved() throws Exception {
        // The size is measured first, so the check below depends only on the 100 bytes added and
        // not on what initialize left in the folder.
        int before = Sos.getCacheSize();
        assertFalse(Sos.hasCache("video-uuid"));

        File part = new File(root, "sos/video-uuid/part");
        assertTrue(part.getParentFile().mkdirs());
        Files.write(part.toPath(), new byte[100]);

        assertEquals(before + 100, Sos.getCacheSize());
        assertTrue(Sos.hasCache("video-uuid"));
        assertTrue(Sos.removeCache("video-uuid"));
        assertFalse(Sos.hasCache("video-uuid"));
        assertEquals(before, Sos.getCacheSize());

        // An entry can also be a plain file directly under sos, and removeCache deletes that too.
        File plain = new File(root, "sos/plain-uuid");
        Files.write(plain.toPath(), new byte[10]);
        assertTrue(Sos.removeCache("plain-uuid"));
        assertFalse(plain.exists());
    }
}
