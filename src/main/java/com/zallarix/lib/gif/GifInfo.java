/*
 * Holds a face code, its GIF address, a listener to notify and the decoded Movie, all as public
 * mutable fields.
 */
package com.zallarix.lib.gif;

import android.graphics.Movie;

public class GifInfo {
	public String faceCode;
	public String gifUrl;
	public GifMovieDownloadListener listener;
	public Movie movie;

	public GifInfo(String faceCode, String gifUrl, GifMovieDownloadListener listener, Movie movie){
		this.faceCode = faceCode;
		this.gifUrl = gifUrl;
		this.listener = listener;
		this.movie = movie;
	}
}
