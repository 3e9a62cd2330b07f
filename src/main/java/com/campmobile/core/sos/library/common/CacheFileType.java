package com.campmobile.core.sos.library.common;

/**
 * Kinds of cache file, each in its own directory under the cache store's root.
 */
public enum CacheFileType {
    META_DATA("meta", "json"),
    GEOIPLOCATION_DATA("geoip", "json"),
    SOS_VERSION_INFO_DATA("version", "json");

    private final String directoryName;
    private final String extension;

    CacheFileType(String directoryName, String extension) {
        this.directoryName = directoryName;
        this.extension = extension;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public String getExtension() {
        return extension;
    }
}
