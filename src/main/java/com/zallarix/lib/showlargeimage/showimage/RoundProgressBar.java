/*
 * Custom view that draws a ring with a progress arc and optional percentage text. While progress
 * is 0 it shows an indeterminate sweep that grows one degree per frame, reposting itself every 16
 * ms until it reaches 270 degrees. Once progress is nonzero, the arc runs from that recorded
 * loadAngle toward 360 in proportion to progress/max. Reaching max marks completion, which grows
 * the sweep 25 degrees per frame, clamped at 360, with redraws continuing. setProgress is
 * synchronized with the other progress accessors and redraws via postInvalidate, so it can be
 * called off the UI thread.
 */
package com.zallarix.lib.showlargeimage.showimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class RoundProgressBar extends View {

	private Paint paint;
	private int roundColor = 0xAA000000;
	private int roundProgressColor = Color.WHITE;
	private float roundWidth;
	private int textColor = Color.WHITE;
	private float textSize = 18;
	private int max = 100;
	private int progress;
	private boolean textIsDisplayable = false;
	public static final int STROKE = 0;
	public static final int FILL = 1;
	private int style;
	/**
	 * Android measures angles clockwise from three o'clock, so -90 starts every arc at the top.
	 */
	private int currentAngle = -90;
	RectF oval = new RectF();
	Runnable drawAction = new Runnable() {

		@Override
		public void run() {
			// Clearing any queued copy keeps a single pending redraw.
			removeCallbacks(this);
			invalidate();
		}
	};
	Runnable hideAction = new Runnable() {

		@Override
		public void run() {
			RoundProgressBar.this.setVisibility(View.GONE);
		}
	};
	private int radius;
	private boolean isComplete;
	private int centre;
	private static int MAX_LOADING_ANGLE = 270;
	private static float PI2_ANGLE = 360;
	private float sweepAngle;
	private float loadAngle;

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		roundWidth = ScreenManager.toDipValue(5);
	}

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Insetting by half the stroke keeps the ring inside the bounds. For example, w=100 and
		// roundWidth=10 give an oval of 5..95, centre 50 and radius 45. The circle uses centre for
		// both x and y, which assumes a square view.
		float padding = roundWidth / 2;
		oval.left = padding;
		oval.right = w - padding;
		oval.top = padding;
		oval.bottom = h - padding;
		centre = w / 2;
		radius = (int) (centre - roundWidth / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		/**
		 * 画最外层的大圆环
		 */
		paint.setColor(roundColor); // 设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setAntiAlias(true); // 消除锯齿
	    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		canvas.drawCircle(centre, centre, radius, paint); // 画出圆环

		/**
		 * 画进度百分比
		 */
		if (textIsDisplayable) {
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
			// For example, progress 37 with max 100 gives 37. The text is drawn only for a nonzero
			// percent in STROKE style, and textSize/2 roughly centers it vertically.
			int percent = (int) (((float) progress / (float) max) * 100); // 中间的进度百分比，先转换成float在进行除法运算，不然都为0
			float textWidth = paint.measureText(percent + "%");
			if (percent != 0 && style == STROKE) {
				canvas.drawText(percent + "%",
						centre - textWidth / 2,
						centre + textSize / 2, paint); // 画出进度百分比
			}
		}

		/**
		 * 画圆弧 ，画圆环的进度
		 */
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setColor(roundProgressColor); // 设置进度的颜色
		paint.setStrokeCap(Paint.Cap.ROUND);
		if (progress != 0
				&& !isComplete) {// 当第一加载或者图片加载完成正在展示图片动画时此值需要设置成0.5f,否则会多出一个小红点
			// For example, loadAngle 90, progress 50 and max 100 give 90 + 270*50/100 = 225
			// degrees.
			sweepAngle = loadAngle
					+ (PI2_ANGLE - loadAngle) * progress
					/ max;
			if (sweepAngle <= 0f) {
				sweepAngle = 0.5f;// 最小值需要设置为0.5f、否则会出现一个小红点
			}
			switch (style) {
			case STROKE: {
				drawArc(canvas);
				break;
			}
			case FILL: {
				drawArc(canvas);
				break;
			}
			}
		} else {
			// Indeterminate or completed state: the sweep grows by a fixed step each frame instead
			// of following progress.
			sweepAngle += isComplete ? 25 : 1;
			switch (style) {
			case STROKE: {
				drawArc(canvas);
				break;
			}
			case FILL: {
				drawArc(canvas);
				break;
			}
			}
			// Recording the sweep lets the determinate arc start from where the spinner stopped
			// instead of jumping back.
			loadAngle = sweepAngle;// 记录等待状态加载图片时进度环的扫描角度
			if (sweepAngle < MAX_LOADING_ANGLE || isComplete) {
				if (sweepAngle > PI2_ANGLE) {
					sweepAngle = PI2_ANGLE;
				}
				postDelayed(drawAction, 16);
			}
		}
	}

	private void drawArc(Canvas canvas) {
		switch (style) {
		case STROKE: {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(oval, currentAngle, sweepAngle, false, paint);
			break;
		}
		case FILL: {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// In FILL style nothing is drawn while progress is 0, so the indeterminate sweep is
			// not visible in that style.
			if (progress != 0)
				canvas.drawArc(oval, currentAngle, sweepAngle, true, paint);
			break;
		}
		}
	}

	public synchronized int getMax() {
		return max;
	}

	/**
	 * 设置进度的最大值
	 * 
	 * @param max
	 */
	public synchronized void setMax(int max) {
		// Negative values become 1.
		if (max < 0) {
			max = 1;
		}
		this.max = max;
	}

	/**
	 * Hides the view after the delay; returns whether the hide was queued.
	 */
	public boolean setGoneDelayed(long delayMillis) {
		return super.postDelayed(hideAction, delayMillis);
	}

	/**
	 * 获取进度.需要同步
	 * 
	 * @return
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
	 * 
	 * @param progress
	 */
	public synchronized void setProgress(int progress) {
		// Negative values are ignored; values at or above max are clamped to max and mark the bar
		// complete.
		if (progress < 0) {
			return;
		}
		if (progress >= max) {
			progress = max;
			isComplete = true;
		} else {
			isComplete = false;
		}
		if (progress <= max) {
			this.progress = progress;
			// postInvalidate queues a redraw from any thread, unlike invalidate.
			postInvalidate();
		}
	}

	public int getCricleColor() {
		return roundColor;
	}

	public void setCricleColor(int cricleColor) {
		this.roundColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return roundProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.roundProgressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	/**
	 * The oval and radius are recomputed only in onSizeChanged, so a change made after layout
	 * takes effect at the next size change.
	 */
	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

}
