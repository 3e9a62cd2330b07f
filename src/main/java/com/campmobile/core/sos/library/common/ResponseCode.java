package com.campmobile.core.sos.library.common;

/**
 * Answer codes of the server.
 */
public enum ResponseCode {
    SUCCESS(0),
    CONTINUE(1),
    FILE_VALIDATION_ERROR(4001),
    FILE_SIZE_LIMIT_ERROR(4002),
    FILE_THUMBNAIL_CREATION_ERROR(4003);

    private final int code;

    ResponseCode(int code) {
        this.code = code;
    }

    /**
     * @return the code's number
     */
    public int getCode() {
        return code;
    }
}
