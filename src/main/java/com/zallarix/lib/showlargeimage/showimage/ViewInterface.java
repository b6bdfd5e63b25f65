package com.zallarix.lib.showlargeimage.showimage;

/** The view an image is loaded into, as handed to ScaleImageViewAlbumAdapter.OnLoadImage. */
public interface ViewInterface {
}
