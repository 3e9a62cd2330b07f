/*
 * Checks CacheManager against a temporary cache root. It covers upload meta data saved per user
 * and upload id, marked unit by unit and deleted once every unit is done; deletion of all users'
 * meta data at once; and the path chosen for each kind of cache file. Each test gets a fresh
 * folder and a 20-byte clip cut into two 10-byte units, built by the uploadInfo and unit helpers.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.IdUrlPair;
import app.model.ServerConfig;
import app.model.ServiceInfo;
import app.sos.upload.param.FileUploadParams;
import com.campmobile.core.sos.library.common.FileType;
import com.campmobile.core.sos.library.common.SosVersion;
import com.campmobile.core.sos.library.common.UploadType;
import com.campmobile.core.sos.library.common.UploadWay;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicIntegerArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sos.upload.request.UploadInfo;

/** Upload meta data kept per user under <root>/sos, and where CacheFileStore puts each kind of file. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private File video;

    @Before
    public void setUp() throws Exception {
        root = folder.newFolder("cache");
        video = folder.newFile("clip.mp4");
        // 20 bytes at a unit size of 10 give exactly the unit count of 2 set in uploadInfo.
        Files.write(video.toPath(), new byte[20]);
    }

    @Test
    public void eachDoneUnitIsMarkedAndTheFileGoesWhenAllAre() {
        // The id holds a slash and a space; the expected name up%2Fload+1.json shows them
        // URL-encoded, so the slash does not become a subdirectory.
        CacheManager.saveMetaData(root, uploadInfo("user-1", "up/load 1"));

        CacheManager.updateMetaData(root, unit("user-1", "up/load 1", 0), new IdUrlPair("video-1", "/videos/1"));
        UploadInfo marked = CacheManager.loadMetaDataById(root, "user-1", "up/load 1", 1024);
        // AtomicIntegerArray prints its slots: unit 0 is marked 1 and unit 1 is still 0. The
        // result id comes from the IdUrlPair just passed in.
        assertEquals("[1, 0]", marked.getUnitUploadInfo().toString());
        assertEquals("video-1", marked.getResult().getId());

        CacheManager.updateMetaData(root, unit("user-1", "up/load 1", 1), new IdUrlPair("video-1", "/videos/1"));
        // With both units marked, the upload counts as done: loading returns null and the meta
        // file is gone from disk.
        assertNull(CacheManager.loadMetaDataById(root, "user-1", "up/load 1", 1024));
        assertFalse(new File(root, "sos/meta/user-1/up%2Fload+1.json").exists());
    }

    @Test
    public void deleteAllMetaDataClearsEveryUsersFiles() {
        CacheManager.saveMetaData(root, uploadInfo("user-1", "first"));
        CacheManager.saveMetaData(root, uploadInfo("user-2", "second"));

        // Two users with one file each, so the count returned is 2.
        assertEquals(2, CacheManager.deleteAllMetaData(root));
        assertNull(CacheManager.loadMetaDataById(root, "user-1", "first", 1024));
        assertNull(CacheManager.loadMetaDataById(root, "user-2", "second", 1024));
    }

    @Test
    public void filesLieUnderSosByTypeDirectoryWithTheirExtension() {
        CacheManager.saveMetaData(root, uploadInfo("user-1", "up/load 1"));
        CacheManager.saveGeoIpLocation(root, "SVC", new ServerConfig());
        CacheManager.saveSosVersionInfo(root, SosVersion.V_1_1_0);

        assertTrue(new File(root, "sos/meta/user-1/up%2Fload+1.json").isFile());
        // The geoip file is named by the service code, and the version file is sos.json whatever
        // version is stored.
        assertTrue(new File(root, "sos/geoip/SVC.json").isFile());
        assertTrue(new File(root, "sos/version/sos.json").isFile());
    }

    private UploadInfo uploadInfo(String userId, String id) {
        ServiceInfo service = new ServiceInfo("SVC", "1.0");
        service.setUserId(userId);
        UploadInfo info = new UploadInfo();
        info.setSosVersion(SosVersion.V_1_1_0);
        info.setService(service);
        info.setUdServer("localhost");
        info.setUploadType(UploadType.CHUNK);
        info.setUploadWay(UploadWay.PARALLEL);
        info.setFile(video);
        info.setFileLength(video.length());
        info.setFileType(FileType.VIDEO);
        info.setId(id);
        info.setUnitSize(10);
        info.setUnitCount(2);
        // A new AtomicIntegerArray starts with every slot at 0, meaning no unit is done yet.
        info.setUnitUploadInfo(new AtomicIntegerArray(2));
        return info;
    }

    private FileUploadParams unit(String userId, String id, int index) {
        // Unit index i covers bytes i*10 through i*10+9 inclusive: index 0 covers 0 to 9 and index
        // 1 covers 10 to 19, the whole 20-byte clip; the 2 matches the unit count.
        return new FileUploadParams("SVC", UploadType.CHUNK, video, FileType.VIDEO, id, userId, 2, index, index * 10, index * 10 + 9, 1024, 0);
    }
}
