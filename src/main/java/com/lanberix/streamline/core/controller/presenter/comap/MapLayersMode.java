/*
 * Switches the pins manager between showing normal layer data and showing quick-search results.
 */
package com.lanberix.streamline.core.controller.presenter.comap;

public enum MapLayersMode {
    NORMAL,
    QUICK_SEARCH
}
