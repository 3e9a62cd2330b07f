package com.campmobile.core.sos.library.common;

/**
 * Library versions, declared oldest first so that compareTo orders them.
 */
public enum SosVersion {
    V_1_1_0(110, "1.1.0");

    private final int code;
    private final String versionName;

    SosVersion(int code, String versionName) {
        this.code = code;
        this.versionName = versionName;
    }

    /**
     * @return the version with this code, or null when none has it
     */
    public static SosVersion fromCode(int code) {
        for (SosVersion version : values()) {
            if (version.code == code) {
                return version;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getVersionName() {
        return versionName;
    }
}
