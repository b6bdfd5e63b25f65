package com.zallarix.lib.download;

/** Events of a DownloadTask, called on the thread that runs it. */
public interface DownloadTaskListener {
    void updateProcess(DownloadTask task);

    void preDownload(DownloadTask task);

    void finishDownload(DownloadTask task);

    void errorDownload(DownloadTask task, Throwable error);
}
