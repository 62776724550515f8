package com.lanberix.streamline.co;

import android.widget.AbsListView;

/**
 * Listener class, which will set for any AbsListView.
 * Detects, if the user scrolls to the list end. If so - calls syncOtherItems(), which loads
 * other data/instances to the list view. The method syncOtherItems() must be overrided
 * by child classes. Implemented the determination of the end, will call method isForbidden()
 * to determine whether child class fires the sync other items, or not.
 */
public abstract class DownloadOtherItemsListener implements AbsListView.OnScrollListener {

    private volatile boolean isProcessWork;
    private volatile boolean hasAnyMoreInstances;
    private long loadFromDbOffset;

    /**
     * Initialize this object with default values of variables
     */
    public DownloadOtherItemsListener() {
        resetToDefault();
    }

    /**
     * Clears the busy flag and re-enables loading, but leaves loadFromDbOffset unchanged, so a
     * subclass that restarts paging must reset the offset itself.
     */
    public void resetToDefault() {
        isProcessWork = false;
        hasAnyMoreInstances = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // don't need to pass this event, when it's work
        if (isProcessWork) {
            return;
        }

        // if user stop the scrolling, fire the handling scroll events to check the end of the view
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // This callback carries no positions, so they are read from the view. A list that
            // stops at its end can then start a load even when no onScroll event followed.
            handleScroll(view.getFirstVisiblePosition(), view.getChildCount(), view.getCount());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (isProcessWork) {
            return;
        }

        handleScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * The main method. Do with the handled scroll events:
     * 1. If the user reached the end of the list and more items exist, requests the next items.
     * 2. Otherwise - do nothing
     *
     * @param firstVisibleItem position of the first visible item
     * @param visibleItemCount number of visible items
     * @param totalItemCount   number of items in the list
     */
    private synchronized void handleScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 20 items and 8 visible, this is true once the first visible position reaches 12. An
        // empty list (0 items, 0 visible) passes both checks, so it also requests items. The
        // method is synchronized so that two callers cannot both see the flag clear and both start
        // a sync.
        boolean isUserLookLastItem = firstVisibleItem >= (totalItemCount - visibleItemCount);
        boolean isListMoreThanScreen = totalItemCount >= visibleItemCount;
        boolean isForbidden = isForbidden();

        if (isUserLookLastItem && isListMoreThanScreen && !isForbidden && !isProcessWork && hasAnyMoreInstances) {
            // Set before the sync starts so that later scroll events are dropped. This class never
            // clears it; the subclass must call setProcessWork(false) or resetToDefault() when
            // loading ends, or no further loads happen.
            isProcessWork = true;
            syncOtherItems();
        }
    }

    /**
     * Determines whether loading other items, when the user comes to the end of the list, is forbidden.
     *
     * @return true, if the 'load other items' function is forbidden, false otherwise.
     */
    protected abstract boolean isForbidden();

    /**
     * Fires to method for synchronize other items. This means, that other items will be loading
     * to the list or asynchronous, or synchronous.
     */
    protected abstract void syncOtherItems();

    public void setProcessWork(boolean processWork) {
        isProcessWork = processWork;
    }

    /**
     * Passing false stops all later loads until this is set true again or resetToDefault() runs.
     */
    public void setMoreInstancesExist(boolean moreInstancesExist) {
        hasAnyMoreInstances = moreInstancesExist;
    }

    public boolean hasAnyMoreInstances() {
        return hasAnyMoreInstances;
    }

    /**
     * Only stored here for subclasses; this class never reads or changes it.
     */
    public long getLoadFromDbOffset() {
        return loadFromDbOffset;
    }

    public void setLoadFromDbOffset(long loadFromDbOffset) {
        this.loadFromDbOffset = loadFromDbOffset;
    }
}
