package com.campmobile.core.sos.library.common;

public enum FileType {
    VIDEO(1, "video");

    private final int code;
    private final String uploadKey;

    FileType(int code, String uploadKey) {
        this.code = code;
        this.uploadKey = uploadKey;
    }

    /**
     * @return the type with this code, or null when none has it
     */
    public static FileType fromCode(int code) {
        for (FileType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the upload key of this type
     */
    public String getUploadKey() {
        return uploadKey;
    }
}
