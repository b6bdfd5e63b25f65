/*
 * Exercises the large-image browser, GifLoader, GifMovieView, the native GifView and MyImageView
 * under Robolectric. A StubServer started once per class serves the files in
 * src/test/resources/images under /img/, and every remote URL points there. Loading runs off the
 * main thread with results posted back, so the waitFor helper alternates between draining the main
 * looper and sleeping until a condition holds. The browser tests open BrowserLargeImageActivity
 * through an intent built by browser and find pages by their OnImageInfo tag through page. The GIF
 * and image-view tests compare decoded sizes, frame timing and raw RGBA pixels with the known
 * content of the image files.
 */
package com.zallarix.lib.showlargeimage.showimage;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norraVik.widget.GifView;
import com.nostra13.universalimageloader.core.imageaware.MyImageView;
import com.zallarix.lib.base.BaseApplication;
import com.zallarix.lib.filemanager.FileManager;
import com.zallarix.lib.gif.GifLoader;
import com.zallarix.lib.gif.GifMovieDownloadListener;
import com.zallarix.lib.gif.GifMovieView;
import com.zallarix.lib.showlargeimage.demo.BrowserLargeImageActivity;
import com.zallarix.lib.showlargeimage.subscaleview.SubsamplingScaleImageView;
import com.zallarix.stubs.ShadowMovie;
import com.zallarix.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The large-image browser, GifLoader, GifMovieView, the native GifView and MyImageView. */
@RunWith(RobolectricTestRunner.class)
public class ImageGifTest {

