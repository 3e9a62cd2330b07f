/*
 * Stores upload metadata, the geo-IP server config and SOS version info as JSON text files in the
 * cache store, and loads them back. Each load checks that the file exists, reads it and parses it,
 * returning null instead of throwing when any step fails. Metadata files sit in one directory per
 * user and are named by the URL-encoded upload ID. The ById methods and saveMetaData must
 * therefore encode the same way to reach the same file. updateMetaData ties these together: it
 * loads a record, marks a unit done, then deletes or rewrites the record.
 */
package app.network;

import android.util.Log;

import app.model.IdUrlPair;
import app.model.ServerConfig;
import sos.upload.request.UploadInfo;
import app.sos.upload.param.FileUploadParams;

import com.campmobile.core.sos.library.common.CacheFileType;
import com.campmobile.core.sos.library.common.SosVersion;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public final class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();

    private CacheManager() {
    }

    /**
     * Synchronized on the class, so two units finishing together cannot both load the old record
     * and have one rewrite drop the other's mark.
     */
    public static synchronized void updateMetaData(File baseDir, FileUploadParams params, IdUrlPair result) {
        try {
            String userId = params.getUserId();
            String uploadId = params.getUploadId();
            int unitIndex = params.getUnitIndex();

            UploadInfo cachedUploadInfo = loadMetaDataById(baseDir, userId, uploadId, params.getBufferSize());
            if (cachedUploadInfo != null) {
                // Marks the unit at unitIndex with 1 before the record is judged complete or
                // written back.
                cachedUploadInfo.getUnitUploadInfo().set(unitIndex, 1);

                cachedUploadInfo.setResult(result);

                Log.i(TAG, "Updated Cached Meta Data = " + cachedUploadInfo.toString());
                if (cachedUploadInfo.isComplete()) {
                    Log.d(TAG, "All Units Are Uploaded. Removing Cached Meta Data File...");

                    // 유닛 업로드 상태를 바꿨는데 모든 유닛이 업로드 된 상황이라면 캐시된 메타데이터는 이제 삭제 한다.
                    deleteMetaDataById(baseDir, userId, uploadId);
                } else {
                    Log.d(TAG, "Some Units Still Remains. Setting Cached Meta Data To File...");

                    // Rewrites under the task's own user and ID, so these must match userId and
                    // uploadId for the file read above to be replaced.
                    saveMetaData(baseDir, cachedUploadInfo);
                }
            }
        } catch (Exception ex) {
            // Failures here are only logged; nothing reaches the caller, and the cached record
            // stays as it was.
            Log.w(TAG, "Arranging Cached Meta Data Error. Exception = " + DeviceInfo.getStackTrace(ex));
        }
    }

    /**
     * Takes the file name as stored, already encoded; callers holding a raw upload ID go through
     * loadMetaDataById. Bytes are decoded with the platform default charset, the same one getBytes
     * uses when saving.
     */
    public static UploadInfo loadMetaData(File baseDir, String userId, String uploadId, int bufferSize) {
        CacheFileType fileType = CacheFileType.META_DATA;
        if (!CacheFileStore.fileExists(baseDir, fileType, userId, uploadId)) {
            Log.w(TAG, "Cache Data File Not Exist.");
            return null;
        }

        byte[] cachedDataBytes;
        try {
            cachedDataBytes = CacheFileStore.readFile(baseDir, fileType, userId, uploadId, bufferSize);
        } catch (Exception e) {
            Log.w(TAG, "Getting Cache Data Error From Cache File.");
            return null;
        }

        try {
            return SosJsonMapper.uploadInfoFromJson(new JSONObject(new String(cachedDataBytes)));
        } catch (Exception e) {
            Log.w(TAG, "Parsing Cache Data Error.");
            return null;
        }
    }

    public static UploadInfo loadMetaDataById(File baseDir, String userId, String uploadId, int bufferSize) {
        try {
            // URL-encoding keeps characters such as "/" out of the name, e.g. "a/b c" becomes
            // "a%2Fb+c", so the ID stays a single file name inside the user directory.
            return loadMetaData(baseDir, userId, URLEncoder.encode(uploadId, "UTF-8"), bufferSize);
        } catch (Exception e) {
            Log.w(TAG, "Cache Data File Name Encoding Error. id = " + uploadId);
            return null;
        }
    }

    /**
     * The service code is used as the file name as is, with no user directory.
     */
    public static ServerConfig loadGeoIpLocation(File baseDir, String serviceCode, int bufferSize) {
        CacheFileType fileType = CacheFileType.GEOIPLOCATION_DATA;
        if (!CacheFileStore.fileExists(baseDir, fileType, null, serviceCode)) {
            Log.w(TAG, "GeoIpLocation Cache Data File Not Exist.");
            return null;
        }

        byte[] cachedDataBytes;
        try {
            cachedDataBytes = CacheFileStore.readFile(baseDir, fileType, null, serviceCode, bufferSize);
        } catch (Exception e) {
            Log.w(TAG, "Getting GeoIpLocation Cache Data Error From Cache File.");
            return null;
        }

        try {
            return SosJsonMapper.ipInfoFromJson(new JSONObject(new String(cachedDataBytes)));
        } catch (Exception e) {
            Log.w(TAG, "Parsing GeoIpLocation Cache Data Error.");
            return null;
        }
    }

    /**
     * Bytes used by all files under the cache store's root, sub directories included.
     */
    public static int getCacheSize(File baseDir) {
        return (int) sizeOf(CacheFileStore.getRootDirectory(baseDir));
    }

    /**
     * Recurses into directories; listFiles gives null for a plain file, or for a directory it
     * cannot list, and that entry's length ends the recursion.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    public static SosVersion loadSosVersionInfo(File baseDir, int bufferSize) {
        CacheFileType fileType = CacheFileType.SOS_VERSION_INFO_DATA;
        // A fixed name means one version record per base directory; saveSosVersionInfo writes the
        // same name.
        String dataId = "sos";
        if (!CacheFileStore.fileExists(baseDir, fileType, null, dataId)) {
            Log.w(TAG, "SOS Version Info Cache Data File Not Exist.");
            return null;
        }

        byte[] cachedDataBytes;
        try {
            cachedDataBytes = CacheFileStore.readFile(baseDir, fileType, null, dataId, bufferSize);
        } catch (Exception e) {
            Log.w(TAG, "Getting SOS Version Info Cache Data Error From Cache File.");
            return null;
        }

        try {
            return SosJsonMapper.sosVersionFromJson(new JSONObject(new String(cachedDataBytes)));
        } catch (Exception e) {
            Log.w(TAG, "Parsing SOS Version Info Cache Data Error.");
            return null;
        }
    }

    /**
     * Lists the user directories under the metadata type directory and clears the plain files in
     * each, leaving the directories in place; returns the number of files deleted, or 0 when there
     * are no user directories.
     */
    public static int deleteAllMetaData(File baseDir) {
        List<String> userIds = CacheFileStore.listDirectoryNames(baseDir, CacheFileType.META_DATA);
        if (userIds != null) {
            int count = 0;
            for (String userId : userIds) {
                count += CacheFileStore.deleteCacheFiles(baseDir, CacheFileType.META_DATA, userId);
            }
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Expects the already encoded file name; deleteMetaDataById encodes a raw ID first.
     */
    public static void deleteMetaData(File baseDir, String userId, String uploadId) {
        CacheFileStore.deleteFile(baseDir, CacheFileType.META_DATA, userId, uploadId);
    }

    public static void deleteMetaDataById(File baseDir, String userId, String uploadId) {
        try {
            deleteMetaData(baseDir, userId, URLEncoder.encode(uploadId, "UTF-8"));
        } catch (Exception e) {
            // An encoding failure is only logged, and the file stays.
            Log.w(TAG, "Cache Data File Name Encoding Error. id = " + uploadId);
        }
    }

    public static void saveGeoIpLocation(File baseDir, String serviceCode, ServerConfig ipInfo) {
        byte[] data = SosJsonMapper.ipInfoToJson(ipInfo)
                                   .toString()
                                   .getBytes();
        // No user directory is used, so the file is named by the service code alone and a later
        // save for the same code replaces it.
        CacheFileStore.writeFile(baseDir, CacheFileType.GEOIPLOCATION_DATA, null, serviceCode, data);
    }

    public static void saveMetaData(File baseDir, UploadInfo uploadInfo) {
        try {
            byte[] data = SosJsonMapper.uploadInfoToJson(uploadInfo)
                                       .toString()
                                       .getBytes();
            // The user directory and the encoded ID both come from the record itself, matching the
            // names loadMetaDataById builds for that user and ID.
            CacheFileStore.writeFile(baseDir, CacheFileType.META_DATA, uploadInfo.getService().getUserId(), URLEncoder.encode(uploadInfo.getId(), "UTF-8"), data);
        } catch (UnsupportedEncodingException e) {
            // The original exception is rethrown unchecked; writing throw lets the compiler see
            // that the method ends here.
            throw sneakyThrow(e);
        }
    }

    public static void saveSosVersionInfo(File baseDir, SosVersion sosVersionInfo) {
        byte[] data = SosJsonMapper.sosVersionToJson(sosVersionInfo)
                                   .toString()
                                   .getBytes();
        CacheFileStore.writeFile(baseDir, CacheFileType.SOS_VERSION_INFO_DATA, null, "sos", data);
    }

    // checked 예외를 선언 없이 그대로 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is inferred as RuntimeException at each call, so callers need no throws clause; the
        // declared return value is never produced.
        throw (T) throwable;
    }
}
