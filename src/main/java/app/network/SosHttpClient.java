/*
 * Opens and runs HTTP requests for the upload protocol over HttpURLConnection. A caller first
 * calls openConnection, which builds the URL, sets headers, timeouts and the method, but sends
 * nothing. It then calls execute, which for POST builds a body from the parameter map according to
 * the request type and writes it. execute then hands over to readResponse, which collects the
 * status code and body text. getConnectTimeout and getReadTimeout give timeouts that grow with
 * each retry. Checked I/O failures escape unchecked through sneakyThrow.
 */
package app.network;

import android.os.Build;
import android.util.Log;

import com.campmobile.core.sos.library.common.HttpContentType;
import com.campmobile.core.sos.library.common.HttpHeader;
import com.campmobile.core.sos.library.common.RequestType;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import app.model.TransferStats;
import app.model.body.FormRequestBody;
import app.model.body.GraphQlRequestBody;
import app.model.body.JsonRequestBody;
import app.model.body.MultipartRequestBody;
import app.model.body.RequestBody;
import app.model.body.RequestBodyFactory;
import app.sos.core.Sos;
import app.sos.upload.model.UploadResponse;
import upload.callback.FileUploadListener;
import upload.callback.ParamProcessor;
import upload.callback.UploadHeaderCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public final class SosHttpClient {

    private static final String logTag = SosHttpClient.class.getSimpleName();

    static {
        // Runs once, when the class loads. Below platform level FROYO it turns off HTTP keep-alive
        // for the whole process through the system property, so each connection is closed after
        // use. Newer levels keep the default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Returns a connection that is not yet connected; the request goes out later, when execute
     * writes a body or readResponse asks for the response. Any IOException from URL parsing,
     * opening or setRequestMethod is rethrown unchecked, so callers have no checked exception to
     * declare.
     */
    public static HttpURLConnection openConnection(final String baseUrl, final String requestId, final RequestType requestType, final Map<String, Object> params, final int connectTimeout, final int readTimeout, ParamProcessor callback) {
        try {
            final String url = buildUrl(baseUrl, requestType, params);
            // The connection is wrapped by Firebase Performance instrumentation before use. The
            // cast assumes an HttpURLConnection comes back, which holds for http and https URLs.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            // Headers must be set here, before anything connects, because HttpURLConnection
            // rejects request properties once connected.
            applyHeaders(connection, requestId, callback);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);

            connection.setDoInput(true);
            // Caching is turned off both for this connection and as the default for later ones, so
            // responses are not served from a cache.
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            // The method comes from the request type. A name HttpURLConnection does not accept
            // raises a ProtocolException, which surfaces through sneakyThrow.
            connection.setRequestMethod(requestType.getHttpMethod());
            return connection;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Logs the request, writes a body only for POST, then reads the response. isRetry and listener
     * are passed on to the body writer. transferStats stays null when no body is written, as for
     * GET or for empty params.
     */
    public static UploadResponse execute(HttpURLConnection connection, String requestId, RequestType requestType, Map<String, Object> params, boolean isRetry, FileUploadListener listener) {

        Log.i(logTag, "Request[" + requestId + "] RequestType = " + requestType
                + ", RequestMethod = " + connection.getRequestMethod()
                + ", RequestProperties = " + connection.getRequestProperties()
                + ", URL = " + connection.getURL().toString()
                + ", ParameterMap = " + params
                + ", RetryRequest = " + isRetry);

        TransferStats transferStats = null;
        // buildUrl already put GET parameters into the URL, so only POST needs a body.
        if ("POST".equalsIgnoreCase(requestType.getHttpMethod())) {
            RequestBody body = createRequestBody(requestType, params);
            // createRequestBody returns null for empty params and for request types it does not
            // handle, so such a POST is sent with no body.
            if (body != null) {
                body.writeBody(connection, isRetry, listener);
                transferStats = body.getTransferStats();
            }
        }
        // If nothing has connected yet, asking for the response stream inside readResponse sends
        // the request.
        return readResponse(connection, transferStats);
    }


    /**
     * Grows with the square of the retry count: retryCount² seconds on top of a 10 s base, capped
     * at 30 s. For example, 0 gives 10000, 2 gives 4000+10000=14000 and 4 gives 26000. A count of
     * 5 would give 35000 and is capped to 30000. A negative count squares to the same value as its
     * positive.
     */
    public static int getConnectTimeout(int retryCount) {
        int connectTimeout = (int) Math.pow(retryCount, 2) * 1000 + 10000;
        return (connectTimeout > 30000 ? 30000 : connectTimeout);
    }

    /**
     * Same shape as the connect timeout with twice the growth: 2·retryCount² seconds on top of a
     * 20 s base, capped at 60 s. For example, 1 gives 22000 and 3 gives 18000+20000=38000. A count
     * of 5 would give 70000 and is capped to 60000.
     */
    public static int getReadTimeout(int retryCount) {
        int readTimeout = (int) Math.pow(retryCount, 2) * 2 * 1000 + 20000;
        return (readTimeout > 60000 ? 60000 : readTimeout);
    }

    /**
     * Picks the body encoding and its fields by request type. Each value is read by a fixed key
     * and cast to the type its field needs. A missing key yields null, and a value of another type
     * throws ClassCastException. Each multipart body gets exactly one file part.
     */
    private static RequestBody createRequestBody(RequestType requestType, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }

        switch (requestType) {
            case CHUNK_UPLOAD: {
                final MultipartRequestBody chunkMultipart = (MultipartRequestBody) RequestBodyFactory.create(HttpContentType.MULTIPART_FORM_DATA);

                chunkMultipart.addPart(new BasicNameValuePair("id", (String) params.get("id")));
                chunkMultipart.addPart(new BasicNameValuePair("range", (String) params.get("range")));
                chunkMultipart.addPart(new BasicNameValuePair("serviceCode", (String) params.get("serviceCode")));

                // The file part covers the slice of the file between the start and end byte
                // offsets. It also carries the unit index, the unit count and a buffer size, all
                // taken from params.
                chunkMultipart.setFilePart(new MultipartRequestBody.FilePart("file", (File) params.get("file"), (Integer) params.get("unitIndex"), (Integer) params.get("unitCount"), (Long) params.get("startByteOffset"), (Long) params.get("endByteOffset"), (Integer) params.get("bufferSize")));

                // maxEncodeTime is optional and is sent only when the key exists; its value must
                // then be an Integer.
                if (params.containsKey("maxEncodeTime")) {
                    chunkMultipart.addPart(new BasicNameValuePair("maxEncodeTime", Integer.toString((Integer) params.get("maxEncodeTime"))));
                }
                return chunkMultipart;
            }
            // Unlike a chunk, a whole-file upload sends userId instead of id and range.
            case NORMAL_UPLOAD: {
                final MultipartRequestBody multipart = (MultipartRequestBody) RequestBodyFactory.create(HttpContentType.MULTIPART_FORM_DATA);

                multipart.addPart(new BasicNameValuePair("userId", (String) params.get("userId")));
                multipart.addPart(new BasicNameValuePair("serviceCode", (String) params.get("serviceCode")));

                multipart.setFilePart(new MultipartRequestBody.FilePart("file", (File) params.get("file"), (Integer) params.get("unitIndex"), (Integer) params.get("unitCount"), (Long) params.get("startByteOffset"), (Long) params.get("endByteOffset"), (Integer) params.get("bufferSize")));

                if (params.containsKey("maxEncodeTime")) {
                    multipart.addPart(new BasicNameValuePair("maxEncodeTime", Integer.toString((Integer) params.get("maxEncodeTime"))));
                }
                return multipart;
            }
            // Preparation sends only URL-encoded form fields and no file; length is expected here
            // as a String.
            case CHUNK_UPLOAD_PREPARATION: {
                final FormRequestBody form = (FormRequestBody) RequestBodyFactory.create(HttpContentType.APPLICATION_X_WWW_FORM_URLENCODED);

                form.addPart(new BasicNameValuePair("userId", (String) params.get("userId")));
                form.addPart(new BasicNameValuePair("length", (String) params.get("length")));
                form.addPart(new BasicNameValuePair("serviceCode", (String) params.get("serviceCode")));
                form.addPart(new BasicNameValuePair("filename", (String) params.get("filename")));
                return form;
            }
            // Both types send the whole parameter map as JSON, without picking keys.
            case ERROR_LOG_DISPATCH:
            case VIDEO_SESSION: {
                final JsonRequestBody jsonBody = (JsonRequestBody) RequestBodyFactory.create(HttpContentType.APPLICATION_JSON_TYPE);
                jsonBody.putParams(params);
                return jsonBody;
            }
            // Numeric fields go through String.valueOf, so a missing key is sent as the text
            // "null" instead of failing. The file part puts chunkIndex and chunkCount in the index
            // and count positions, and chunkSize in the buffer-size position.
            case VIDEO_UPLOAD: {
                final MultipartRequestBody multipartRequestBody = (MultipartRequestBody) RequestBodyFactory.create(HttpContentType.VIDEO_MULTIPART_FORM_DATA);
                multipartRequestBody.addPart(new BasicNameValuePair("fileName", (String) params.get("fileName")));
                multipartRequestBody.addPart(new BasicNameValuePair("fileSize", String.valueOf(params.get("fileSize"))));
                multipartRequestBody.addPart(new BasicNameValuePair("key", (String) params.get("key")));
                multipartRequestBody.addPart(new BasicNameValuePair("chunkIndex", String.valueOf(params.get("chunkIndex"))));
                multipartRequestBody.addPart(new BasicNameValuePair("chunkSize", String.valueOf(params.get("chunkSize"))));
                multipartRequestBody.addPart(new BasicNameValuePair("currentChunkSize", String.valueOf(params.get("currentChunkSize"))));
                multipartRequestBody.addPart(new BasicNameValuePair("chunkUpload", String.valueOf(params.get("chunkUpload"))));
                multipartRequestBody.setFilePart(new MultipartRequestBody.FilePart("file", (File) params.get("file"), (Integer) params.get("chunkIndex"), (Integer) params.get("chunkCount"), (Long) params.get("startByteOffset"), (Long) params.get("endByteOffset"), (Integer) params.get("chunkSize")));
                return multipartRequestBody;
            }
            // Only the value under key is used, as the GraphQL query text; a missing key gives the
            // text "null".
            case VIDEO_VALIDATE: {
                final GraphQlRequestBody graphQlQuery = (GraphQlRequestBody) RequestBodyFactory.create(HttpContentType.GRAPH_QL_QUERY);
                graphQlQuery.setQuery(String.valueOf(params.get("key")));
                return graphQlQuery;
            }
            // Any other request type gets no body.
            default:
                break;
        }
        return null;
    }

    /**
     * Adds a "?" and the UTF-8 URL-encoded parameters only for GET with non-empty params. Other
     * methods, and GET with null or empty params, return the base unchanged.
     */
    private static String buildUrl(String base, RequestType requestType, Map<String, Object> params) {

        StringBuffer path = new StringBuffer(base);
        if ("GET".equalsIgnoreCase(requestType.getHttpMethod()) && params != null && !params.isEmpty()) {
            path.append("?");
            path.append(RequestBody.buildEncodedQueryFromMap(params, "UTF-8"));
        }
        return path.toString();
    }

    private static void applyHeaders(HttpURLConnection connection, String requestId, ParamProcessor callback) {

        // setRequestProperty replaces any Connection header and asks the server to close the
        // socket after the response. The X-SOS headers below use addRequestProperty, which appends
        // values instead of replacing them.
        connection.setRequestProperty(HttpHeader.CONNECTION.getName(), "Close");
        connection.addRequestProperty("X-SOS-OS", DeviceInfo.getAndroidVersion());
        connection.addRequestProperty("X-SOS-Device", DeviceInfo.getDeviceName());
        connection.addRequestProperty("X-SOS-Network", NetworkUtils.describeNetwork(Sos.getContext()));
        connection.addRequestProperty("X-SOS-Service", Sos.getServiceVersion());
        connection.addRequestProperty("X-SOS-Version", Sos.version.getVersionName());
        connection.addRequestProperty("X-SOS-Request-Id", requestId);
        // Only a ParamProcessor that is also an UploadHeaderCallback can add headers. It fills a
        // fresh map, and each entry is added after the fixed headers, so a repeated name gets a
        // second value instead of overriding the first.
        if (callback != null && callback instanceof UploadHeaderCallback) {
            Map<String, String> headerParams = new HashMap<>();
            ((UploadHeaderCallback) callback).applyHeaders(headerParams);

            for (String key : headerParams.keySet()) {
                connection.addRequestProperty(key, headerParams.get(key));
            }
        }
    }

    /**
     * Reads the status code and the whole body as UTF-8 text. readLine drops line terminators, so
     * a multi-line body comes back joined without newlines. Any failure is rethrown unchecked. The
     * reader is closed on every path, and a failure to close is ignored.
     */
    public static UploadResponse readResponse(HttpURLConnection connection, TransferStats transferStats) {

        BufferedReader reader = null;

        try {
            int statusCode;
            InputStream is;
            // getInputStream throws for error statuses of 400 and above, so the fallback takes the
            // error stream and still reads the status code.
            try {
                is = connection.getInputStream();
                statusCode = connection.getResponseCode();
            } catch (Exception e) {
                is = connection.getErrorStream();
                // If the request never got a response, this call throws again and the outer catch
                // rethrows it.
                statusCode = connection.getResponseCode();
            }

            // An error status without a body has no error stream, so its body is empty.
            if (is == null) {
                return new UploadResponse(statusCode, "", transferStats);
            }

            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer content = new StringBuffer();
            String line;

            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            return new UploadResponse(statusCode, content.toString(), transferStats);
        } catch (Exception e) {

            throw sneakyThrow(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
