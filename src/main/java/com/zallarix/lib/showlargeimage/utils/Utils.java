/*
 * Reads image dimensions from local files, taking EXIF rotation into account, or from a "_size"
 * suffix in URLs, and supplies screen and device helpers. getImageSizeByPath combines
 * readPictureDegree with the bounds-only decode in getBitmapSize and swaps width and height for 90
 * and 270 degree rotations. getScaleToScreenSize takes the screen size from ScreenManager, and
 * getCacheImageKey builds keys through handleUrl and the shared format string, which is the only
 * state the class holds.
 */
package com.zallarix.lib.showlargeimage.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zallarix.lib.showlargeimage.showimage.ScreenManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class Utils {

    /**
     * Key layout of url, width and height; for example "u", 200, 100 gives "u_200x100".
     */
    static String CacheImageKeyFormat = "%s_%dx%d";

    public static ImageSize getImageSizeByPath(String path) {
        int rotate = readPictureDegree(path);

        BitmapFactory.Options size = getBitmapSize(path);
        if (size != null) {
            // EXIF 90 and 270 mean the stored pixels are sideways, so the displayed width is the
            // decoded height.
            if (rotate == 0 || rotate == 180) {
                return new ImageSize(size.outWidth, size.outHeight);
            } else {
                return new ImageSize(size.outHeight, size.outWidth);
            }
        }
        return null;
    }

    public static ImageSize getImageSizeByUrl(String imageUrl, boolean isSmallUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        String url = "";
        // A "#" joins two URLs: the part before it is used for the small image and the part after
        // it for the large one.
        if (imageUrl.contains("#")) {
            String[] split = imageUrl.split("#");
            if (isSmallUrl) {
                url = split[0];
            } else {
                url = split[1];
            }
        } else {
            url = imageUrl;
        }

        String tag = "_size";
        int lastIndexOf = url.lastIndexOf(tag);
        if (lastIndexOf == -1) {
            return null;
        }

        // Takes the text after the last "_size"; for example ".../a_size640x480" gives "640x480",
        // which parses to 640 by 480.
        String sizeUrl = url.substring(lastIndexOf + tag.length(), url.length());
        if (sizeUrl == null || !sizeUrl.contains("x")) {
            return null;
        }

        // Values are parsed as floats and truncated, so "640.5x480" becomes 640; any parse
        // failure, such as a missing height, returns null.
        try {
            String[] wh = sizeUrl.split("x");
            float width = Float.valueOf(wh[0]);
            float height = Float.valueOf(wh[1]);
            return new ImageSize((int) width, (int) height);
        } catch (Throwable t) {
            return null;
        }
    }

    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // Only the three plain rotation tags map to a degree; mirrored and unknown
            // orientations, and unreadable files, give 0.
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Decodes only the header, so outWidth and outHeight are filled without allocating pixels; a
     * null path returns fresh options without reading anything.
     */
    public static BitmapFactory.Options getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (path == null) {
            return options;
        }
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(path));
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, options);
            // Reset so the same options can be reused for a full decode.
            options.inJustDecodeBounds = false;

        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return options;
    }

    public static boolean isLocalPath(String path) {
        // A local path is absolute, starting with the file separator, but paths starting with
        // "/group" are treated as not local.
        return !TextUtils.isEmpty(path) && path.startsWith(File.separator) && !path.startsWith("/group");
    }

    public static boolean isSamsung() {
        return "samsung".equals(Build.MANUFACTURER.toLowerCase());
    }

    public static boolean isLowerVersion() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    @SuppressLint("NewApi")
    public static void setWebViewZoomControlHide(WebView mWebView) {
        // setDisplayZoomControls exists only from Honeycomb on, so older versions instead replace
        // the WebView's private zoom controller through reflection with one whose controls are
        // hidden.
        if (Utils.isLowerVersion()) {
            try {
                Field mZoomButtonsControllerField = WebView.class.getDeclaredField("mZoomButtonsController");
                mZoomButtonsControllerField.setAccessible(true);
                ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(mWebView);
                mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
                try {
                    mZoomButtonsControllerField.set(mWebView, mZoomButtonsController);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mWebView.getSettings().setDisplayZoomControls(false);
        }
    }

    public static int getStatusHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }

        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;

        // The visible frame top can be 0, for example in fullscreen, so the height is read from
        // the platform's internal status_bar_height dimension by reflection; any reflection
        // failure leaves 0.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resId = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = activity.getResources().getDimensionPixelSize(resId);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    public static String getCacheImageKey(String url, boolean isThumb, int width, int height) {
        if (url == null) {
            return "";
        }
        // The thumb flag reaches the key only through handleUrl, which returns the URL unchanged,
        // so thumb and full keys differ only by size.
        return String.format(CacheImageKeyFormat, handleUrl(url, isThumb ? 1 : 0), width, height);
    }

    public static float getScaleToScreenSize(int imageWidth, int imageHeight) {
        float scale = 1f;
        if (imageWidth == 0 || imageHeight == 0) {
            return scale;
        }

        final int screenWidth = ScreenManager.getScreenWidth();
        final int screenHeight = ScreenManager.getScreenHeight();

        // Portrait images are scaled to fill the screen width and others to fill the screen
        // height, with no clamp on the other side; for example 500x1000 on a 1080-wide screen
        // gives 2.16.
        if (imageWidth < imageHeight) {
            scale = screenWidth * 1f / imageWidth;
        } else {
            scale = screenHeight * 1f / imageHeight;
        }
        return scale;
    }

    public static String handleUrl(String url, int thumbType) {
        return url;
    }
}
