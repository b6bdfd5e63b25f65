/*
 * Captures one frame of the screen with MediaProjection and delivers it as a Bitmap.
 * startScreenCapture saves the listener and opens the system permission screen. The host activity
 * must forward its result to onActivityResult, which, when allowed, creates a projection and a
 * virtual display that mirrors into an ImageReader. After 1500 ms it takes the next image and
 * converts it on an AsyncTask. The projection is released after that one frame, and the listener
 * gets success or failure on the main thread. Below API 21, failure is reported right away.
 */
package com.zallarix.monitor.uploadlog.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.nio.ByteBuffer;

public class ScreenCaptureByMediaUtil {
    private static final String TAG = "ScreenCaptureByMediaUti";
    /**
     * This request code links the permission request to its result in onActivityResult.
     */
    private static final int SCREEN_SHOT = 111;

    /**
     * Screen size and density are read once, at construction, from the default display.
     */
    private int mWidth, mHeight, mDpi;
    private String mCapturePictureName;
    private String mCaptureDir;
    private ImageReader mImageReader;
    private MediaProjectionManager mMediaProjectionManager;
    private int mResultCode;
    private Intent mData;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private OnScreenCaptureListener mOnScreenCaptureListener;

    public ScreenCaptureByMediaUtil(Context context) {
        init(context);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void init(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWidth = windowManager.getDefaultDisplay().getWidth();
        mHeight = windowManager.getDefaultDisplay().getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        mDpi = metrics.densityDpi;
        // The reader matches the screen size in RGBA_8888 and buffers up to 2 images.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
        // The manager is fetched only on API 21+. It stays null otherwise, and the code that uses
        // it checks the version first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaProjectionManager = (MediaProjectionManager) context.getSystemService
                    (Context.MEDIA_PROJECTION_SERVICE);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so the host can forward every result here.
        if (requestCode == SCREEN_SHOT) {
            if (resultCode == Activity.RESULT_OK) {
                mResultCode = resultCode;
                mData = data;
                // The projection has to exist before the virtual display can be created from it.
                setUpMediaProjection();
                setUpVirtualDisplay();
                // new Handler() binds to the looper of the calling thread, here the thread that
                // delivers the activity result.
                Handler handler = new Handler();
                // The delay gives the virtual display time to render into the reader. If no frame
                // has arrived yet, acquireNextImage can return null, and that ends as a reported
                // failure.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new CaptureTask().execute(mImageReader.acquireNextImage());
                    }
                }, 1500);
            } else {
                if (mOnScreenCaptureListener != null) {
                    mOnScreenCaptureListener.onScreenCaptureFail("permission denied");
                }
            }
        }
    }

    /**
     * 必须在获取到权限之后才能调用，不然是不会生效的
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean setUpMediaProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Uses the result code and intent saved from the permission result.
            mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mData);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 必须在获取到权限之后才能调用，不然是不会生效的
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setUpVirtualDisplay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // AUTO_MIRROR copies the default display's content into the ImageReader surface at the
            // saved size and density.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                    "screen-mirror", mWidth, mHeight, mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mImageReader.getSurface(), null, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bitmap startCapture(Image image) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (image == null) {
                Log.e(TAG, "image is null");
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            // With RGBA_8888 all pixels are in plane 0.
            final ByteBuffer buffer = planes[0].getBuffer();
            @SuppressWarnings("ConstantConditions") int pixelStride = planes[0].getPixelStride();
            @SuppressWarnings("ConstantConditions") int rowStride = planes[0].getRowStride();
            // Rows can be padded past the visible width. For example, width 1080, pixelStride 4
            // and rowStride 4352 give 32 padding bytes, which is 8 extra pixels.
            int rowPadding = rowStride - pixelStride * width;
            // copyPixelsFromBuffer needs a bitmap the size of the padded buffer, so the width here
            // includes the padding pixels, 1088 in the example.
            Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buffer);
            // Crops the padding columns off, back to the real width.
            bmp = Bitmap.createBitmap(bmp, 0, 0, width, height);
            Log.i(TAG, bmp.getWidth() + " " + bmp.getHeight());
            // The virtual display and the projection are released after one frame, so the next
            // capture needs a new onActivityResult setup.
            image.close();
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }
            return bmp;
        }
        return null;
    }

    private void screenCapture(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The context is cast to Activity, so it must be one.
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            ((Activity) context).startActivityForResult(captureIntent, SCREEN_SHOT);
        } else {
            if (mOnScreenCaptureListener != null) {
                mOnScreenCaptureListener.onScreenCaptureFail("API小于21无法调用相关方法");
            }
        }
    }

    private void setOnScreenCaptureListener(OnScreenCaptureListener onScreenCaptureListener) {
        this.mOnScreenCaptureListener = onScreenCaptureListener;
    }

    /**
     * 发起截屏时会弹出权限申请框，获得允许后在onActivityResult方法里继续进行截屏
     */
    public void startScreenCapture(Context context, OnScreenCaptureListener onScreenCaptureListener) {
        setOnScreenCaptureListener(onScreenCaptureListener);
        screenCapture(context);
    }

    public class CaptureTask extends AsyncTask<Image, Void, Bitmap> {

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected Bitmap doInBackground(Image... images) {
            // A missing image gives null, which onPostExecute reports as a capture failure.
            if (images == null || images.length < 1 || images[0] == null) {
                return null;
            }
            return startCapture(images[0]);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the main thread, and the listener may be null, in which case
            // the result is dropped.
            super.onPostExecute(bitmap);
            if (mOnScreenCaptureListener != null) {
                if (bitmap == null) {
                    mOnScreenCaptureListener.onScreenCaptureFail("截图失败");
                } else {
                    mOnScreenCaptureListener.onScreenCaptureSuccess(bitmap);
                }
            }
        }
    }

    public interface OnScreenCaptureListener {
        void onScreenCaptureSuccess(Bitmap bitmap);

        void onScreenCaptureFail(String cause);
    }
}
