/*
 * Holds the exact spellings of HTTP header names, so code refers to a constant instead of
 * repeating a string literal.
 */
package com.campmobile.core.sos.library.common;

public enum HttpHeader {
    CONTENT_TYPE("Content-Type"),
    CONTENT_LENGTH("Content-Length"),
    CONTENT_DISPOSITION("Content-Disposition"),
    CONTENT_TRANSFER_ENCODING("Content-Transfer-Encoding"),
    CONNECTION("Connection");

    private final String name;

    HttpHeader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
