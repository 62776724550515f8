/*
 * A screen contract that a quick-search presenter drives. It reads the search context: custom
 * object, view, server, fields to search and the entered query. It shows local results first and
 * then appends further results. It switches the list scroll listener between default and search
 * modes. It toggles progress, the stop button, the sync footer and the no-results message.
 * postDelayed lets the caller schedule a runnable through the view after a delay in milliseconds.
 */
package com.lanberix.streamline.co.ui.fragments;

import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;

import java.util.List;

public interface QuickSearchView {

    CustomObject getCustomObject();

    CustomView getCustomView();

    String getServer();

    List<String> getFieldsForQuickSearch();

    List<? extends QuickSearchItem> getShowingItems();

    boolean isStillVisible();

    String getEnteredSearchQuery();

    void clearSearchEdit();

    void showLocalSearchResults(List<? extends QuickSearchItem> localResults);

    void showLastInstancesForView();

    void appendSearchResults(List<? extends QuickSearchItem> result);

    List<? extends QuickSearchItem> getSuitItemsFromCurrentView();

    List<? extends QuickSearchItem> getAllItemsFromCurrentView();

    /**
     * The query is handed over so that the search scroll listener knows which search to continue.
     */
    void enableSearchScrollListener(String query);

    void enableDefaultScrollListener();

    void forbidSearchScrollListener();

    void disableAppendByScroll();

    int getShowingSynchronizedInstancesCount();

    void postDelayed(Runnable runnable, long delayMillis);

    void showNoSearchResultsMessage();

    boolean isNoSearchResultsVisible();

    void hideNoSearchResultsMessage();

    void showListSyncFooter();

    void hideListSyncFooter();

    void showSearchStopButton();

    void hideSearchStopButton();

    void showSearchProgress();

    void hideSearchProgress();

    void showWarning(String message);

    void showError(String error);
}
