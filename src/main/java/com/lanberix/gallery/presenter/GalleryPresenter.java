/*
 * Declares the operations a gallery screen hands to its presenter: setup and state saving, results
 * from the camera, editor and downloads, deletion and playback. It also declares checks on whether
 * the item at a given position may be deleted, painted, cropped or played.
 */
package com.lanberix.gallery.presenter;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.lanberix.gallery.model.GalleryItem;

import java.io.File;

public interface GalleryPresenter {

    void onViewCreated(Bundle data);

    void onToolbarDoneClick();

    void onButtonDeleteClick();

    void saveState(Bundle outState);

    void restoreState(Bundle savedInstanceState);

    void onPictureTaken(final byte[] jpeg);

    void onItemEdited(final Bitmap edited, int position);

    boolean hasItems();

    void onVideoTaken(File file);

    File makeTempFileForVideo();

    void onDownloadClick(GalleryItem item);

    void play(int position);

    void onRestoredDefaultViews();

    boolean canDelete(int position);

    boolean canPaint(int position);

    boolean canCreate();

    boolean canCrop(int position);

    boolean canPlay(int position);

    boolean canNavigateBack();
}
