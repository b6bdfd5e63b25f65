package com.zallarix.lib.base;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.zallarix.lib.gif.GifMovieInfo;

import java.io.File;

/**
 * Process-wide state of the image library: the application, universal-image-loader's ImageLoader
 * (set up once), a memory cache of bitmaps, a cache of decoded GIF movies and the lookup of a URL's
 * file in the loader's disk cache. A plain singleton, not an Application subclass: the host's
 * Application is handed in through onCreate(Application).
 */
public class BaseApplication {

    private static final BaseApplication instance = new BaseApplication();

    /** universal-image-loader, set up by onCreate(Application). */
    public ImageLoader imageLoader;

    private Application application;

    /** Bitmaps by key, weighed by their byte count: an eighth of the heap. */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** GIF movies by key, weighed by GifMovieInfo.available: a sixteenth of the heap. */
    private final LruCache<String, GifMovieInfo> gifCache = new LruCache<String, GifMovieInfo>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, GifMovieInfo value) {
            return Math.max(1, value.available);
        }
    };

    /** Other decoded objects by key (at most 32, oldest dropped first). */
    private final LruCache<String, Object> objectCache = new LruCache<String, Object>(32);

    private BaseApplication() {
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Keeps the application and sets up universal-image-loader once (memory and disk caching on by
     * default, the disk cache in the app's cache directory). Later calls only keep the application.
     */
    public synchronized void onCreate(Application application) {
        this.application = application;
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
            loader.init(new ImageLoaderConfiguration.Builder(application)
                    .defaultDisplayImageOptions(options).build());
        }
        imageLoader = loader;
    }

    public Application getApplication() {
        return application;
    }

    public Bitmap getBitmap(String key) {
        return key == null ? null : bitmapCache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            bitmapCache.put(key, bitmap);
        }
    }

    public GifMovieInfo getGifMovieInfo(String key) {
        return key == null ? null : gifCache.get(key);
    }

    public void putGifMovieInfo(String key, GifMovieInfo info) {
        if (key != null && info != null) {
            gifCache.put(key, info);
        }
    }

    public void putCacheObject(String key, Object value) {
        if (key != null && value != null) {
            objectCache.put(key, value);
        }
    }

    /** The file universal-image-loader keeps for url in its disk cache, or null. */
    public File getFileFromDiskCache(String url) {
        if (url == null || imageLoader == null) {
            return null;
        }
        return DiskCacheUtils.findInCache(url, imageLoader.getDiskCache());
    }
}
