/*
 * Draws one bitmap centered on its canvas with no scaling, optionally pinned to a fixed size set
 * through setSize. setImageResource builds its bitmap with getDefaultBitmap, which decodes a
 * resource, fits it to the fixed width and height, rounds the corners by the current radius and
 * keeps the result in an application-wide bitmap cache keyed by the resource id. setImageResource
 * reads width, height and radius, so setSize and setCornerRadius must come first; without a
 * positive size it only requests a redraw and keeps the old bitmap.
 */
package com.nostra13.universalimageloader.core.imageaware;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zallarix.lib.base.BaseApplication;
import com.zallarix.lib.logger.DLog;
import com.zallarix.lib.utils.ImageUtil;

public class MyImageView extends View {

	public final static float DEFAULT_CORNER_RADIUS = 0f;
	/**
	 * Its alpha byte is 0xff, so drawing through this paint keeps the bitmap fully opaque.
	 */
	protected static final int canvasColor = 0xffe6e6e6; // 画布背景颜色
	
	private Bitmap bm; // 绘制的bitmap对象
	private RectF bgRectF = new RectF(); // 画布背景矩形

	/**
	 * Fixed size from setSize; while either is 0, onMeasure uses the normal measure and
	 * setImageResource loads nothing.
	 */
	private int width;
	private int height;
	private Paint paint = new Paint(); // 画笔

	private float radius = DEFAULT_CORNER_RADIUS; // 圆角半径
	
	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public MyImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		paint.setColor(canvasColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both must be non-zero, e.g. setSize(120, 0) still leaves the size to the measure specs.
		if (width != 0 && height != 0) {
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		if (DLog.isDebug()) {
			DLog.d("MyImageView", "onMeasure " + this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (DLog.isDebug()) {
			DLog.d("MyImageView", "onLayout " + this);
		}
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setImageBitmap(Bitmap bm) {
		// The same reference skips the redraw; null clears the image, since onDraw then draws
		// nothing.
		if (this.bm == bm) {
			return;
		}
		this.bm = bm;
		invalidate();
	}

	public void setImageResource(int defaultAvatarID) {
		if (width > 0 && height > 0) {
			// The cast drops the fraction, so a radius of 7.8 px rounds by 7 and anything under 1
			// gives no rounding; a cached bitmap for this id is returned even if size or radius
			// changed since.
			bm = getDefaultBitmap(defaultAvatarID, width, height, (int) radius);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// A recycled bitmap cannot be drawn, so it is treated like no image.
		if (bm == null || bm.isRecycled()) {
			return;
		}

		int w = getWidth(); // 画布的宽度
		int h = getHeight(); // 画布的高度

		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();

		// 居中绘制
		int x = (w - bmWidth) / 2;
		// Integer halves of the spare space, e.g. a 100 px view with an 80 px bitmap gives x = 10,
		// and a 120 px bitmap gives x = -10, cropping both sides equally.
		int y = (h - bmHeight) / 2;

		canvas.drawBitmap(bm, x, y, paint);
	}

	public void setCornerRadius(int dimensionId) {
		try {
			// getDimension converts the resource value to pixels for the current display metrics.
			radius = getResources().getDimension(dimensionId);
		} catch (Resources.NotFoundException e) {
			// An int that is not a dimension resource is taken as pixels, e.g. setCornerRadius(8)
			// gives a radius of 8.
			radius = dimensionId;
		} catch (Exception e) {
		}
		invalidate();
	}
	
	public void setCornerRadius(float radius) {
		this.radius = radius;
		invalidate();
	}

	/**
	 * 加载资源图片，缩放到指定大小并按需加圆角，结果会被缓存
	 * 
	 * @param res
	 *            资源
	 * @param width
	 *            指定图片宽度
	 * @param height
	 *            指定图片高度
	 * @param cornerRadius
	 *            圆角值
	 */
	public static Bitmap getDefaultBitmap(int res, int width, int height, int cornerRadius) {
		// The key is only the resource id as a decimal string, so width, height and corner radius
		// do not change it.
		Bitmap image = BaseApplication.getInstance().getBitmap(String.valueOf(res));
		if (image == null) {
			Bitmap drawbleImage  = BitmapFactory.decodeResource(BaseApplication.getInstance().getApplication().getResources(), res);
			if (drawbleImage != null) {
				// 补充图片大小
				drawbleImage = ImageUtil.getBitmapWidthTargetSize(drawbleImage, width, height);
				if (cornerRadius > 0) {
					image  = ImageUtil.getRoundedCornerBitmap(drawbleImage, cornerRadius);
					// Recycle the unrounded copy only when rounding returned a new object;
					// recycling a returned same object would put a dead bitmap in the cache.
					if (drawbleImage != image) { // 减少内存
						drawbleImage.recycle();
					}
				} else {
					image = drawbleImage;
				}
				if (image != null) {
					BaseApplication.getInstance().putBitmap(String.valueOf(res), image);
				}
			}
		}
		
		// Null when nothing was cached and the resource could not be decoded.
		return image;
	}
}
