/*
 * Wraps one decoded GIF as either a Movie or a GifDecoder, leaving the other null, plus the
 * loader's size figure.
 */
package com.zallarix.lib.gif;

import android.graphics.Movie;

public class GifMovieInfo {
	public GifDecoder gifDecoder;
	public Movie movie;
	public int available;
	public GifMovieInfo(Movie movie, int available){
		this.movie = movie;
		this.available = available;
	}
	public GifMovieInfo(GifDecoder gifDecoder, int available){
		this.gifDecoder = gifDecoder;
		this.available = available;
	}
}
