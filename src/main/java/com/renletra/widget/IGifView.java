package com.renletra.widget;

import android.graphics.Canvas;

/** A view that plays frames one step at a time. */
public interface IGifView {
	void moveFrame();

	void drawGifFrame(Canvas canvas);
}
