package com.zallarix.lib.showlargeimage.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.zallarix.lib.base.BaseApplication;

import java.io.File;

/** The large-image browser's calls into universal-image-loader (BaseApplication.imageLoader). */
public class ImageLoaderHelper {

    /**
     * Separates "<width>x<height>" from the file path in the URI that loadOrigImage reports as
     * complete, e.g. "1200x800" + PREFIX_ORIG_PATH + "/data/.../cache/uil-images/123".
     */
    public static final String PREFIX_ORIG_PATH = "@orig_path@";

    private static final DisplayImageOptions ORIG_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisk(true).considerExifParams(true).build();

    private ImageLoaderHelper() {
    }

    private static ImageLoader loader() {
        return BaseApplication.getInstance().imageLoader;
    }

    /** Displays url (after Utils.handleUrl(url, thumbType)) in imageView with the default options. */
    public static void displayImage(String url, ImageView imageView, int thumbType, ImageLoadingListener listener,
                                    ImageLoadingProgressListener progressListener) {
        loader().displayImage(Utils.handleUrl(url, thumbType), imageView, null, listener, progressListener);
    }

    /**
     * Loads url into the disk cache (decoded within targetSize). Completion is reported with the
     * URI "<width>x<height>" + PREFIX_ORIG_PATH + <the cached file's path>, the size being the
     * file's own, so the file can be shown tiled; the other events pass through unchanged.
     */
    public static void loadOrigImage(String url, ImageSize targetSize, int thumbType, final ImageLoadingListener listener,
                                     ImageLoadingProgressListener progressListener) {
        loader().loadImage(Utils.handleUrl(url, thumbType), targetSize, ORIG_OPTIONS, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.onLoadingFailed(imageUri, view, failReason);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                File file = BaseApplication.getInstance().getFileFromDiskCache(imageUri);
                if (file == null) {
                    listener.onLoadingFailed(imageUri, view, new FailReason(FailReason.FailType.IO_ERROR, null));
                    return;
                }
                android.graphics.BitmapFactory.Options size = Utils.getBitmapSize(file.getPath());
                listener.onLoadingComplete(size.outWidth + "x" + size.outHeight + PREFIX_ORIG_PATH + file.getPath(),
                        view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(imageUri, view);
            }
        }, progressListener);
    }
}
