package com.campmobile.core.sos.library.common;

/**
 * Kinds of log sent to the log server.
 */
public enum LoggingType {
    ERROR(RequestType.ERROR_LOG_DISPATCH, "error");

    private final RequestType path;
    private final String kind;

    LoggingType(RequestType path, String kind) {
        this.path = path;
        this.kind = kind;
    }

    /**
     * @return the request the log is sent with
     */
    public RequestType getPath() {
        return path;
    }

    /**
     * @return the log kind that fills the request's path
     */
    public String a() {
        return kind;
    }
}
