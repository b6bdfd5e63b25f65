/*
 * Plays an android Movie GIF in a custom view, choosing the frame from elapsed uptime so the
 * animation loops at its own speed. onMeasure sizes the view and the drawing scale, onLayout
 * centers the frame, and onDraw draws it and schedules the next frame while unpaused and visible.
 * Visibility and screen callbacks set mVisible, which starts or stops that redraw loop. setPaused
 * and stop adjust the start time so playback resumes or restarts correctly.
 */
package com.zallarix.lib.gif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.zallarix.lib.showlargeimage.showimage.ScreenManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifMovieView extends View {

	private static final int DEFAULT_MOVIE_DURATION = 1000;

	/**
	 * Null means nothing is drawn and onMeasure falls back to the suggested minimum size.
	 */
	private Movie mMovie;

	/**
	 * Uptime at which frame 0 played; 0 means not started yet, and the next frame sets it.
	 */
	private long mMovieStart;
	private int mCurrentAnimationTime = 0;

	private float mLeft;
	private float mTop;
	/**
	 * Scale applied to the canvas when drawing, set in onMeasure; mLeft and mTop are in unscaled
	 * view pixels.
	 */
	private float mScale;

	private int mMeasuredMovieWidth;
	private int mMeasuredMovieHeight;

	private volatile boolean mPaused = false;

	private boolean mVisible = true;

	private int mMovieResourceId;

	private OnUpdateSize onUpdateSize;
	
	public static int MINSIZE = ScreenManager.toDipValue(75);
	
	/**
	 * Target side length used by the fixed-size branch of onMeasure; the one-argument constructor
	 * keeps MINSIZE.
	 */
	private int initSize = MINSIZE;

    private boolean isLoadOrigGif = false;

    public GifMovieView(Context context) {
		this(context, null);
    }
    
	public GifMovieView(Context context, int width) {
        this(context, null);
        initSize = width;
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setViewAttributes(context, attrs, defStyle);
    }

    @SuppressLint("NewApi") private void setViewAttributes(Context context,
            AttributeSet attrs, int defStyle) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Movie frames are drawn through a software layer on API 11 and above.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    public void setMovie(Movie movie) {
        mMovie = movie;
        invalidate();

        // The measured size depends on the movie, so layout is redone as well as the drawing.
        requestLayout();
    }

    public void setMovieRawResource(int movieId) {
        mMovieResourceId = movieId;
        InputStream is = getResources().openRawResource(mMovieResourceId);
        mMovie = Movie.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        requestLayout();
    }

    public Movie getMovie() {
        return mMovie;
    }

    public void setMovieTime(int time) {
        mCurrentAnimationTime = time;
        invalidate();
    }

    /**
     * Clears the movie and resets the start time, so the next movie begins at its first frame.
     */
    public void stop() {
		mPaused = false;
		mCurrentAnimationTime = 0;
        mMovieStart = 0;
        mMovie = null;
        invalidate();
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
        if (!paused) {
            // Backdates the start so the frame shown at pause continues. Paused at 300 ms and
            // resumed at uptime 9000 gives a start of 8700.
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        invalidate();
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (this.mMovie != null) {
			int movieWidth = mMovie.width();
			int movieHeight = mMovie.height();

			// resize
			if(!isLoadOrigGif){
                // With the default size the width is fixed: a 300x200 movie at initSize 150 scales
                // by 0.5 to 150x100.
                if (initSize == MINSIZE){
                    mScale = initSize * 1f / movieWidth;
                    mMeasuredMovieWidth = initSize;
                    mMeasuredMovieHeight = (int) (movieHeight * mScale);
                }else if (movieHeight > movieWidth) {
					mScale = initSize * 1f / movieHeight;
					mMeasuredMovieWidth = initSize;
					mMeasuredMovieHeight = (int) (movieHeight * mScale);
				} else {
					mScale = initSize * 1f / movieWidth;
					mMeasuredMovieHeight = initSize;
					mMeasuredMovieWidth = (int) (movieWidth * mScale);
				}
			}else{
                // Original-size mode only shrinks, never enlarges, to fit bounded specs. An
                // 800x600 movie limited to 400 wide and 600 high gives scalex 2, scaley 1 and
                // scale 0.5, so 400x300.
                float scalex = 1.0f;
                float scaley = 1.0f;
                int maxPrefSize;
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    maxPrefSize = MeasureSpec.getSize(widthMeasureSpec);
                    if (movieWidth > maxPrefSize) {
                        scalex = (float) movieWidth / (float) maxPrefSize;
                    } else {
                        scalex = 1.0f;
                    }
                }
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    maxPrefSize = MeasureSpec.getSize(heightMeasureSpec);
                    if (movieHeight > maxPrefSize) {
                        scaley = (float) movieHeight / (float) maxPrefSize;
                    } else {
                        scaley = 1.0f;
                    }
                }
                mScale = 1f / Math.max(scaley, scalex);
                mMeasuredMovieWidth = (int) (movieWidth * mScale);
                mMeasuredMovieHeight = (int) (movieHeight * mScale);
            }
			setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
			if (onUpdateSize != null)
				onUpdateSize.onUpdateSize(mMeasuredMovieWidth,
						mMeasuredMovieHeight);

		} else {
			setMeasuredDimension(getSuggestedMinimumWidth(),
					getSuggestedMinimumHeight());
		}

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Centers the scaled frame inside whatever size the parent finally gave the view.
		mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
		mTop = (getHeight() - mMeasuredMovieHeight) / 2f;
		mVisible = getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie != null) {
			// Paused drawing repeats the current frame without moving time or scheduling another
			// redraw.
			if (!mPaused) {
				updateAnimationTime();
				drawMovieFrame(canvas);
				invalidateView();
			} else {
				drawMovieFrame(canvas);
			}
		}
	}

	@SuppressLint("NewApi")
	private void invalidateView() {
		// The loop stops while hidden; the visibility callbacks below call this again to restart
		// it.
		if (mVisible) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postInvalidateOnAnimation();
			} else {
				invalidate();
			}
		}
	}

	private void updateAnimationTime() {
		long now = SystemClock.uptimeMillis();

		if (mMovieStart == 0) {
			mMovieStart = now;
		}

		int dur = mMovie.duration();

		// A zero duration would make the modulo below divide by zero, so 1000 ms is used instead.
		if (dur == 0) {
			dur = DEFAULT_MOVIE_DURATION;
		}

		// Elapsed time wrapped into one cycle: started at 5000, now 7300, duration 1000 gives
		// frame time 300.
		mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
	}

	private void drawMovieFrame(Canvas canvas) {

		mMovie.setTime(mCurrentAnimationTime);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(mScale, mScale);
        // The canvas is already scaled, so the offsets are divided by mScale to land at the
        // centered position in view pixels.
        mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
        canvas.restore();
    }

	@Override
	@SuppressLint("NewApi")
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
		mVisible = screenState == SCREEN_STATE_ON;
		invalidateView();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		mVisible = visibility == VISIBLE;
		invalidateView();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		mVisible = visibility == VISIBLE;
		invalidateView();
	}

	public OnUpdateSize getOnUpdateSize() {
		return onUpdateSize;
	}

	public void setOnUpdateSize(OnUpdateSize onUpdateSize) {
		this.onUpdateSize = onUpdateSize;
	}

	/**
	 * Reports whether the file decodes as a Movie, using a 16 KB marked buffer so the decoder can
	 * rewind; any IOException gives false.
	 */
	public static boolean isGif(String fileName) {
	    try {
	        FileInputStream fs = new FileInputStream(fileName);
	        BufferedInputStream bis = new BufferedInputStream(fs, 16 * 1024);
	        bis.mark(16 * 1024);
	        Movie movie = Movie.decodeStream(bis);
	        bis.close();
	        if (movie != null) {
	            return true;
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return false;
	}
	public static boolean isGif(InputStream inputStream) {
        // Consumes the caller's stream without closing it.
        return Movie.decodeStream(inputStream) != null;
	}

    public interface OnUpdateSize {
		public void onUpdateSize(int width, int height);
	}

    public boolean isLoadOrigGif() {
        return isLoadOrigGif;
    }

    public void setLoadOrigGif(boolean isLoadOrigGif) {
        this.isLoadOrigGif = isLoadOrigGif;
    }
}
