package com.zallarix.lib.filemanager;

import android.content.Context;

import com.zallarix.lib.base.BaseApplication;

import java.io.File;

/** Folders of the image library under the app's external files folder (internal if none). */
public class FileManager {

    /** Cached GIF downloads; ends with a separator. */
    public static String getGifPath() {
        return dir("gif");
    }

    /** Emoji faces, one sub-folder per set; ends with a separator. */
    public static String getFacePath() {
        return dir("face");
    }

    private static String dir(String name) {
        Context context = BaseApplication.getInstance().getApplication();
        File root = context.getExternalFilesDir(null);
        File dir = new File(root != null ? root : context.getFilesDir(), name);
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }
}
