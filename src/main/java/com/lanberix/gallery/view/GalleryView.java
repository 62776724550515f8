package com.lanberix.gallery.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanberix.gallery.Mode;
import com.lanberix.gallery.model.GalleryItem;

import java.util.ArrayList;

/**
 * Screen operations used to drive the gallery: paging, item changes, the floating action button
 * (FAB), the snackbar and closing with a result.
 */
public interface GalleryView {

    Context getContext();

    int getGalleryWidth();

    int getGalleryHeight();

    Intent getIntent();

    void restoreViewsDefaultState();

    void finish(int resultCode, Intent data);

    void initViews(Mode mode);

    void showItems(ArrayList<GalleryItem> items, int position);

    void addNewItem(GalleryItem item);

    void addNewItem(int position, GalleryItem item);

    /**
     * Counterpart of reload(int) below, selecting the page by item rather than by index.
     */
    void reload(GalleryItem item);

    void removeItem(int currentItemPosition);

    int getCurrentItem();

    void setMode(Mode mode);

    void startMakeNewMedia(Mode mode);

    void showSnackbar(String message, String actionText, View.OnClickListener action);

    void showFABIfHidden();

    void hideFAB();

    void asSignature(boolean makeOrDone);

    boolean isSnackbarShown();

    void navigateBack();

    /**
     * Reload preview and resources of item
     *
     * @param position position
     */
    void reload(int position);

    /**
     * Show negative animated icon on toolbar fab button.
     * Fab must have the same visibility after call this method (do not change it).
     */
    void showToolbarProgress();

    /**
     * Hide negative animated icon on toolbar fab button.
     * Fab must have the same visibility after call this method (do not change it).
     */
    void hideToolbarProgress();
}