    /**
     * A path relative to the working directory, used both for serving the images and for reading
     * them directly to compare bytes.
     */
    private static final File IMAGES = new File("src/test/resources/images");
    private static StubServer server;
    private static String base;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(Files.createTempDirectory("imagegif").toFile());
        base = server.start(0);
        server.serveFiles("/img/", IMAGES);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Initialised again before each test with the Robolectric application; the GIF face path
        // and the MyImageView bitmap cache are reached through this instance.
        BaseApplication.getInstance().onCreate(app);
    }

    /**
     * Runs pending main-looper tasks and sleeps 10 ms, up to 1000 rounds (about 10 seconds). It
     * then idles the looper once more and asserts, so a result posted during the last sleep still
     * counts. A timeout fails as a plain assertion with no message.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Searches only the children the pager currently holds, matching on the original URL in each
     * page's OnImageInfo tag. A page not built yet gives null, which is why callers wait for it to
     * be non-null.
     */
    private static FrameLayout page(ShowImageWindowActivity activity, String url) {
        for (int i = 0; i < activity.viewPager.getChildCount(); i++) {
            FrameLayout page = (FrameLayout) activity.viewPager.getChildAt(i);
            if (url.equals(((OnImageInfo) page.getTag()).getOriginalImageUrl())) {
                return page;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals text
     * exactly, or null.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * setup() takes the activity through create, start and resume, so the pager and its adapter
     * exist on return; the compressed-URL list is only added when given.
     */
    private static ActivityController<BrowserLargeImageActivity> browser(List<String> urls, List<String> compress, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserLargeImageActivity.class)
                .putStringArrayListExtra(ShowImageWindowActivity.EXTRA_URLS, new ArrayList<String>(urls))
                .putExtra(ShowImageWindowActivity.EXTRA_INDEX, index);
        if (compress != null) {
            intent.putStringArrayListExtra(ShowImageWindowActivity.EXTRA_COMPRESS_URLS, new ArrayList<String>(compress));
        }
        return Robolectric.buildActivity(BrowserLargeImageActivity.class, intent).setup();
    }

    /** Local file, http image and GIF pages; swipe; long press saves through the dialog; a tap closes. */
    @Test
    public void browserShowsEachPageSavesAndCloses() throws Exception {
        File local = new File(app.getFilesDir(), "local.png");
        // Copied into the app's files directory so the first page is a local path and not an http
        // URL.
        Files.copy(new File(IMAGES, "small.png").toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String http = base + "img/photo_orig.png";
        String gif = base + "img/anim.gif";
        BrowserLargeImageActivity activity = browser(Arrays.asList(local.getPath(), http, gif), null, 0).get();
        assertEquals(3, activity.adapter.getCount());

        FrameLayout first = page(activity, local.getPath());
        SubsamplingScaleImageView localView = (SubsamplingScaleImageView) first.getChildAt(0);
        waitFor(localView::hasImage);
        // 30 is small.png's width as recorded in the first OnImageInfo once the local view has its
        // image.
        assertEquals(30, activity.imageInfos.get(0).getRealWidth());

        activity.viewPager.setCurrentItem(1);
        // The http page may not exist until the pager moves, so both the page and the reported
        // width of photo_orig.png (120) are awaited.
        waitFor(() -> page(activity, http) != null && activity.imageInfos.get(1).getRealWidth() == 120);
        SubsamplingScaleImageView httpView = (SubsamplingScaleImageView) page(activity, http).getChildAt(0);
        assertTrue(httpView.hasImage());
        assertEquals(View.GONE, activity.moveView.getVisibility());

        activity.viewPager.setCurrentItem(2);
        // The GIF page holds a GifMovieView as its first child; the wait ends when a Movie has
        // been set on it.
        waitFor(() -> page(activity, gif) != null && ((GifMovieView) page(activity, gif).getChildAt(0)).getMovie() != null);
        FrameLayout gifPage = page(activity, gif);
        assertEquals(6, ((GifMovieView) gifPage.getChildAt(0)).getMovie().width());
        // The page's second child is hidden once the movie is in place.
        assertEquals(View.GONE, gifPage.getChildAt(1).getVisibility());

        assertTrue("consumed: lifting the finger is no click that closes the browser", gifPage.getChildAt(0).performLongClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicks the dialog entry carrying exactly that text, then idles so the posted save and
        // dismiss run.
        findText(dialog.getWindow().getDecorView(), "保存到手机").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!dialog.isShowing());
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast is the fixed prefix followed by the saved file's path, which the next lines
        // strip off to open the file.
        assertTrue(toast, toast.startsWith("已成功保存到"));
        File saved = new File(toast.substring("已成功保存到".length()));
        // The saved file matches anim.gif byte for byte, so the save writes the downloaded GIF
        // unchanged.
        assertArrayEquals(Files.readAllBytes(new File(IMAGES, "anim.gif").toPath()), Files.readAllBytes(saved.toPath()));

        // A plain tap on the GIF closes the browser.
        gifPage.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A compressed image with the "original" overlay; a tap loads the original with its percentage. */
    @Test
    public void originalOverlayLoadsTheOriginal() throws Exception {
        // The query string gives this URL a different key from the photo_orig.png URL of the other
        // browser test, so nothing loaded under that URL is reused.
        String orig = base + "img/photo_orig.png?o";
        String compressed = base + "img/photo.png";
        BrowserLargeImageActivity activity = browser(Arrays.asList(orig), Arrays.asList(compressed), 0).get();
        OnImageInfo item = activity.imageInfos.get(0);
        // While only the compressed photo.png is shown, the recorded width is 60.
        waitFor(() -> item.getRealWidth() == 60);
        FrameLayout page = page(activity, orig);
        // The overlay is the page's third child, and its first child carries the label.
        RelativeLayout overlay = (RelativeLayout) page.getChildAt(2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("查看原图", ((TextView) overlay.getChildAt(0)).getText().toString());

        overlay.performClick();
        // After the tap the original is loaded, so the width becomes photo_orig.png's 120.
        waitFor(() -> item.getRealWidth() == 120);
        assertEquals(100, item.getPercent());
        assertEquals("100%", ((TextView) overlay.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(((SubsamplingScaleImageView) page.getChildAt(0)).hasImage());
        // Once the original is shown, the overlay is hidden and the item no longer asks for it.
        assertTrue(!item.isShowOriginalView());
    }

    /**
     * Keeps the last Movie, a failure flag and a count of callbacks of either kind, so a test can
     * require exactly one callback.
     */
    static class Result implements GifMovieDownloadListener {
        Movie movie;
        boolean failed;
        int calls;

        @Override
        public void onSuccess(String faceCode, String gifUrl, Movie movie) {
            this.movie = movie;
            calls++;
        }

        @Override
        public void onFail(String faceCode, String gifUrl) {
            failed = true;
            calls++;
        }
    }

    /** GifLoader: by download (a second request while loading hears the end too), then from memory; from the face folder; a GIF that cannot be had fails. */
    @Test
    public void gifLoaderDownloadsCachesAndFails() throws Exception {
        // The query string keeps this download apart from the anim.gif URL the browser test loads.
        String url = base + "img/anim.gif?loader";
        GifMovieView view = new GifMovieView(app);
        View loading = new View(app);
        Result result = new Result();
        GifLoader.downloadGifMovie(view, loading, url, url, result);
        assertEquals(View.VISIBLE, loading.getVisibility());
        Result second = new Result();
        // Asked for the same URL while the first download is still running; both listeners get the
        // same Movie instance.
        GifLoader.downloadGifMovie(new GifMovieView(app), null, url, url, second);
        waitFor(() -> result.calls == 1 && second.calls == 1);
        assertSame(result.movie, second.movie);
        assertEquals(6, result.movie.width());
        // anim.gif decodes as 6 pixels wide with a 600 ms duration.
        assertEquals(600, result.movie.duration());
        // The downloaded bytes stay on disk at the path GifLoader derives from the URL.
        assertTrue(new File(GifLoader.getFilePath(url)).isFile());

        GifMovieView again = new GifMovieView(app);
        // Now served from memory before the call returns: the movie is already set, the loading
        // view is hidden and the listener is not called again, so calls stays 1.
        GifLoader.downloadGifMovie(again, loading, url, url, result);
        assertSame(result.movie, again.getMovie());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(1, result.calls);

        // The face code smile#01 resolves to .smile/01.gif under the face path. The movie
        // therefore comes from long.gif (height 300) and not from the URL passed alongside it.
        File face = new File(FileManager.getFacePath() + ".smile/01.gif");
        face.getParentFile().mkdirs();
        Files.copy(new File(IMAGES, "long.gif").toPath(), face.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Result faceResult = new Result();
        GifLoader.downloadGifMovie(new GifMovieView(app), null, "smile#01", base + "img/none.gif", faceResult);
        waitFor(() -> faceResult.calls == 1);
        assertEquals(300, faceResult.movie.height());

        Result missing = new Result();
        // missing.gif is not among the served files, so the load fails. No file is left at its
        // cache path.
        GifLoader.downloadGifMovie(new GifMovieView(app), null, "missing", base + "img/missing.gif", missing);
        waitFor(() -> missing.calls == 1);
        assertTrue(missing.failed);
        assertTrue(!new File(GifLoader.getFilePath(base + "img/missing.gif")).exists());
    }

    /** GifMovieView measures in both size modes and plays, pauses and loops the movie's time. */
    @Test
    public void gifMovieViewPlaysAndPauses() throws Exception {
        Movie movie = Movie.decodeStream(new FileInputStream(new File(IMAGES, "anim.gif")));
        // The shadow records the time last passed to the movie, which the asserts read back.
        ShadowMovie shadow = Shadow.extract(movie);
        GifMovieView view = new GifMovieView(app);
        view.setMovie(movie);
        // With no size limits, the width is MINSIZE and the height keeps anim.gif's 6:4 ratio.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(GifMovieView.MINSIZE, view.getMeasuredWidth());
        assertEquals(GifMovieView.MINSIZE * 4 / 6, view.getMeasuredHeight());
        view.setLoadOrigGif(true);
        // At most 3 by 100 with the original size asked for, the width is capped at 3 and the
        // height keeps the ratio: 3 * 4 / 6 = 2.
        view.measure(View.MeasureSpec.makeMeasureSpec(3, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        assertEquals(3, view.getMeasuredWidth());
        assertEquals(2, view.getMeasuredHeight());
        view.layout(0, 0, 3, 2);

        Canvas canvas = new Canvas(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
        view.setPaused(true);
        // While paused, the time set here stays 250 even after 100 ms of looper time.
        view.setMovieTime(250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.draw(canvas);
        assertEquals(250, shadow.getTime());
        // Unpaused, the clock advances with looper time: 250 + 100 = 350.
        view.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.draw(canvas);
        assertEquals(350, shadow.getTime());
        // 350 + 300 = 650 passes the 600 ms duration and wraps to 650 - 600 = 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        view.draw(canvas);
        assertEquals(50, shadow.getTime());
    }

    /**
     * Copies a duplicate, rewound to 0, into a heap buffer, so the caller's buffer position is
     * left alone. Both sides use ByteBuffer's default byte order, so the bytes come back in the
     * order Render wrote them. Pixels are 4 bytes each, so (2,1) in a 6-wide frame starts at (1 *
     * 6 + 2) * 4 = 32; the four values are returned as unsigned.
     */
    private static int[] pixel(ShortBuffer frame, int width, int x, int y) {
        ByteBuffer bytes = ByteBuffer.allocate(frame.capacity() * 2);
        bytes.asShortBuffer().put((ShortBuffer) frame.duplicate().position(0));
        int at = (y * width + x) * 4;
        return new int[]{bytes.get(at) & 0xff, bytes.get(at + 1) & 0xff, bytes.get(at + 2) & 0xff, bytes.get(at + 3) & 0xff};
    }

    /** The native GifView draws nothing before an image, decodes, reports its size, steps and loops frames, pauses and releases. */
    @Test
    public void nativeGifViewDecodesStepsAndReleases() throws Exception {
        File file = new File(IMAGES, "anim.gif");
        GifView view = new GifView(app);
        // Render, the decoder handle m_jniobj and GetDecodeWidth are private, so they are reached
        // through reflection.
        Method render = GifView.class.getDeclaredMethod("Render", int.class, ShortBuffer.class);
        Field handle = GifView.class.getDeclaredField("m_jniobj");
        render.setAccessible(true);
        handle.setAccessible(true);
        Method width = GifView.class.getDeclaredMethod("GetDecodeWidth", int.class);
        width.setAccessible(true);
        // 6 by 4 pixels at 4 bytes each: 96 bytes, i.e. 48 shorts.
        ShortBuffer frame = ByteBuffer.allocateDirect(6 * 4 * 4).asShortBuffer();
        int[] red = {255, 0, 0, 255}, green = {0, 255, 0, 255}, blue = {0, 0, 255, 255}, clear = {0, 0, 0, 0};

        view.layout(0, 0, 6, 4);
        view.draw(new Canvas(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888)));   // no image yet: nothing drawn
        view.setGifImage(new FileInputStream(file));
        assertEquals(6, view.GetWidth());
        assertEquals(4, view.GetHeight());
        // anim.gif has 3 frames.
        assertEquals(3, view.GetGifDecodeSize());
        render.invoke(view, handle.get(view), frame);
        assertArrayEquals(red, pixel(frame, 6, 0, 0));
        assertArrayEquals(green, pixel(frame, 6, 0, 2));   // interlaced rows in their place

        // Sleeping past GIF_SLEEP lets the first MoveFrame advance to the second frame.
        Thread.sleep(GifView.GIF_SLEEP + 5);
        view.MoveFrame();
        view.MoveFrame();                                    // too soon: no step
        render.invoke(view, handle.get(view), frame);
        assertArrayEquals(green, pixel(frame, 6, 2, 1));
        assertArrayEquals(red, pixel(frame, 6, 3, 1));      // transparent index keeps the frame below
        assertArrayEquals(blue, pixel(frame, 6, 3, 2));

        // While paused, a call past the interval still leaves the second frame in place.
        view.setPause(true);
        Thread.sleep(GifView.GIF_SLEEP + 5);
        view.MoveFrame();
        render.invoke(view, handle.get(view), frame);
        assertArrayEquals(green, pixel(frame, 6, 2, 1));
        view.setPause(false);
        Thread.sleep(GifView.GIF_SLEEP + 5);
        view.MoveFrame();
        render.invoke(view, handle.get(view), frame);
        // The third frame has blue at the origin.
        assertArrayEquals(blue, pixel(frame, 6, 0, 0));
        assertArrayEquals(clear, pixel(frame, 6, 2, 1));    // disposed to background
        Thread.sleep(GifView.GIF_SLEEP + 5);
        view.MoveFrame();                                    // loops to the first frame
        render.invoke(view, handle.get(view), frame);
        assertArrayEquals(red, pixel(frame, 6, 2, 1));

        view.showCover();
        // showCover leaves the view paused.
        assertTrue(view.IsPause());
        view.showAnimation();
        render.invoke(view, handle.get(view), frame);
        // After showAnimation the rendered frame shows red at the origin again, as the first frame
        // did.
        assertArrayEquals(red, pixel(frame, 6, 0, 0));

        GifView byPath = new GifView(app);
        byPath.setGifImage(file.getPath());
        // Keeps the handle of the first decoder, so it can be queried after the view moves on to
        // another image.
        int first = handle.getInt(byPath);
        byPath.setGifImage(Files.readAllBytes(new File(IMAGES, "long.gif").toPath()));
        // 40 is long.gif's first width, which shows the new image is now in use.
        assertEquals(40, byPath.getFirstWidth());
        assertEquals(0, width.invoke(byPath, first));        // the first image's decoder released
        byPath.Destory();
        // After Destory the view reports a zero width and no decoded frames.
        assertEquals(0, byPath.getFirstWidth());
        assertEquals(0, byPath.GetGifDecodeSize());
        render.invoke(byPath, handle.get(byPath), frame);    // released: nothing written, no crash

        GifView broken = new GifView(app);
        broken.setGifImage(Arrays.copyOf(Files.readAllBytes(file.toPath()), (int) file.length() - 10));
        assertEquals(2, broken.GetGifDecodeSize());         // cut in the last frame: the frames before it
        // Three bytes are no GIF, so no first frame is decoded.
        broken.setGifImage(new byte[]{1, 2, 3});
        assertEquals(0, broken.getFirstWidth());
    }

    /** MyImageView draws its default bitmap centred, rounded and cached. */
    @Test
    public void myImageViewDrawsCachedDefaultBitmap() {
        // The default bitmap is cached in BaseApplication under the resource id as a string and
        // scaled so its longer side is the view's 20.
        int res = android.R.drawable.ic_dialog_info;
        MyImageView view = new MyImageView(app);
        view.setSize(20, 20);
        view.setCornerRadius(4f);
        view.setImageResource(res);
        Bitmap bitmap = BaseApplication.getInstance().getBitmap(String.valueOf(res));
        assertNotNull(bitmap);
        assertEquals(20, Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Asked again with other sizes, the same cached instance is returned, so the cache key is
        // the resource alone.
        assertSame(bitmap, MyImageView.getDefaultBitmap(res, 99, 99, 0));
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(20, view.getMeasuredWidth());
        // Laid out at 60 by 40, a 20 by 20 image centres at ((60 - 20) / 2, (40 - 20) / 2) = (20,
        // 10), as the canvas description shows.
        view.layout(0, 0, 60, 40);
        Canvas canvas = new Canvas(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        assertTrue(shadowOf(canvas).getDescription(), shadowOf(canvas).getDescription().contains("at (20,10)"));
    }
}
