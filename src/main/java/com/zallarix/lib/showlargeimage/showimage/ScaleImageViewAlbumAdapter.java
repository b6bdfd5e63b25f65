/*
 * Builds the pages of a full-screen image pager. Each page is a black FrameLayout holding one of
 * three viewers, picked per item: a GifMovieView when the original url ends in ".gif", a PhotoView
 * when the item asks for a normal view, and a SubsamplingScaleImageView otherwise. Each page also
 * holds a centred spinner and an optional "original" overlay. Loading shows a cached bitmap first,
 * then fetches the compressed network image or the local file; subsampling pages wait for their
 * first layout pass before loading. Tapping the overlay loads the original image and writes its
 * progress into the item, and setViewPager must be called before any GIF page finishes loading.
 */
package com.zallarix.lib.showlargeimage.showimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.zallarix.lib.showlargeimage.subscaleview.SubsamplingScaleImageView;
import com.zallarix.lib.base.BaseApplication;
import com.zallarix.lib.gif.GifLoader;
import com.zallarix.lib.gif.GifMovieDownloadListener;
import com.zallarix.lib.gif.GifMovieView;
import com.zallarix.lib.loadlocalimage.BaseLocalImageLoader;
import com.zallarix.lib.loadlocalimage.LocalImageLoader;
import com.zallarix.lib.logger.DLog;
import com.zallarix.lib.showlargeimage.utils.ImageLoaderHelper;
import com.zallarix.lib.utils.ImageUtil;
import com.zallarix.lib.showlargeimage.utils.Utils;
import com.facebook.login.R;
import com.nostra13.universalimageloader.utils.StringUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ScaleImageViewAlbumAdapter extends PagerAdapter implements OnLongClickListener,
        View.OnClickListener, PhotoViewAttacher.OnPhotoTapListener {
    public static final String TAG = "ScaleImageViewAlbumAdapter";
    // Tag keys used on the "show original" view
    private static final int KEY_IMAGE_VIEW = R.style.Base_Theme_AppCompat;
    /**
     * View.setTag(int, Object) needs a resource id as its key, so in this class these three style
     * ids serve only as distinct tag keys.
     */
    private static final int KEY_IS_NORMAL_VIEW = R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse;
    private static final int KEY_IMAGE_INFO = R.style.Base_ThemeOverlay_AppCompat_Dark;
    /**
     * Static and reassigned by every constructor, so all adapters share the loader from the most
     * recently constructed one.
     */
    private static BaseLocalImageLoader localImageLoader;
    /**
     * Global switch for the overlay, checked together with the item's own flag before an overlay
     * is built.
     */
    private boolean isShowBrowserOriginalImageView = true;
    private OnClickListener clickListener;
    private OnLongClickListener longClickListener;
    /**
     * Side length in pixels that is used only to build the thumbnail cache key in loadSmallBitmap.
     */
    private int smallSize;
    /**
     * Result of the last thumbnail lookup in loadSmallBitmap; each lookup overwrites it, and it is
     * null on a cache miss.
     */
    private Bitmap bitmap;
    private List<OnImageInfo> data;
    /**
     * Pool of destroyed pages, filled by destroyItem and drained by getView.
     */
    private List<FrameLayout> views = new ArrayList<FrameLayout>(3);
    /**
     * Read by MyImageLoadingListener: once this is true, a failed load no longer hides the
     * overlay.
     */
    public boolean isFinished = false;
    private Context context;
    private SubsamplingScaleImageView.OnPreviewBitmapDrawed onPreviewBitmapDrawed;
    /**
     * One-shot guard, so the preview callback fires once per adapter, for the first page that
     * starts loading.
     */
    private boolean isFirst = true;
    /**
     * Screen size taken at construction; pages are sized to it, and the subsampling loadImage sets
     * an image only when both values are non-zero.
     */
    private int width;
    private int height;
    private OnLoadImage onLoadImage;
    private ViewPager viewPager;

    public ScaleImageViewAlbumAdapter(Context context, List<OnImageInfo> data) {
        this.data = data;
        this.context = context;
        localImageLoader = LocalImageLoader.from(context);
        // Four thumbnails with five gaps fit across the screen; if toDipValue(10) returns 30 on a
        // 1080-pixel screen, the result is (1080 - 150) / 4 = 232.5, which truncates to 232.
        smallSize = (int) ((ScreenManager.getScreenWidth() - ScreenManager.toDipValue(10) * 5) / 4f);
        width = ScreenManager.getScreenWidth();
        height = ScreenManager.getScreenHeight();
    }

    private void updateOriginView(View view, String percentStr) {
        ((TextView) view).setText(percentStr);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Removes and returns the first pooled page whose item ImageUtil classifies the same way as
     * isNormalView, and returns null when none matches; each pooled page's tag must be the
     * OnImageInfo set by instantiateItem.
     */
    public FrameLayout getView(boolean isNormalView) {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            FrameLayout layout = views.get(i);
            OnImageInfo info = (OnImageInfo) layout.getTag();
            boolean result = ImageUtil.isUseNormalImageView(info.getWidth(), info.getHeight());
            if (isNormalView == result) {
                return views.remove(i);
            }
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (DLog.isDebug()) {
            DLog.d(TAG, "destroyItem     : " + object);
        }
        // The object is the FrameLayout returned by instantiateItem; isViewFromObject matches it
        // by identity. It is pooled before being detached.
        FrameLayout layout = (FrameLayout) object;
        views.add(layout);
        container.removeView(layout);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The item's flag picks between PhotoView and SubsamplingScaleImageView, but a ".gif" url
        // overrides both choices below.
        OnImageInfo item = data.get(position);
        boolean isNormalImageView = item.isUseNormalImageView();
        // Takes a pooled page of the same kind out of the pool; a new page is always built
        getView(isNormalImageView);
        // Child order is fixed: 0 is the viewer, 1 the spinner, 2 the optional overlay. The GIF
        // success callback reads children 0 and 1 by index.
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundResource(android.R.color.black);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        View imageView = null;
        // The suffix test is case-sensitive, so a url ending in ".GIF" falls through to one of the
        // still-image viewers.
        if (item.getOriginalImageUrl().endsWith(".gif")) {
            imageView = new GifMovieView(context);
            params.gravity = Gravity.CENTER;
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(params);
            ((GifMovieView) imageView).setLoadOrigGif(true);
            layout.addView(imageView);
        } else if (isNormalImageView) {
            imageView = new PhotoView(context);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
            layout.addView(imageView);
        } else {
            imageView = new SubsamplingScaleImageView(context);
            ((SubsamplingScaleImageView) imageView).setOnPreviewBitmapDrawed(onPreviewBitmapDrawed);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
            layout.addView(imageView);
        }
        // The item tag is read back by getView when pooling and by the GIF success callback to
        // match pages by url.
        layout.setTag(item);
        View progressView = new ProgressBar(context);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(ScreenManager.toDipValue(30), ScreenManager.toDipValue(30));
        progressParams.gravity = Gravity.CENTER;
        progressView.setLayoutParams(progressParams);
        layout.addView(progressView);
        View originalView = null;
        // The overlay needs both the item's flag and the adapter's switch.
        if (item.isShowOriginalView() && isShowBrowserOriginalImageView) {
            originalView = createOriginView();
            originalView.setOnClickListener(this);
            layout.addView(originalView);
        }
        // The page is attached before loading starts, so the global-layout listeners registered
        // for subsampling pages get a layout pass.
        container.addView(layout);
        setListener(imageView, isNormalImageView, item);
        // This is the same condition as above, so originalView is non-null inside this block.
        if (item.isShowOriginalView() && isShowBrowserOriginalImageView) {
            setOriginalViewTags(originalView, isNormalImageView, imageView, item);
            initOriginalTextView(item, (RelativeLayout) originalView);
        }
        loadImage(imageView, progressView, originalView, position, isNormalImageView);
        if (DLog.isDebug()) {
            DLog.d(TAG, "instantiateItem : " + layout + "  " + imageView);
        }
        return layout;
    }

    /**
     * The "original" overlay at the bottom of a page: a RelativeLayout whose child 0 is its text and
     * child 1 the load progress of the original (read back by MyImageLoadingProgressListener).
     */
    private View createOriginView() {
        RelativeLayout layout = new RelativeLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = ScreenManager.toDipValue(30);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(0x99000000);
        TextView textView = new TextView(context);
        textView.setTextColor(0xffffffff);
        textView.setGravity(Gravity.CENTER);
        int padding = ScreenManager.toDipValue(10);
        textView.setPadding(padding * 2, padding, padding * 2, padding);
        textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(textView);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                ScreenManager.toDipValue(2));
        barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressBar.setLayoutParams(barParams);
        layout.addView(progressBar);
        return layout;
    }

    /** Shows the progress of a load already under way, else "查看原图" with the original's size. */
    private void initOriginalTextView(OnImageInfo item, RelativeLayout originalView) {
        // Children are read by the index order set in createOriginView: text first, bar second.
        TextView textView = (TextView) originalView.getChildAt(0);
        ProgressBar progressBar = (ProgressBar) originalView.getChildAt(1);
        // A positive percent means an earlier original load already reported progress into the
        // item, so a rebuilt page resumes that text instead of the size label.
        if (item.getPercent() > 0) {
            textView.setText(item.getPercentStr());
        } else if (item.getFileSize() > 0) {
            textView.setText(StringUtils.byte2M("查看原图", item.getFileSize()));
        } else {
            textView.setText("查看原图");
        }
        // The bar's max is 100 in createOriginView, which matches the 0 to 100 percent the
        // progress listener stores.
        progressBar.setProgress(item.getPercent());
    }

    /**
     * showOriginalImage receives only the clicked overlay, so these tags let it find the viewer,
     * its kind and the item.
     */
    private void setOriginalViewTags(View originalView, boolean isNormalImageView, View imageView, OnImageInfo item) {
        originalView.setTag(KEY_IS_NORMAL_VIEW, isNormalImageView);
        originalView.setTag(KEY_IMAGE_VIEW, imageView);
        originalView.setTag(KEY_IMAGE_INFO, item);
    }

    private void setListener(View imageView, boolean isNormalImageView, OnImageInfo item) {
        // PhotoView consumes taps itself, so its taps arrive through onPhotoTap; the other viewers
        // get a plain click listener. Both routes end in onClick.
        if (imageView instanceof PhotoView) {
            ((PhotoView) imageView).setOnPhotoTapListener(this);
        } else {
            imageView.setOnClickListener(this);
        }
        imageView.setOnLongClickListener(this);
    }

    private void loadImage(View imageView, View progressView, View originalView, int position, boolean isNormalImageView) {
        OnImageInfo item = data.get(position);
        String url = item.getOriginalImageUrl();
        // Dispatch order: a ".gif" url goes to GifLoader, any other non-local url goes to the
        // network loaders, and a local path goes to the local loaders.
        if (item.getOriginalImageUrl().endsWith(".gif")) {
            GifLoader.downloadGifMovie((GifMovieView) imageView, progressView, item.getCacheUrlKey(), item.getOriginalImageUrl(), new GifMovieDownloadListener() {

                @Override
                public void onSuccess(String cacheKey, String url, Movie gifMovie) {
                    // Scans the pages currently attached to viewPager and matches them by original
                    // url. The movie therefore reaches whichever page shows that url now, and a
                    // page destroyed in the meantime gets nothing.
                    int count = viewPager.getChildCount();
                    for (int i = 0; i < count; i++) {
                        FrameLayout frameLayout = (FrameLayout) viewPager.getChildAt(i);
                        View childView = frameLayout.getChildAt(0);
                        OnImageInfo imageInfo = (OnImageInfo) frameLayout.getTag();
                        if (url.equals(imageInfo.getOriginalImageUrl())) {
                            if (childView instanceof GifMovieView) {
                                ((GifMovieView) childView).setMovie(gifMovie);
                                // Child 1 is the spinner added in instantiateItem.
                                frameLayout.getChildAt(1).setVisibility(View.GONE);
                            }
                        }
                    }
                }

                @Override
                public void onFail(String cacheKey, String url) {
                    // On failure, only the spinner captured when the request was made is hidden.
                    progressView.setVisibility(View.GONE);
                }
            });
        } else if (!Utils.isLocalPath(url)) {
            loadNetworkImage(imageView, progressView, originalView, item, isNormalImageView);
        } else {
            loadLocalImage(imageView, progressView, position, isNormalImageView);
        }
    }

    private void loadNetworkImage(final View imageView, final View spinner, final View originalView, final OnImageInfo item, boolean isNormalImageView) {
        if (isNormalImageView) {
            // origView is passed as null, so the listener of the compressed load never touches the
            // overlay.
            loadNetworkImage((PhotoView) imageView, (ProgressBar) spinner, null, item);
        } else {
            // The subsampling viewer is loaded only after its first global layout. The listener
            // then removes itself, so the load starts once per page.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (DLog.isDebug()) {
                        DLog.d("SubsamplingScaleImageView", "imageview size is " + imageView.getWidth() + " " + imageView.getHeight());
                    }
                    loadNetworkImage((SubsamplingScaleImageView) imageView, (ProgressBar) spinner, null, item);
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    /**
     * Shows the cached bitmap, or else the cached thumbnail, first and then loads the compressed image.
     *
     * @param photoView
     * @param progressView
     * @param origView
     * @param item
     */
    private void loadNetworkImage(PhotoView photoView, ProgressBar progressView, View origView, final OnImageInfo item) {
        progressView.setVisibility(View.VISIBLE);
        String cacheKey = item.getCacheUrlKey();
        // Tries the memory cache under the item's cache key first; on a miss, the cached thumbnail
        // is the fallback preview.
        Bitmap memoryBitmap = BaseApplication.getInstance().getBitmap(cacheKey);
        if (DLog.isDebug()) {
            DLog.d("ImageLoader", "memery bitmap 2 : " + memoryBitmap + " " + cacheKey);
        }
        if (memoryBitmap != null) {
            photoView.setImageBitmap(memoryBitmap);
        } else {
            loadSmallBitmap(photoView, item);
        }
        // Only the first page an adapter loads triggers the host's preview callback.
        onPreviewBitmapDrawed();
        // The compressed image replaces the preview when it arrives, and MyImageLoadingListener
        // hides the spinner.
        ImageLoaderHelper.displayImage(item.getCompressImageUrl(), photoView, 0, new MyImageLoadingListener(this, photoView,
                progressView, origView, item), null);
    }

    private void loadNetworkImage(SubsamplingScaleImageView imageView, ProgressBar progressView, View origView, final OnImageInfo item) {
        String cacheKey = item.getCacheUrlKey();
        progressView.setVisibility(View.VISIBLE);
        Bitmap memoryBitmap = BaseApplication.getInstance().getBitmap(cacheKey);
        if (DLog.isDebug()) {
            DLog.d("ImageLoader", "memery bitmap 2 : " + memoryBitmap + " " + cacheKey);
        }
        if (memoryBitmap != null) {
            // Unlike the PhotoView path, a memory-cache miss here has no thumbnail fallback, so
            // the page stays empty until tiling starts.
            imageView.setImage(ImageSource.bitmap(memoryBitmap));
        }
        onPreviewBitmapDrawed();
        // Requests an unbounded size. On completion, MyImageLoadingListener parses the returned
        // uri and hands the file path and its dimensions to loadImage for tiled display.
        ImageLoaderHelper.loadOrigImage(item.getCompressImageUrl(), new ImageSize(Integer.MAX_VALUE, Integer.MAX_VALUE), 0,
                new MyImageLoadingListener(this, imageView, progressView, origView, item), null);
    }

    public void setIsShowBrowserOriginalImageView(boolean isShowBrowserOriginalImageView) {
        this.isShowBrowserOriginalImageView = isShowBrowserOriginalImageView;
    }

    public void setOnPreviewBitmapDrawed(SubsamplingScaleImageView.OnPreviewBitmapDrawed onPreviewBitmapDrawed) {
        this.onPreviewBitmapDrawed = onPreviewBitmapDrawed;
    }

    private void loadSmallBitmap(ImageView imageView, OnImageInfo item) {
        String url = Utils.handleUrl(item.getThumUrl(), 0);
        // For example, a thumbnail url "u" with smallSize 232 gives the key "u_size232x232".
        String key = url + "_size" + smallSize + "x" + smallSize;
        bitmap = BaseApplication.getInstance().getBitmap(key);
        // Recycled bitmaps are skipped because drawing a recycled bitmap throws at draw time.
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void loadLocalImage(View imageView, View progressView, int position, boolean isNormalImageView) {
        if (isNormalImageView) {
            loadLocalImage((PhotoView) imageView, (ProgressBar) progressView, position);
        } else {
            SubsamplingScaleImageView subsamplingScaleImageView = (SubsamplingScaleImageView) imageView;
            subsamplingScaleImageView.setIsLocalImage(true);
            loadLocalImage(subsamplingScaleImageView, (ProgressBar) progressView, position);
        }
    }

    /**
     * Shows the cached bitmap, or else the image at its listed size, first and then loads it at half the screen size.
     *
     * @param imageView     目标ImageView
     * @param position
     */
    private void loadLocalImage(final ImageView imageView, final ProgressBar spinner, int position) {
        final OnImageInfo item = data.get(position);
        final String url = item.getCompressImageUrl();
        spinner.setVisibility(View.VISIBLE);
        Bitmap bitmap = BaseApplication.getInstance().getBitmap(item.getCacheUrlKey());
        if (DLog.isDebug()) {
            DLog.d("ImageLoader", "memery bitmap 2 : " + bitmap + " " + item.getCacheUrlKey());
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        } else {
            // First pass at the item's listed size, with no listener, so the spinner stays visible
            // until the second pass reports.
            localImageLoader.displayImage(imageView, url, 0, ScaleType.FIT_CENTER, item.getWidth(), item.getHeight(), item.getDateModified(), null, 0);
        }
        onPreviewBitmapDrawed();
        // Second pass at half the screen in each dimension; a 1080x1920 screen requests 540x960.
        // The spinner is hidden by its completion, failure or cancellation.
        int width = ScreenManager.getScreenWidth() / 2;
        int height = ScreenManager.getScreenHeight() / 2;
        localImageLoader.displayImage(imageView, url, 0, ScaleType.FIT_CENTER, width, height, item.getDateModified(), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        spinner.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                spinner.setVisibility(View.GONE);
            }
        }, 1);
    }

    @SuppressLint("NewApi")
    private void loadLocalImage(final SubsamplingScaleImageView imageView, final ProgressBar progressView, int position) {
        final OnImageInfo item = data.get(position);
        final String url = item.getCompressImageUrl();
        final Bitmap memoryBitmap = BaseApplication.getInstance().getBitmap(item.getCacheUrlKey());
        if (DLog.isDebug()) {
            DLog.d("ImageLoader", "memery bitmap 2 : " + memoryBitmap + " " + item.getCacheUrlKey());
        }

        // Reads the file's bounds, stores them as the real size, which loadImage prefers over the
        // listed size.
        BitmapFactory.Options opts = Utils.getBitmapSize(url);
        item.setRealWidth(opts.outWidth);
        item.setRealHeight(opts.outHeight);
        // Setting the flag here affects only later instantiations of this item; the current page
        // already decided whether to add an overlay.
        item.setIsShowOriginalView(true);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // The memory-cache bitmap, if any, becomes the preview shown while the local
                // file's tiles load.
                loadImage(imageView, progressView, item, url, true, null, memoryBitmap);
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void loadImage(final SubsamplingScaleImageView imageView, final View progressView, OnImageInfo item, String url,
                           boolean isLocal, Bitmap grayBitmap, Bitmap bitmap) {
        // Each call replaces the viewer's event listener. A finished load and every kind of error
        // hide the spinner, and errors also ask the host to hide its own progress bar.
        imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {

            @Override
            public void onReady() {
                super.onReady();
            }

            @Override
            public void onImageLoaded() {
                super.onImageLoaded();
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                super.onPreviewLoadError(e);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                if (onPreviewBitmapDrawed != null) {
                    onPreviewBitmapDrawed.onHideActivityProgressBar();
                }
            }

            @Override
            public void onImageLoadError(Exception e) {
                super.onImageLoadError(e);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                if (onPreviewBitmapDrawed != null) {
                    onPreviewBitmapDrawed.onHideActivityProgressBar();
                }
            }

            @Override
            public void onTileLoadError(Exception e) {
                super.onTileLoadError(e);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                if (onPreviewBitmapDrawed != null) {
                    onPreviewBitmapDrawed.onHideActivityProgressBar();
                }
            }
        });
        onPreviewBitmapDrawed();
        // The gate uses the screen size fields, not the viewer's measured size.
        if (width != 0 && height != 0) {
            int w = 0;
            int h = 0;
            // The real size wins over the listed size per dimension; with real width 0, listed
            // width 800 and real height 600, the result is 800x600.
            if (item.getRealWidth() == 0) {
                w = item.getWidth();
            } else {
                w = item.getRealWidth();
            }
            if (item.getRealHeight() == 0) {
                h = item.getHeight();
            } else {
                h = item.getRealHeight();
            }
            // If either side is still not positive, the bounds are read from url. If they are
            // still not positive, no image is set and the spinner stays visible.
            if (w <= 0 || h <= 0) {
                BitmapFactory.Options opts = Utils.getBitmapSize(url);
                w = opts.outWidth;
                h = opts.outHeight;
            }
            if (w > 0 && h > 0) {
                // With no preview bitmap the uri is set alone. With a bitmap it is shown as the
                // preview while the tiles of the uri load.
                if (bitmap == null) {
                    imageView.setImage(ImageSource.uri(url).dimensions(w, h));
                } else {
                    imageView.setImage(ImageSource.uri(url).dimensions(w, h), ImageSource.bitmap(bitmap));
                }
            }
        }
    }

    private void onPreviewBitmapDrawed() {
        if (!isFirst) {
            return;
        }
        isFirst = false;
        if (onPreviewBitmapDrawed != null) {
            onPreviewBitmapDrawed.onPreviewBitmapDrawed();
        }
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        onClick(view);
    }

    @Override
    public void onClick(View v) {
        // The overlay from createOriginView is the only RelativeLayout given this click listener,
        // so overlay taps load the original and every other tap goes to the caller's listener.
        if (v instanceof RelativeLayout) {
            showOriginalImage(v);
        } else {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    }

    private void showOriginalImage(View v) {
        OnImageInfo item = (OnImageInfo) v.getTag(KEY_IMAGE_INFO);
        // Setting this flag keeps the overlay on later rebuilds of this page.
        item.setIsShowOriginalView(true);
        boolean isNormalImageView = (Boolean) v.getTag(KEY_IS_NORMAL_VIEW);
        View imageView = (View) v.getTag(KEY_IMAGE_VIEW);
        if (item != null) {
            // A PhotoView gets the original through displayImage. The subsampling viewer goes
            // through loadOrigImage at unbounded size, so the completion listener can re-tile it
            // from the downloaded file.
            if (imageView instanceof PhotoView) {
                ImageLoaderHelper.displayImage(item.getOriginalImageUrl(), (PhotoView) imageView,
                        0, new MyImageLoadingListener(this, imageView, null, v, item),
                        new MyImageLoadingProgressListener(this, v, null, item));
            } else {
                ImageLoaderHelper.loadOrigImage(item.getOriginalImageUrl(), new ImageSize(Integer.MAX_VALUE, Integer.MAX_VALUE),
                        0, new MyImageLoadingListener(this, imageView, null, v, item),
                        new MyImageLoadingProgressListener(this, v, null, item));
            }
        }
    }

    public OnLoadImage getOnLoadImage() {
        return onLoadImage;
    }

    public void setOnLoadImage(OnLoadImage onLoadImage) {
        this.onLoadImage = onLoadImage;
    }

    private static class MyImageLoadingListener implements ImageLoadingListener {
        /**
         * Weak references, so an in-flight load does not keep destroyed pages or the adapter
         * reachable.
         */
        private WeakReference<View> originalWeakRef;
        private WeakReference<View> progressWeakRef;
        private WeakReference<View> imageViewWeakRef;
        private WeakReference<ScaleImageViewAlbumAdapter> adapterWeakReference;
        private OnImageInfo item;

        public MyImageLoadingListener(ScaleImageViewAlbumAdapter adapter, View imageView,
                                      View progressView, View originView, OnImageInfo item) {
            adapterWeakReference = new WeakReference<ScaleImageViewAlbumAdapter>(adapter);
            imageViewWeakRef = new WeakReference<View>(imageView);
            progressWeakRef = new WeakReference<View>(progressView);
            originalWeakRef = new WeakReference<View>(originView);
            this.item = item;
        }

        @Override
        public void onLoadingFailed(String imageUri, View targetView, FailReason failReason) {
            View progressView = progressWeakRef.get();
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // On failure, the overlay is hidden only while the adapter is still reachable and not
            // marked finished.
            if (adapterWeakReference.get() != null && !adapterWeakReference.get().isFinished) {
                if (originalWeakRef.get() != null) {
                    originalWeakRef.get().setVisibility(View.GONE);
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
            View progressView = progressWeakRef.get();
            // Every completion hides the overlay; for compressed loads the reference holds null
            // and nothing happens.
            if (originalWeakRef.get() != null) {
                originalWeakRef.get().setVisibility(View.GONE);
            }
            View view = imageViewWeakRef.get();
            ScaleImageViewAlbumAdapter adapter = adapterWeakReference.get();
            // For the subsampling viewer the spinner is left visible here, and the onImageLoaded
            // callback set in loadImage hides it.
            if (view instanceof SubsamplingScaleImageView) {
                // The loaded uri has the form "<width>x<height>" + PREFIX_ORIG_PATH + "<path>"
                if (imageUri.contains(ImageLoaderHelper.PREFIX_ORIG_PATH)) {
                    int index = imageUri.indexOf(ImageLoaderHelper.PREFIX_ORIG_PATH);
                    // For "1200x800" + PREFIX_ORIG_PATH + "/p.jpg", path becomes "/p.jpg" and
                    // imageUri becomes "1200x800", which split("x") turns into w 1200 and h 800. With
                    // fewer than two parts nothing is loaded. Non-numeric parts make
                    // Integer.valueOf throw NumberFormatException.
                    String path = imageUri.substring(ImageLoaderHelper.PREFIX_ORIG_PATH.length() + index);
                    imageUri = imageUri.substring(0, index);
                    String[] strs = imageUri.split("x");
                    if (strs.length > 1) {
                        int w = Integer.valueOf(strs[0]);
                        int h = Integer.valueOf(strs[1]);
                        item.setRealWidth(w);
                        item.setRealHeight(h);
                        BaseApplication.getInstance().getBitmap(item.getCacheUrlKey());
                        // loadedImage is passed as grayBitmap and the preview bitmap as null, so
                        // loadImage sets the uri alone with the parsed dimensions.
                        adapter.loadImage((SubsamplingScaleImageView) view, progressView, item, path, false, loadedImage, null);
                    }
                }
            } else {
                // For the other viewers the loader has already displayed the image into its
                // target, so only the spinner needs hiding.
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
            if (DLog.isDebug() && loadedImage != null) {
                DLog.d(TAG, "bitmap size : " + loadedImage.getWidth() + " " + loadedImage.getHeight());
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View targetView) {
            View progressView = progressWeakRef.get();
            if (progressView == null) {
                return;
            }
            progressView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingStarted(String imageUri, View targetView) {
        }
    }

    private static class MyImageLoadingProgressListener implements ImageLoadingProgressListener {
        private WeakReference<ScaleImageViewAlbumAdapter> reference;
        /**
         * Reused across updates so each progress callback does not allocate a new builder.
         */
        private StringBuilder percentBuilder;
        private OnImageInfo item;
        private View originView;
        /**
         * Both shown callers pass null here, so only the overlay branch below runs for them.
         */
        private RoundProgressBar progressBar;
        private TextView textView;
        private ProgressBar downloadProgress;

        public MyImageLoadingProgressListener(ScaleImageViewAlbumAdapter adapter, View originView, RoundProgressBar progressBar, OnImageInfo info) {
            this.reference = new WeakReference<ScaleImageViewAlbumAdapter>(adapter);
            this.originView = originView;
            this.progressBar = progressBar;
            this.item = info;
            if (originView != null) {
                RelativeLayout layout = (RelativeLayout) originView;
                textView = (TextView) layout.getChildAt(0);
                downloadProgress = (ProgressBar) layout.getChildAt(1);
            }
        }

        @Override
        public void onProgressUpdate(String imageUri, View view, int current, final int total) {
            if (progressBar != null) {
                // A total of -1 means the length is unknown, so the round bar is hidden. Otherwise
                // the bar tracks bytes and hides itself 800 ms after the last byte.
                if (total == -1) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setMax(total);
                    progressBar.setProgress(current);
                    if (total == current) {
                        progressBar.setGoneDelayed(800);
                    }
                }
            }
            if (originView != null && reference.get() != null) {
                ScaleImageViewAlbumAdapter adapter = reference.get();
                // A current of 0 is skipped, so the first callback does not overwrite a stored
                // percentage with "0%".
                if (current != 0) {
                    // For example, 512 of 2048 bytes gives 1f * 512 / 2048 * 100 = 25.0, which
                    // becomes "25%".
                    int percent = (int) (1f * current / total * 100);
                    if (percentBuilder == null) {
                        percentBuilder = new StringBuilder();
                    } else {
                        percentBuilder.delete(0, percentBuilder.length());
                    }
                    percentBuilder.append(percent);
                    percentBuilder.append("%");
                    String percentStr = percentBuilder.toString();
                    textView.setText(percentStr);
                    downloadProgress.setProgress(percent);
                    // At 100 percent the overlay is hidden, since the original is fully
                    // downloaded.
                    if (percent == 100) {
                        originView.setVisibility(View.GONE);
                    }
                    // Storing the result in the item lets initOriginalTextView restore the
                    // progress when this page is destroyed and rebuilt.
                    item.setPercentStr(percentStr);
                    item.setPercent(percent);
                }
            }
        }
    }
    public interface OnLoadImage {

        public void onLoadImage(OnImageInfo item, ViewInterface localImageView, RoundProgressBar progressView);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        clickListener = onClickListener;
    }

    /**
     * Delegates to the caller's listener; with none set it returns false, so the long press is not
     * consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null) {
            return longClickListener.onLongClick(v);
        }
        return false;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returning null means ViewPager keeps no adapter state, and restoreState ignores whatever it
     * is given.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * data is the same list the caller passed to the constructor, so the caller's list is emptied
     * too, and getCount then returns 0.
     */
    public void clearDatas() {
        if (data != null) {
            data.clear();
        }
    }

    public void setOnLongClickListener(OnLongClickListener l) {
        longClickListener = l;
    }

    public void recycleDefaultBitmap() {

    }
}
