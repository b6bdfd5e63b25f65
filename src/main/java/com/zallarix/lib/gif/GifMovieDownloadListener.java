/*
 * Callback telling whether loading a face code's GIF produced a Movie.
 */
package com.zallarix.lib.gif;

import android.graphics.Movie;

public interface GifMovieDownloadListener {
	void onSuccess(String faceCode, String gifUrl, Movie movie);
	void onFail(String faceCode, String gifUrl);
}
