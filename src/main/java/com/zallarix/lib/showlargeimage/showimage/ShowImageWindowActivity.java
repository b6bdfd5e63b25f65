package com.zallarix.lib.showlargeimage.showimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.imageaware.MyImageView;
import com.zallarix.lib.base.BaseApplication;
import com.zallarix.lib.showlargeimage.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen browser of a list of images, one page each (ScaleImageViewAlbumAdapter), started
 * with EXTRA_URLS, optional EXTRA_COMPRESS_URLS and EXTRA_INDEX. A tap closes it; a long press
 * opens a MidleDialog with getMidleDialogData's rows and hands the chosen row to
 * onMidleDialogItemClicked. moveView covers the pager with setMoveViewImage's bitmap until the
 * first page has drawn its image.
 */
public abstract class ShowImageWindowActivity extends Activity implements SubsamplingScaleImageView.OnPreviewBitmapDrawed {

    /** ArrayList&lt;String&gt;: URLs or local paths of the images (the originals). */
    public static final String EXTRA_URLS = "urls";
    /**
     * Optional ArrayList&lt;String&gt; beside EXTRA_URLS: a compressed version of each image that is
     * shown first, the page then offering to load the original; a null entry means none.
     */
    public static final String EXTRA_COMPRESS_URLS = "compressUrls";
    /** int: the page shown first. */
    public static final String EXTRA_INDEX = "index";

    protected MyImageView moveView;
    protected ViewPager viewPager;
    protected ScaleImageViewAlbumAdapter adapter;
    protected List<OnImageInfo> imageInfos;
    private MidleDialog midleDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.getInstance().onCreate(getApplication());
        imageInfos = createImageInfos(getIntent());
        int index = Math.max(0, Math.min(getIntent().getIntExtra(EXTRA_INDEX, 0), imageInfos.size() - 1));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        viewPager = new ViewPager(this);
        adapter = new ScaleImageViewAlbumAdapter(this, imageInfos);
        adapter.setViewPager(viewPager);
        adapter.setOnPreviewBitmapDrawed(this);
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMidleDialog();
                return true;
            }
        });
        if (!isLoadImageByDefaultMethod()) {
            adapter.setOnLoadImage(new ScaleImageViewAlbumAdapter.OnLoadImage() {
                @Override
                public void onLoadImage(OnImageInfo item, ViewInterface localImageView, RoundProgressBar progressView) {
                    loadImage(item, localImageView, progressView);
                }
            });
        }
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(index, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                moveView.setVisibility(View.GONE);
            }
        });
        root.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        moveView = new MyImageView(this);
        root.addView(moveView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        OnImageInfo first = imageInfos.isEmpty() ? null : imageInfos.get(index);
        setMoveViewImage(first);
        // a GIF page draws nothing the adapter reports, and shows its own spinner
        if (first == null || first.getOriginalImageUrl().endsWith(".gif")) {
            moveView.setVisibility(View.GONE);
        }
        setContentView(root);
    }

    /** One ImageInfo per URL of the Intent; its cache key and thumbnail are the URL itself. */
    protected List<OnImageInfo> createImageInfos(Intent intent) {
        List<String> urls = intent.getStringArrayListExtra(EXTRA_URLS);
        List<String> compressUrls = intent.getStringArrayListExtra(EXTRA_COMPRESS_URLS);
        List<OnImageInfo> list = new ArrayList<OnImageInfo>();
        for (int i = 0; urls != null && i < urls.size(); i++) {
            ImageInfo info = new ImageInfo();
            info.url = urls.get(i);
            info.smallUrl = info.url;
            info.cacheUrl = info.url;
            info.objId = i;
            String compress = compressUrls != null && i < compressUrls.size() ? compressUrls.get(i) : null;
            if (compress != null) {
                info.isOrigin = 1;
                info.compressImageUrl = compress;
                info.isShowOriginalView = true;
            }
            list.add(info);
        }
        return list;
    }

    private void showMidleDialog() {
        final OnImageInfo item = imageInfos.get(viewPager.getCurrentItem());
        midleDialog = new MidleDialog(this);
        midleDialog.initDatas(getMidleDialogData(item));
        midleDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                midleDialog.dismiss();
                onMidleDialogItemClicked(item, parent, view, position, id);
            }
        });
        midleDialog.show();
    }

    @Override
    public void onPreviewBitmapDrawed() {
        moveView.setVisibility(View.GONE);
    }

    @Override
    public void onHideActivityProgressBar() {
        moveView.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        adapter.isFinished = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        adapter.isFinished = true;
        adapter.recycleDefaultBitmap();
        if (midleDialog != null && midleDialog.isShowing()) {
            midleDialog.dismiss();
        }
        super.onDestroy();
    }

    /** Puts the bitmap shown while the first page loads on moveView (imageInfo null: none). */
    protected abstract void setMoveViewImage(OnImageInfo imageInfo);

    /** False to have loadImage called for pages instead of the adapter's own loading. */
    protected abstract boolean isLoadImageByDefaultMethod();

    protected abstract void loadImage(OnImageInfo imageInfo, ViewInterface viewInterface, RoundProgressBar progressBar);

    /** Rows of the long-press dialog for an image. */
    protected abstract String[] getMidleDialogData(OnImageInfo imageInfo);

    protected abstract Bitmap getDefaultBitmap();

    /** A row of the long-press dialog was chosen; view is the row's TextView. */
    protected abstract void onMidleDialogItemClicked(OnImageInfo imageInfo, AdapterView<?> parent, View view, int position, long id);
}
