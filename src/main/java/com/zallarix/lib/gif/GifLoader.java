/*
 * Loads a face GIF for a GifMovieView, first from an in-memory cache and otherwise on an AsyncTask
 * that tries, in order, a face file, a cached download file, an app asset and finally a network
 * download. Requests for a key that is already loading are merged in the shared loadingMovie map,
 * so only one task runs per key. The task puts a result into both BaseApplication caches and
 * reports it to every waiting listener. It never sets the view itself: a listener or a later
 * downloadGifMovie call, which then hits the cache, must do that. The static helpers decode a file
 * or stream into a GifMovieInfo and map an address to its cache file path.
 */
package com.zallarix.lib.gif;

import android.content.Context;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.view.View;

import com.zallarix.lib.base.BaseApplication;
import com.zallarix.lib.download.DownloadTask;
import com.zallarix.lib.download.DownloadTaskListener;
import com.zallarix.lib.download.DownloadingModel;
import com.zallarix.lib.filemanager.FileManager;
import com.zallarix.lib.showlargeimage.utils.Utils;
import com.zallarix.uploaddata.upload.misc.cipher.CCMD5;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * gif加载器
 */
public class GifLoader {

    /**
     * Splits a face code such as "abc#smile" into a folder code and a file name in
     * getFaceFilePath; a code without it is used as a file path as is.
     */
    public static String faceCodeSeparator = "#";
    /**
     * Keys of loads that are still running, each with the listeners of later requests for it. An
     * entry is added before a task starts and removed only in onPostExecute.
     */
    private static Map<String, List<GifMovieDownloadListener>> loadingMovie = new HashMap<String, List<GifMovieDownloadListener>>();

    private GifLoader(){

    }

