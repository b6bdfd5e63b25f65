package com.zallarix.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.zallarix.lib.base.BaseApplication;
import com.zallarix.lib.gif.GifLoader;
import com.zallarix.lib.showlargeimage.showimage.OnImageInfo;
import com.zallarix.lib.showlargeimage.utils.Utils;
import com.zallarix.uploaddata.upload.misc.cipher.CCMD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

    /** Largest side a PhotoView page shows as one bitmap; larger or very long images are tiled. */
    public static final int MAX_NORMAL_SIZE = 2048;

    private ImageUtil() {
    }

    /** A copy of bitmap with its corners rounded by radius pixels (outside the corners transparent). */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Bitmap scaled to fit within width x height, keeping its aspect ratio; returned as it is when
     * it already has that size or a size is not positive.
     */
    public static Bitmap getBitmapWidthTargetSize(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0 || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        float scale = Math.min(width * 1f / bitmap.getWidth(), height * 1f / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Whether an image of this size is shown in a PhotoView (one bitmap) rather than the
     * subsampling view: known size, no side over MAX_NORMAL_SIZE, at most 3:1 either way.
     */
    public static boolean isUseNormalImageView(int width, int height) {
        return width > 0 && height > 0 && width <= MAX_NORMAL_SIZE && height <= MAX_NORMAL_SIZE
                && width <= height * 3 && height <= width * 3;
    }

    /** The bitmap of an asset, or null if it cannot be read. */
    public static Bitmap getBitmapFromAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the image's file (the local file, or the loaded original or compressed image from the
     * caches) into the public Pictures folder and lets the media scanner add it to the gallery.
     * Returns the saved file's path, or null if there is no file to save or writing fails.
     */
    public static String savePhotoToPhone(Context context, OnImageInfo info) {
        File source = localFile(info.getOriginalImageUrl());
        if (source == null) {
            source = localFile(info.getCompressImageUrl());
        }
        if (source == null) {
            return null;
        }
        String url = info.getOriginalImageUrl() != null ? info.getOriginalImageUrl() : info.getCompressImageUrl();
        String mime = Utils.getBitmapSize(source.getPath()).outMimeType;
        String extension = mime == null ? ".jpg" : "." + mime.substring(mime.indexOf('/') + 1);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File target = new File(dir, "IMG_" + CCMD5.md5(url) + extension);
        dir.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            target.delete();
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, null, null);
        return target.getPath();
    }

    /**
     * A URL's file: the path itself for a local path, else its file in the disk cache or GifLoader's
     * cache; or null.
     */
    private static File localFile(String url) {
        if (url == null) {
            return null;
        }
        File file = Utils.isLocalPath(url) ? new File(url) : BaseApplication.getInstance().getFileFromDiskCache(url);
        if (file == null) {
            file = new File(GifLoader.getFilePath(url)); // a GIF page's download
        }
        return file != null && file.isFile() ? file : null;
    }
}
