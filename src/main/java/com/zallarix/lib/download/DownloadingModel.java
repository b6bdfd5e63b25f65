package com.zallarix.lib.download;

import com.zallarix.lib.base.BaseApplication;
import com.zallarix.uploaddata.upload.misc.cipher.CCMD5;

import java.io.File;
import java.io.Serializable;

/**
 * One file to download: its id, source URL and display type. By default it goes to the app's
 * cache folder, named after the URL's MD5; subclasses choose their own paths.
 */
public class DownloadingModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String id;
    private final String src;
    private final int displayType;

    public DownloadingModel(String id, String src, int displayType) {
        this.id = id;
        this.src = src;
        this.displayType = displayType;
    }

    public String getUrl() {
        return src;
    }

    /** Where the finished download is kept. */
    public String getFilePath() {
        return new File(BaseApplication.getInstance().getApplication().getCacheDir(), CCMD5.md5(src)).getPath();
    }

    /** Where the download is written until it is complete. */
    public String getTempFilePath() {
        return getFilePath() + ".tmp";
    }
}
