package com.zallarix.lib.showlargeimage.subscaleview;

import android.content.Context;
import android.graphics.Canvas;

/**
 * The library's subsampling view plus a callback when its first content is drawn: the preview
 * bitmap of a remote image, or (local images have no preview) the image itself.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    /** Told when a page's preview is drawn, or when its image failed and any progress should go. */
    public interface OnPreviewBitmapDrawed {
        void onPreviewBitmapDrawed();

        void onHideActivityProgressBar();
    }

    private OnPreviewBitmapDrawed onPreviewBitmapDrawed;
    private boolean isLocalImage;
    private boolean drawn;

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public void setOnPreviewBitmapDrawed(OnPreviewBitmapDrawed onPreviewBitmapDrawed) {
        this.onPreviewBitmapDrawed = onPreviewBitmapDrawed;
    }

    public void setIsLocalImage(boolean isLocalImage) {
        this.isLocalImage = isLocalImage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawn && (isLocalImage ? isImageLoaded() : isReady())) {
            drawn = true;
            if (onPreviewBitmapDrawed != null) {
                onPreviewBitmapDrawed.onPreviewBitmapDrawed();
            }
        }
    }
}
