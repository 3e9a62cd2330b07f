package sos.upload.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stands in for the video upload and log server that the SOS upload library talks to (session,
 * chunks, GraphQL validation poll, error logs; prepared chunk uploads and normal uploads), which
 * can't be had here. A plain replacement on the JDK's HttpServer, on 127.0.0.1 and a free port: it
 * keeps real sessions and their bytes and answers from what it received. No canned answers.
 */
public final class UploadServer {

    private static final String SESSION_PATH = "/v1/video/session";
    private static final String UPLOAD_PATH = "/v1/video/upload";
    private static final String VALIDATE_PATH = "/v1/video/graphql";
    private static final String LOG_PATH = "/v1/log/";
    private static final String PREPARE_PATH = "/v1/upload/prepare";
    private static final String CHUNK_PATH = "/v1/upload/chunk";
    private static final String NORMAL_PATH = "/v1/upload/normal";
    private static final Pattern RANGE = Pattern.compile("(\\d+)-(\\d+)");

    // id : "KEY" in the GraphQL query.
    private static final Pattern VIDEO_KEY = Pattern.compile("\\bid\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PART_NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    /**
     * One request as it arrived. params holds the decoded parameters: top-level JSON keys, text
     * parts of a multipart body, form fields, query parameters.
     */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;
        public final Map<String, String> params;

        private Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /**
     * An upload session (a video session or a prepared upload): the file's bytes so far and which
     * of them arrived, and the id and path the file gets once it is whole.
     */
    private static final class Session {
        final String id;
        final String path;
        final long chunkSize;
        final byte[] data;
        final BitSet received;

        Session(String id, String path, long chunkSize, int fileSize) {
            this.id = id;
            this.path = path;
            this.chunkSize = chunkSize;
            this.data = new byte[fileSize];
            this.received = new BitSet(fileSize);
        }

        /** Stores the bytes and tells whether the file is whole now. */
        synchronized boolean write(int offset, byte[] bytes) {
            System.arraycopy(bytes, 0, data, offset, bytes.length);
            received.set(offset, offset + bytes.length);
            return isWhole();
        }

        synchronized boolean isWhole() {
            return received.nextClearBit(0) >= data.length;
        }

        synchronized byte[] copy() {
            return data.clone();
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final List<Map<String, Object>> logs = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final AtomicInteger videoCount = new AtomicInteger();
    private final AtomicInteger uploadCount = new AtomicInteger();
    private volatile boolean sos;
    private volatile boolean failUploads;

    private UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // Chunks arrive in parallel.
        server.setExecutor(executor);
    }

    /**
     * Binds 127.0.0.1 on a free port and starts serving.
     */
    public static UploadServer start() {
        try {
            UploadServer uploadServer = new UploadServer();
            uploadServer.server.start();
            return uploadServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public List<Map<String, Object>> getLogs() {
        synchronized (logs) {
            return new ArrayList<Map<String, Object>>(logs);
        }
    }

    /**
     * The bytes so far (missing ones are zero) of a video session's key or an upload's id, or null
     * when unknown.
     */
    public byte[] getStoredFile(String sessionKey) {
        Session session = sessions.get(sessionKey);
        return session == null ? null : session.copy();
    }

    /** What the "sos" field of a log answer says. */
    public void setSos(boolean sos) {
        this.sos = sos;
    }

    /** When true, the chunk path answers HTTP 500 and stores nothing. */
    public void setFailUploads(boolean failUploads) {
        this.failUploads = failUploads;
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, charset(contentType));

            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(query, params);
            byte[] file = null;
            if (contentType.toLowerCase().startsWith("multipart/")) {
                file = parseMultipart(body, parameter(contentType, "boundary"), params);
            } else if (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseForm(text, params);
            } else {
                Map<String, Object> json = jsonMap(text);
                if (json != null) {
                    json.forEach((key, value) -> params.put(key, value == null ? null : value.toString()));
                }
            }
            Headers headers = new Headers();
            headers.putAll(exchange.getRequestHeaders());
            requests.add(new Request(method, path, query, Collections.unmodifiableMap(headers), body, Collections.unmodifiableMap(params)));

            boolean post = "POST".equals(method);
            if (post && path.equals(SESSION_PATH)) {
                openSession(exchange, params);
            } else if (post && path.equals(UPLOAD_PATH)) {
                storeChunk(exchange, params, file);
            } else if (post && path.equals(VALIDATE_PATH)) {
                validate(exchange, text);
            } else if (post && path.equals(PREPARE_PATH)) {
                prepareUpload(exchange, params);
            } else if (post && path.equals(CHUNK_PATH)) {
                storeUnit(exchange, params, file);
            } else if (post && path.equals(NORMAL_PATH)) {
                storeNormal(exchange, params, file);
            } else if (post && path.startsWith(LOG_PATH) && path.length() > LOG_PATH.length()) {
                keepLog(exchange, jsonMap(text));
            } else {
                sendError(exchange, 404, "no such path: " + method + " " + path);
            }
        } catch (Exception e) {
            try {
                sendError(exchange, 500, String.valueOf(e));
            } catch (Exception alreadyAnswering) {
                // Headers were already sent; closing the exchange ends the answer.
            }
        } finally {
            exchange.close();
        }
    }

    private void openSession(HttpExchange exchange, Map<String, String> params) throws Exception {
        long fileSize = number(params.get("fileSize"));
        if (fileSize < 0 || fileSize > Integer.MAX_VALUE) {
            sendError(exchange, 400, "bad fileSize: " + params.get("fileSize"));
            return;
        }
        String key = UUID.randomUUID().toString();
        String videoId = "video-" + videoCount.incrementAndGet();
        sessions.put(key, new Session(videoId, "/videos/" + videoId + "/" + params.get("fileName"), number(params.get("chunkSize")), (int) fileSize));
        send(exchange, 200, json("key", key, "code", 0));
    }

    private void storeChunk(HttpExchange exchange, Map<String, String> params, byte[] file) throws Exception {
        if (failUploads) {
            sendError(exchange, 500, "chunk upload failed (setFailUploads)");
            return;
        }
        Session session = params.get("key") == null ? null : sessions.get(params.get("key"));
        if (session == null) {
            sendError(exchange, 404, "no session: " + params.get("key"));
            return;
        }
        long index = number(params.get("chunkIndex"));
        // The chunk size given when the session opened places the chunk; the part's own is a fallback.
        long chunkSize = session.chunkSize > 0 ? session.chunkSize : number(params.get("chunkSize"));
        long offset = (index - 1) * chunkSize;
        if (file == null || index < 1 || chunkSize <= 0 || offset + file.length > session.data.length) {
            sendError(exchange, 400, "bad chunk " + params.get("chunkIndex") + " for " + params.get("key"));
            return;
        }
        session.write((int) offset, file);
        send(exchange, 200, json("result", true, "chunkIndex", index, "chunkSize", file.length));
    }

    private void validate(HttpExchange exchange, String text) throws Exception {
        Map<String, Object> body = jsonMap(text);
        if (body == null || !(body.get("query") instanceof String)) {
            sendError(exchange, 400, "body is not a JSON object with a query");
            return;
        }
        Matcher matcher = VIDEO_KEY.matcher((String) body.get("query"));
        Session session = matcher.find() ? sessions.get(matcher.group(1)) : null;
        if (session == null) {
            sendError(exchange, 404, "no session named in the query");
            return;
        }
        boolean whole = session.isWhole();
        JSONArray data = new JSONArray();
        if (whole) {
            data.put(json("type", "COVER", "videoId", session.id, "path", session.path, "timeMark", 0));
        }
        JSONObject video = json("type", "Thumbnails", "status", whole ? "DONE" : "PROCESSING", "data", data);
        send(exchange, 200, json("data", json("video", new JSONArray().put(video))));
    }

    /** Registers an upload of length bytes under a new id; its chunks then go to the chunk path. */
    private void prepareUpload(HttpExchange exchange, Map<String, String> params) throws Exception {
        long length = number(params.get("length"));
        if (length < 0 || length > Integer.MAX_VALUE) {
            sendError(exchange, 400, "bad length: " + params.get("length"));
            return;
        }
        Session upload = newUpload(params.get("userId"), params.get("filename"), (int) length);
        send(exchange, 200, json("code", 0, "sos", sos, "message", json("id", upload.id)));
    }

    /** Puts a unit's bytes at its inclusive range: code 1 (continue) until the file is whole, then 0. */
    private void storeUnit(HttpExchange exchange, Map<String, String> params, byte[] file) throws Exception {
        Session upload = params.get("id") == null ? null : sessions.get(params.get("id"));
        if (upload == null) {
            sendError(exchange, 404, "no upload: " + params.get("id"));
            return;
        }
        Matcher range = RANGE.matcher(String.valueOf(params.get("range")));
        boolean parsed = range.matches();
        long start = parsed ? number(range.group(1)) : -1;
        long end = parsed ? number(range.group(2)) : -1;
        if (file == null || start < 0 || end < start || end >= upload.data.length || file.length != end - start + 1) {
            sendError(exchange, 400, "bad range " + params.get("range") + " for " + params.get("id"));
            return;
        }
        boolean whole = upload.write((int) start, file);
        sendUpload(exchange, whole ? 0 : 1, upload);
    }

    /** Takes the whole file in its one part. */
    private void storeNormal(HttpExchange exchange, Map<String, String> params, byte[] file) throws Exception {
        if (file == null) {
            sendError(exchange, 400, "no file part");
            return;
        }
        Session upload = newUpload(params.get("userId"), params.get("filename"), file.length);
        upload.write(0, file);
        sendUpload(exchange, 0, upload);
    }

    private Session newUpload(String userId, String fileName, int length) {
        String id = "upload-" + uploadCount.incrementAndGet();
        Session upload = new Session(id, "/uploads/" + userId + "/" + id + "/" + fileName, 0, length);
        sessions.put(id, upload);
        return upload;
    }

    private void sendUpload(HttpExchange exchange, int code, Session upload) throws Exception {
        JSONObject message = code == 0 ? json("id", upload.id, "url", upload.path) : json("id", upload.id);
        send(exchange, 200, json("code", code, "sos", sos, "message", message));
    }

    private void keepLog(HttpExchange exchange, Map<String, Object> log) throws Exception {
        if (log == null) {
            sendError(exchange, 400, "log body is not a JSON object");
            return;
        }
        logs.add(log);
        send(exchange, 200, json("code", 0, "sos", sos));
    }

    /**
     * Puts each text part into params and returns the content of the part that has a filename
     * (null if none); that filename goes into params as "filename". A part is: delimiter line,
     * header lines, blank line, content, then CRLF and the next delimiter.
     */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        if (boundary == null) {
            return null;
        }
        byte[] delimiter = bytes("--" + boundary);
        byte[] file = null;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && !matches(body, at + delimiter.length, bytes("--"))) {
            int lineEnd = indexOf(body, bytes("\r\n"), at);
            int headerEnd = lineEnd < 0 ? -1 : indexOf(body, bytes("\r\n\r\n"), lineEnd);
            int end = headerEnd < 0 ? -1 : indexOf(body, bytes("\r\n--" + boundary), headerEnd + 4);
            if (end < 0) {
                break;
            }
            String headers = new String(body, lineEnd, headerEnd + 2 - lineEnd, StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(headers);
            Matcher fileName = PART_FILENAME.matcher(headers);
            if (fileName.find()) {
                file = Arrays.copyOfRange(body, headerEnd + 4, end);
                params.put("filename", fileName.group(1));
            } else if (name.find()) {
                params.put(name.group(1), new String(body, headerEnd + 4, end - headerEnd - 4, charset(headers)));
            }
            at = end + 2;
        }
        return file;
    }

    private static void parseForm(String text, Map<String, String> params) {
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * The top-level keys of the text's JSON object (JSON null becomes null), or null when the text is
     * not one JSON object, such as when anything follows it.
     */
    private static Map<String, Object> jsonMap(String text) {
        try {
            JSONTokener tokener = new JSONTokener(text.trim());
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject) || tokener.more()) {
                return null;
            }
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.isNull(key) ? null : json.opt(key));
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    /** A parameter of a header value, such as boundary or charset, without quotes. */
    private static String parameter(String headerValue, String name) {
        Matcher matcher = Pattern.compile("(?i);\\s*" + name + "=\"?([^\";\\r\\n]+)\"?").matcher(headerValue);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static Charset charset(String contentType) {
        try {
            return Charset.forName(parameter(contentType, "charset"));
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    /** A number sent as a JSON number or as text; -1 when absent or not a number. */
    private static long number(String text) {
        try {
            return new BigDecimal(text.trim()).longValue();
        } catch (Exception e) {
            return -1;
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws Exception {
        send(exchange, status, json("code", status, "message", message));
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The JDK server closes a "Connection: close" exchange without saying so, and the JDK client
        // then sometimes reuses the closed connection for its next request (a reset or a failed write).
        if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) {
            exchange.getResponseHeaders().set("Connection", "close");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            if (matches(data, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matches(byte[] data, int at, byte[] pattern) {
        return at >= 0 && at + pattern.length <= data.length && Arrays.equals(data, at, at + pattern.length, pattern, 0, pattern.length);
    }
}
