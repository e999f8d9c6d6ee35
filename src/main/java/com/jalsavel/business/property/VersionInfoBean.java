/*
 * A value object whose fields are final and set once by the constructor, so an instance never
 * changes after it is built.
 */
package com.jalsavel.business.property;

/**
 * A newer app version: its name, where to download it, what is new, and the local file to keep.
 */
public class VersionInfoBean {
    private final String version;
    private final String downloadUrl;
    private final String description;
    private final String path;

    public VersionInfoBean(String version, String downloadUrl, String description, String path) {
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.description = description;
        this.path = path;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getPath() {
        return path;
    }
}
