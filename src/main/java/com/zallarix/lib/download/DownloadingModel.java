package com.zallarix.lib.download;

/** One file to download: its source URL; subclasses choose where it is written and kept. */
public abstract class DownloadingModel {

    private final String src;

    public DownloadingModel(String id, String src, int displayType) {
        this.src = src;
    }

    public String getUrl() {
        return src;
    }

    /** Where the finished download is kept. */
    public abstract String getFilePath();

    /** Where the download is written until it is complete. */
    public abstract String getTempFilePath();
}
