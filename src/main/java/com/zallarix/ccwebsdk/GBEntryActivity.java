/*
 * Hosts a forum web page from the Unity player's current activity in a full-screen activity. The
 * static openers store the URL, and optionally a size, in static fields and start the activity.
 * onCreate builds two nested layouts, records itself in a static field and calls one of the
 * _OpenDYGameBoard overloads. Each overload creates a ForumView, attaches a close callback that
 * finishes the activity, and shows the view in the outer layout. All state is static, so an opener
 * must run before the activity is created, and each new open replaces the previous view. Activity
 * results, permission results and the back key reach the ForumView first.
 */
package com.zallarix.ccwebsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renletra.misc.OnWebViewCloseCallBack;
import com.renletra.view.ForumView;
import com.unity3d.player.UnityPlayer;

/**
 * 游戏版专区activity
 */
public class GBEntryActivity extends Activity {
    /**
     * Default URL, used only when onCreate runs before any opener has stored one.
     */
    private static String targetUrl = "http://www.baidu.com";
    /**
     * Set by either _OpenDYGameBoard overload; the lifecycle forwarders check it for null because
     * onCreate may not have reached it yet.
     */
    private static ForumView mForumView = null;
    /**
     * Read by the overloads and by the close callback, which finishes this instance.
     */
    private static GBEntryActivity mGBEntryActivity = null;
    private static RelativeLayout mRelativeLayout = null;
    /**
     * Outer layout that the ForumView is shown in; the inner layout is its first child.
     */
    private static RelativeLayout mFRelativeLayout = null;
    /**
     * Truncated from floats by OpenCustomizeDYGameBoard and passed to the sized onShow overload
     * when isOther is set.
     */
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutX;
    private static int layoutY;
    private static boolean isOther = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("GBEntryActivity", "~~~~~~~~~~~~~on create");
        super.onCreate(savedInstanceState);

        mFRelativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mFRelativeLayout.setLayoutParams(param);
        mFRelativeLayout.setBackgroundColor(Color.argb(255, 0, 0, 5));

        mRelativeLayout = new RelativeLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(params);
        mRelativeLayout.setBackgroundColor(Color.argb(255, 0, 0, 5));
        // Returning true consumes every touch that reaches the inner layout, so those touches are
        // not passed on to the outer layout.
        mRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        mFRelativeLayout.addView(mRelativeLayout);
        setContentView(mFRelativeLayout);

        // Must be assigned before the overloads run, because they pass it to onShow and the close
        // callback finishes it.
        mGBEntryActivity = this;

        // isOther chooses the sized overload. The plain opener and the close callback clear it.
        if (!isOther) {
            _OpenDYGameBoard(targetUrl);
        } else {
            _OpenDYGameBoard(targetUrl, layoutWidth, layoutHeight);
        }
    }

    public static void OpenDYGameBoard(String strTargetUrl) {
        targetUrl = strTargetUrl;
        isOther = false;
        Activity activity = UnityPlayer.currentActivity;
        // onCreate of the new activity reads the static fields set above, so they must be stored
        // before this call.
        activity.startActivity(new Intent(activity, GBEntryActivity.class));
    }

    public static void OpenCustomizeDYGameBoard(String strTargetUrl
                                , float x
                                , float y
                                , float width
                                , float height) {
        // The casts truncate toward zero, so 320.7 becomes 320 and -0.5 becomes 0.
        layoutX = (int) x;
        layoutY = (int) y;
        layoutWidth = (int) width;
        layoutHeight = (int) height;
        isOther = true;

        targetUrl = strTargetUrl;
        Activity activity = UnityPlayer.currentActivity;
        activity.startActivity(new Intent(activity, GBEntryActivity.class));
    }

    /**
     * Precondition: mGBEntryActivity and mFRelativeLayout are set, which holds when called from
     * onCreate.
     */
    public static void _OpenDYGameBoard(String strTargetUrl) {
        mForumView = new ForumView(strTargetUrl);

        InitCloseViewCB();

        mForumView.setPattern(0);
        mForumView.onShow(mGBEntryActivity, mFRelativeLayout);
    }

    /**
     * Same as the plain overload, except that the width and height parameters go to onShow and
     * hide the static fields of the same names.
     */
    public static void _OpenDYGameBoard(String strTargetUrl
            , int layoutWidth, int layoutHeight) {
        mForumView = new ForumView(strTargetUrl);

        InitCloseViewCB();

        mForumView.setPattern(0);
        mForumView.onShow(mGBEntryActivity, mFRelativeLayout
                            , layoutWidth, layoutHeight);
    }

    /**
     * Must run after mForumView is assigned, since it dereferences it. Finishing the activity from
     * the callback returns to the activity that opened the board.
     */
    public static void InitCloseViewCB() {
        mForumView.setOnWebViewCloseCallback(new OnWebViewCloseCallBack() {
            @Override
            public void callBack() {
                Log.d("GBEntryActivity", "~~~~~~~~~~~~~OnWebViewCloseCallBack");
                mGBEntryActivity.finish();
                isOther = false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The view may start activities of its own, so their results are forwarded before default
        // handling.
        if (mForumView != null) {
            mForumView.onActResultWebView(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The forum view sees the back key first. Default back handling runs only when it did
        // not handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mForumView != null && mForumView.onBackKeyDown()) {
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Permission results go to the view first, then to the default handling.
        if (mForumView != null) {
            mForumView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
