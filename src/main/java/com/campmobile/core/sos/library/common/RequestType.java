package com.campmobile.core.sos.library.common;

/**
 * Requests the library sends, with their HTTP method and path. A path is a String.format template
 * that a task fills with its keys. Every request goes over http to the host the task is given; the
 * port comes from the setting sos.server.port, or is the protocol's default when that is unset.
 */
public enum RequestType {
    NORMAL_UPLOAD("POST", "/v1/upload/normal"),
    CHUNK_UPLOAD("POST", "/v1/upload/chunk"),
    CHUNK_UPLOAD_PREPARATION("POST", "/v1/upload/prepare"),
    ERROR_LOG_DISPATCH("POST", "/v1/log/%s"),
    VIDEO_SESSION("POST", "/v1/video/session"),
    VIDEO_UPLOAD("POST", "/v1/video/upload"),
    VIDEO_VALIDATE("POST", "/v1/video/graphql"),
    GEOIPLOCATION_UPDATE("GET", "/v1/geoip");

    private final String httpMethod;
    private final String path;

    RequestType(String httpMethod, String path) {
        this.httpMethod = httpMethod;
        this.path = path;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getProtocol() {
        return "http";
    }

    /**
     * Read on every call, so a server started later can still be named. -1 means the protocol's
     * default port.
     */
    public int getPort() {
        return Integer.getInteger("sos.server.port", -1);
    }

    public String getPath() {
        return path;
    }
}
