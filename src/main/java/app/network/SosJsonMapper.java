/*
 * Converts between upload model objects and org.json objects. Each ...ToJson method writes fixed
 * keys, and its matching ...FromJson method reads the same keys back, so key names on both sides
 * must change together. The readers set a field only when its key is present, so absent keys leave
 * the object's defaults. Other readers parse server replies: response envelopes, chunk and session
 * data, and video processing status. Failures inside try blocks are rethrown unchecked through
 * sneakyThrow, most often as a JSONException.
 */
package app.network;

import com.campmobile.core.sos.library.common.FileType;
import com.campmobile.core.sos.library.common.SosVersion;
import com.campmobile.core.sos.library.common.UploadType;
import com.campmobile.core.sos.library.common.UploadWay;

import app.model.IdUrlPair;
import app.model.ServerConfig;
import app.model.ServiceInfo;
import app.sos.upload.model.FileDataTransferInfo;
import app.sos.upload.model.SosResponseHandler;
import app.sos.upload.model.UploadCallback;
import app.sos.upload.model.UploadProcess;
import app.sos.upload.model.UploadToken;
import sos.upload.request.UploadInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SosJsonMapper {

    /**
     * Expiry is held in milliseconds in the model but written in whole seconds. Integer division
     * drops the remainder, so 1234567 ms is written as 1234, and ipInfoFromJson multiplies that
     * back to 1234000.
     */
    public static JSONObject ipInfoToJson(ServerConfig serverConfig) {

        try {

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ipAddr", serverConfig.getIpAddr());
            jsonObj.put("countryCode", serverConfig.getCountryCode());
            jsonObj.put("udServer", serverConfig.getUdServer());
            jsonObj.put("expireTime", serverConfig.getExpiryTimeMillis() / 1000);

            return jsonObj;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Flattens nested values into top-level keys. The service's code, version and user id become
     * their own keys, and enum-like values are stored by their numeric codes. A null service, file
     * or enum value throws a NullPointerException, which is rethrown.
     */
    public static JSONObject uploadInfoToJson(UploadInfo uploadInfo) {

        try {

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("sosVersionCode", uploadInfo.getSosVersion().getCode());
            jsonObj.put("serviceCode", uploadInfo.getService().getCode());
            jsonObj.put("serviceVersion", uploadInfo.getService().getVersion());
            jsonObj.put("serviceUserId", uploadInfo.getService().getUserId());
            jsonObj.put("udServer", uploadInfo.getUdServer());
            jsonObj.put("uploadType", uploadInfo.getUploadType().getCode());
            jsonObj.put("uploadWay", uploadInfo.getUploadWay().getCode());
            jsonObj.put("filePath", uploadInfo.getFile().getAbsolutePath());
            jsonObj.put("fileLength", uploadInfo.getFileLength());
            jsonObj.put("fileLastModifiedTime", uploadInfo.getFileLastModifiedTime());
            jsonObj.put("fileType", uploadInfo.getFileType().getCode());
            jsonObj.put("id", uploadInfo.getId());
            jsonObj.put("unitSize", uploadInfo.getUnitSize());
            jsonObj.put("unitCount", uploadInfo.getUnitCount());
            // The AtomicIntegerArray is stored as an object. uploadInfoFromJson reads it back
            // through getString, which gives its text form such as "[1, 0, 1]", and parses that as
            // a JSON array.
            jsonObj.put("unitUploadInfo", uploadInfo.getUnitUploadInfo());
            jsonObj.put("result", resultToJson(uploadInfo.getResult()));
            // The key preparedTime carries the total size, and uploadInfoFromJson reads it back
            // into setTotalSize, so both sides must keep this pairing.
            jsonObj.put("preparedTime", uploadInfo.getTotalSize());

            return jsonObj;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A null result returns null, and put with a null value leaves the key out, so
     * uploadInfoFromJson leaves result unset.
     */
    public static JSONObject resultToJson(IdUrlPair result) {

        try {

            if (result == null) {
                return null;
            }

            JSONObject jsonObj = new JSONObject();
            // A null id or url is written as JSONObject.NULL so the key stays present.
            // resultFromJson then sees isNull and restores null instead of the text "null".
            jsonObj.put("id", result.getId() == null ? JSONObject.NULL : result.getId());
            jsonObj.put("url", result.getUrl() == null ? JSONObject.NULL : result.getUrl());
            return jsonObj;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Stores only the numeric code, which sosVersionFromJson turns back into a version.
     */
    public static JSONObject sosVersionToJson(SosVersion sosVersion) {

        try {

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("sosVersionCode", sosVersion.getCode());
            return jsonObj;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reverses ipInfoToJson. expireTime is read as a string and parsed, which accepts a number or
     * a numeric string, then turned from seconds into milliseconds, so 1234 becomes 1234000. A
     * non-integer value throws NumberFormatException.
     */
    public static ServerConfig ipInfoFromJson(JSONObject jsonObj) {

        try {

            ServerConfig serverConfig = new ServerConfig();
            if (jsonObj.has("ipAddr")) {
                serverConfig.setIpAddr(jsonObj.getString("ipAddr"));
            }
            if (jsonObj.has("countryCode")) {
                serverConfig.setCountryCode(jsonObj.getString("countryCode"));
            }
            if (jsonObj.has("udServer")) {
                serverConfig.setUdServer(jsonObj.getString("udServer"));
            }
            if (jsonObj.has("expireTime")) {
                serverConfig.setExpiryTimeMillis(Long.valueOf(jsonObj.getString("expireTime")) * 1000);
            }

            return serverConfig;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the same server keys as ipInfoFromJson, plus id and url, into a transfer info object.
     * expireTime is likewise turned from seconds into milliseconds.
     */
    public static FileDataTransferInfo transferInfoFromJson(JSONObject jsonObj) {

        try {

            FileDataTransferInfo transferInfo = new FileDataTransferInfo();
            if (jsonObj.has("id")) {
                transferInfo.setTransferId(jsonObj.getString("id"));
            }
            if (jsonObj.has("url")) {
                transferInfo.setUrl(jsonObj.getString("url"));
            }
            if (jsonObj.has("ipAddr")) {
                transferInfo.setIpAddress(jsonObj.getString("ipAddr"));
            }
            if (jsonObj.has("countryCode")) {
                transferInfo.setCountryCode(jsonObj.getString("countryCode"));
            }
            if (jsonObj.has("udServer")) {
                transferInfo.setUdServer(jsonObj.getString("udServer"));
            }
            if (jsonObj.has("expireTime")) {
                transferInfo.setExpiryTimeInMillis(Long.valueOf(jsonObj.getString("expireTime")) * 1000);
            }
            return transferInfo;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reverses uploadInfoToJson. Service fields are gathered into a new ServiceInfo, which is set
     * even when none of its keys exist. Numeric codes are turned back into enum values through
     * fromCode.
     */
    public static UploadInfo uploadInfoFromJson(JSONObject jsonObj) {

        try {

            UploadInfo uploadInfo = new UploadInfo();
            if (jsonObj.has("sosVersionCode")) {
                uploadInfo.setSosVersion(SosVersion.fromCode(jsonObj.getInt("sosVersionCode")));
            }

            ServiceInfo serviceInfo = new ServiceInfo();
            if (jsonObj.has("serviceCode")) {
                serviceInfo.setCode(jsonObj.getString("serviceCode"));
            }
            if (jsonObj.has("serviceVersion")) {
                serviceInfo.setVersion(jsonObj.getString("serviceVersion"));
            }
            if (jsonObj.has("serviceUserId")) {
                serviceInfo.setUserId(jsonObj.getString("serviceUserId"));
            }

            uploadInfo.setService(serviceInfo);

            if (jsonObj.has("udServer")) {
                uploadInfo.setUdServer(jsonObj.getString("udServer"));
            }
            if (jsonObj.has("uploadType")) {
                uploadInfo.setUploadType(UploadType.fromCode(jsonObj.getInt("uploadType")));
            }
            if (jsonObj.has("uploadWay")) {
                uploadInfo.setUploadWay(UploadWay.fromCode(jsonObj.getInt("uploadWay")));
            }
            if (jsonObj.has("filePath")) {
                uploadInfo.setFile(new File(jsonObj.getString("filePath")));
            }
            if (jsonObj.has("fileLength")) {
                uploadInfo.setFileLength(jsonObj.getLong("fileLength"));
            }
            if (jsonObj.has("fileLastModifiedTime")) {
                uploadInfo.setFileLastModifiedTime(jsonObj.getLong("fileLastModifiedTime"));
            }
            if (jsonObj.has("fileType")) {
                uploadInfo.setFileType(FileType.fromCode(jsonObj.getInt("fileType")));
            }
            if (jsonObj.has("id")) {
                uploadInfo.setId(jsonObj.getString("id"));
            }
            if (jsonObj.has("unitSize")) {
                uploadInfo.setUnitSize(jsonObj.getLong("unitSize"));
            }
            if (jsonObj.has("unitCount")) {
                uploadInfo.setUnitCount(jsonObj.getInt("unitCount"));
            }
            // The value is read as text and parsed as a JSON array. It is then copied element by
            // element into an AtomicIntegerArray of the same length, so an empty array gives
            // length 0.
            if (jsonObj.has("unitUploadInfo")) {

                JSONArray unitUploadInfoJsonArray = new JSONArray(jsonObj.getString("unitUploadInfo"));

                AtomicIntegerArray unitUploadInfo = new AtomicIntegerArray(unitUploadInfoJsonArray.length());
                for (int i = 0; i < unitUploadInfoJsonArray.length(); i++) {
                    unitUploadInfo.set(i, unitUploadInfoJsonArray.getInt(i));
                }

                uploadInfo.setUnitUploadInfo(unitUploadInfo);
            }
            // getJSONObject throws if result holds something other than an object, such as JSON
            // null.
            if (jsonObj.has("result")) {
                uploadInfo.setResult(resultFromJson(jsonObj.getJSONObject("result")));
            }
            if (jsonObj.has("preparedTime")) {
                uploadInfo.setTotalSize(jsonObj.getLong("preparedTime"));
            }

            return uploadInfo;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Parses a response envelope: the code, the sos flag, and under message a nested object that
     * transferInfoFromJson parses. A message value that is not an object throws.
     */
    public static SosResponseHandler responseFromJson(JSONObject jsonObj) {

        try {

            SosResponseHandler responseHandler = new SosResponseHandler();
            if (jsonObj.has("code")) {
                responseHandler.setResponseCode(jsonObj.getInt("code"));
            }
            if (jsonObj.has("sos")) {
                responseHandler.setSosEnabled(jsonObj.getBoolean("sos"));
            }
            if (jsonObj.has("message")) {
                responseHandler.setTransferInfo(transferInfoFromJson(jsonObj.getJSONObject("message")));
            }

            return responseHandler;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A null argument returns null. id and url each keep three states: an absent key leaves the
     * field untouched, JSON null sets null, and any other value is set as its string form.
     */
    public static IdUrlPair resultFromJson(JSONObject jsonObj) {

        try {

            if (jsonObj == null) {
                return null;
            }

            IdUrlPair result = new IdUrlPair();
            if (jsonObj.has("id")) {
                if (jsonObj.isNull("id")) {
                    result.setId(null);
                } else {
                    result.setId(jsonObj.getString("id"));
                }
            }
            if (jsonObj.has("url")) {
                if (jsonObj.isNull("url")) {
                    result.setUrl(null);
                } else {
                    result.setUrl(jsonObj.getString("url"));
                }
            }
            return result;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Unlike the other readers, this key is required. A missing sosVersionCode throws
     * JSONException, which is rethrown unchecked.
     */
    public static SosVersion sosVersionFromJson(JSONObject jsonObj) {

        try {

            return SosVersion.fromCode(jsonObj.getInt("sosVersionCode"));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Has no try block and uses opt getters, so a value of the wrong type gives false or 0 instead
     * of throwing. result goes to onCancel, chunkIndex to onProgress and chunkSize to onError,
     * each only when its key exists.
     */
    public static UploadCallback chunkInfoFromJson(final JSONObject jsonObj) {
        final UploadCallback chunk = new UploadCallback();
        if (jsonObj.has("result")) {
            chunk.onCancel(jsonObj.optBoolean("result"));
        }
        if (jsonObj.has("chunkIndex")) {
            chunk.onProgress(jsonObj.optInt("chunkIndex"));
        }
        if (jsonObj.has("chunkSize")) {
            chunk.onError(jsonObj.optInt("chunkSize"));
        }

        return chunk;
    }

    /**
     * Reads the token from key, plus the service id. sessionTime and sessionExpireTime both go to
     * setSessionTime; when both keys exist, sessionExpireTime is applied last and its value
     * remains.
     */
    public static UploadToken sessionFromJson(final JSONObject jsonObj) {
        final UploadToken session = new UploadToken();
        if (jsonObj.has("key")) {
            session.setToken(jsonObj.optString("key"));
        }
        if (jsonObj.has("serviceId")) {
            session.setServiceId(jsonObj.optInt("serviceId"));
        }
        if (jsonObj.has("sessionTime")) {
            session.setSessionTime(jsonObj.optLong("sessionTime"));
        }
        if (jsonObj.has("sessionExpireTime")) {
            session.setSessionTime(jsonObj.optLong("sessionExpireTime"));
        }
        return session;
    }

    /**
     * Returns null unless the reply has data and data has video. Only the first element of the
     * video array is read, and its status becomes the process state. Among its data entries, each
     * one whose type is COVER in any letter case sets the detail, so the last such entry wins. An
     * empty video array returns a process without state or detail set.
     */
    public static UploadProcess videoInfoFromJson(final JSONObject jsonObj) {
        try {
            if (jsonObj.has("data")) {
                final UploadProcess uploadVideoProcess = new UploadProcess();
                final JSONObject dataObj = jsonObj.optJSONObject("data");
                if (dataObj.has("video")) {
                    final JSONArray jsonArray = dataObj.optJSONArray("video");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        final String status = jsonArray.getJSONObject(0).optString("status");
                        final UploadProcess.ProcessState processState = UploadProcess.ProcessState.fromString(status);
                        uploadVideoProcess.setState(processState);
                        final JSONArray videoArray = jsonArray.getJSONObject(0).optJSONArray("data");
                        if (videoArray != null && videoArray.length() > 0) {
                            for (int i = 0, l = videoArray.length(); i < l; i++) {
                                // optString returns an empty string for a missing type, so the
                                // comparison below does not throw.
                                final String type = videoArray.getJSONObject(i).optString("type");
                                if (type.equalsIgnoreCase("COVER")) {
                                    final UploadProcess.ProcessDetail detail = new UploadProcess.ProcessDetail();
                                    final String videoId = videoArray.getJSONObject(i).optString("videoId");
                                    final String path = videoArray.getJSONObject(i).optString("path");
                                    // The video id becomes the detail's name and the path becomes
                                    // its message.
                                    detail.setName(videoId);
                                    detail.setMessage(path);
                                    uploadVideoProcess.setDetail(detail);
                                }
                            }
                        }
                    }
                    return uploadVideoProcess;
                }
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        return null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
