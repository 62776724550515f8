/*
 * Declares what the custom-object map screen's presenter handles: view lifecycle, map gestures and
 * zoom actions, saving areas for offline cache, sync and cache menu actions, legend and group
 * toggles, pin clicks, quick-search lookups, and saved-map and offline-edit sync events.
 */
package com.lanberix.streamline.core.controller.presenter.comap;

import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.core.entity.RangeDialogValue;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.events.COMapSavedEvent;
import com.lanberix.streamline.events.CustomInstanceOfflineEditSyncEvent;
import com.lanberix.streamline.ui.widget.LegendView;

import java.util.List;

import org.osmdroid.views.Projection;

public interface CustomObjectMapPresenter {
    void onViewCreated();

    void onZoomToMyLocationClick();

    void onZoomToPinsStarted();

    void onReturnToDefaultView();

    void onMapScroll();

    void onSaveAreaForCacheClick(int minZoom, int maxZoom, RangeDialogValue value);

    void onCacheTipClose();

    void onSearchStopClick();

    void onZoomBackToDefaultClick();

    void onMenuSyncClick();

    void onMenuCacheAreasClick();

    void onLegendCheckChanged(LegendView.LegendItem item, boolean checked);

    void onGroupCheckChanged(LegendView.LegendGroup group, boolean checked);

    void onMapFormClosed();

    int geItemsSyncLimit();

    void onViewDetach();

    void changeMode(MapMode mode);

    void changeFormMode(FormMode mode);

    /**
     * Both search lookups declare StatusException, so every caller must handle a failed lookup.
     * The server variant also takes the custom object and view ids next to the query and offset.
     */
    List<QuickSearchItem> getItemsByOffset(String query, int offset) throws StatusException;

    List<QuickSearchItem> findInstancesByQueryOnServer(int coId, int viewId, int offset, String query) throws StatusException;

    void onPinClick(CustomObjectPin pin);

    void onPinItemClick(CustomObjectPin.Item item);

    /**
     * Gives the projection recorded at the last sync, for code that needs the map geometry the
     * loaded data was fetched for.
     */
    Projection getLastSyncedProjection();

    void onCOMapSavedEvent(COMapSavedEvent event);

    void onOfflineEditSyncEvent(CustomInstanceOfflineEditSyncEvent event);
}
