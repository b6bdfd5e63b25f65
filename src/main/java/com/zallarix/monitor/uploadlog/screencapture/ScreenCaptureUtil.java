/*
 * Keeps one shared ScreenCaptureByMediaUtil in a static field, created on the first capture
 * request. It forwards activity results to that instance and ignores results that arrive before
 * any capture has been started.
 */
package com.zallarix.monitor.uploadlog.screencapture;

import android.app.Activity;
import android.content.Intent;

public class ScreenCaptureUtil {
    public static ScreenCaptureByMediaUtil sScreenCaptureByMediaUtil;

    public static void startScreenCapture(Activity activity, ScreenCaptureByMediaUtil.OnScreenCaptureListener onScreenCaptureListener) {
        // Later calls reuse the screen size read when the first instance was built.
        if (sScreenCaptureByMediaUtil == null) {
            sScreenCaptureByMediaUtil = new ScreenCaptureByMediaUtil(activity);
        }
        sScreenCaptureByMediaUtil.startScreenCapture(activity, onScreenCaptureListener);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sScreenCaptureByMediaUtil != null) {
            sScreenCaptureByMediaUtil.onActivityResult(requestCode, resultCode, data);
        }
    }
}
