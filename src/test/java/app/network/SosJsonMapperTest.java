/*
 * Checks that SosJsonMapper's to/from pairs give back equal values after the JSON has been printed
 * as text and parsed again. The upload record test fills every field of an UploadInfo and compares
 * each one after the trip. The Geo-IP test also reads the raw JSON to see how the expiry is
 * written. The version test covers the smallest form.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.model.IdUrlPair;
import app.model.ServerConfig;
import app.model.ServiceInfo;
import com.campmobile.core.sos.library.common.FileType;
import com.campmobile.core.sos.library.common.SosVersion;
import com.campmobile.core.sos.library.common.UploadType;
import com.campmobile.core.sos.library.common.UploadWay;
import java.io.File;
import java.util.concurrent.atomic.AtomicIntegerArray;
import org.json.JSONObject;
import org.junit.Test;
import sos.upload.request.UploadInfo;

/** The cache's JSON forms read back what was written, through their text as the cache files hold it. */
public class SosJsonMapperTest {

    @Test
    public void uploadInfoRoundTrips() throws Exception {
        ServiceInfo service = new ServiceInfo("SVC", "2.0");
        service.setUserId("user-1");
        UploadInfo info = new UploadInfo();
        info.setSosVersion(SosVersion.V_1_1_0);
        info.setService(service);
        info.setUdServer("up.example");
        info.setUploadType(UploadType.CHUNK);
        info.setUploadWay(UploadWay.PARALLEL);
        info.setFile(new File("/data/clip.mp4"));
        info.setFileLength(3000);
        info.setFileLastModifiedTime(1234567L);
        info.setFileType(FileType.VIDEO);
        info.setId("upload-1");
        info.setUnitSize(1024);
        info.setUnitCount(3);
        info.setUnitUploadInfo(new AtomicIntegerArray(new int[] {1, 0, 1}));
        info.setResult(new IdUrlPair("video-1", null));
        info.setTotalSize(3000);

        // The test parses the printed text rather than reading the first JSONObject, so a value
        // passes only if it survives serialization to a string.
        UploadInfo back = SosJsonMapper.uploadInfoFromJson(new JSONObject(SosJsonMapper.uploadInfoToJson(info).toString()));

        assertEquals(SosVersion.V_1_1_0, back.getSosVersion());
        // The service is compared through its toString text, not through equals.
        assertEquals(service.toString(), back.getService().toString());
        assertEquals("up.example", back.getUdServer());
        assertEquals(UploadType.CHUNK, back.getUploadType());
        assertEquals(UploadWay.PARALLEL, back.getUploadWay());
        // The File that comes back must equal the absolute form of the stored path.
        assertEquals(new File("/data/clip.mp4").getAbsoluteFile(), back.getFile());
        assertEquals(3000, back.getFileLength());
        assertEquals(1234567L, back.getFileLastModifiedTime());
        assertEquals(FileType.VIDEO, back.getFileType());
        assertEquals("upload-1", back.getId());
        assertEquals(1024, back.getUnitSize());
        assertEquals(3, back.getUnitCount());
        // AtomicIntegerArray does not override equals, so the per-unit flags are compared through
        // their toString text: units 0 and 2 hold 1 and unit 1 holds 0.
        assertEquals("[1, 0, 1]", back.getUnitUploadInfo().toString());
        assertEquals("video-1", back.getResult().getId());
        // A result without a URL must come back with a null URL, not with some text in its place.
        assertNull(back.getResult().getUrl());
        assertEquals(3000, back.getTotalSize());
    }

    @Test
    public void geoIpLocationRoundTripsWithExpiryInSeconds() throws Exception {
        ServerConfig location = new ServerConfig();
        location.setIpAddr("10.0.0.7");
        location.setCountryCode("JP");
        location.setUdServer("jp.up.example");
        location.setExpiryTimeMillis(120000);

        // The JSON is rebuilt from its text here too, so expireTime is read in the form a cache
        // file would hold.
        JSONObject json = new JSONObject(SosJsonMapper.ipInfoToJson(location).toString());
        ServerConfig back = SosJsonMapper.ipInfoFromJson(json);

        // The expiry is written in whole seconds: 120000 ms divided by 1000 gives 120, and reading
        // it back gives 120000 ms again.
        assertEquals(120, json.getLong("expireTime"));
        assertEquals("10.0.0.7", back.getIpAddr());
        assertEquals("JP", back.getCountryCode());
        assertEquals("jp.up.example", back.getUdServer());
        assertEquals(120000, back.getExpiryTimeMillis());
    }

    @Test
    public void versionRoundTrips() throws Exception {
        JSONObject json = new JSONObject(SosJsonMapper.sosVersionToJson(SosVersion.V_1_1_0).toString());
        assertEquals(SosVersion.V_1_1_0, SosJsonMapper.sosVersionFromJson(json));
    }
}
