/*
 * Hosts a web page in a WebView with a native input bar (InputFootBar) that the page opens, hides
 * and tunes through JavaScript interfaces registered in initAllJsKit. Text typed in the bar, plus
 * any photos in the app's PhotoSelectListMgr, is sent back to the page as Base64 JSON by calling
 * the page's replyc2web function. File uploads requested by the page, and camera shots taken for
 * the bar, both pass through activateFileChooserMenu, the picker or camera activity, and
 * onActResultWebView. The pending WebView upload callback mUploadMessage and the camera file path
 * m_tmpTakePhotoName are the shared state that links these steps across the activity round trip.
 * Page loading, progress, titles, network errors and SSL errors are handled by the two inner
 * client classes.
 */
package com.renletra.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renletra.R;
import com.renletra.core.MainApp;
import com.renletra.mgr.PhotoSelectListMgr;
import com.renletra.misc.AlbumHelper;
import com.renletra.misc.CCLog;
import com.renletra.misc.FileUtil;
import com.renletra.misc.GetPathFromUri4kitkat;
import com.renletra.misc.MyFileProvider;
import com.renletra.misc.PermissionController;
import com.renletra.misc.SdkWebViewClient;
import com.renletra.obj.ImageItem;
import com.renletra.widget.CCResizeLayout;
import com.renletra.widget.CCResizeLayoutCallBack;
import com.renletra.widget.JSKit;
import com.renletra.widget.JSKit.OnJsClickCallBack;
import com.renletra.widget.PhotoChannelMenu.PhotoPath;
import com.renletra.widget.WebViewFileChooseMenu;
import com.renletra.widget.bar.InputFootBar;
import com.renletra.widget.bar.InputFootBar.OnClickSend;
import com.renletra.widget.bar.PageHeadBar;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithInputToolWebActivity extends BaseActivity {

	/**
	 * Log tag used when the camera intent fails to start.
	 */
	private static final String TAG = WithInputToolWebActivity.class
			.getSimpleName();

	/**
	 * Prefix that makes WebView.loadUrl run the rest of the string as script on the current page;
	 * sendMsgToWeb builds its call with it.
	 */
	public static final String JS_PRE = "javascript:";
	/**
	 * Name of the page-side function that receives the input bar's message JSON.
	 */
	public static final String FUNCTION_REPLY_TO_WEB = "replyc2web";
	// 回调
	public static final int FILECHOOSE_RESULT_CODE = 2;
	/**
	 * Request code for camera captures; FILECHOOSE_RESULT_CODE above is used for picker results,
	 * and onActResultWebView also accepts 65537 and 65538 as equivalents of these two.
	 */
	public static final int GET_IMAGE_VIA_CAMERA = 1;
	// Key
	public final static String KEY_TITLE = "key_title";
	/**
	 * Intent extra with the URL to load; setSourceUrl turns a missing value into an empty string.
	 */
	public final static String KEY_URL = "key_url";
	/**
	 * Intent extra read into m_enterPattern; 0, the default, hides the loading bar once a page
	 * finishes, and any other value leaves it visible.
	 */
	public final static String KEY_ENTER_PATTERN = "key_enter";
	/**
	 * Boolean extra checked in onNewIntent; when true, the input bar shows its photo preparation
	 * area.
	 */
	public static final String KEY_PHOTO = "key_photo";
	/**
	 * Boolean extra that controls whether the page head bar is shown; it defaults to true when
	 * absent.
	 */
	public static final String KEY_HEAD_BAR = "key_head";
	// View
	private PageHeadBar m_header = null;
	private RelativeLayout m_loadingBar = null;
	private ImageView m_loadingBack = null;
	private ImageView m_loadingClose = null;
	private WebView m_webView = null;
	private ProgressBar m_progressBar = null;
	private RelativeLayout m_rlRefresh = null;
	private TextView m_tvRefresh = null;
	private ProgressBar m_loadingProgress = null;
	/**
	 * Kept so the same client instance stays attached to m_webView for the activity's lifetime.
	 */
	private MyWebViewClient m_webViewClient;
	/**
	 * Created lazily by activateFileChooserMenu and reused on later uploads.
	 */
	WebViewFileChooseMenu m_fileChooseMenu = null;
	/**
	 * Root layout that reports soft keyboard changes; the input bar is attached to it.
	 */
	private CCResizeLayout m_layout = null;
	// Data
	private String m_currentUrl = null;
	private boolean m_isLoaded = false;
	private String m_srcTitle = null;
	private String m_srcUrl = null;
	/**
	 * Copied from KEY_ENTER_PATTERN in onCreate; only the value 0 is tested, to decide whether the
	 * loading bar is hidden after load.
	 */
	private int m_enterPattern = 0;
	// 输入栏
	private InputFootBar m_footBar = null;
	// 拍照路径
	private String m_tmpTakePhotoName = "";
	// 动画
	private TranslateAnimation m_showAction = null;
	/**
	 * Slides the input bar down by its own height over 500 ms; dismissInputTool uses it, so it
	 * must exist before initView runs.
	 */
	private TranslateAnimation m_hideAction = null;
	
	private boolean m_isBackFromPhotoSelect = false;

	/**
	 * The URL and enter pattern are read before setContentView, and initAction must run before
	 * initView because initView ends by calling dismissInputTool, which needs m_hideAction.
	 * initListener runs last since it attaches listeners to views that initView looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 先获取参数
		String url = getIntent().getStringExtra(KEY_URL);
		// Without the extra, m_enterPattern is 0, so the loading bar hides after each page load.
		m_enterPattern = getIntent().getIntExtra(KEY_ENTER_PATTERN, 0);
		setSourceUrl(url);

		setContentView(R.layout.sdk_activity_web_withinput);

		initAction();

		initView();

		initListener();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The extra defaults to false, so a new intent without it leaves the input bar unchanged.
		if(intent.getBooleanExtra(KEY_PHOTO, false)){
			if(m_footBar != null){
				m_footBar.showPhotoPrepare();
			}
		}
	}

	private void initListener() {
		// The listener only inspects the action and returns false, so every touch still reaches
		// the WebView for scrolling, links and zoom.
		m_webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					break;
				default:

					break;
				}

				return false;// 传递给WebView
			}
		});

		// Button index 0 on the right side of the header hands off to the app activity manager's
		// cleanActivity, the same call used by the close button and the closeallweb2c interface.
		m_header.setRightBtnOnClickListener(0, new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainApp.getInstance(WithInputToolWebActivity.this).getActMgr()
						.cleanActivity();
			}
		});
		m_header.setLeftBtnOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackActivity();
			}
		});
		// Back on the loading bar steps back through the WebView history first and leaves the
		// activity only when there is none.
		m_loadingBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_webView.canGoBack()) {
					m_webView.goBack();
				} else {
					onBackActivity();
				}
			}
		});
		m_loadingClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainApp.getInstance(WithInputToolWebActivity.this).getActMgr()
						.cleanActivity();
			}
		});
	}

	private void initAction() {
		// Starts one full own height below the resting position (y delta 1.0) and slides up to 0.0
		// over 500 ms; m_hideAction is the same move in reverse.
		m_showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		m_showAction.setDuration(500);

		m_hideAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		m_hideAction.setDuration(500);
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		m_header = findViewById(R.id.page_head_bar);
		m_loadingBar = findViewById(R.id.loading_bar);
		m_loadingBack = findViewById(R.id.loading_back);
		m_loadingClose = findViewById(R.id.loading_close);

		// A missing extra means the head bar is shown.
		boolean isShow=getIntent().getBooleanExtra(KEY_HEAD_BAR, true);
		m_header.setVisibility(isShow?View.VISIBLE:View.GONE);

		m_progressBar = findViewById(R.id.loading_progressbar);

		m_rlRefresh = findViewById(R.id.rl_refresh);
		m_rlRefresh.setVisibility(View.GONE);
		m_tvRefresh = findViewById(R.id.tv_refresh);
		// Wrapping the label in u tags makes Html.fromHtml render it underlined, so it looks like
		// a link.
		String refreshLabel = "<u>" + getResources().getString(R.string.web_sdk_click_to_refresh) + "</u>";
		m_tvRefresh.setText(Html.fromHtml(refreshLabel));

		m_webView = findViewById(R.id.webbroswer);
		m_webViewClient = new MyWebViewClient(m_webView);
		m_webView.setWebViewClient(m_webViewClient);
		// The chrome client supplies progress, title and file-chooser callbacks; the web view
		// client supplies page start, finish and error callbacks.
		m_webView.setWebChromeClient(new MyWebChromeClient());// 重写WebChrome以便对HTML
																// Css操作

		WebSettings settings = m_webView.getSettings();
		// Password and form data saving are both switched off.
		settings.setSavePassword(false);
		settings.setSaveFormData(false);

		settings.setJavaScriptEnabled(true);// 设置是否允许WebView使用JavaScript
		settings.setSupportZoom(true);// 设置是否支持变焦
		settings.setBuiltInZoomControls(true);// 是否支持Zoom使用内建的禁用
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setLoadsImagesAutomatically(true);// 支持自动加载图片
		settings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);// 支持内容重新布局
		settings.setJavaScriptCanOpenWindowsAutomatically(true);// 使JS可打开新窗口
		settings.setDatabaseEnabled(true);// // 设置数据库
		settings.setDomStorageEnabled(true);// 开启 DOM storage
		settings.setAppCachePath(getCacheDir().getAbsolutePath());// 设置缓存
		settings.setAppCacheEnabled(true);// 设置支持应用缓存
		settings.setAppCacheMaxSize(100 * 1024 * 1024);// 设置缓存大小 100M
		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Appends a fixed marker to the platform user agent so the server can tell that requests
		// come from this container.
		settings.setUserAgentString(settings.getUserAgentString() + " DyMessenger/1.0");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed content mode exists only on API 21 and above, so the call is guarded; on those
			// versions HTTP subresources on HTTPS pages are blocked.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		// Interfaces are added before the first loadUrl so the first page can already see them.
		initAllJsKit();

		m_loadingProgress = findViewById(R.id.loading_progress);
		m_loadingProgress.setProgress(0);
		m_loadingProgress.setVisibility(View.GONE);// 设置是否显示Progress组件

		// The first page loaded is the trimmed source URL; it is an empty string when no URL extra
		// was given.
		m_currentUrl = m_srcUrl;
		m_webView.loadUrl(m_currentUrl);

		m_layout = findViewById(R.id.webbroswer_view);
		// The send callback forwards typed text to the page, and the PhotoPath callback stores the
		// path of a photo the bar is about to take so onActResultWebView can find the file later.
		m_footBar = new InputFootBar(this, m_layout,
				new OnClickSend() {

					@Override
					public void onClick(String msg) {
						sendMsgToWeb(msg);
					}
				}, new PhotoPath() {

					@Override
					public void setPath(String path) {
						setTmpTakePhotoName(path);
					}
				});
		m_layout.setCCResizeLayoutCallBack(new CCResizeLayoutCallBack() {

			@Override
			public void onSoftInputStateChange(boolean showing, int height) {
				// The mode reset is posted so it runs after the current layout pass caused by the
				// keyboard change; it happens only while the bar's function view is open.
				if(m_footBar.isShowingFunctionView()){
					m_layout.post(new Runnable() {
						
						@Override
						public void run() {
							m_footBar.setCurrentMode();
						}
					});
				}
			}
		});
		m_tvRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Refresh reloads the original source URL, not m_currentUrl, so a failed page
				// reached by navigation is not retried.
				m_webView.loadUrl(m_srcUrl);
				
			}
		});
		// The input bar starts hidden; pages open it through replyweb2c or replywithparamweb2c.
		dismissInputTool();
	}

	private void initAllJsKit() {
		// Each JSKit wraps one callback and is exposed to page script under the name passed to
		// addJavascriptInterface below; the log text in each callback pairs that name with the
		// action.
		JSKit dismissKit = new JSKit(this, new OnJsClickCallBack() {

			@Override
			public void onClickCallBack(String result) {
				CCLog.i("dissmisstoolweb2c->dissinputInputTool");
				dismissInputTool();
			}
		});
		//用于刚开始调用（无图）
		JSKit replyWebKit = new JSKit(this, new OnJsClickCallBack() {

			// Expects JSON such as {"disableImg":true}; if parsing fails or the key is missing,
			// disableImg stays false, and the keyboard is never opened up front.
			@Override
			public void onClickCallBack(String result) {
				CCLog.i("replyweb2c->showInputTool");
				boolean disableImg = false;

				try {
					JSONObject object = new JSONObject(result);
					disableImg = object.getBoolean("disableImg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showInputTool(disableImg, false, false);
			}
		});
		//用于刚开始调用(从jsonobject中读取是否预先显示键盘以及图片)
		JSKit replyWithParamWebKit = new JSKit(this, new OnJsClickCallBack() {

			// Keys are read in order, so a failure keeps earlier values: {"disableImg":true} sets
			// disableImg to true, throws on the missing disableAt, and leaves disableAt and
			// isShowKeyboard false.
			@Override
			public void onClickCallBack(String result) {
				CCLog.i("replywithparamweb2c->showInputToolWithParam");
				boolean disableImg = false;
				boolean disableAt=false;
				boolean isShowKeyboard=false;
				try {
					JSONObject object = new JSONObject(result);
					disableImg = object.getBoolean("disableImg");
					disableAt = object.getBoolean("disableAt");
					isShowKeyboard = object.getBoolean("isShowKeyboard");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showInputTool(disableImg, disableAt, isShowKeyboard);
			}
		});
		JSKit switchWebKit = new JSKit(this, new OnJsClickCallBack() {

			// Opens another instance of this kind of activity for the given url and showNavbar;
			// any parsing or switch failure is only logged and nothing opens.
			@Override
			public void onClickCallBack(String param) {
				CCLog.i("newswitchweb2c->swithNewWebView");
				try {

					JSONObject object = new JSONObject(param);
					String url = object.getString("url");
					boolean showNavbar = object.getBoolean("showNavbar");
					
					ActivitySwitcher.switchToWithInputWebActivity(
							WithInputToolWebActivity.this, url, showNavbar);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		//收起键盘
		JSKit hideSoftKit = new JSKit(this, new OnJsClickCallBack() {

			@Override
			public void onClickCallBack(String param) {
				CCLog.i("hidesoftinputweb2c->hideSoftInput");
				// Closes only the soft keyboard; the bar stays visible.
				m_footBar.hideInputMethod();
			}
		});
		//收起功能view
		JSKit hideMenuKit = new JSKit(this, new OnJsClickCallBack() {

			@Override
			public void onClickCallBack(String param) {
				CCLog.i("hidefunctionviewweb2c->hideTools");
				// Closes only the bar's function view, leaving the keyboard as it is.
				m_footBar.hideFunctionView();
			}
		});
		//收起键盘和功能view
		JSKit hideSoftAndViewKit = new JSKit(this, new OnJsClickCallBack() {

			@Override
			public void onClickCallBack(String param) {
				CCLog.i("hideinputandtoolsweb2c->hideInputAndTools");
				m_footBar.hideInputMethod();
				m_footBar.hideFunctionView();
			}
		});
		//收起键盘和输入栏
		JSKit hideAllKit = new JSKit(this, new OnJsClickCallBack() {

			@Override
			public void onClickCallBack(String param) {
				// Closes the keyboard first and then slides the whole bar away with m_hideAction.
				CCLog.i("hideinputandsoftsweb2c->hideInputAndSoft");
				m_footBar.hideInputMethod();
				dismissInputTool();
			}
		});
		//切换预览图片
		JSKit switchPhotoKit = new JSKit(this, new OnJsClickCallBack() {

			// The images value is parsed again as a JSON array and index is a numeric string:
			// {"images":"[\"a\",\"b\"]","index":"1"} opens a preview of a and b starting at
			// position 1.
			@Override
			public void onClickCallBack(String param) {
				CCLog.i("switchphotopreviewweb2c->switchPhotoPreview");
				try {
					JSONObject object = new JSONObject(param);
					JSONArray jsonArr = new JSONArray(object.getString("images"));
					String index = object.getString("index");
					ArrayList<String> imgUrlList = new ArrayList<String>();
					for (int i = 0; i < jsonArr.length(); i++) {
						imgUrlList.add(jsonArr.getString(i));
					}
					int selectPosition = Integer.valueOf(index);
					ActivitySwitcher.switchToPhotoPreviewActivity(WithInputToolWebActivity.this, selectPosition, imgUrlList, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		//关闭当前树
		JSKit closeCurrentKit = new JSKit(this, new OnJsClickCallBack() {

			@Override
			public void onClickCallBack(String param) {
				// Closes only this activity, the same as the header's back button.
				CCLog.i("closecurrentweb2c->closeCurrentWebView");
				onBackActivity();
			}
		});
		//关闭所有树
		JSKit closeAllKit = new JSKit(this, new OnJsClickCallBack() {

			@Override
			public void onClickCallBack(String param) {
				CCLog.i("closeallweb2c->closeAllWebView");
				MainApp.getInstance(WithInputToolWebActivity.this).getActMgr().cleanActivity();
			}
		});
		// Interface names are what page script uses, for example window.closecurrentweb2c;
		// renaming one here breaks pages that call it.
		m_webView.addJavascriptInterface(closeCurrentKit, "closecurrentweb2c");
		m_webView.addJavascriptInterface(switchWebKit, "newswitchweb2c");
		m_webView.addJavascriptInterface(switchPhotoKit, "switchphotopreviewweb2c");
		m_webView.addJavascriptInterface(replyWebKit, "replyweb2c");
		m_webView.addJavascriptInterface(replyWithParamWebKit, "replywithparamweb2c");
		m_webView.addJavascriptInterface(dismissKit, "dissmisstoolweb2c");
		m_webView.addJavascriptInterface(closeAllKit, "closeallweb2c");
		m_webView.addJavascriptInterface(hideSoftKit, "hidesoftinputweb2c");
		m_webView.addJavascriptInterface(hideMenuKit, "hidefunctionviewweb2c");
		m_webView.addJavascriptInterface(hideSoftAndViewKit, "hideinputandtoolsweb2c");
		m_webView.addJavascriptInterface(hideAllKit, "hideinputandsoftsweb2c");
	}

	/**
	 * With isShouldClose false and history present this acts as an in-page back; otherwise it
	 * blanks the page with about:blank before leaving, so the old page's content and script stop
	 * before the activity goes.
	 */
	public void onBack(boolean isShouldClose) {
		if (!isShouldClose && m_webView.canGoBack()) {
			m_webView.goBack();
		} else {
			m_webView.stopLoading();
			m_webView.loadUrl("about:blank");
			m_webView.reload();

			onBackActivity();
		}
	}

	/**
	 * Navigates back inside the WebView when possible, otherwise leaves, and in both cases still
	 * returns the base class's result.
	 */
	protected boolean onBackKeyDown() {
		if (m_webView.canGoBack()) {
			m_webView.goBack();
		} else {
			onBackActivity();
		}
		return super.onBackKeyDown();
	}

	/**
	 * 设置初始标题
	 * 
	 * @param title
	 */
	public void setSourceTitle(String title) {
		// Only refreshHeader reads this value; it is null until set.
		this.m_srcTitle = title;
	}

	/**
	 * 设置初始URL
	 * 
	 * @param url
	 */
	public void setSourceUrl(String url) {
		this.m_srcUrl = url;
		this.m_srcUrl = (this.m_srcUrl == null) ? ("") : (this.m_srcUrl);
		this.m_srcUrl = this.m_srcUrl.trim();
	}

	/**
	 * 刷新标题到AppBar<br>
	 * 标题为空、为about:blank或形似URL时不刷新
	 * 
	 * @param realTitle
	 *            传入标题
	 */
	private void refreshTitle(String realTitle) {
		// A null title falls back to the WebView's current title. The title is left unchanged when
		// it is empty, about:blank, or looks like a URL: the pattern needs a dot and then a slash,
		// each with text on both sides, so "example.com/page" is skipped while "My Page" is shown.
		CCLog.i("临时测试, 刷新标题, title=" + realTitle + ", title="
				+ m_webView.getTitle());

		if (realTitle == null) {
			realTitle = m_webView.getTitle();
		}

		if (realTitle == null || realTitle.length() == 0
				|| realTitle.equals("about:blank")
				|| realTitle.matches("[\\s\\S]+\\.[\\s\\S]+\\/[\\s\\S]+")) {
			// do nothing
		} else {
			m_header.setTitle(realTitle);
		}
	}

	/**
	 * Resets the header to the stored source title and shows the left button; calls before
	 * initView are ignored because m_header is still null.
	 */
	public void refreshHeader() {
		if (m_header != null) {
			m_header.setTitle(m_srcTitle);
			m_header.setLeftBtnVisibility(true);
		}
	}

	/**
	 * 重写WebChrome以便对HTML, Css操作
	 */
	class MyWebChromeClient extends WebChromeClient {

		/**
		 * At 100 both progress indicators are hidden and the loading bar is also hidden when
		 * m_enterPattern is 0; below 100 only the loading bar's progress value is updated.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			WithInputToolWebActivity.this.setProgress(newProgress * 1000);

			if (newProgress >= 100) {
				m_progressBar.setVisibility(View.INVISIBLE);
				m_loadingProgress.setVisibility(View.GONE);

				if (m_enterPattern == 0) {
					m_loadingBar.setVisibility(View.GONE);
				}
			} else {
				m_loadingProgress.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

		/**
		 * The page's own title reaches the header through the same filter in refreshTitle.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			refreshTitle(title);
		}

		@Override
		public void onReceivedTouchIconUrl(WebView view, String url,
				boolean precomposed) {
			CCLog.i("WebBrowser", "webViewOpt, receiveTouchIconUrl, url=" + url
					+ ", precomposed=" + precomposed);
			super.onReceivedTouchIconUrl(view, url, precomposed);
		}

		/**
		 * Android版本3.0-，由此方法打开
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			// Oldest WebView signature; it forwards with an empty accept type.
			CCLog.i("WebBrowser", "WebBroswerView, Android version 3.0-");
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			CCLog.i("WebBrowser", "WebBroswerView, Android version 3.0+"
					+ acceptType);
			mUploadMessage = uploadMsg;
			activateFileChooserMenu("image/*");
		}

		/**
		 * Android 4.1+
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			CCLog.i("WebBrowser", "WebBroswerView, Android version 4.1");
			// The capture hint is ignored; only the callback matters.
			openFileChooser(uploadMsg, acceptType);
		}

		/**
		 * Android 5.0+
		 */
		@Override
		public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			// The array-based callback is adapted to the single-Uri flow: null stays null and a
			// Uri becomes a one-element array. Returning true tells the WebView that this callback
			// will be answered later.
			openFileChooser(new ValueCallback<Uri>() {
				@Override
				public void onReceiveValue(Uri value) {
					filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
				}
			}, "");
			return true;
		}
	}

	/**
	 * Extends SdkWebViewClient; each override updates this activity's views or URL and then defers
	 * to the base class, except onPageStarted and the error case in onReceivedError.
	 */
	class MyWebViewClient extends SdkWebViewClient {

		public MyWebViewClient(WebView web) {
			super(web);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Records the URL the page is navigating to before the base class decides whether the
			// WebView loads it.
			m_currentUrl = url;
			view.requestFocus();
			CCLog.i("WebBrowser", "webViewOpt, pageOverride, url=" + url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Progress indicators are hidden here only when the WebView reports full progress;
			// otherwise onProgressChanged hides them when it reaches 100.
			if (m_webView.getProgress() >= 100) {
				m_progressBar.setVisibility(View.INVISIBLE);
				m_loadingProgress.setVisibility(View.GONE);
			}

			if (m_enterPattern == 0) {
				m_loadingBar.setVisibility(View.GONE);
			}

			m_currentUrl = url;
			String title = m_webView.getTitle();
			refreshTitle(title);

			CCLog.i("WebBrowser", "webViewOpt, pageFinished, progress="
					+ m_webView.getProgress() + ", url=" + url);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each new load hides the refresh panel and resets the progress to 0 before showing
			// the loading views.
			m_rlRefresh.setVisibility(View.GONE);
			m_progressBar.setVisibility(View.VISIBLE);
			m_loadingProgress.setProgress(0);
			m_loadingProgress.setVisibility(View.VISIBLE);
			m_loadingBar.setVisibility(View.VISIBLE);
			CCLog.i("WebBrowser", "webViewOpt, pageStart, url=" + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// 不支持的协议(-10)和不支持的认证方式(-3)交给父类处理
			boolean hasError = !(errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME
					|| errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME);

			// Any error except an unsupported scheme or auth scheme replaces the page with
			// about:blank and shows the tap-to-refresh panel; the two excepted codes go to the
			// base class instead.
			if (hasError) {
				showToast(getString(R.string.web_sdk_network_error));
				m_progressBar.setVisibility(View.INVISIBLE);
				m_loadingProgress.setVisibility(View.GONE);
				m_webView.loadUrl("about:blank");
				m_rlRefresh.setVisibility(View.VISIBLE);
			}
			else{
				super.onReceivedError(view, errorCode, description, failingUrl);	
			}

			CCLog.i("WebBrowser", "webViewOpt, pageError, errorCode="
					+ errorCode + ", desc=" + description + ", url="
					+ failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

			CCLog.e("WebBrowser", "SslError " + error.toString());

				// Both dialog buttons call handler.cancel, so a page with a certificate error
				// never loads; the dialog only informs the user.
				AlertDialog.Builder builder = new AlertDialog.Builder(WithInputToolWebActivity.this);
				builder.setMessage(R.string.web_sdk_ssl_error);
				builder.setPositiveButton(R.string.web_sdk_ssl_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 不受信任的证书一律不接受，与系统默认一致
						handler.cancel();
					}
				});
				builder.setNegativeButton(R.string.web_sdk_ssl_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
		}
	}

	// Bridge
	public void onActResultWebView(int requestCode, int resultCode,
			Intent data) {
		
        // Two request families are handled: picker results resolve the pending upload with the
        // chosen URI, and camera results either resolve that upload with the photo file or, when
        // no upload is pending, add the photo to the input bar's selection.
        CCLog.i("WebBrowser",
                "onActResult, requestCode=" + requestCode + ", resultCode="
                        + resultCode
                        + ", data="
                        + (data == null ? "null" : (data.getData() + ", SDK=" + Build.VERSION.SDK_INT))
                        + ", handleMsg=" + mUploadMessage + ", cameraPath="
                        + m_tmpTakePhotoName);

		// 非拍照
		if (requestCode == FILECHOOSE_RESULT_CODE
				|| requestCode == 65537) {

			// Without a pending callback there is no page waiting for this result, so it is
			// dropped.
			if (null == mUploadMessage) {
				return;
			}
			
			Uri result = null;
			
			// A cancelled pick or missing data leaves result null, and passing null below tells
			// the WebView the upload was cancelled.
			if(null != data && resultCode == Activity.RESULT_OK){
				result = data.getData();
				CCLog.i("WebBrowser", "StartsWith:" + (result != null && result.toString().startsWith("content://")));
				// Content URIs are converted to a file-based Uri, through GetPathFromUri4kitkat on
				// KitKat and later, otherwise through AlbumHelper.
				if (result != null && result.toString().startsWith("content://")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// 适配android4.4
						result = GetPathFromUri4kitkat.getPath(this, result);
					} else {
						result = AlbumHelper.fromMediaUriToFileUri(this, result);
					}
					CCLog.i("WebBrowser", result.toString());
				}
			}

			// The callback is answered exactly once and then cleared, so a later result cannot
			// reach a callback that was already used.
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else if (requestCode == GET_IMAGE_VIA_CAMERA
				|| requestCode == 65538) {// 拍照

			if (null != mUploadMessage) {
				Uri uri = null;

				if (resultCode == Activity.RESULT_OK) {
					String cameraPath = m_tmpTakePhotoName;

					if (new File(cameraPath).exists()) {
						uri = Uri.parse("file://" + cameraPath);

						CCLog.i("WebBrowser", uri.toString());
					}
				}
				
	            CCLog.d("WebBrowser", "onActResultWebView "+m_tmpTakePhotoName);
				// The path is cleared once the upload is answered, so the next capture must set a
				// new one.
				m_tmpTakePhotoName = null;

				mUploadMessage.onReceiveValue(uri);
				mUploadMessage = null;
			} else {
					// Without a pending upload the photo was taken from the input bar; success is
					// judged only by the file's presence, and the file path serves as the item's
					// id, path and thumbnail.
					if(new File(getTmpTakePhotoName()).exists()){
						ImageItem item = new ImageItem();
						item.setImageId(getTmpTakePhotoName());
						item.setImagePath(getTmpTakePhotoName());
						item.setDateAdded("");
						item.setThumbnailPath(getTmpTakePhotoName());
						item.setModifiedTime(0);
						MainApp.getInstance(this).getPhotoSelectListMgr().addSelectingItemByImageCheckBox(item);
						// The item is added and then confirmed, so it appears in the selected list
						// that sendMsgToWeb reads.
						MainApp.getInstance(this).getPhotoSelectListMgr().confirmSelect();
						CCLog.d("WebBrowser", "SIZE="+MainApp.getInstance(this).getPhotoSelectListMgr().getSelectingSize());
						m_footBar.showPhotoPrepare();
					}
			}

		}
	}

	/*
	 * @param type (file type)
	 */
	private void activateFileChooser(String type) {
		if(type == null || type.equals("")){
			type = "*/*";
		}

        Intent selectIntent = new Intent();
        selectIntent.setAction(Intent.ACTION_PICK);
        selectIntent.setType(type);
        startActivityForResult(selectIntent, FILECHOOSE_RESULT_CODE);
    }
	
	/**
	 * When the camera permission is missing, the capture starts only from the permission callback,
	 * and the early return keeps it from starting before the answer arrives.
	 */
	private void activateCamera() {
    	if (!PermissionController.hasPermissions(this, new String[] {
	                Manifest.permission.CAMERA })) {
	            new PermissionController().checkPermissions(this,
	                    new String[] { Manifest.permission.CAMERA },
	                    new PermissionController.IPermissionCallback() {
	                        public void onAllow() {
	                            CCLog.i("WebBrowser", "request Camera Permission allow33");
	                            startTookPhoto();
	                        }
	
	                        public void onDenied() {
	                            // A denial answers the pending upload with null, so the page is
	                            // not left waiting for a file.
	                            if (null != mUploadMessage) {
	                                mUploadMessage.onReceiveValue(null);
	                                mUploadMessage = null;
	                            }
	                        }
	
	                        public void onWait() {
	
	                        }
	                    });
	            return;
    	}
    	startTookPhoto();
    }
    
    /**
     * Creates a cache folder on external storage, stores the target file path in
     * m_tmpTakePhotoName, and launches the camera to write the photo there.
     */
    private void startTookPhoto(){
		if (Environment.getExternalStorageState().equals(
    			Environment.MEDIA_MOUNTED)) {
    		try {
    			String path = Environment.getExternalStorageDirectory().getPath();
    			// Without storage permissions the app's own external files directory is used
    			// instead, since apps can write there without those permissions.
    			if (!PermissionController.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})){
    				path = getExternalFilesDir(null).getPath();
    				CCLog.i("WithInputToolWeb","change external to internal");
    			}
    			CCLog.i("path is",path);
    			String cachePath = path + File.separator + "cache"
    					+ File.separator;
    			File filePath = new File(cachePath);
    			if (!filePath.exists()) {
    				filePath.mkdirs();
    			}

    			Intent in = new Intent(
    					MediaStore.ACTION_IMAGE_CAPTURE);

    			// The name is "p" plus the current time in milliseconds plus ".jpg", so each
    			// capture writes a new file.
    			String filename = "p" + System.currentTimeMillis()
    					+ ".jpg";
    			File file = new File(filePath, filename);
    			// The path is stored before the camera starts because onActResultWebView looks up
    			// the file by this path when the result comes back.
    			setTmpTakePhotoName(file.getAbsolutePath());
    			CCLog.d("WebBrowser", "activateCamera "+file.getAbsolutePath());
    			Uri uri;
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    				uri = MyFileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    			}
    			else{
    				uri = Uri.fromFile(file);
    			}
    			in.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
    			in.putExtra(MediaStore.EXTRA_OUTPUT, uri);

    			startActivityForResult(in, GET_IMAGE_VIA_CAMERA);

    		} catch (ActivityNotFoundException e) {
    			CCLog.e(TAG, "catch exception: "+e.getMessage().toString());
    			showToast(getResources().getString(
    					R.string.web_sdk_save_path_not_found));
    		} catch (Exception e) {
    			CCLog.e(TAG, "catch exception: "+e.getMessage().toString());
    			showToast(getResources().getString(
    					R.string.web_sdk_save_path_not_found));
    		}
    	} else {
    		showToast(getResources().getString(R.string.web_sdk_sdcard_not_found));
    	}
    }
	
	/*
	 * @param type (file type)
	 */
	private void activateFileChooserMenu(String type) {
		// The menu is built once; on later calls any open instance is dismissed and shown again
		// with the new type. Choosing file or camera continues the upload, and any other choice
		// cancels the pending callback with null.
		CCLog.d("WebBrowser", "WithInputToolWebActivity(activateFileChooserMenu): TYPE = "+type);
		if(m_fileChooseMenu == null)
		{
			m_fileChooseMenu = new WebViewFileChooseMenu(this, new WebViewFileChooseMenu.OnFileChooserListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void chooseFileType(int fileType) {

					CCLog.i("WebBrowser", "choose file mode1 = " + fileType);
					
					switch(fileType){
						case WebViewFileChooseMenu.TYPE_FILE:{
						    // The picker's MIME type comes from the menu, which received the type
						    // passed to showMenu.
						    activateFileChooser(m_fileChooseMenu.getAcceptType());
							break;
						}
						case WebViewFileChooseMenu.TYPE_CAMERA:{
							activateCamera();
							break;
						}
						default:{
		                    if (null != mUploadMessage) {
		                        mUploadMessage.onReceiveValue(null);
		                        mUploadMessage = null;
		                    }
							break;
						}
					}
				}
			}, R.layout.sdk_webview_file_choose_menu);
		}
		else
		{
			m_fileChooseMenu.dismiss();
		}
		m_fileChooseMenu.showMenu(type, getWindow().getDecorView());
	}
	
	/**
	 * Pending WebView upload callback, set by openFileChooser and set to null after each answer;
	 * while it is null, camera results go to the input bar's photo selection.
	 */
	private ValueCallback<Uri> mUploadMessage = null;

	public String getTmpTakePhotoName() {
		return m_tmpTakePhotoName;
	}

	public void setTmpTakePhotoName(String name) {
		this.m_tmpTakePhotoName = name;
	}
	
	/**
	 * Every activity result goes through onActResultWebView before the base class sees it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CCLog.d("拍照回调：request="+requestCode+
				" result="+resultCode);
		onActResultWebView(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any controller hands the answer on to the one that asked (the camera request above).
		new PermissionController().onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Slides the bar in with m_showAction; the flags come from the page's JSON in the JS
	 * interfaces.
	 */
	public void showInputTool(boolean disableImg, boolean disableAt, boolean isShowKeyboard){
		m_footBar.show(m_showAction, disableImg, disableAt, isShowKeyboard);
	}

	/**
	 * Slides the bar away with m_hideAction; it needs initAction and the InputFootBar from
	 * initView.
	 */
	public void dismissInputTool(){
		m_footBar.dismiss(m_hideAction);
	}

	/**
	 * Builds {"images":[...],"content":msg}, where each selected photo is read from its path and
	 * Base64-encoded; a photo that fails to encode is left out after a toast, and the rest are
	 * still sent.
	 */
	public void sendMsgToWeb(String msg){
		JSONObject object=new JSONObject();
		PhotoSelectListMgr mgr = MainApp.getInstance(this).getPhotoSelectListMgr();
		MainApp.getInstance(this).getFileMgr(this);
		try {
			JSONArray photos=new JSONArray();
			for (int i = 0; i < mgr.getSelectedSize(); i++) {
				ImageItem item=mgr.getSelectedList().getByPosition(i);
				String encodeStr = FileUtil.photoToBase64Str(item.getImagePath());
				if(encodeStr == null){
					showToast(getResources().getString(R.string.web_sdk_picture_read_failed));
				} else {
					photos.put(encodeStr);
				}
			}
			object.put("images", photos);
			object.put("content", msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// 转义反斜杠和单引号，使JSON文本可安全放入JS单引号字符串
		String url=JS_PRE+ FUNCTION_REPLY_TO_WEB+ "('"+object.toString().replace("\\", "\\\\").replace("'", "\\'")+"')";
		// The script call is logged before it runs: for message it's with no photos it is
		// javascript:replyc2web('{"images":[],"content":"it\'s"}').
		CCLog.e("sendMsgToWeb url : "+url);
		// loadUrl with the javascript prefix runs the call on the current page instead of
		// navigating away.
		m_webView.loadUrl(url);
		// The selection is cleared once the message is sent, and the bar's photo preview is
		// refreshed to show it empty.
		mgr.clearAllSelectedMapAndList();
		m_footBar.notifyDataSetChangedPhotoPrepare();
	}
}
