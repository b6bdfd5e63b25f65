/*
 * Hosts a ForumView inside its own activity, started from the game's current activity through two
 * static entry points. The entry points store the URL, the layout mode and the size in static
 * fields before starting the activity. onCreate reads them to build either a full-screen black
 * container or a transparent one holding a centered box of the requested size, then shows a new
 * ForumView in the inner layout. The activity instance and the view are static too, so each launch
 * overwrites the previous ones. The view's close callback finishes the activity, and result,
 * permission and back-key events are forwarded to it.
 */
package com.selvetra.gameboard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.renletra.misc.OnWebViewCloseCallBack;
import com.renletra.view.ForumView;
import com.unity3d.player.UnityPlayer;

/**
 * 游戏攻略代理
 */
public class GBEntryActivity extends Activity {

    /**
     * Used unchanged if the activity is started without either entry point setting it.
     */
    private static String targetUrl = "http://www.baidu.com";
    private static ForumView mForumView;//sdk
    private static GBEntryActivity mGBEntryActivity;
    private static RelativeLayout mRelativeLayout;
    private static RelativeLayout mFRelativeLayout;

    /**
     * Filled by OpenCustomizeDYGameBoard; onCreate uses width and height as the inner box's pixel
     * size.
     */
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    /**
     * Picks the layout mode in onCreate: false for full screen, true for the centered custom-size
     * box.
     */
    private static boolean isOther;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("GBEntryActivity", "~~~~~~~~~~~~~on create");
        super.onCreate(savedInstanceState);
        mFRelativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mFRelativeLayout.setLayoutParams(outerParams);
        mGBEntryActivity = this;

        //全屏
        if (!isOther) {
            mFRelativeLayout.setBackgroundColor(Color.BLACK);
            mRelativeLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            innerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRelativeLayout.setLayoutParams(innerParams);
            mRelativeLayout.setBackgroundColor(Color.BLACK);
            // Returning true consumes every touch the inner layout receives, so touches on its
            // empty area go no further.
            mRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            mFRelativeLayout.addView(mRelativeLayout);

            setContentView(mFRelativeLayout);
            _OpenDYGameBoard(targetUrl);
        } else {
            // Custom mode: for example, w=800.6 and h=450.2 were truncated to a centered 800 by
            // 450 pixel box.
            mFRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
            mRelativeLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(
                    layoutWidth, layoutHeight);//这个地方要做适配
            innerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRelativeLayout.setLayoutParams(innerParams);
            mRelativeLayout.setBackgroundColor(Color.BLACK);
            mRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            mFRelativeLayout.addView(mRelativeLayout);

            setContentView(mFRelativeLayout);
            _OpenDYGameBoard(targetUrl, layoutWidth, layoutHeight);
        }

        // Locks to sensor landscape on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * 打开DY攻略
     * @param targetUrl
     */
    public static void OpenDYGameBoard(final String targetUrl) {
        // Statics must be set before startActivity because the new instance reads them in
        // onCreate; a second call before that overwrites them.
        GBEntryActivity.targetUrl = targetUrl;
        isOther = false;
        Activity act = UnityPlayer.currentActivity;
        Intent intent = new Intent(act, GBEntryActivity.class);
        act.startActivity(intent);
    }

    /**
     * 打开dy攻略
     * @param targetUrl url
     * @param x     位置x
     * @param y     位置y
     * @param w     宽
     * @param h     高
     */
    public static void OpenCustomizeDYGameBoard(final String targetUrl, float x, float y, float w, float h) {
        // The float-to-int casts truncate toward zero.
        layoutX = (int) x;
        layoutY = (int) y;
        layoutWidth = (int) w;
        layoutHeight = (int) h;
        isOther = true;
        GBEntryActivity.targetUrl = targetUrl;
        Activity act = UnityPlayer.currentActivity;
        Intent intent = new Intent(act, GBEntryActivity.class);
        act.startActivity(intent);
    }
    //// --- 游戏攻略 --- ////

    /**
     * 游戏攻略开启
     * @param url
     */
    public static void _OpenDYGameBoard(String url) {
        //实例化ForumView
        mForumView = new ForumView(url);
        // Must follow the construction above, since it registers the callback on the view held in
        // mForumView.
        InitCloseViewCB();
        mForumView.setPattern(0);
        // Relies on onCreate having set mGBEntryActivity and mRelativeLayout before calling.
        mForumView.onShow(mGBEntryActivity, mRelativeLayout);
    }

    /**
     * 游戏攻略开启（尺寸参数未使用）
     * @param url
     * @param width
     * @param height
     */
    public static void _OpenDYGameBoard(String url, int width, int height) {
        //实例化ForumView
        mForumView = new ForumView(url);
        InitCloseViewCB();
        mForumView.setPattern(0);
        mForumView.onShow(mGBEntryActivity, mRelativeLayout);

    }

    /**
     * 打开攻略--回调监听(关闭当前Activity）
     */
    public static void InitCloseViewCB() {
        mForumView.setOnWebViewCloseCallback(new OnWebViewCloseCallBack() {
            @Override
            public void callBack() {
                Log.d("GBEntryActivity", "~~~~~~~~~~~~~OnWebViewCloseCallBack");
                // Finishes the instance stored in the static field and resets the mode flag to
                // full screen.
                mGBEntryActivity.finish();
                isOther = false;
            }
        });
    }

    // === Activity 回调 ===
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded only once a forum view exists; the superclass still gets the result.
        if (mForumView != null)
            mForumView.onActResultWebView(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Handled by the forum view (page history or close): consumed, so the default
                // back handling does not finish the activity as well.
                if (mForumView != null && mForumView.onBackKeyDown())
                    return true;
                break;

        }
        // Other keys, and back presses the forum view does not handle, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results reach the forum view only if one has been created.
        if (null != mForumView)
            mForumView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



}
