/*
 * Embeds a web page in a caller-supplied RelativeLayout and adds a native input foot bar for
 * composing text and attaching photos. A set of JavaScript bridge objects lets the page show or
 * hide that bar, switch URLs, preview or pick photos, and close itself. The host calls onShow once
 * to inflate the layout and load the page, then forwards its back key, activity results and
 * permission results to onBackKeyDown, onActResultWebView and onRequestPermissionsResult. Replies
 * go back to the page by calling replyc2web or paramc2web, with selected photos sent as Base64
 * strings inside a JSON object. Pending file-chooser callbacks from the page are held in two
 * fields until a picker result, a camera result, a permission refusal or a menu cancel answers
 * them.
 */
package com.renletra.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renletra.R;
import com.renletra.activity.ActivitySwitcher;
import com.renletra.activity.PhotoAlbumForResultActivity;
import com.renletra.core.MainApp;
import com.renletra.mgr.PhotoSelectListMgr;
import com.renletra.misc.AlbumHelper;
import com.renletra.misc.CCConfig;
import com.renletra.misc.CCLog;
import com.renletra.misc.CCScreenInfo;
import com.renletra.misc.FileUtil;
import com.renletra.misc.GetPathFromUri4kitkat;
import com.renletra.misc.MyFileProvider;
import com.renletra.misc.OnWebCallBack;
import com.renletra.misc.OnWebViewCloseCallBack;
import com.renletra.misc.PermissionController;
import com.renletra.misc.SdkWebViewClient;
import com.renletra.obj.ImageItem;
import com.renletra.pool.EmoPool;
import com.renletra.widget.CCResizeLayout;
import com.renletra.widget.CCResizeLayoutCallBack;
import com.renletra.widget.JSKit;
import com.renletra.widget.PhotoChannelMenu;
import com.renletra.widget.WebViewFileChooseMenu;
import com.renletra.widget.bar.InputFootBar;
import com.renletra.widget.bar.PageHeadBar;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内嵌第三方网页，浏览器，包含输入框
 */
public class ForumView {
    private static final String TAG = "ForumView";

    public static final String KEY_ENTER_PATTERN = "key_enter";
    public static final String KEY_HEAD_BAR = "key_head";
    public static final String KEY_PHOTO = "key_photo";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_URL = "key_url";

    /**
     * Host activity, set by initAndLoadUrl and used for toasts, dialogs and
     * startActivityForResult; results of those launches only come back if the host passes them to
     * onActResultWebView.
     */
    private Activity mContext;
    private RelativeLayout mRoot;
    /**
     * A value of 0 lets the loading bar hide once a page completes; any other value shows the
     * loading bar at each page start, and the completion handlers then leave it visible.
     */
    private int mEnterPattern = 0;
    /**
     * The inflated layout, non-null only while attached; onBackActivity nulls it, and the delayed
     * error task checks it before touching any view.
     */
    private View mMainView;
    private PageHeadBar mHeader;
    private String mSrcTitle = null;
    /**
     * Normalized start URL from setSourceUrl; the retry link reloads this URL, not mCurrentUrl.
     */
    private String mSrcUrl = null;
    private RelativeLayout mLoadingBar;
    private ImageView mLoadingBack;
    private ImageView mLoadingClose;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    /**
     * Numeric progress bar reset to 0 at each page start, hidden at 100, and advanced by
     * onProgressChanged in between.
     */
    private ProgressBar mLoadingProgress;
    private MyWebViewClient mWebViewClient;
    private CCResizeLayout mResizeLayout;
    private InputFootBar mFootBar = null;
    private EmoPool mEmoPool;

    /**
     * Holds an absolute file path written by startTookPhoto or by the foot bar's photo menu; the
     * camera branches of the result handlers read it and then set it to null.
     */
    private String mTmpTakePhotoName = ""; //拍照文件的名字

    /**
     * Slide animations built by initAction and passed to the foot bar's show and dismiss calls;
     * both are null until initAndLoadUrl reaches initAction.
     */
    private TranslateAnimation mShowAction = null;
    private TranslateAnimation mHideAction = null;
    private boolean mIsBackFromPhotoSelect = false;

    private RelativeLayout mRefreshLayout;
    private TextView mRefreshText;
    /**
     * Last URL seen at start, override or finish; it is tracked here but is not what the retry
     * link loads.
     */
    private String mCurrentUrl;

    /**
     * Header visibility is taken from this flag when the layout is inflated; the URL-switch bridge
     * also writes it from the page's message.
     */
    private boolean mIsShowHead = false;
    /**
     * Pending chooser answer for WebView builds that call openFileChooser (one Uri);
     * onShowFileChooser uses the array form below, and each must be answered once and then set to
     * null.
     */
    private ValueCallback<Uri> mUploadMessage = null;
    private ValueCallback<Uri[]> mUploadMessageAboveL = null;

    /**
     * Prefix and page-side function names used to build the javascript: calls back into the loaded
     * page.
     */
    public static final String JS_PRE = "javascript:";
    public static final String FUNCTION_REPLY_TO_WEB = "replyc2web";
    public static final String FUNCTION_PARAM_TO_WEB = "paramc2web";

    /**
     * Created on the first chooser request and reused for later ones.
     */
    private WebViewFileChooseMenu mFileChooseMenu;

