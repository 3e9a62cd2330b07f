package com.campmobile.core.sos.library.common;

public enum UploadType {
    NORMAL(1),
    CHUNK(2);

    private final int code;

    UploadType(int code) {
        this.code = code;
    }

    /**
     * @return the type with this code, or null when none has it
     */
    public static UploadType fromCode(int code) {
        for (UploadType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
