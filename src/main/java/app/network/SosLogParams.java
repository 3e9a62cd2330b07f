/*
 * Builds the parameter map for an error log entry from a request task and an exception. Every key
 * first gets a placeholder, null or -1 for numbers, so the map has the same keys whether or not
 * the task, parameter or file exist. Real values then overwrite the placeholders. LinkedHashMap
 * keeps insertion order, and overwriting a key keeps its first position, so the key order stays
 * fixed.
 */
package app.network;

import com.campmobile.core.sos.library.common.RequestType;

import app.sos.core.Sos;
import app.sos.upload.param.FileUploadParams;
import sos.upload.request.BaseRequestTask;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SosLogParams {

    /**
     * Service code, version and user id are read from the static Sos getters each time this is
     * called.
     */
    private static Map<String, Object> defaultParams() {

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("serviceCode", Sos.getServiceCode());
        params.put("serviceVersion", Sos.getServiceVersion());
        params.put("serviceUserId", Sos.getUserId());
        return params;
    }

    private static Map<String, Object> emptyLogParams() {

        Map<String, Object> params = defaultParams();
        params.put("requestId", null);
        params.put("requestType", null);
        params.put("udServer", null);
        params.put("uri", null);
        params.put("maxRetryCount", -1);
        params.put("retryCount", -1);
        params.put("connectTimeoutMillis", -1);
        params.put("readTimeoutMillis", -1);
        params.put("contentType", null);
        params.put("objectId", null);
        params.put("fileName", null);
        params.put("fileSize", -1);
        return params;
    }

    /**
     * message and stackTrace are always present; they stay null when error is null.
     */
    public static Map<String, Object> buildErrorLog(BaseRequestTask requestTask, Exception error) {

        Map<String, Object> logParams = buildRequestParams(requestTask);
        logParams.put("message", null);
        logParams.put("stackTrace", null);

        if (error != null) {
            logParams.put("message", error.getMessage());
            logParams.put("stackTrace", DeviceInfo.getStackTrace(error));
        }
        return logParams;
    }

    private static Map<String, Object> buildRequestParams(BaseRequestTask requestTask) {

        Map<String, Object> logParams = emptyLogParams();
        if (requestTask != null) {
            logParams.put("requestId", requestTask.getRequestId());
            logParams.put("requestType", requestTask.getRequestType());
            logParams.put("udServer", requestTask.getUdServer());
            logParams.put("uri", requestTask.getUrlPath());
            logParams.put("maxRetryCount", requestTask.getMaxRetryCount());
            logParams.put("retryCount", requestTask.getRetryCount());
            logParams.put("connectTimeoutMillis", requestTask.getConnectTimeout());
            logParams.put("readTimeoutMillis", requestTask.getReadTimeout());

            if (requestTask.getParameter() != null) {
                logParams.put("contentType", requestTask.getParameter().getUploadKey());
                // objectId is filled only for chunk uploads, where the parameter is cast to
                // FileUploadParams to read its upload id.
                if (requestTask.getRequestType() == RequestType.CHUNK_UPLOAD) {
                    logParams.put("objectId", ((FileUploadParams) requestTask.getParameter()).getUploadId());
                }
                if (requestTask.getParameter().getFile() != null) {
                    logParams.put("fileName", requestTask.getParameter().getFile().getName());
                    // File.length() returns 0 for a file that does not exist, so fileSize is then
                    // 0, not the -1 placeholder.
                    logParams.put("fileSize", requestTask.getParameter().getFile().length());
                }
            }
        }
        return logParams;
    }
}
