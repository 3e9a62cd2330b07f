package com.campmobile.core.sos.library.common;

public enum UploadWay {
    SEQUENTIAL(1),
    PARALLEL(2);

    private final int code;

    UploadWay(int code) {
        this.code = code;
    }

    /**
     * @return the way with this code, or null when none has it
     */
    public static UploadWay fromCode(int code) {
        for (UploadWay way : values()) {
            if (way.code == code) {
                return way;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