    /**
     * Must be called where views may be touched, since it changes view visibility and playback. On
     * a cache miss it stops and clears the view before the load starts.
     */
    public static void downloadGifMovie(GifMovieView imageView, View loadingView, String faceCode, final String gifUrl, final GifMovieDownloadListener listener) {
        if (imageView == null || faceCode == null)
            return;
        // On a cache hit the movie is shown at once and no task or listener is involved.
        GifMovieInfo gifMovieInfo = BaseApplication.getInstance().getGifMovieInfo(faceCode);
        if (gifMovieInfo != null) {
            if (loadingView != null){
                loadingView.setVisibility(View.GONE);
            }
            imageView.setMovie(gifMovieInfo.movie);
            return;
        } else {
            if (loadingView != null){
                loadingView.setVisibility(View.VISIBLE);
            }
            imageView.stop();
        }
        String key = faceCode;
        if (faceCode == null) {
            key = gifUrl;
        }
        // A second request for a key that is still loading returns here. Its view stays cleared
        // with the loading view shown, and its listener is notified when that load ends.
        if (loadingMovie.containsKey(key)) {
            loadingMovie.get(key).add(listener);
            return;
        }
        // The empty list marks the key as loading; later callers append to it, and the first
        // caller's listener rides on the task instead.
        loadingMovie.put(key, new ArrayList<GifMovieDownloadListener>());
        final String url = Utils.handleUrl(gifUrl, 1);
        // isMovie is true here, so the task decodes with Movie, and faceCode is both the face-file
        // source and the cache key.
        GifLoadTask task = new GifLoadTask(imageView.getContext(), true,
                faceCode, gifUrl, url, faceCode, key, null);
        task.movieListener = listener;
        task.execute(true);
    }
    /**
     * Chooses the decoder: Movie when isMovie is true, GifDecoder otherwise.
     */
    public static GifMovieInfo getGifInfo(final File file, final boolean isMovie) {
        return isMovie ? getGifMovie(file) : getGifDrawable(file);
    }
    public static GifMovieInfo getGifDrawable(final File file) {
        GifDecoder gifDecoder = null;
        InputStream is = null;
        int available = 0;
        if (file != null && file.exists() && file.isFile()) {
            // the stream is only closed when reading fails
            try {
                is = new FileInputStream(file);
                // available() is read before decoding, so the stored figure is three times the
                // file's byte count, e.g. 3000 for a 1000-byte file.
                available = is.available();
                gifDecoder = new GifDecoder(is);
                gifDecoder.complete();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                try {
                    is.close();
                } catch (Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        // A decoder is wrapped even if complete() threw after it was built.
        return gifDecoder != null ? new GifMovieInfo(gifDecoder, available * 3) : null;
    }

    /**
     * Returns null when the file is missing, is not a regular file or does not decode.
     */
    public static GifMovieInfo getGifMovie(final File file) {
        InputStream is = null;
        BufferedInputStream bis = null;
        Movie movie = null;
        int available = 0;
        if (file != null && file.exists() && file.isFile()) {
            try {
                is = new FileInputStream(file);
                // The buffer is twice the file size and marked at the start so Movie.decodeStream
                // can reset to the first byte. A 10,000-byte file gives a 20,000-byte buffer and
                // available 20,000. An empty file gives size 0, which BufferedInputStream rejects,
                // so the catch runs and null is returned.
                available = is.available() * 2;
                bis = new BufferedInputStream(is, available);
                bis.mark(available);
                movie = Movie.decodeStream(bis);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    // bis may still be null if opening failed; the resulting exception is
                    // swallowed here.
                    bis.close();
                } catch (Exception e) {

                }
                try {
                    is.close();
                } catch (Exception e){

                }
            }
        }
        return movie != null ? new GifMovieInfo(movie, available) : null;
    }

    /**
     * Same decoding as the file version, but for an already open stream, which is always closed
     * here whether decoding works or not.
     */
    public static GifMovieInfo getGifMovie(final InputStream inputStream) {
        BufferedInputStream bis = null;
        Movie movie = null;
        int available = 0;
        try {
            available = inputStream.available() * 2;
            bis = new BufferedInputStream(inputStream, available);
            bis.mark(available);
            movie = Movie.decodeStream(bis);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                bis.close();
            } catch (Exception e) {

            }
            try {
                inputStream.close();
            } catch (Exception e){

            }
        }
        return movie != null ? new GifMovieInfo(movie, available) : null;
    }


    public static String getFilePath(String url) {
        return getFilePath(url, null, false);
    }
    /**
     * A local path is returned unchanged. Otherwise the name is the MD5 of the address plus ".gif"
     * (or the raw address if hashing throws), unless a name is given.
     */
    private static String getFilePath(String url, String fileName, boolean isTemp){
        if (Utils.isLocalPath(url)) {
            return url;
        }
        if(fileName == null){
            try {
                url = CCMD5.md5(url);
            } catch (Exception e) {
            }
            fileName = url + ".gif";
        }
        // Drops one leading dot so the dot added below is not doubled.
        if(fileName.startsWith(".")){
            fileName = fileName.substring(1);
        }
        // Final form is gifPath + "." + name, or gifPath + ".temp_" + name for the temporary file.
        StringBuffer path = new StringBuffer();
        path.append(FileManager.getGifPath());
        if(isTemp){
            path.append(".");
            path.append("temp_");
        }else{
            path.append(".");
        }
        path.append(fileName);
        return path.toString();
    }
    /**
     * Download model whose final and temporary paths come from getFilePath, using fileName when it
     * is set so the download lands where the second lookup in doInBackground reads.
     */
    static class GifDownloadingModel extends DownloadingModel {

        private static final long serialVersionUID = 1L;
        public String fileName;

        public GifDownloadingModel(String id, String src, int displayType) {
            super(id, src, displayType);
        }

        @Override
        public String getFilePath() {
            return GifLoader.getFilePath(getUrl(), fileName, false);
        }

        @Override
        public String getTempFilePath() {
            return GifLoader.getFilePath(getUrl(), fileName, true);
        }

    }

    public interface ImageLoadingProgressListener {
        public void onProgressUpdate(String gifUrl, View view, int progress, int total);
    }

    /**
     * One load for one key. Its fields are set once in the constructor, or in movieListener's case
     * just before execute, and movie is written from the download callback.
     */
    static class GifLoadTask extends AsyncTask<Boolean, Void, GifMovieInfo> {
        GifMovieInfo movie = null;
        boolean isMovie;
        String faceCode;
        String gifUrl;
        String url;
        String cacheKey;
        /**
         * Held weakly; the asset step is skipped once the context is gone.
         */
        WeakReference<Context> refContext;
        String key;
        ImageLoadingProgressListener progressListener;
        GifMovieDownloadListener movieListener;

        public GifLoadTask(Context context, boolean isMovie, String faceCode, String gifUrl, String url, String cacheKey, String key, ImageLoadingProgressListener progressListener) {
            this.isMovie = isMovie;
            this.faceCode = faceCode;
            this.gifUrl = gifUrl;
            this.url = url;
            this.cacheKey = cacheKey;
            this.key = key;
            this.progressListener = progressListener;
            this.refContext = new WeakReference<Context>(context);
        }


        /**
         * Each source that decodes is stored with putCacheObject under faceCode and returned at
         * once, so later sources are not tried. Any exception ends the search with null.
         */
        @Override
        protected GifMovieInfo doInBackground(Boolean... params) {
            try {
                String filePath = getFaceFilePath(faceCode);
                movie = getGifInfo(new File(filePath), isMovie);
                if (movie != null) {
                    BaseApplication.getInstance().putCacheObject(faceCode, movie);
                    return movie;
                }
                // Second source is the file a previous download of gifUrl would have saved.
                filePath = GifLoader.getFilePath(gifUrl);
                File file = new File(filePath);
                movie = getGifInfo(file, isMovie);
                if (movie != null) {
                    BaseApplication.getInstance().putCacheObject(faceCode, movie);
                    return movie;
                }

                // Third source: url as an asset path, always decoded with Movie whatever isMovie
                // says.
                if (refContext.get() != null) {
                    try {
                        InputStream inputStream = refContext.get().getAssets().open(url);
                        movie = getGifMovie(inputStream);
                        if (movie != null) {
                            BaseApplication.getInstance().putCacheObject(faceCode, movie);
                            return movie;
                        }
                    } catch (IOException notAnAsset) {
                        // not in the assets: a URL goes on to the download below
                    }
                }
                // The download only starts for http, https or ftp addresses; any other url not
                // found so far yields null.
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")) {
                    GifDownloadingModel gifModel = new GifDownloadingModel(faceCode, url, 1);
                    // Reuses the cache file name so the next lookup finds this download in the
                    // second source.
                    gifModel.fileName = file.getName();
                    new DownloadTask(BaseApplication.getInstance()
                            .getApplication(), gifModel,
                            new DownloadTaskListener() {

                                @Override
                                public void updateProcess(DownloadTask task) {
                                    if (progressListener != null) {
                                        progressListener.onProgressUpdate(gifUrl, null, (int) task.getDownloadPercent(), 100);
                                    }
                                }

                                @Override
                                public void preDownload(DownloadTask task) {

                                }

                                @Override
                                public void finishDownload(DownloadTask task) {
                                    // The downloaded file is decoded with the same isMovie choice
                                    // and cached under faceCode.
                                    movie = getGifInfo(new File(task.getDownloadedFilePath()), isMovie);
                                    BaseApplication.getInstance().putCacheObject(faceCode, movie);
                                }

                                @Override
                                public void errorDownload(DownloadTask task, Throwable error) {

                                }
                            }).run();
                }
                // movie is read after run() returns, so it holds the downloaded result only if
                // finishDownload has already run by then.
                return movie;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(GifMovieInfo result) {
            super.onPostExecute(result);
            if (result != null) {
                // Stored under cacheKey so the next downloadGifMovie call for it takes the
                // cache-hit path.
                BaseApplication.getInstance().putGifMovieInfo(cacheKey, result);
            }
            // Removing the key here lets a new request for it start a fresh task.
            List<GifMovieDownloadListener> listeners = loadingMovie.remove(key);
            // The first requester is notified first, then later ones in the order they asked.
            listeners.add(0, movieListener);
            // Listeners are only told about Movie results; a null result or a null movie gives
            // onFail.
            if(isMovie){
                Movie movie = result == null ? null : result.movie;
                for (GifMovieDownloadListener listener : listeners) {
                    if(movie == null){
                        listener.onFail(faceCode, gifUrl);
                    } else {
                        listener.onSuccess(faceCode, gifUrl, movie);
                    }
                }
                return;
            }
        }
        /**
         * Example: "abc#smile" becomes facePath + ".abc/smile.gif". Only the parts before and
         * after the first separator are used.
         */
        private String getFaceFilePath(String faceCode) {
            if (!faceCode.contains(faceCodeSeparator)) {
                return faceCode;
            }
            String[] arr = faceCode.split(faceCodeSeparator);
            String code = arr[0];
            String name = arr[1];
            StringBuilder fullPath = new StringBuilder();
            fullPath.append(FileManager.getFacePath());
            fullPath.append(".").append(code);
            fullPath.append(File.separator).append(name).append(".gif");
            return fullPath.toString();
        }
    }

}
