/*
 * The kinds of quick-search result an item can report through getType.
 */
package com.lanberix.streamline.co.presenters.quick_search;

public enum QuickSearchItemType {
    CUSTOM_INSTANCE,
    CO_MAP_POINT,
    GEOSEARCH
}
