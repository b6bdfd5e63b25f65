/*
 * A task is built around a model and a listener, and it downloads once when something calls run().
 * The counters downloaded and total feed getDownloadPercent while the copy runs.
 * downloadedFilePath is set only after the temp file has been moved to its final place. Any
 * failure along the way lands in the single catch, which removes the temp file and reports the
 * error instead of finishing.
 */
package com.zallarix.lib.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a model's URL on the thread that calls run(): to its temp file first, then moved to
 * its file. http(s) goes through OkHttp, other schemes (ftp) through URLConnection. The listener
 * hears preDownload, updateProcess as bytes arrive, then finishDownload or errorDownload.
 */
public class DownloadTask implements Runnable {

    private static final OkHttpClient client = new OkHttpClient();

    private final DownloadingModel model;
    private final DownloadTaskListener listener;
    private long downloaded;
    /**
     * -1 means the length is unknown. OkHttp and URLConnection both report -1 when the server
     * sends no length, so the percent stays 0 in that case.
     */
    private long total = -1;
    private String downloadedFilePath;

    public DownloadTask(Context context, DownloadingModel model, DownloadTaskListener listener) {
        this.model = model;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.preDownload(this);
        File temp = new File(model.getTempFilePath());
        File file = new File(model.getFilePath());
        try {
            // A temp path with no parent makes getParentFile() null. The resulting
            // NullPointerException is caught below and reported through errorDownload.
            temp.getParentFile().mkdirs();
            String url = model.getUrl();
            if (url.startsWith("http://") || url.startsWith("https://")) {
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    // A non-2xx status is turned into an IOException, so it takes the same cleanup
                    // and error path as a network failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    total = response.body().contentLength();
                    copy(response.body().byteStream(), temp);
                }
            } else {
                URLConnection connection = new URL(url).openConnection();
                total = connection.getContentLengthLong();
                copy(connection.getInputStream(), temp);
            }
            // Removes any earlier copy at the final path before the rename moves the new download
            // there.
            file.delete();
            if (!temp.renameTo(file)) {
                throw new IOException("cannot move " + temp + " to " + file);
            }
            downloadedFilePath = file.getPath();
        } catch (Exception e) {
            // The partial file is deleted so a failed run leaves nothing half-written. The return
            // skips finishDownload.
            temp.delete();
            listener.errorDownload(this, e);
            return;
        }
        listener.finishDownload(this);
    }

    private void copy(InputStream in, File to) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            // The loop stops when read returns -1 at end of stream. The listener hears once per
            // chunk of up to 8192 bytes.
            for (int n; (n = input.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                downloaded += n;
                listener.updateProcess(this);
            }
        }
    }

    /** 0 to 100; 0 while the length is unknown. */
    public float getDownloadPercent() {
        // For example, 512000 of 1024000 bytes gives 50.0.
        return total > 0 ? downloaded * 100f / total : 0;
    }

    /** The finished file, or null before the download has finished. */
    public String getDownloadedFilePath() {
        return downloadedFilePath;
    }
}
