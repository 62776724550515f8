/*
 * Quick-search result that exposes an integer ID and its kind.
 */
package com.lanberix.streamline.co.presenters.quick_search;

public interface QuickSearchItem {
    int getID();
    QuickSearchItemType getType();
}