    /**
     * Request codes for startActivityForResult; onActResultWebView dispatches on these values.
     */
    public static final int FILE_CHOOSE_RESULT_CODE = 2;
    public static final int GET_IMAGE_VIA_CAMERA = 1;
    public static final int FILE_CHOOSE_INNER_CODE = 3;
    public static final int FILE_CHOOSE_REPLY_CODE = 4;

    private PermissionController mPermissionController;
    /**
     * True while the network-error page is showing; it keeps the loading bar visible when the
     * about:blank load completes and is cleared again at the next page start.
     */
    private boolean isShowBlank = false;

    /**
     * Only stores the normalized URL; nothing is inflated or loaded until onShow.
     */
    public ForumView(String url) {
        setSourceUrl(url);
    }

    /**
     * Stores the callback in an app-wide slot rather than in this instance; onBackActivity invokes
     * it when the view is removed.
     */
    public void setOnWebViewCloseCallback(OnWebViewCloseCallBack callBack) {
        MainApp.setWebCloseCallBack(callBack);
    }

    public void setPattern(int pattern) {
        mEnterPattern = pattern;
        CCLog.d(TAG, "WithInputToolWebActivity setPattern:" + mEnterPattern);
    }

    /**
     * Sets the global log switch, so the setting affects every class that reads CCConfig.LOG.
     */
    public void isLog(boolean b) {
        CCConfig.LOG = b;
    }

