/*
 * Robolectric tests that open the game board activities the way Unity does, through
 * UnityPlayer.currentActivity. They then drive the boards through the JS bridge objects registered
 * on the WebView and check views, loaded URLs, started intents and page callbacks. setUp gives
 * each test a new host activity, an empty photo selection and an empty FileProvider root cache,
 * because the last two are shared process-wide. Helpers read private fields by reflection, invoke
 * bridge callbacks and idle the main looper. They also turn the javascript: URL the board loads
 * back into the JSON a page would receive. The older WithInputToolWebActivity is run through the
 * same protocol in the last test.
 */
package com.renletra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.renletra.activity.ActivitySwitcher;
import com.renletra.activity.PhotoAlbumForResultActivity;
import com.renletra.activity.WithInputToolWebActivity;
import com.renletra.core.MainApp;
import com.renletra.misc.CCScreenInfo;
import com.renletra.misc.PermissionController;
import com.renletra.obj.ImageItem;
import com.renletra.widget.GridPager;
import com.renletra.widget.JSKit;
import com.renletra.widget.bar.InputFootBar;
import com.selvetra.gameboard.GBEntryActivity;
import com.zallarix.lib.showlargeimage.demo.BrowserLargeImageActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The game board web view, driven from Unity's calls and the page's bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class GameBoardWebTest {

    /**
     * Every bridge name the board must register on its WebView. The first test checks that each
     * one resolves to a JSKit, and page() looks objects up by these names.
     */
    private static final String[] BRIDGES = {"closecurrentweb2c", "newswitchweb2c", "switchphotopreviewweb2c",
            "replyweb2c", "replywithparamweb2c", "dissmisstoolweb2c", "closeallweb2c", "hidesoftinputweb2c",
            "hidefunctionviewweb2c", "hideinputandtoolsweb2c", "hideinputandsoftsweb2c", "photoselectweb2c"};

    /**
     * Plays Unity's current activity: the board openers start their screens from it, so started()
     * pops intents from its queue.
     */
    private Activity unity;

    @Before
    public void setUp() throws Exception {
        // currentActivity is static, so each test points it at its own host before any open call;
        // otherwise started intents would land on an earlier test's activity.
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // The selection lives on the MainApp singleton and survives between tests. Clearing it
        // keeps counts such as the single image in sendReachesPageIntact exact.
        MainApp.getInstance().getPhotoSelectListMgr().clearAllSelectedMapAndList();
        dropFileProviderRoots();
    }

    /** FileProvider keeps the roots it resolved in a static cache: drop an earlier test's storage. */
    static void dropFileProviderRoots() throws Exception {
        // sCache is private and static, so reflection opens it and get(null) reads it without an
        // instance.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Pops the host's next started intent and checks its target class. It then builds that
     * activity from the intent through create, start and resume, as the system would.
     */
    private Activity started(Class<? extends Activity> cls) {
        Intent intent = shadowOf(unity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private GBEntryActivity openBoard(String url) {
        // The static opener starts from UnityPlayer.currentActivity, which is the host, so the
        // board comes off the host's queue.
        GBEntryActivity.OpenDYGameBoard(url);
        return (GBEntryActivity) started(GBEntryActivity.class);
    }

    private static WebView web(Activity act) {
        return (WebView) act.findViewById(R.id.webbroswer);
    }

    /** A page's call: the page calls the bridge object registered under that name. */
    private static void page(Activity act, String bridge, String json) {
        ((JSKit) shadowOf(web(act)).getJavascriptInterface(bridge)).callback(json);
        // Bridge callbacks may post their work to the main thread. Idling the main looper runs
        // those posts, so assertions that follow see the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int visibility(Activity act, int id) {
        return act.findViewById(id).getVisibility();
    }

    private static Object field(Object o, String name) throws Exception {
        // Walks up the class chain, so a private field declared in a superclass is also found. The
        // nearest declaring class wins, and the loop gives up only when the chain runs out.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a JS call "fn('...')" as the page's JS engine would and returns the string argument. */
    static String jsArgument(String call, String fn) {
        // The call must have the form fn('...'). The substring drops fn plus "('" at the front
        // (fn.length()+2) and "')" at the end (length-2). For example, with fn "f", the call
        // f('a\nb') with a literal backslash leaves the body a\nb.
        assertTrue(call, call.startsWith(fn + "('") && call.endsWith("')"));
        String body = call.substring(fn.length() + 2, call.length() - 2);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // An unescaped single quote would end the JS literal, and a raw newline would break
            // it, so either one fails the test at its index.
            assertFalse("quote ends the JS string at " + i + ": " + body, c == '\'');
            assertFalse("raw line break in the JS string", c == '\n');
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // A backslash consumes the next character. Known letters map to their control
            // characters, u reads four hex digits as one UTF-16 unit and skips them (i += 4), and
            // anything else, such as a quote or a backslash, stands for itself.
            char n = body.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    private static File photo(String name, String content) throws Exception {
        // Written as UTF-8 into the app's cache dir, so the Base64 sent later can be decoded and
        // compared with this text.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return f;
    }

    private static void select(File f) {
        ImageItem item = new ImageItem();
        // The file path serves as id, image and thumbnail. Ticking and then confirming puts the
        // item in the selected list that a send attaches.
        item.setImageId(f.getAbsolutePath());
        item.setImagePath(f.getAbsolutePath());
        item.setThumbnailPath(f.getAbsolutePath());
        item.setDateAdded("");
        MainApp.getInstance().getPhotoSelectListMgr().addSelectingItemByImageCheckBox(item);
        MainApp.getInstance().getPhotoSelectListMgr().confirmSelect();
    }

    static String decoded(Object base64) throws Exception {
        // DEFAULT decoding accepts both wrapped and unwrapped Base64. The result is compared as
        // UTF-8 text.
        return new String(Base64.decode((String) base64, Base64.DEFAULT), "UTF-8");
    }

    @Test
    public void unityOpensBoardWithPageAndBridges() {
        GBEntryActivity board = openBoard("  www.example.com/board?a=1 ");
        ShadowWebView sw = shadowOf(web(board));
        assertEquals("http://www.example.com/board?a=1", sw.getLastLoadedUrl());
        // endsWith rather than equals, because the WebView's default agent is kept and the marker
        // is appended to it.
        assertTrue(web(board).getSettings().getUserAgentString().endsWith(" DyMessenger/1.3"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(board).getSettings().getMixedContentMode());
        for (String name : BRIDGES) {
            assertTrue(name, sw.getJavascriptInterface(name) instanceof JSKit);
        }
        // The input bar starts hidden until a page asks for it through replyweb2c or
        // replywithparamweb2c.
        assertEquals(View.GONE, visibility(board, R.id.input_bar));

        // The ccwebsdk board is a separate activity class with its own openers. It must register
        // the same bridges and finish on closeallweb2c.
        com.zallarix.ccwebsdk.GBEntryActivity.OpenCustomizeDYGameBoard("https://example.com/zone", 10f, 20f, 640.9f, 360f);
        Activity other = started(com.zallarix.ccwebsdk.GBEntryActivity.class);
        assertEquals("https://example.com/zone", shadowOf(web(other)).getLastLoadedUrl());
        assertNotNull(shadowOf(web(other)).getJavascriptInterface("photoselectweb2c"));
        page(other, "closeallweb2c", "{}");
        assertTrue(other.isFinishing());
        com.zallarix.ccwebsdk.GBEntryActivity.OpenDYGameBoard("example.com/plain");
        Activity plain = started(com.zallarix.ccwebsdk.GBEntryActivity.class);
        assertEquals("http://example.com/plain", shadowOf(web(plain)).getLastLoadedUrl());

        GBEntryActivity.OpenCustomizeDYGameBoard("example.com/sized", 0f, 0f, 320.9f, 200f);
        GBEntryActivity sized = (GBEntryActivity) started(GBEntryActivity.class);
        assertEquals("http://example.com/sized", shadowOf(web(sized)).getLastLoadedUrl());
        // The width 320.9 must arrive as 320 on the web view's parent: the fraction is cut off,
        // not rounded up to 321.
        assertEquals(320, ((View) sized.findViewById(R.id.webbroswer_view).getParent()).getLayoutParams().width);
        page(sized, "closeallweb2c", "{}");
        assertTrue(sized.isFinishing());
        // A plain open after a sized board closed through closeallweb2c must fill the parent
        // again.
        GBEntryActivity full = openBoard("http://example.com/");
        assertEquals("closing resets the sized layout", ViewGroup.LayoutParams.MATCH_PARENT,
                ((View) full.findViewById(R.id.webbroswer_view).getParent()).getLayoutParams().width);

        // Sized boards left without their close callback: the next plain open is full size all the same
        GBEntryActivity.OpenCustomizeDYGameBoard("example.com/sized", 0f, 0f, 320f, 200f);
        started(GBEntryActivity.class).finish();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((View) openBoard("http://example.com/")
                .findViewById(R.id.webbroswer_view).getParent()).getLayoutParams().width);
        // The same holds for the ccwebsdk board. After a 640-wide open is finished without its
        // callback and a plain open follows, CCScreenInfo must not still report 640 once the
        // looper has run its posts.
        com.zallarix.ccwebsdk.GBEntryActivity.OpenCustomizeDYGameBoard("example.com/zone", 0f, 0f, 640f, 360f);
        started(com.zallarix.ccwebsdk.GBEntryActivity.class).finish();
        com.zallarix.ccwebsdk.GBEntryActivity.OpenDYGameBoard("example.com/plain");
        started(com.zallarix.ccwebsdk.GBEntryActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(640, CCScreenInfo.getScreenWidth());
    }

    @Test
    public void pageShowsAndHidesInputBar() throws Exception {
        GBEntryActivity board = openBoard("http://example.com/");
        // With both disableImg and disableAt true, no tool is left to offer, so the bar shows but
        // the tool button is gone.
        page(board, "replywithparamweb2c", "{\"disableImg\":true,\"disableAt\":true,\"isShowKeyboard\":false}");
        assertEquals(View.VISIBLE, visibility(board, R.id.input_bar));
        assertEquals("both tools disabled: no tool button", View.GONE, visibility(board, R.id.tool));
        page(board, "dissmisstoolweb2c", "{}");
        assertEquals(View.GONE, visibility(board, R.id.input_bar));

        page(board, "replyweb2c", "{\"disableImg\":false}");
        assertEquals(View.VISIBLE, visibility(board, R.id.input_bar));
        assertEquals(View.VISIBLE, visibility(board, R.id.tool));
        // The face button opens the function panel by giving it a height above zero. The hide
        // bridges collapse it back to height 0 rather than changing its visibility.
        board.findViewById(R.id.face).performClick();
        View function = board.findViewById(R.id.function);
        assertTrue("face panel open", function.getLayoutParams().height > 0);
        page(board, "hidefunctionviewweb2c", "{}");
        assertEquals(0, function.getLayoutParams().height);
        View edit = board.findViewById(R.id.edit_msg);
        edit.requestFocus();
        assertTrue(edit.isFocused());
        // hidesoftinputweb2c must take focus off the edit box; focus is what the keyboard follows.
        page(board, "hidesoftinputweb2c", "{}");
        assertFalse(edit.isFocused());
        board.findViewById(R.id.face).performClick();
        edit.requestFocus();
        // hideinputandtoolsweb2c closes both the panel and the keyboard but keeps the bar visible.
        // hideinputandsoftsweb2c, below, also hides the bar.
        page(board, "hideinputandtoolsweb2c", "{}");
        assertEquals(0, function.getLayoutParams().height);
        assertFalse(edit.isFocused());
        assertEquals(View.VISIBLE, visibility(board, R.id.input_bar));
        page(board, "hideinputandsoftsweb2c", "{}");
        assertEquals(View.GONE, visibility(board, R.id.input_bar));

        // A long press moving over three faces leaves one preview thread running
        GridPager faces = (GridPager) field(field(field(board, "mForumView"), "mFootBar"), "m_facePager");
        // With GIF previews on, a long press starts a preview thread. The finally turns previews
        // off, sends a release press (last argument false), then joins the remaining threads for
        // up to 2 s each, so none outlives the test.
        InputFootBar.setIsGifRun(true);
        try {
            for (int i = 0; i < 3; i++) {
                faces.onItemLongClick(i, 0, 40, true);
            }
            // A replaced preview thread may take a moment to exit. The count is polled every 5 ms
            // for up to 500 ms before asserting exactly one.
            long end = System.currentTimeMillis() + 500;
            while (previewThreads().size() > 1 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            assertEquals(1, previewThreads().size());
        } finally {
            InputFootBar.setIsGifRun(false);
            faces.onItemLongClick(0, 0, 0, false);
            for (Thread t : previewThreads()) {
                t.join(2000);
            }
        }
    }

    private static List<Thread> previewThreads() {
        List<Thread> found = new ArrayList<>();
        // A live thread counts as a preview thread when its class is nested in InputFootBar (name
        // starting with InputFootBar$), which covers anonymous and inner Thread subclasses.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().startsWith(InputFootBar.class.getName() + "$")) {
                found.add(t);
            }
        }
        return found;
    }

    @Test
    public void sendReachesPageIntact() throws Exception {
        GBEntryActivity board = openBoard("http://example.com/");
        page(board, "replyweb2c", "{\"disableImg\":false}");
        // Even with the bar shown, send is not clickable while the edit box is empty.
        assertFalse("no text, no send", board.findViewById(R.id.send).isClickable());
        select(photo("a.jpg", "first photo"));
        // Mixes double quotes, an apostrophe, a backslash and a newline. Each must be escaped
        // inside the javascript: URL and come back unchanged through jsArgument and JSON parsing.
        String text = "He said \"it's\" C:\\dir\nnext line";
        ((EditText) board.findViewById(R.id.edit_msg)).setText(text);
        board.findViewById(R.id.send).performClick();

        // The board delivers a message by loading javascript:replyc2web('<json>'), so the last
        // loaded URL is that call.
        JSONObject sent = new JSONObject(jsArgument(shadowOf(web(board)).getLastLoadedUrl(), "javascript:replyc2web"));
        assertEquals(text, sent.getString("content"));
        assertEquals(1, sent.getJSONArray("images").length());
        assertEquals("first photo", decoded(sent.getJSONArray("images").get(0)));
        // A send must also empty the photo selection.
        assertEquals(0, MainApp.getInstance().getPhotoSelectListMgr().getSelectedSize());
    }

    @Test
    public void pageOpensPreviewOfItsImages() throws Exception {
        GBEntryActivity board = openBoard("http://example.com/");
        // index arrives as the string "1", and the browser must open at item 1, which is the
        // second URL.
        page(board, "switchphotopreviewweb2c", "{\"images\":[\"http://127.0.0.1:9/1.jpg\",\"http://127.0.0.1:9/2.jpg\"],\"index\":\"1\"}");
        Intent preview = shadowOf(board).getNextStartedActivity();
        assertEquals(Arrays.asList("http://127.0.0.1:9/1.jpg", "http://127.0.0.1:9/2.jpg"),
                preview.getStringArrayListExtra(com.zallarix.lib.showlargeimage.showimage.ShowImageWindowActivity.EXTRA_URLS));
        // The browser is built from the board's preview intent, so its pager position reflects
        // only what that intent carries.
        Activity browser = Robolectric.buildActivity(BrowserLargeImageActivity.class, preview).setup().get();
        assertEquals("opens at the page's index", 1, ((ViewPager) field(browser, "viewPager")).getCurrentItem());
    }

    private static void backKey(Activity act) {
        // Down then up, as a real key press produces.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pageNavigatesAndClosesBoard() {
        GBEntryActivity board = openBoard("http://example.com/");
        ShadowWebView sw = shadowOf(web(board));
        page(board, "newswitchweb2c", "{\"url\":\"https://example.com/next\",\"showNavbar\":false}");
        assertEquals("https://example.com/next", sw.getLastLoadedUrl());
        // A javascript: URL passed through newswitchweb2c must not load, so the last loaded URL
        // stays the previous https page.
        page(board, "newswitchweb2c", "{\"url\":\"javascript:alert(1)\",\"showNavbar\":false}");
        assertEquals("only web addresses load", "https://example.com/next", sw.getLastLoadedUrl());

        // With history available, closecurrentweb2c and the back key each call goBack once (counts
        // 1, then 2). Without history, back finishes the board.
        sw.setCanGoBack(true);
        page(board, "closecurrentweb2c", "{}");
        assertEquals(1, sw.getGoBackInvocations());
        backKey(board);
        assertEquals(2, sw.getGoBackInvocations());
        assertFalse("going back in the page keeps the board", board.isFinishing());

        sw.setCanGoBack(false);
        backKey(board);
        assertTrue(board.isFinishing());

        GBEntryActivity second = openBoard("http://example.com/");
        page(second, "closeallweb2c", "{}");
        assertTrue(second.isFinishing());
    }

    /** Stands in for the media store: answers the file path of any content:// URI asked. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the test sets it before registering the provider, and every query answers
         * with it.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // One row holding path in the DATA column, whatever URI, projection or selection is
            // asked.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are unused here: each one answers null or 0.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Records every value the board hands to the page's file callback, so a test can count the
     * answers and see whether one was null.
     */
    private static class PageFiles implements ValueCallback<Uri[]> {
        final List<Uri[]> answers = new ArrayList<>();
        @Override public void onReceiveValue(Uri[] value) { answers.add(value); }
    }

    private static PageFiles fileInput(Activity board, int item) throws Exception {
        WebView w = web(board);
        PageFiles files = new PageFiles();
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        // true from onShowFileChooser means the board has taken the callback and must answer it.
        // Item 1 then picks from the gallery, 2 takes a photo and 3 cancels, as the tests below
        // use them.
        assertTrue(chrome.onShowFileChooser(w, files, null));
        Object forum = field(board, "mForumView");
        View menu = (View) field(field(forum, "mFileChooseMenu"), "m_view");
        menu.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return files;
    }

    @Test
    public void pageFileInputGetsPickedFileOrNull() throws Exception {
        GBEntryActivity board = openBoard("http://example.com/");
        File picked = photo("d.jpg", "from gallery");
        MediaProvider.path = picked.getAbsolutePath();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "org.example.gallery";
        gallery.activityInfo.name = "org.example.gallery.Pick";
        gallery.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        gallery.activityInfo.applicationInfo.packageName = "org.example.gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);

        PageFiles files = fileInput(board, R.id.base_buttons_menu_item_1);
        ShadowActivity.IntentForResult pick = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(board).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(1, files.answers.size());
        assertEquals(Uri.fromFile(picked), files.answers.get(0)[0]);

        PageFiles cancelled = fileInput(board, R.id.base_buttons_menu_item_3);
        View menu = (View) field(field(field(board, "mForumView"), "mFileChooseMenu"), "m_view");
        View cancel = menu.findViewById(R.id.base_buttons_menu_item_3);
        assertEquals("the menu in one language", "取消", ((TextView) cancel.findViewById(R.id.tv_content)).getText().toString());
        // Cancel still answers, once, with null.
        assertEquals(1, cancelled.answers.size());
        assertNull(cancelled.answers.get(0));
    }

    // The camera from the page's file input, after the permission prompt
    @Test
    public void cameraWaitsForPermissionThenReturnsPhoto() throws Exception {
        // External storage is reported as mounted for the camera flow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GBEntryActivity board = openBoard("http://example.com/");
        PageFiles files = fileInput(board, R.id.base_buttons_menu_item_2);
        // The camera item first asks for CAMERA alone. No capture intent may start before the
        // answer; early may be null or some other intent.
        ShadowActivity.PermissionsRequest asked = shadowOf(board).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        ShadowActivity.IntentForResult early = shadowOf(board).getNextStartedActivityForResult();
        assertTrue("no camera before the answer", early == null
                || !MediaStore.ACTION_IMAGE_CAPTURE.equals(early.intent.getAction()));

        // The grant is recorded on the application before the callback, so any recheck inside
        // onRequestPermissionsResult sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        board.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(board.getPackageName() + ".fileprovider", out.getAuthority());

        String path = (String) field(field(board, "mForumView"), "mTmpTakePhotoName");
        new FileOutputStream(path).close();
        shadowOf(board).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(Uri.parse("file://" + path), files.answers.get(0)[0]);
    }

    // A request made through a short-lived controller is answered through the host
    @Test
    public void permissionAnswerReachesTheControllerThatAsked() {
        GBEntryActivity board = openBoard("http://example.com/");
        final List<String> said = new ArrayList<>();
        PermissionController.IPermissionCallback cb = new PermissionController.IPermissionCallback() {
            @Override public void onAllow() { said.add("allow"); }
            @Override public void onWait() { said.add("wait"); }
            @Override public void onDenied() { said.add("denied"); }
        };
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Each PermissionController is a new instance dropped after the call. The board's
        // onRequestPermissionsResult must still route the answer back to cb through the request
        // code.
        new PermissionController().checkPermissions(board, storage, cb);
        ShadowActivity.PermissionsRequest asked = shadowOf(board).getLastRequestedPermission();
        assertTrue(said.isEmpty());
        board.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("denied"), said);
        new PermissionController().checkPermissions(board, new String[]{Manifest.permission.CAMERA}, cb);
        int code = shadowOf(board).getLastRequestedPermission().requestCode;
        // Empty arrays are what Android passes when a request is interrupted, and the callback
        // must report denied.
        board.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertEquals("an interrupted request grants nothing", Arrays.asList("denied", "denied"), said);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Already granted: onAllow runs synchronously, with no request made.
        new PermissionController().checkPermissions(board, storage, cb);
        assertEquals("granted: goes on at once", Arrays.asList("denied", "denied", "allow"), said);
    }

    @Test
    public void loadErrorOffersRetryAndSslAsks() {
        GBEntryActivity board = openBoard("http://example.com/start");
        WebView w = web(board);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // A host-lookup error shows the network-error toast, and within 750 ms on the main looper
        // the board loads about:blank.
        client.onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://example.com/start");
        assertEquals(board.getString(R.string.web_sdk_network_error), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(750, TimeUnit.MILLISECONDS);
        assertEquals("about:blank", shadowOf(w).getLastLoadedUrl());
        // The test plays the blank page's start and finish so that the board shows its refresh
        // view. Tapping refresh reloads the failed URL, not about:blank.
        client.onPageStarted(w, "about:blank", null);
        client.onPageFinished(w, "about:blank");
        assertEquals(View.VISIBLE, visibility(board, R.id.rl_refresh));
        board.findViewById(R.id.tv_refresh).performClick();
        assertEquals("http://example.com/start", shadowOf(w).getLastLoadedUrl());
        assertEquals("an untrusted certificate is never accepted", Arrays.asList("cancel", "cancel"), sslAnswers(w));
    }

    /** Answers the certificate dialog with each of its buttons; returns what the page load was told. */
    static List<String> sslAnswers(WebView w) {
        final List<String> ssl = new ArrayList<>();
        // Records which method the board calls on the handler.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { ssl.add("proceed"); }
            @Override public void cancel() { ssl.add("cancel"); }
        };
        // An SSL_UNTRUSTED error with no certificate object.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://example.com/");
        // The error is raised once per button, each time on a new dialog, so the list gets one
        // entry per button: positive first, then negative.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            shadowOf(w).getWebViewClient().onReceivedSslError(w, handler, error);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ssl;
    }

    @Test
    public void olderWebActivityPlaysSameProtocol() throws Exception {
        // Opens from the host. The controller is kept so that a later intent can be delivered to
        // the same instance with newIntent.
        ActivitySwitcher.switchToWithInputWebActivity(unity, "https://example.com/old", false);
        Intent intent = shadowOf(unity).getNextStartedActivity();
        ActivityController<WithInputToolWebActivity> ctl = Robolectric.buildActivity(WithInputToolWebActivity.class, intent).setup();
        WithInputToolWebActivity act = ctl.get();
        assertEquals("https://example.com/old", shadowOf(web(act)).getLastLoadedUrl());
        // With false as the last argument, the head bar is expected hidden.
        assertEquals(View.GONE, visibility(act, R.id.page_head_bar));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(act).getSettings().getMixedContentMode());
        assertEquals(Arrays.asList("cancel", "cancel"), sslAnswers(web(act)));

        PageFiles files = new PageFiles();
        assertTrue(shadowOf(web(act)).getWebChromeClient().onShowFileChooser(web(act), files, null));
        ((View) field(field(act, "m_fileChooseMenu"), "m_view")).findViewById(R.id.base_buttons_menu_item_1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/f.jpg")));
        assertEquals(Uri.parse("file:///sdcard/f.jpg"), files.answers.get(0)[0]);

        page(act, "replyweb2c", "{\"disableImg\":false}");
        assertEquals(View.VISIBLE, visibility(act, R.id.input_bar));
        ((EditText) act.findViewById(R.id.edit_msg)).setText("it's \\ \"ok\"");
        act.findViewById(R.id.send).performClick();
        JSONObject sent = new JSONObject(jsArgument(shadowOf(web(act)).getLastLoadedUrl(), "javascript:replyc2web"));
        assertEquals("it's \\ \"ok\"", sent.getString("content"));

        // With showNavbar true, the page is not loaded in place. Instead, a new
        // WithInputToolWebActivity is started with the URL under KEY_URL.
        page(act, "newswitchweb2c", "{\"url\":\"https://example.com/more\",\"showNavbar\":true}");
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals("https://example.com/more", next.getStringExtra(WithInputToolWebActivity.KEY_URL));
        assertEquals("a new screen, not onNewIntent, loads the switched page", ActivityInfo.LAUNCH_MULTIPLE,
                act.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode);

        // A confirmed selection plus switchBackToWithInputWebActivity yields an intent that,
        // delivered to the existing instance, opens the photo panel.
        select(photo("e.jpg", "old flow"));
        ActivitySwitcher.switchBackToWithInputWebActivity(act);
        ctl.newIntent(shadowOf(act).getNextStartedActivity());
        assertTrue("photo panel shown", act.findViewById(R.id.function).getLayoutParams().height > 0);

        page(act, "closeallweb2c", "{}");
        assertTrue(act.isFinishing());
    }
}
