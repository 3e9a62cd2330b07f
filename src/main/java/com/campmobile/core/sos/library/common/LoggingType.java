package com.campmobile.core.sos.library.common;

/**
 * Kinds of log sent to the log server.
 */
public enum LoggingType {
    ERROR(RequestType.ERROR_LOG_DISPATCH, "error");

    private final RequestType requestType;
    private final String kind;

    LoggingType(RequestType requestType, String kind) {
        this.requestType = requestType;
        this.kind = kind;
    }

    /**
     * @return the request the log is sent with
     */
    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * @return the log kind that fills the request's path
     */
    public String getKind() {
        return kind;
    }
}
