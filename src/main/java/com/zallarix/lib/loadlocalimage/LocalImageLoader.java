/*
 * Each request forms a cache key from the path, the target size and dateModified. It reports the
 * start, then serves a usable cached bitmap at once. Otherwise it shows the placeholder and queues
 * a decode on the worker. The worker caches a successful bitmap and posts the result back to the
 * main thread, where the view is set or the failure reported. All view and listener work after the
 * queueing happens through the main-thread handler.
 */
package com.zallarix.lib.loadlocalimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zallarix.lib.base.BaseApplication;
import com.zallarix.lib.showlargeimage.showimage.ScreenManager;
import com.zallarix.lib.showlargeimage.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local image loader: one worker thread decodes files with a power-of-two sample size, turns
 * them by their EXIF orientation and keeps them in BaseApplication's bitmap cache.
 */
public class LocalImageLoader extends BaseLocalImageLoader {

    private static LocalImageLoader instance;
    /**
     * A single thread runs decodes one at a time in submission order, so results reach views in
     * the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results are posted to the main looper because ImageViews may only be changed on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalImageLoader() {
    }

    /**
     * Lazily creates the one shared instance. The context is not used.
     */
    public static synchronized BaseLocalImageLoader from(Context context) {
        if (instance == null) {
            instance = new LocalImageLoader();
        }
        return instance;
    }

    @Override
    public void displayImage(final ImageView imageView, final String path, int loadingResId, final ImageView.ScaleType scaleType,
                             int width, int height, long dateModified, final ImageLoadingListener listener, int order) {
        final int w = width > 0 ? width : ScreenManager.getScreenWidth();
        final int h = height > 0 ? height : ScreenManager.getScreenHeight();
        // For example, path /a.jpg at 720x1280 with dateModified 42 gives "/a.jpg_720x1280_42". A
        // different target size or modification time gets its own entry.
        final String key = path + "_" + w + "x" + h + "_" + dateModified;
        if (listener != null) {
            // This call comes before the cache lookup, so a cache hit reports start and completion
            // synchronously on the caller's thread.
            listener.onLoadingStarted(path, imageView);
        }
        Bitmap cached = BaseApplication.getInstance().getBitmap(key);
        // A recycled bitmap can no longer be drawn, so it is decoded again.
        if (cached != null && !cached.isRecycled()) {
            show(imageView, scaleType, cached, path, listener);
            return;
        }
        if (loadingResId != 0) {
            imageView.setImageResource(loadingResId);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, w, h);
                if (bitmap != null) {
                    // Failed decodes are not cached, so a later request tries the file again.
                    BaseApplication.getInstance().putBitmap(key, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            show(imageView, scaleType, bitmap, path, listener);
                        } else if (listener != null) {
                            listener.onLoadingFailed(path, imageView, new FailReason(FailReason.FailType.DECODING_ERROR, null));
                        }
                    }
                });
            }
        });
    }

    private static void show(ImageView imageView, ImageView.ScaleType scaleType, Bitmap bitmap, String path, ImageLoadingListener listener) {
        imageView.setScaleType(scaleType);
        imageView.setImageBitmap(bitmap);
        if (listener != null) {
            listener.onLoadingComplete(path, imageView, bitmap);
        }
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options opts = Utils.getBitmapSize(path);
        // Non-positive dimensions mean the file could not be read as an image, so no decode is
        // tried.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while the halved image still covers the target in both directions.
        // For example, 4000x3000 toward 1000x750 becomes sample 2 (2000x1500), then 4 (1000x750).
        // It stops before 8 because 500 is below 1000.
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        int degree = Utils.readPictureDegree(path);
        if (bitmap != null && degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // The matrix makes a new rotated bitmap. A 90 or 270 degree turn swaps its width and
            // height.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
