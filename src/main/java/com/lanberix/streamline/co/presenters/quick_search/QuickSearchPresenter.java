/*
 * Contract for a quick-search presenter. It is bound to a view, reacts to search-text changes and
 * to stop, back and refresh events, and tests items against a query with matches. Server pages are
 * fetched through a SearchProvider that is set separately.
 */
package com.lanberix.streamline.co.presenters.quick_search;

import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.core.exception.StatusException;

import java.util.List;

public interface QuickSearchPresenter {
    void setView(QuickSearchView view);
    QuickSearchView getView();

    void onCustomViewFilledWithInstances();
    void onNewItemsAppendedToView(QuickSearchItem[] items);

    void setSearchProvider(SearchProvider provider);
    boolean matches(QuickSearchItem item, String query);

    String getSearchEditHint();

    void afterSearchTextChanged(String oldText, String newText);

    void onSearchStopClick();

    boolean onBackButtonPressed();

    void onSwipeRefresh();

    void onViewDetach();

    interface SearchProvider {
        /**
         * Returns one page for the given ids, offset and query, and reports a failed request by
         * throwing StatusException.
         */
        List<? extends QuickSearchItem> findInstancesByQueryOnServer(int coId, int viewId, int offset, String query) throws StatusException;
    }
}