    /**
     * Returns null without side effects if either argument is null; otherwise inflates and starts
     * loading immediately, while screen metrics are filled in later once root has been measured.
     */
    public View onShow(final Activity context, final RelativeLayout root) {
        if (context == null || root == null) {
            return null;
        }
        ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
        // The listener removes itself on its first call, so CCScreenInfo.init runs once with the
        // measured size; returning true lets that frame draw.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                root.getViewTreeObserver().removeOnPreDrawListener(this);
                int width = root.getWidth();
                int height = root.getHeight();
                CCScreenInfo.init(context, width, height);
                return true;
            }
        });
        return initAndLoadUrl(context, root);
    }

    /**
     * For callers that already know the size, screen info is initialized before the layout is
     * inflated rather than on the next pre-draw.
     */
    public View onShow(final Activity context, final RelativeLayout root, int width, int height) {
        if (context == null || root == null) {
            return null;
        }
        CCScreenInfo.init(context, width, height);
        return initAndLoadUrl(context, root);
    }

    /**
     * Order matters: the JavaScript bridges are registered before the first loadUrl so the first
     * page can reach them, and the foot bar is built only after the layout exists because it needs
     * mMainView and mResizeLayout.
     */
    private View initAndLoadUrl(final Activity context, final RelativeLayout root) {
        mContext = context;
        mRoot = root;
        // Sets an app-wide flag on the shared instance before any other setup.
        MainApp.getInstance().mIsNewLogic = true;
        mPermissionController = new PermissionController();
        mEmoPool = EmoPool.getInstance(context);
        mMainView = View.inflate(context, R.layout.sdk_activity_web_withinput, null);
        mHeader = mMainView.findViewById(R.id.page_head_bar);
        mLoadingBar = mMainView.findViewById(R.id.loading_bar);
        mLoadingBack = mMainView.findViewById(R.id.loading_back);
        mLoadingClose = mMainView.findViewById(R.id.loading_close);
        mHeader.setVisibility(mIsShowHead ? View.VISIBLE : View.GONE);

        mProgressBar = mMainView.findViewById(R.id.loading_progressbar);

        mRefreshLayout = mMainView.findViewById(R.id.rl_refresh);
        mRefreshText = mMainView.findViewById(R.id.tv_refresh);
        mRefreshLayout.setVisibility(View.GONE);
        // The retry label is wrapped in <u> tags and rendered through Html.fromHtml so it shows
        // underlined like a link.
        mRefreshText.setText(Html.fromHtml("<u>" + mContext.getString(R.string.web_sdk_click_to_retry) + "</u>"));
        mWebView = mMainView.findViewById(R.id.webbroswer);
        mWebViewClient = new MyWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        WebSettings webSettings = mWebView.getSettings();
        // Passwords and form data typed into pages are not stored by the WebView.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // App cache lives in the activity's cache directory with a cap of 1024 * 1024 * 100 =
        // 104,857,600 bytes.
        webSettings.setAppCachePath(mContext.getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(1024 * 1024 * 100);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A fixed token is appended to the platform user agent so pages can recognize this host.
        String userAgentString = webSettings.getUserAgentString();
        userAgentString = userAgentString + " DyMessenger/1.3";
        webSettings.setUserAgentString(userAgentString);
        // On API 21 and above, an HTTPS page may not load HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        initAllJsKit();
        mLoadingProgress = mMainView.findViewById(R.id.loading_progress);
        mLoadingProgress.setProgress(0);
        mLoadingProgress.setVisibility(View.GONE);

        mCurrentUrl = mSrcUrl;
        CCLog.d(TAG, "WithInputToolWebActivity loadUrl:" + mCurrentUrl);
        mWebView.loadUrl(mCurrentUrl);

        mResizeLayout = mMainView.findViewById(R.id.webbroswer_view);

        // Send taps arrive in sendMsgToWeb; the path callback records the camera file chosen
        // through the foot bar's photo menu so the GET_IMAGE_VIA_CAMERA branch can find it later.
        mFootBar = new InputFootBar(mContext, mMainView, mResizeLayout, new InputFootBar.OnClickSend() {
            @Override
            public void onClick(String text) {
                sendMsgToWeb(text);
            }

        }, new PhotoChannelMenu.PhotoPath() {
            @Override
            public void setPath(String path) {
                setTmpTakePhotoName(path);
            }
        });

        mResizeLayout.setCCResizeLayoutCallBack(new CCResizeLayoutCallBack() {
            @Override
            public void onSoftInputStateChange(boolean isSoftInputShown, int softInputHei) {
                // Restore the foot bar mode while its function area is showing
                if (mFootBar.isShowingFunctionView()) {
                    // Posted so setCurrentMode runs after the current layout pass.
                    mResizeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mFootBar.setCurrentMode();
                        }
                    });
                }
            }
        });

        mRefreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the original source URL even if the failed page was reached by
                // navigation.
                mWebView.loadUrl(mSrcUrl);
            }
        });

        // Starts with the foot bar hidden; a page asks for it through the reply bridges.
        dismissInputTool();

        // Attaching the view happens after the page load has been requested, so loading may
        // already be under way when the view first appears.
        mRoot.addView(mMainView);

        initAction();

        initListener();

        return mMainView;
    }

    /**
     * A null title falls back to the WebView's own title; empty titles, "about:blank", and titles
     * that look like a host plus path are skipped so the header keeps its last real title.
     */
    private void refreshTitle(String title) {
        if (title == null) {
            title = mWebView.getTitle();
        }
        if (title == null || title.length() == 0) {
            return;
        }
        // The pattern needs one or more characters, a dot, then later a slash and more characters:
        // "forum.example.org/t/5" is skipped, while "Forum Home" and "v1.2" are shown.
        if (title.equals("about:blank")
                || title.matches("[\\s\\S]+\\.[\\s\\S]+\\/[\\s\\S]+")) {
            return;
        }
        mHeader.setTitle(title);
    }

    private void initListener() {
        // The header's right button clears every activity through the app's activity manager, not
        // just this view.
        mHeader.setRightBtnOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApp.getInstance().getActMgr().cleanActivity();
            }
        });
        mHeader.setLeftBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackActivity();
            }
        });

        // The loading bar's back button walks page history first and only closes the view when
        // there is no history left.
        mLoadingBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onWebViewBack()) {
                    onBackActivity();
                }
            }
        });

        mLoadingClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackActivity();
            }
        });
    }

    public void setSourceUrl(String srcUrl) {
        mSrcUrl = srcUrl;
        if (mSrcUrl == null) {
            mSrcUrl = "";
        }
        mSrcUrl = mSrcUrl.trim();
        mSrcUrl = redressUrl(mSrcUrl);
    }

    /**
     * Returns false when the view is already detached, so a repeated back press reaches the host.
     * The close callback runs, and app state is cleared, only when a callback was registered.
     */
    private boolean onBackActivity() {
        if (mMainView != null) {
            mRoot.removeView(mMainView);
            mMainView = null;
            if (MainApp.getWebCloseCallBack() != null) {
                MainApp.getWebCloseCallBack().callBack();
                MainApp.getInstance().clear();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when there was history to go back to; the foot bar is hidden after each
     * step back.
     */
    private boolean onWebViewBack() {
        CCLog.d(TAG, "onWebViewBack: canGoBack=" + mWebView.canGoBack());
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            dismissInputTool();
            return true;
        }
        return false;
    }


    private String redressUrl(String urlStr) {
        if (urlStr == null) {
            urlStr = "";
        }
        URI redress = null;
        String httpStr = "";
        try {
            redress = new URI(urlStr);
            httpStr = redress.getScheme();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(httpStr)) {
            urlStr = "http://" + urlStr;
        }
        return urlStr;
    }

    /**
     * Drives both progress indicators and the header title, and routes page file-chooser requests
     * to the native chooser menu.
     */
    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Also reports progress to the host activity's window progress.
            mContext.setProgress(newProgress);
            if (newProgress >= 100) {
                mProgressBar.setVisibility(View.INVISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
                // At 100 the loading bar hides only in pattern 0 and only when the error page is
                // not showing.
                if (mEnterPattern == 0 && !isShowBlank) {
                    mLoadingBar.setVisibility(View.GONE);
                }
            } else {
                mLoadingProgress.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            refreshTitle(title);
            CCLog.d(TAG, "MyWebChromeClient onReceivedTitle: " + title);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            CCLog.i(TAG, "MyWebChromeClient webViewOpt" + ", receiveTouchIconUrl" + ", url=" + url + ", precomposed=" + precomposed);
            super.onReceivedTouchIconUrl(view, url, precomposed);
        }

        //For Android 3.0-
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            CCLog.i(TAG, "MyWebChromeClient WebBroswerView, Android version 3.0-");
            openFileChooser(valueCallback, "");
        }

        //For Android 3.0+
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            CCLog.i(TAG, "MyWebChromeClient WebBroswerView, Android version 3.0+" + acceptType);
            mUploadMessage = valueCallback;
            String accept = "image/*";
            activateFileChooserMenu(accept);

        }

        //For Android 4.1
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            CCLog.i(TAG, "MyWebChromeClient WebBroswerView, Android version 4.1+");
            openFileChooser(valueCallback, acceptType);
        }

        /**
         * Returning true means this code owns filePathCallback and must answer it once;
         * onActResultWebView, the permission callbacks or a menu cancel do that.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            CCLog.i(TAG, "MyWebChromeClient WebBroswerView, Android version 5.0+");
            mUploadMessageAboveL = filePathCallback;
            String accept = "image/*";
            activateFileChooserMenu(accept);
            return true;

        }
    }

    /**
     * Tracks the current URL and toggles the loading, retry and progress views around each load;
     * loading decisions and SSL handling use the superclass and the dialog below.
     */
    class MyWebViewClient extends SdkWebViewClient {


        public MyWebViewClient(WebView webView) {
            super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Records the target and gives the WebView focus; whether the load is overridden is
            // left to the superclass.
            mCurrentUrl = url;
            view.requestFocus();
            CCLog.i(TAG, "webViewOpt" + ", pageOverride" + ", url=" + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mWebView.getProgress() >= 100) {
                mProgressBar.setVisibility(View.INVISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
            }
            if (mEnterPattern == 0 && !isShowBlank) {
                CCLog.i(TAG, "webViewOpt" + ", pageFinished" + " loading bar GONE");
                mLoadingBar.setVisibility(View.GONE);
            }
            mCurrentUrl = url;
            String title = mWebView.getTitle();

            refreshTitle(title);

            int progress = mWebView.getProgress();
            CCLog.i(TAG, "webViewOpt" + ", pageFinished" + ", progress=" + progress + ", url=" + url + ", pattern=" + mEnterPattern);
            // This completes the load started by the error handler. onPageStarted has already
            // hidden the retry layout and cleared isShowBlank, which also lets the pattern-0 check
            // above hide the loading bar, so both are shown again here.
            if (url.equals("about:blank")) {
                mLoadingBar.setVisibility(View.VISIBLE);
                mRefreshLayout.setVisibility(View.VISIBLE);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new load clears the error state; the about:blank load started by the error handler
            // also passes through here.
            isShowBlank = false;
            mRefreshLayout.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mLoadingProgress.setProgress(0);
            mLoadingProgress.setVisibility(View.VISIBLE);
            if (mEnterPattern != 0) {
                mLoadingBar.setVisibility(View.VISIBLE);
            }
            CCLog.i(TAG, "webViewOpt" + ", pageStart" + ", url=" + url);
        }

        /**
         * Only errors other than unsupported scheme or auth scheme are handled here. The page
         * shows a toast at once, and after 750 ms it shows the retry layout and loads about:blank.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            boolean handled = errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME
                    && errorCode != WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME;
            if (handled) {
                Toast.makeText(mContext, mContext.getString(R.string.web_sdk_network_error), Toast.LENGTH_SHORT).show();
                mProgressBar.setVisibility(View.INVISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
                // The Handler binds to the looper of the thread running this callback; the inner
                // runOnUiThread then puts the view work on the activity's UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the work if the view was closed during the 750 ms delay.
                                if (mMainView != null) {
                                    mLoadingBar.setVisibility(View.VISIBLE);
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    isShowBlank = true;
                                    dismissInputTool();
                                    mWebView.loadUrl("about:blank");
                                }
                            }
                        });

                    }
                }, 750);
            } else {
                // Unsupported scheme and auth errors go to the superclass and show no retry
                // layout.
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            CCLog.i(TAG, "webViewOpt" + ", pageError" + ", errorCode=" + errorCode + ", desc=" + description + ", url=" + failingUrl);
        }

        /**
         * Shows a dialog explaining the certificate error; the load is cancelled whichever button
         * is pressed.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            CCLog.e(TAG, "SslError " + error.toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.web_sdk_ssl_error);
            builder.setPositiveButton(R.string.web_sdk_ssl_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An untrusted certificate is never accepted, as the platform's default does
                    handler.cancel();
                }
            });
            builder.setNegativeButton(R.string.web_sdk_ssl_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * Returns true when a result was consumed. A pending array callback takes priority: every
     * request code then goes to the Lollipop handler, and the branches below are not reached.
     */
    public boolean onActResultWebView(int requestCode, int resultCode, Intent data) {
        CCLog.i(TAG, "onActResult, requestCode=" + requestCode + ", resultCode=" + resultCode
                + ", data=" + (data == null ? "null" : (data.getData() + ", SDK=" + Build.VERSION.SDK_INT))
                + ", handleMsg=" + mUploadMessage + ", cameraPath=" + mTmpTakePhotoName);
        if (mUploadMessageAboveL != null) {
            return onActResultWebViewAboveLollipop(requestCode, resultCode, data);
        }
        // 65537 is accepted alongside FILE_CHOOSE_RESULT_CODE; with no pending single-Uri callback
        // the result is not consumed.
        if (requestCode == FILE_CHOOSE_RESULT_CODE || requestCode == 65537) {
            if (mUploadMessage == null) {
                return false;
            }
            Uri result = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
                CCLog.i(TAG, "StartsWith:" + (null != result && result.toString().startsWith("content://")));
                if (null != result && result.toString().startsWith("content://")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        result = GetPathFromUri4kitkat.getPath(mContext, result);
                    } else {
                        result = AlbumHelper.fromMediaUriToFileUri(mContext, result);
                    }
                    CCLog.i(TAG, result.toString());
                }
            }
            // The callback is cleared right after it is answered, so it is answered at most once.
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
            return true;
        } else if (requestCode == GET_IMAGE_VIA_CAMERA || requestCode == 65538) {
            if(mUploadMessage == null){
                File file = new File(mTmpTakePhotoName);
                if(file.exists()){
                    ImageItem item = new ImageItem();
                    item.setImageId(mTmpTakePhotoName);
                    item.setImagePath(mTmpTakePhotoName);
                    item.setDateAdded("");
                    item.setThumbnailPath(mTmpTakePhotoName);
                    item.setModifiedTime(0);
                    MainApp.getInstance().getPhotoSelectListMgr().addSelectingItemByImageCheckBox(item);
                    MainApp.getInstance().getPhotoSelectListMgr().confirmSelect();
                    CCLog.d(TAG, "SIZE="+MainApp.getInstance().getPhotoSelectListMgr().getSelectingSize());
                    mFootBar.showPhotoPrepare();
                }
                return true;
            }
            Uri result = null;
            if (resultCode == Activity.RESULT_OK) {
                String path = mTmpTakePhotoName;
                File file = new File(path);
                if (file.exists()) {
                    result = Uri.parse("file://" + path);
                    CCLog.i(TAG, result.toString());
                }
            }
            CCLog.d(TAG, "onActResultWebView " + mTmpTakePhotoName);
            // The temp path is cleared before the callback is answered, and the callback receives
            // null when the capture failed or the file is missing.
            mTmpTakePhotoName = null;
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
            return true;
        } else if (requestCode == FILE_CHOOSE_INNER_CODE) {
            CCLog.d(TAG, "onActResultWebView: showPhotoPrepare");
            if (mFootBar != null) {
                mFootBar.showPhotoPrepare();
            }
            return true;
        } else if (requestCode == FILE_CHOOSE_REPLY_CODE) {
            JSONObject jsonObj = new JSONObject();
            PhotoSelectListMgr photoSelectListMgr = MainApp.getInstance().getPhotoSelectListMgr();
            CCLog.d(TAG, "onActResultWebView: size=" + photoSelectListMgr.getSelectedSize());
            try {
                JSONArray images = new JSONArray();
                for (int i = 0; i < photoSelectListMgr.getSelectedSize(); i++) {
                    String fileName = photoSelectListMgr.getSelectedList().getByPosition(i).getImagePath();
                    String imgString = FileUtil.photoToBase64Str(fileName);
                    if (imgString == null) {
                        Toast.makeText(mContext,mContext.getString(R.string.web_sdk_picture_too_large), Toast.LENGTH_SHORT).show();
                    } else {
                        images.put(imgString);
                    }
                }
                jsonObj.put("images", images);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String jsonStr = jsonObj.toString();
            CCLog.d("dy_websdk", "ForumView, sdkInt: " + Build.VERSION.SDK_INT);
            // On API 19 and above the call is evaluated directly; older versions load it as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final String evaJs = "replyc2web('" + jsonStr + "')";
                CCLog.e("sendMsgToWeb evaJs : " + evaJs);
                mWebView.evaluateJavascript(evaJs, null);
            } else {
                String url = JS_PRE + FUNCTION_REPLY_TO_WEB + "('" + jsonStr + "')";
                CCLog.e("sendMsgToWeb url : " + url);
                mWebView.loadUrl(url);
            }
            photoSelectListMgr.clearAllSelectedMapAndList();
            return false;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean onActResultWebViewAboveLollipop(int requestCode, int resultCode, Intent intent) {

        if (requestCode == FILE_CHOOSE_RESULT_CODE || requestCode == 65537) {

            Uri[] result = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple picks arrive as ClipData; each item's Uri fills the array.
                if (null != clipData) {
                    int length = clipData.getItemCount();
                    result = new Uri[length];
                    for (int i = 0; i < length; i++) {
                        result[i] = clipData.getItemAt(i).getUri();
                    }
                }

                // A single data string replaces any ClipData array: with three clip items plus a
                // data string, the page receives one Uri.
                if (null != dataString) {
                    result = new Uri[]{Uri.parse(dataString)};
                }
                // A null result gives length 0, so the conversion loop is skipped and the page
                // gets null, meaning cancelled.
                int length = null == result ? 0 : result.length;
                for (int i = 0; i < length; i++) {
                    Uri uri = result[i];
                    if (null != uri && uri.toString().startsWith("content://")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            uri = GetPathFromUri4kitkat.getPath(mContext, uri);
                        } else {
                            uri = AlbumHelper.fromMediaUriToFileUri(mContext, uri);
                        }
                        CCLog.i(TAG, uri.toString());
                        result[i] = uri;
                    }
                }
            }
            mUploadMessageAboveL.onReceiveValue(result);
            mUploadMessageAboveL = null;
            return true;
        } else if (requestCode == GET_IMAGE_VIA_CAMERA || requestCode == 65538) {
            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK) {
                String path = mTmpTakePhotoName;
                File file = new File(path);
                if (file.exists()) {
                    result = new Uri[]{Uri.parse("file://" + path)};
                }
            }
            CCLog.d(TAG, "onActResultWebView " + mTmpTakePhotoName);
            mUploadMessageAboveL.onReceiveValue(result);
            CCLog.d(TAG, "onActResultWebView onReceiveValue");
            mTmpTakePhotoName = null;
            mUploadMessageAboveL = null;
            return true;
        }
        return false;
    }

    private void activateFileChooser(String acceptType) {
        String type;
        if (acceptType == null || acceptType.equals("")) {
            type = "*/*";
        } else {
            type = acceptType;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);

        intent.setType(type);
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivityForResult(intent, FILE_CHOOSE_RESULT_CODE);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.web_sdk_intent_sys_app_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without camera permission the request goes through the controller, which calls back once the
     * host forwards permission results. On wait or denial every pending page callback is answered
     * with null so the page's chooser does not stay open.
     */
    private void activateCamera() {
        if (!PermissionController.hasPermissions(mContext, new String[]{Manifest.permission.CAMERA})) {
            if (mPermissionController != null) {
                mPermissionController.checkPermissions(mContext,
                        new String[]{Manifest.permission.CAMERA}, new PermissionController.IPermissionCallback() {
                            @Override
                            public void onAllow() {
                                CCLog.i("WebBrowser", "request Camera Permission allow");
                                startTookPhoto();
                            }

                            @Override
                            public void onWait() {
                                CCLog.i("WebBrowser", "request Camera Permission wait");
                                if (mUploadMessage != null) {
                                    mUploadMessage.onReceiveValue(null);
                                    mUploadMessage = null;
                                }
                                if (mUploadMessageAboveL != null) {
                                    mUploadMessageAboveL.onReceiveValue(null);
                                    mUploadMessageAboveL = null;
                                }
                            }

                            @Override
                            public void onDenied() {
                                CCLog.i("WebBrowser", "request Camera Permission onDenied");
                                if (mUploadMessage != null) {
                                    mUploadMessage.onReceiveValue(null);
                                    mUploadMessage = null;
                                }
                                if (mUploadMessageAboveL != null) {
                                    mUploadMessageAboveL.onReceiveValue(null);
                                    mUploadMessageAboveL = null;
                                }
                            }
                        });
            }
        } else {
            startTookPhoto();
        }
    }

    /**
     * 启动相机，用于拍照
     */
    private void startTookPhoto() {
        // Capture needs mounted external storage; otherwise only a toast is shown.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            try {
                String savePath = Environment.getExternalStorageDirectory()
                        .getPath();
                // Without storage permissions the photo goes under the app-specific external files
                // directory instead of the shared storage root.
                if (!PermissionController.hasPermissions(mContext, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    savePath = mContext.getExternalFilesDir(null).getPath();
                    CCLog.i("test", "change external to internal");
                }
                CCLog.i("path is", savePath);
                // Photos go into a "cache" subfolder, created if needed, e.g. "<root>/cache/".
                savePath = savePath + File.separator + "cache"
                        + File.separator;
                File saveDir = new File(savePath);
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                Intent getImageByCamera = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);

                // The file name is "p" plus the current time in milliseconds plus ".jpg", and its
                // absolute path is recorded before the camera starts.
                String fileName = "p" + System.currentTimeMillis() + ".jpg";
                File out = new File(saveDir, fileName);
                setTmpTakePhotoName(out.getAbsolutePath());
                CCLog.d(TAG, "activateCamera " + out.getAbsolutePath());
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = mContext.getPackageName() + ".fileprovider";
                    uri = MyFileProvider.getUriForFile(mContext, authority, out);
                } else {
                    uri = Uri.fromFile(out);
                }
                getImageByCamera
                        .putExtra(MediaStore.Images.ImageColumns.ORIENTATION,
                                0);
                // The camera writes the full image to this Uri, so the result handlers read the
                // file from mTmpTakePhotoName rather than from the returned Intent.
                getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                mContext.startActivityForResult(getImageByCamera,
                        GET_IMAGE_VIA_CAMERA);
            } catch (Exception e) {
                CCLog.e(TAG, "catch exception: " + e.getMessage().toString());
                Toast.makeText(mContext, mContext.getString(R.string.web_sdk_save_path_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.web_sdk_sdcard_not_found),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created on first use with a listener that maps the chosen mode to the picker, the camera, or
     * a null answer to all pending callbacks. An existing menu is dismissed and shown again,
     * anchored to the resize layout.
     */
    private void activateFileChooserMenu(final String accept) {
        CCLog.d(TAG, "WithInputToolWebActivity(activateFileChooserMenu): TYPE = " + accept);

        if (mFileChooseMenu == null) {
            mFileChooseMenu = new WebViewFileChooseMenu(mContext, new WebViewFileChooseMenu.OnFileChooserListener() {
                @Override
                public void chooseFileType(int mode) {
                    CCLog.i(TAG, "choose file mode1 = " + mode);
                    switch (mode) {
                        case WebViewFileChooseMenu.TYPE_FILE:
                            // The picker gets the accept type the menu stored when showMenu was
                            // called.
                            activateFileChooser(mFileChooseMenu.getAcceptType());
                            break;
                        case WebViewFileChooseMenu.TYPE_CAMERA:
                            activateCamera();
                            break;
                        default:
                            if (mUploadMessage != null) {
                                mUploadMessage.onReceiveValue(null);
                                mUploadMessage = null;
                            }
                            if (mUploadMessageAboveL != null) {
                                mUploadMessageAboveL.onReceiveValue(null);
                                mUploadMessageAboveL = null;
                            }
                    }
                }
            }, R.layout.sdk_webview_file_choose_menu);
        } else {
            mFileChooseMenu.dismiss();
        }
        mFileChooseMenu.showMenu(accept, mResizeLayout);
    }

    /**
     * Each JSKit wraps one callback and is exposed to page JavaScript under a name registered at
     * the end. Messages are JSON text, and a parse failure leaves that kit's defaults in place.
     */
    private void initAllJsKit() {
        JSKit dismissKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {
            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("dissmisstoolweb2c->dissinputInputTool");
                dismissInputTool();
            }
        });

        JSKit replyKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {
            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("replyweb2c->showInputTool");
                // A missing or malformed "disableImg" leaves it false, so the bar opens with
                // images enabled.
                boolean disableImg = false;
                try {
                    JSONObject obj = new JSONObject(msg);
                    disableImg = obj.getBoolean("disableImg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showInputTool(disableImg, false, false);
            }
        });


        JSKit replyParamKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {
            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("replywithparamweb2c->showInputToolWithParam");
                // Keys are read in order and stop at the first failure: {"disableImg":true} gives
                // showInputTool(true, false, false) because reading "disableAt" throws.
                boolean disableImg = false;
                boolean disableAt = false;
                boolean isShowKeyboard = false;
                try {
                    JSONObject obj = new JSONObject(msg);
                    disableImg = obj.getBoolean("disableImg");
                    disableAt = obj.getBoolean("disableAt");
                    isShowKeyboard = obj.getBoolean("isShowKeyboard");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showInputTool(disableImg, disableAt, isShowKeyboard);
            }
        });


        JSKit switchKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {

            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("newswitchweb2c->swithNewWebView");
                try {
                    JSONObject obj = new JSONObject(msg);
                    String url = obj.getString("url");
                    if (!isWebUrl(url)) {
                        CCLog.e(TAG, "newswitchweb2c ignored url: " + url);
                        return;
                    }
                    mIsShowHead = obj.getBoolean("showNavbar");
                    mWebView.loadUrl(url);
                    MainApp.getInstance().getPhotoSelectListMgr().clearAllSelectedMapAndList();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The hide kits below differ only in what they close: the soft keyboard, the function
        // area, both, or the keyboard plus the whole bar.
        JSKit hideSoftInputKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {

            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("hidesoftinputweb2c->hideSoftInput");
                mFootBar.hideInputMethod();
            }
        });

        JSKit hideFunctionKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {

            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("hidefunctionviewweb2c->hideTools");
                mFootBar.hideFunctionView();
            }
        });

        JSKit hideInputAndToolsKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {

            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("hideinputandtoolsweb2c->hideInputAndTools");
                mFootBar.hideInputMethod();
                mFootBar.hideFunctionView();
            }
        });

        JSKit hideInputAndSoftKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {

            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("hideinputandsoftsweb2c->hideInputAndSoft");
                mFootBar.hideInputMethod();
                dismissInputTool();
            }
        });

        // "images" holds a JSON array encoded as a string and is parsed a second time. For
        // {"images":"[\"a.jpg\",\"b.jpg\"]","index":"1"} the preview receives index 1 and both
        // paths.
        JSKit photoPreviewKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {

            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("switchphotopreviewweb2c->switchPhotoPreview");
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(msg);
                    JSONArray imagesArray = new JSONArray(jsonObject.getString("images"));
                    String indexString = jsonObject.getString("index");
                    ArrayList<String> picPathList = new ArrayList<>();
                    for(int i=0;i<imagesArray.length();i++){
                        picPathList.add(imagesArray.getString(i));
                    }
                    ActivitySwitcher.switchToPhotoPreviewActivity(mContext, Integer.valueOf(indexString), picPathList, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Steps back in page history when possible and hides the bar; the view stays attached even
        // when there is no history.
        JSKit closeCurrentKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {

            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("closecurrentweb2c->closeCurrentWebView");
                onWebViewBack();
                dismissInputTool();
            }
        });

        JSKit closeAllKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {
            @Override
            public void onClickCallBack(String msg) {
                CCLog.i("closeallweb2c->closeAllWebView");
                onBackActivity();
            }
        });

        // Both keys must be present; if reading "isEditMode" fails, the album is not launched.
        // isEditMode is only logged, and the selection comes back through the
        // FILE_CHOOSE_REPLY_CODE branch of onActResultWebView.
        JSKit photoSelectKit = new JSKit(mContext, new JSKit.OnJsClickCallBack() {

            @Override
            public void onClickCallBack(String msg) {
                int maxSelectNum = 0;
                int isEditMode = 1;
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(msg);
                    maxSelectNum = jsonObject.getInt("maxSelectNum");
                    isEditMode = jsonObject.getInt("isEditMode");
                    CCLog.d("photoselectweb2c->photoSelect " + maxSelectNum + "," + isEditMode);
                    Intent intent = new Intent(mContext, PhotoAlbumForResultActivity.class);
                    intent.putExtra("max_num", maxSelectNum);
                    intent.putExtra("from", false);
                    intent.putExtra("code", FILE_CHOOSE_REPLY_CODE);
                    mContext.startActivityForResult(intent, FILE_CHOOSE_REPLY_CODE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The names here are the identifiers page scripts use; objects registered with
        // addJavascriptInterface are available to pages loaded into this WebView after
        // registration.
        mWebView.addJavascriptInterface(closeCurrentKit, "closecurrentweb2c");
        mWebView.addJavascriptInterface(switchKit, "newswitchweb2c");
        mWebView.addJavascriptInterface(photoPreviewKit, "switchphotopreviewweb2c");
        mWebView.addJavascriptInterface(replyKit, "replyweb2c");
        mWebView.addJavascriptInterface(replyParamKit, "replywithparamweb2c");
        mWebView.addJavascriptInterface(dismissKit, "dissmisstoolweb2c");
        mWebView.addJavascriptInterface(closeAllKit, "closeallweb2c");
        mWebView.addJavascriptInterface(hideSoftInputKit, "hidesoftinputweb2c");
        mWebView.addJavascriptInterface(hideFunctionKit, "hidefunctionviewweb2c");
        mWebView.addJavascriptInterface(hideInputAndToolsKit, "hideinputandtoolsweb2c");
        mWebView.addJavascriptInterface(hideInputAndSoftKit, "hideinputandsoftsweb2c");
        mWebView.addJavascriptInterface(photoSelectKit, "photoselectweb2c");
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Show slides the bar up from one own-height below its place; hide slides it down by one
     * own-height; each takes 500 ms.
     */
    private void initAction() {
        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        mShowAction.setDuration(500);

        mHideAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        mHideAction.setDuration(500);
    }

    /**
     * Public so the foot bar's photo menu can record its camera file; the camera branch of
     * onActResultWebView reads this value.
     */
    public void setTmpTakePhotoName(String name) {
        CCLog.d(TAG, "setTmpTakePhotoName: " + name);
        mTmpTakePhotoName = name;
    }

    public void setOnWebViewCallback(OnWebCallBack callBack) {

    }


    /**
     * Returns true when the press went back in page history or detached the view, and false once
     * the view is already gone so the host can handle the key.
     */
    public boolean onBackKeyDown() {
        if (!onWebViewBack()) {
            CCLog.d(TAG, "onBackKeyDown on back act");
            return onBackActivity();
        }
        return true;
    }

    /**
     * mFootBar is created in initAndLoadUrl, so this and dismissInputTool need onShow to have run
     * first.
     */
    public void showInputTool(boolean disableImg, boolean disableAt, boolean isShowKeyBoard) {
        mFootBar.show(mShowAction, disableImg, disableAt, isShowKeyBoard);
    }

    public void dismissInputTool() {
        mFootBar.dismiss(mHideAction);
    }

    /**
     * The host must forward its permission results here for the camera permission callbacks to
     * fire.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mPermissionController != null) {
            mPermissionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds {"images":[...],"content":text} from the shared selection, calls replyc2web, then
     * clears the selection and resets the foot bar's grid and photo strip. A photo that cannot be
     * encoded is skipped after a toast.
     */
    public void sendMsgToWeb(String msgContent) {
        JSONObject jsonObj = new JSONObject();
        PhotoSelectListMgr photoSelectListMgr =  MainApp.getInstance().getPhotoSelectListMgr();
        // getFileMgr is called with the context before encoding; its return value is not kept.
        MainApp.getInstance().getFileMgr(mContext);
        try {
            JSONArray images = new JSONArray();
            for (int i = 0; i < photoSelectListMgr.getSelectedSize(); i++) {
                String fileName = photoSelectListMgr.getSelectedList().getByPosition(i).getImagePath();
                String imgString = FileUtil.photoToBase64Str(fileName);
                if (imgString == null) {
                    Toast.makeText(mContext,mContext.getString(R.string.web_sdk_picture_too_large), Toast.LENGTH_SHORT).show();
                } else {
                    images.put(imgString);
                }
            }
            jsonObj.put("images",images);
            jsonObj.put("content",msgContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Escape backslashes, then single quotes, so the JSON text survives the JS string literal
        String jsonStr = jsonObj.toString().replace("\\", "\\\\").replace("'", "\\'");
        // For content it's the literal becomes 'it\'s', and the page decodes it back to the JSON
        // text it's.
        String url = JS_PRE + FUNCTION_REPLY_TO_WEB + "('" + jsonStr + "')";
        CCLog.e("sendMsgToWeb url : " + url);
        mWebView.loadUrl(url);
        photoSelectListMgr.clearAllSelectedMapAndList();
        mFootBar.initChatToolGridPage();
        mFootBar.notifyDataSetChangedPhotoPrepare();
    }

    /**
     * The height is passed as a quoted string: 120 becomes javascript:paramc2web('120').
     */
    public void sendInputBarHeight(int givenPageHeight) {
        String url = JS_PRE + FUNCTION_PARAM_TO_WEB + "('" + givenPageHeight + "')";
        mWebView.loadUrl(url);
    }
}
