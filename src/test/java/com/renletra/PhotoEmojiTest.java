/*
 * Robolectric tests that drive the input bar's face panel and photo tool on GBEntryActivity and on
 * the older WithInputToolWebActivity. setUp makes a plain Activity Unity's current activity and
 * registers FakeMedia under the "media" authority with four image rows, each backed by a small
 * file in the cache folder. It also clears the shared PhotoSelectListMgr selection, which MainApp
 * holds across screens and tests. Helpers open the board and enable its bar through the page
 * bridge, find the grid of the pager page on show, and build result-started screens with their
 * caller set. The photo tests walk the album, grid and preview screens by hand, then hand each
 * result back to the screen that started it, innermost first.
 */
package com.renletra;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renletra.activity.ActivitySwitcher;
import com.renletra.adapter.CCGridPagerAdapter;
import com.renletra.activity.PhotoAlbumActivity;
import com.renletra.activity.PhotoAlbumForResultActivity;
import com.renletra.activity.PhotoPreviewForResultActivity;
import com.renletra.activity.PhotoSelectActivity;
import com.renletra.activity.PhotoSelectForResultActivity;
import com.renletra.activity.WithInputToolWebActivity;
import com.renletra.core.MainApp;
import com.renletra.mgr.PhotoSelectListMgr;
import com.renletra.misc.AlbumHelper;
import com.renletra.obj.ImageBucket;
import com.renletra.obj.ImageItem;
import com.renletra.widget.EmotionView;
import com.renletra.widget.GridPager;
import com.renletra.widget.GridPagerItem;
import com.renletra.widget.GridPagerItemViewHolder;
import com.renletra.widget.JSKit;
import com.selvetra.gameboard.GBEntryActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The input bar's faces and photos, driven from the board and the older web screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEmojiTest {

    /** MediaStore stand-in for the test: rows of (id, bucket id, bucket name, path, date added). */
    public static class FakeMedia extends ContentProvider {
        /**
         * Each row holds id, bucket id, bucket name, absolute path and date added. The list is
         * static, so it outlives a test: setUp clears and refills it, and a test may append rows
         * before a screen queries.
         */
        static final List<Object[]> IMAGES = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // The cursor's columns follow the caller's projection, so the provider answers any
            // column set the album code asks for.
            MatrixCursor c = new MatrixCursor(projection);
            // Thumbnail queries always get an empty cursor, so no thumbnail rows ever reach the
            // code under test.
            if (uri.getPath().contains("thumbnails")) {
                return c;
            }
            // Selection, arguments and sort order are ignored and rows come back in insertion
            // order. Any ordering the tests assert, such as newest first or Camera before Art, is
            // therefore produced by the code under test.
            for (Object[] img : IMAGES) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    // Maps each requested column to its row field. Any column other than the four
                    // named ones gets the date added, so a DATE_ADDED sort column reads img[4].
                    row[i] = col.equals(MediaStore.Images.Media._ID) ? img[0]
                            : col.equals(MediaStore.Images.Media.BUCKET_ID) ? img[1]
                            : col.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? img[2]
                            : col.equals(MediaStore.Images.Media.DATA) ? img[3]
                            : img[4];
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * The write and type operations do nothing; the tests only query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Set as UnityPlayer.currentActivity, so screens opened through static entry points are
     * started from it and its shadow holds their intents.
     */
    private Activity unity;

    @Before
    public void setUp() throws Exception {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // The manager lives on the MainApp instance, so a previous test's picks would otherwise
        // change counts such as getSelectedSize.
        MainApp.getInstance().getPhotoSelectListMgr().clearAllSelectedMapAndList();
        // Reports external storage as mounted so code that checks the storage state goes on to
        // read it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaStore image URIs use the "media" authority, so the album code's queries reach
        // FakeMedia.
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        GameBoardWebTest.dropFileProviderRoots();
        // Cleared before refilling because the static list keeps rows from earlier tests.
        FakeMedia.IMAGES.clear();
        // Four images in three buckets. Camera has two, dated 200 and 300, so a newest-first grid
        // shows c2.png before c1.png; Zoo and Art have one each.
        image("1", "b2", "Zoo", "z1.png", "100");
        image("2", "b1", "Camera", "c1.png", "200");
        image("3", "b1", "Camera", "c2.png", "300");
        image("4", "b3", "Art", "a1.png", "150");
    }

    private static void image(String id, String bucket, String name, String file, String added) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), file);
        FileOutputStream out = new FileOutputStream(f);
        out.write(("photo " + file).getBytes("UTF-8"));
        out.close();
        FakeMedia.IMAGES.add(new Object[]{id, bucket, name, f.getAbsolutePath(), added});
    }

    /**
     * Runs the main looper's queued tasks so work posted by clicks and bridge callbacks is done
     * before assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the board through its static entry point and builds it from the intent Unity's
     * activity started. It then calls the replyweb2c bridge object with disableImg false, as a
     * page would, so the bar shows with its image tools. The idle lets the callback's posted work
     * finish.
     */
    private GBEntryActivity openBoardWithBar() throws Exception {
        GBEntryActivity.OpenDYGameBoard("http://example.com/");
        GBEntryActivity board = Robolectric.buildActivity(GBEntryActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup().visible().get();
        android.webkit.WebView web = (android.webkit.WebView) board.findViewById(R.id.webbroswer);
        ((JSKit) shadowOf(web).getJavascriptInterface("replyweb2c")).callback("{\"disableImg\":false}");
        idle();
        return board;
    }

    /** The grid of the pager page on show in the input bar's panel. */
    private static GridView currentGrid(Activity act) {
        // The pager is looked up inside the function container, not across the whole window.
        ViewPager pager = (ViewPager) ((ViewGroup) act.findViewById(R.id.function)).findViewById(R.id.content);
        // instantiateItem asks the adapter for the current page's view, which holds the grid.
        View page = (View) pager.getAdapter().instantiateItem((ViewGroup) pager, pager.getCurrentItem());
        return (GridView) page.findViewById(R.id.grid);
    }

    /** The screen started for a result, as the system starts it: it knows its caller. */
    private static <T extends Activity> ActivityController<T> forResult(Class<T> cls, Activity caller, Intent intent) {
        // The calling activity is set before setup, so the screen sees its caller from onCreate
        // on.
        ActivityController<T> ctl = Robolectric.buildActivity(cls, intent);
        shadowOf(ctl.get()).setCallingActivity(caller.getComponentName());
        return ctl.setup();
    }

    /** The next activity started for a result with this action or target class, past any other. */
    private static ShadowActivity.IntentForResult nextForResult(Activity act, String actionOrClass) {
        // Pops started-for-result intents until one has the given action or component class name;
        // skipped entries are dropped. If none matches, the assertion fails with the sought name
        // as its message.
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(act).getNextStartedActivityForResult();
        } while (next != null && !actionOrClass.equals(next.intent.getAction())
                && (next.intent.getComponent() == null || !actionOrClass.equals(next.intent.getComponent().getClassName())));
        assertNotNull(actionOrClass, next);
        return next;
    }

    private static void tap(GridView grid, int position) {
        // No view is passed, and the position also serves as the item id.
        grid.performItemClick(null, position, position);
        idle();
    }

    private static View popupRow(int id) {
        // The popup is the latest one the application shadow recorded; it must still be showing
        // for the row to be clicked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void facePanelInsertsDeletesAndPreviewsFaces() throws Exception {
        GBEntryActivity board = openBoardWithBar();
        board.findViewById(R.id.face).performClick();
        ViewPager pager = (ViewPager) board.findViewById(R.id.content);
        // With 20 faces per page, 24 faces fill 2 real pages, and the two wrap pages make 4.
        assertEquals("24 faces: 2 pages and the 2 wrap pages", 4, pager.getAdapter().getCount());

        GridView grid = currentGrid(board);
        // 21 cells: 20 faces and, as the tap at 20 shows, the delete cell last.
        assertEquals(21, grid.getAdapter().getCount());
        // Inserts the face's sign as text and covers it with an ImageSpan, which the next
        // assertion counts.
        tap(grid, 1);
        EditText edit = (EditText) board.findViewById(R.id.edit_msg);
        Editable text = edit.getText();
        assertEquals("[grin]", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);

        // One delete removes the whole "[grin]" token, not just its last character.
        tap(grid, 20);
        assertEquals("delete takes the whole face", "", edit.getText().toString());

        // A layout pass gives the grid child views, so getChildAt(2) is non-null for the long
        // press.
        grid.layout(0, 0, 1080, 480);
        // A long press on cell 2 opens the preview with that face's sign; an ACTION_UP touch on
        // the grid hides it again.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
        idle();
        assertEquals(View.VISIBLE, board.findViewById(R.id.rl_face_preview).getVisibility());
        assertEquals("laugh", ((TextView) board.findViewById(R.id.tv_face_sign)).getText().toString());
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, board.findViewById(R.id.rl_face_preview).getVisibility());

        // a cleared face view draws and ticks nothing until it is set up again
        EmotionView face = (EmotionView) board.findViewById(R.id.gifview_image);
        face.clear();
        face.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)));
        face.moveFrame();
    }

    // The wrap-around pager: page 0 holds the last real page and the final page the first, for any count
    @Test
    public void wrapPagerMirrorsLastAndFirstPage() {
        // The holder and layout overrides return null and 0; the test reads only the adapter's
        // page contents, so no real item views are needed.
        GridPager gp = new GridPager(unity) {
            @Override public GridPagerItemViewHolder newGridPagerItemViewHolder(View view) { return null; }
            @Override public int getGridPagerItemLayoutID() { return 0; }
        };
        ViewGroup pager = (ViewGroup) gp.getView().findViewById(R.id.content);
        // The counts cover several pages with a partial last page (10), a single page (3) and an
        // empty list (0).
        for (int n : new int[]{10, 3, 0}) {
            ArrayList<GridPagerItem> items = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                items.add(new GridPagerItem());
            }
            CCGridPagerAdapter adapter = new CCGridPagerAdapter(gp, 7, 1, items, GridPager.TYPE_CYCLE);
            // Real pages at 7 items each, rounded up: 10 gives 2, 3 gives 1, 0 gives 0.
            int real = (n + 6) / 7;
            // Two wrap pages are added for every count, so 0 items still give 2 pages.
            assertEquals(real + 2, adapter.getCount());
            for (int p = 0; p < real + 2; p++) {
                // Maps a pager position to the real page it shows: 0 to the last real page, real+1
                // to page 1, any other to itself. For n=10, positions 0 to 3 show pages 2, 1, 2,
                // 1.
                int r = p == 0 ? real : p == real + 1 ? 1 : p;
                GridView grid = (GridView) ((View) adapter.instantiateItem(pager, p)).findViewById(R.id.grid);
                List<GridPagerItem> shown = new ArrayList<>();
                for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                    shown.add(adapter.getGridPagerItem(p, i));
                }
                // Expects items (r-1)*7 up to min(r*7, n). For n=10 and r=2 that is items 7 to 9.
                // For n=0, r is 0 then 1 and both slices are empty, so the two wrap pages show
                // nothing.
                assertEquals(n + " items, page " + p, items.subList(Math.max(0, r * 7 - 7), Math.min(r * 7, n)), shown);
            }
        }
    }

    // CCEditText's filter gets its context: the 51st face is refused with a toast
    @Test
    public void faceCountIsCapped() throws Exception {
        GBEntryActivity board = openBoardWithBar();
        board.findViewById(R.id.face).performClick();
        GridView grid = currentGrid(board);
        // Taps face 0 one time more than the cap of 50.
        for (int i = 0; i < 51; i++) {
            tap(grid, 0);
        }
        // Only 50 signs are kept: 50 times the 7 characters of "[smile]" gives 350.
        assertEquals(50 * "[smile]".length(), ((EditText) board.findViewById(R.id.edit_msg)).length());
        assertEquals(board.getString(R.string.web_sdk_input_max), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoToolTakesAndPicksPhotosIntoThePanel() throws Exception {
        GBEntryActivity board = openBoardWithBar();
        GBEntryActivity.InitCloseViewCB();
        // Opens the tool panel; tapping its first cell opens the popup whose first row takes a
        // photo.
        board.findViewById(R.id.tool).performClick();
        tap(currentGrid(board), 0);

        // take: the camera after the permission answer, with a FileProvider URI
        popupRow(R.id.base_buttons_menu_item_1).performClick();
        // Takes the permission request the board made, grants CAMERA in the shadow app, then
        // replays the answer so the board goes on to start the camera.
        ShadowActivity.PermissionsRequest asked = shadowOf(board).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        board.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = nextForResult(board, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.renletra.fileprovider", out.getAuthority());
        // Creates the file the camera would have written, under the external files cache folder,
        // with the name the URI ends in.
        File shot = new File(board.getExternalFilesDir(null), "cache/" + out.getLastPathSegment());
        new FileOutputStream(shot).close();
        // The result carries no data; the board must use the output path it chose, which the next
        // assertion checks.
        shadowOf(board).receiveResult(camera.intent, Activity.RESULT_OK, null);
        PhotoSelectListMgr mgr = MainApp.getInstance().getPhotoSelectListMgr();
        assertEquals(shot.getAbsolutePath(), mgr.getSelectedList().getByPosition(0).getImagePath());

        // pick: the panel's add cell, the album, two photos, preview, confirm
        GridView panel = (GridView) board.findViewById(R.id.photo_list);
        // The panel's last cell is the add cell; its cover opens the popup whose second row picks
        // from the album.
        assertEquals("the photo and the add cell", 2, panel.getAdapter().getCount());
        panel.getAdapter().getView(1, null, panel).findViewById(R.id.cover).performClick();
        popupRow(R.id.base_buttons_menu_item_2).performClick();
        ShadowActivity.IntentForResult pick = nextForResult(board, PhotoAlbumForResultActivity.class.getName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<PhotoAlbumForResultActivity> albumCtl = forResult(PhotoAlbumForResultActivity.class, board, pick.intent);
        PhotoAlbumForResultActivity album = albumCtl.get();
        ListView albums = (ListView) album.findViewById(R.id.album_list);
        // Camera is row 0 and Art row 1, though Zoo was inserted first, so the album screen orders
        // the buckets itself.
        View camRow = albums.getAdapter().getView(0, null, albums);
        assertEquals("Camera", ((TextView) camRow.findViewById(R.id.textView_folder_name)).getText().toString());
        assertEquals("Art", ((TextView) albums.getAdapter().getView(1, null, albums)
                .findViewById(R.id.textView_folder_name)).getText().toString());
        camRow.findViewById(R.id.cover).performClick();
        ShadowActivity.IntentForResult toGrid = shadowOf(album).getNextStartedActivityForResult();
        ActivityController<PhotoSelectForResultActivity> selectCtl = forResult(PhotoSelectForResultActivity.class, album, toGrid.intent);
        PhotoSelectForResultActivity select = selectCtl.get();
        GridView photos = (GridView) select.findViewById(R.id.photo_select_pull);
        // c2.png, dated 300, comes before c1.png, dated 200.
        assertTrue("newest first", mgr.getCurrentImageList().get(0).getImagePath().endsWith("c2.png"));
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.checkbox_select_item).performClick();
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.checkbox_select_item).performClick();
        // The count includes the camera photo already selected, plus the two just ticked.
        assertEquals(select.getString(R.string.web_sdk_confirm) + "(3)",
                ((TextView) select.findViewById(R.id.btn_send)).getText().toString());

        select.findViewById(R.id.btn_preview).performClick();
        ShadowActivity.IntentForResult toPreview = shadowOf(select).getNextStartedActivityForResult();
        ActivityController<PhotoPreviewForResultActivity> previewCtl = forResult(PhotoPreviewForResultActivity.class, select, toPreview.intent);
        PhotoPreviewForResultActivity preview = previewCtl.get();
        ViewPager pages = (ViewPager) preview.findViewById(R.id.preview_pager);
        assertEquals("the camera photo and the two picked", 3, pages.getAdapter().getCount());
        // Confirming in the preview sets RESULT_OK on it.
        preview.findViewById(R.id.btn_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        // Results go back innermost first, as the system would deliver them, and each screen that
        // receives one finishes.
        shadowOf(select).receiveResult(toPreview.intent, Activity.RESULT_OK, null);
        assertTrue(select.isFinishing());
        shadowOf(album).receiveResult(toGrid.intent, Activity.RESULT_OK, null);
        assertTrue(album.isFinishing());
        // The three picker screens are torn down, innermost first, before the board gets the
        // album's result.
        previewCtl.pause().stop().destroy();
        selectCtl.pause().stop().destroy();
        albumCtl.pause().stop().destroy();
        shadowOf(board).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertFalse("closing the picker leaves the board open", board.isFinishing());
        assertEquals(3, mgr.getSelectedSize());
        // Three photos plus the add cell.
        assertEquals(4, ((GridView) board.findViewById(R.id.photo_list)).getAdapter().getCount());
    }

    // The page asks for up to N photos, picked through the album screens; they go back as base64
    @Test
    public void pagePicksPhotosAndGetsThemBack() throws Exception {
        GBEntryActivity board = openBoardWithBar();
        android.webkit.WebView web = (android.webkit.WebView) board.findViewById(R.id.webbroswer);
        ((JSKit) shadowOf(web).getJavascriptInterface("photoselectweb2c")).callback("{\"maxSelectNum\":3,\"isEditMode\":0}");
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(PhotoAlbumForResultActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(3, pick.intent.getIntExtra("max_num", 0));
        assertEquals(4, pick.intent.getIntExtra("code", 0));

        assertTrue("the album's storage permissions and shared folders hold only before scoped storage",
                board.getApplicationInfo().targetSdkVersion <= android.os.Build.VERSION_CODES.P);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PhotoAlbumForResultActivity album = forResult(PhotoAlbumForResultActivity.class, board, pick.intent).get();
        ListView albums = (ListView) album.findViewById(R.id.album_list);
        albums.getAdapter().getView(0, null, albums).findViewById(R.id.cover).performClick();
        ShadowActivity.IntentForResult toGrid = shadowOf(album).getNextStartedActivityForResult();
        // The maximum is passed on from the album screen to the grid.
        assertEquals(3, toGrid.intent.getIntExtra("max_num", 0));
        PhotoSelectForResultActivity select = forResult(PhotoSelectForResultActivity.class, album, toGrid.intent).get();
        GridView photos = (GridView) select.findViewById(R.id.photo_select_pull);
        // Cells 0 and 1 of the Camera grid are c2.png and c1.png, newest first.
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.checkbox_select_item).performClick();
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.checkbox_select_item).performClick();
        select.findViewById(R.id.btn_send).performClick();
        assertTrue(select.isFinishing());
        // Each screen's own result code is passed up, so the board gets what the grid set.
        shadowOf(album).receiveResult(toGrid.intent, shadowOf(select).getResultCode(), null);
        assertTrue(album.isFinishing());
        shadowOf(board).receiveResult(pick.intent, shadowOf(album).getResultCode(), null);

        // The reply is the argument of the last script the board ran on the page, replyc2web. Its
        // images are base64 file contents in selection order.
        org.json.JSONObject reply = new org.json.JSONObject(GameBoardWebTest.jsArgument(
                shadowOf(web).getLastEvaluatedJavascript(), "replyc2web"));
        assertEquals("photo c2.png", GameBoardWebTest.decoded(reply.getJSONArray("images").get(0)));
        assertEquals("photo c1.png", GameBoardWebTest.decoded(reply.getJSONArray("images").get(1)));
        // Sending the photos to the page empties the shared selection.
        assertEquals(0, MainApp.getInstance().getPhotoSelectListMgr().getSelectedSize());
    }

    // The grid refuses a photo above the maximum, and a cancelled preview keeps the grid open
    @Test
    public void selectGridEnforcesMaximum() {
        // Loads the Camera bucket straight into the manager, so the grid opens without the album
        // screen.
        AlbumHelper.getHelper().init(RuntimeEnvironment.getApplication());
        PhotoSelectListMgr mgr = MainApp.getInstance().getPhotoSelectListMgr();
        for (ImageBucket bucket : AlbumHelper.getHelper().getImagesBucketList(true)) {
            if (bucket.getBucketName().equals("Camera")) {
                mgr.setCurrentImageList(bucket.getImageList());
            }
        }
        // A maximum of 1 photo, so ticking a second cell must be refused.
        Intent intent = new Intent(unity, PhotoSelectForResultActivity.class).putExtra("max_num", 1);
        PhotoSelectForResultActivity select = Robolectric.buildActivity(PhotoSelectForResultActivity.class, intent).setup().get();
        GridView photos = (GridView) select.findViewById(R.id.photo_select_pull);
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.checkbox_select_item).performClick();
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.checkbox_select_item).performClick();
        assertEquals(1, mgr.getSelectingSize());
        // The refusal toast joins the limit message, the maximum and the per-photo word.
        assertEquals(select.getString(R.string.web_sdk_mention_max_upload_size) + 1 + select.getString(R.string.web_sdk_photo_per),
                ShadowToast.getTextOfLatestToast());

        select.findViewById(R.id.btn_preview).performClick();
        ShadowActivity.IntentForResult toPreview = shadowOf(select).getNextStartedActivityForResult();
        // A cancelled preview result leaves the grid open for more picking.
        shadowOf(select).receiveResult(toPreview.intent, Activity.RESULT_CANCELED, null);
        assertFalse(select.isFinishing());
    }

    // The older web screen's photo flow: PhotoAlbumActivity -> PhotoSelectActivity -> back with key_photo
    @Test
    public void olderWebScreenPicksThroughAlbumAndGrid() throws Exception {
        // Resets the MainApp state before the older screen is opened.
        MainApp.getInstance().clear();
        ActivitySwitcher.switchToWithInputWebActivity(unity, "https://example.com/old", true);
        ActivityController<WithInputToolWebActivity> ctl = Robolectric.buildActivity(WithInputToolWebActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup().visible();
        WithInputToolWebActivity web = ctl.get();
        web.findViewById(R.id.tool).performClick();
        tap(currentGrid(web), 0);
        popupRow(R.id.base_buttons_menu_item_2).performClick();
        Intent toAlbum = shadowOf(web).getNextStartedActivity();
        assertEquals(PhotoAlbumActivity.class.getName(), toAlbum.getComponent().getClassName());
        // The older screen asks the album for up to 9 photos.
        assertEquals(9, toAlbum.getIntExtra(PhotoAlbumActivity.MAX_NUM, 0));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Added after the album intent but before the album screen is built, so its query sees a
        // fifth image in a bucket with a null name.
        image("5", "b4", null, "n1.png", "50");
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, toAlbum).setup().get();
        ListView albums = (ListView) album.findViewById(R.id.album_list);
        // The nameless bucket is last, at row 3, and shows an empty name.
        assertEquals("a bucket without a name comes last", "", ((TextView) albums.getAdapter().getView(3, null, albums)
                .findViewById(R.id.textView_folder_name)).getText().toString());
        // Row 2 is the Zoo bucket, whose one photo is z1.png, as the final assertion shows.
        albums.getAdapter().getView(2, null, albums).findViewById(R.id.cover).performClick();
        Intent toGrid = shadowOf(album).getNextStartedActivity();
        assertEquals(PhotoSelectActivity.class.getName(), toGrid.getComponent().getClassName());
        PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class, toGrid).setup().get();
        GridView photos = (GridView) select.findViewById(R.id.photo_select_pull);
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.checkbox_select_item).performClick();
        select.findViewById(R.id.btn_send).performClick();

        // The older flow returns by starting the web screen again with KEY_PHOTO and CLEAR_TOP,
        // not by a result.
        Intent back = shadowOf(select).getNextStartedActivity();
        assertTrue(back.getBooleanExtra(WithInputToolWebActivity.KEY_PHOTO, false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // newIntent hands that intent to the running web screen, as CLEAR_TOP would deliver it.
        ctl.newIntent(back);
        idle();
        GridView panel = (GridView) web.findViewById(R.id.photo_list);
        // The picked photo and the add cell.
        assertEquals(2, panel.getAdapter().getCount());
        assertTrue(MainApp.getInstance().getPhotoSelectListMgr().getSelectedList().getByPosition(0)
                .getImagePath().endsWith("z1.png"));
    }

    // The preview of the photos being picked (old flow): long press saves a copy, confirm goes back
    @Test
    public void previewSavesPhotoAndConfirmsBackToWebScreen() throws Exception {
        MainApp.getInstance().clear();
        PhotoSelectListMgr mgr = MainApp.getInstance().getPhotoSelectListMgr();
        ImageItem item = new ImageItem();
        // Row 1 of IMAGES is c1.png; column 3 is its absolute path.
        item.setImagePath((String) FakeMedia.IMAGES.get(1)[3]);
        mgr.addSelectingItemByImageCheckBox(item);
        // Opens the preview straight from Unity's activity, showing the photos being picked.
        ActivitySwitcher.switchToPhotoPreviewActivity(unity, PhotoSelectActivity.OPT_PREVIEW_ALL,
                PhotoSelectActivity.OPT_PREVIEW_SELECTED, false);
        PhotoPreviewForResultActivity preview = Robolectric.buildActivity(PhotoPreviewForResultActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup().get();
        ViewPager pages = (ViewPager) preview.findViewById(R.id.preview_pager);
        ((View) pages.getAdapter().instantiateItem((ViewGroup) pages, 0)).performLongClick();
        popupRow(R.id.base_buttons_menu_item_1).performClick();
        assertEquals(preview.getString(R.string.web_sdk_copy_success), ShadowToast.getTextOfLatestToast());
        // The copy is the only file in the file manager's root folder and keeps the source name's
        // ending.
        File[] saved = new File(MainApp.getInstance().getFileMgr(preview).getRootPath()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith("c1.png"));
        // The last broadcast asks the media scanner to scan the saved copy's file URI.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // Confirming goes back to the older web screen with KEY_PHOTO, and the photo being picked
        // is now among the selected.
        preview.findViewById(R.id.btn_send).performClick();
        Intent back = shadowOf(preview).getNextStartedActivity();
        assertEquals(WithInputToolWebActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(WithInputToolWebActivity.KEY_PHOTO, false));
        assertEquals(1, mgr.getSelectedSize());
    }
}
