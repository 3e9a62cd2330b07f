/*
 * Maps each kind of request body to the Content-Type value it sends. Several kinds share one
 * value, so the constant, not the string, tells RequestBodyFactory which body to build.
 */
package com.campmobile.core.sos.library.common;

public enum HttpContentType {
    APPLICATION_X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded"),
    MULTIPART_FORM_DATA("multipart/form-data"),
    VIDEO_MULTIPART_FORM_DATA("multipart/form-data"),
    APPLICATION_JSON_TYPE("application/json"),
    GRAPH_QL_QUERY("application/json"),
    TEXT_PLAIN_TYPE("text/plain"),
    APPLICATION_OCTET_STREAM_TYPE("application/octet-stream");

    private final String value;

    HttpContentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
