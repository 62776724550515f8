/*
 * Builds and tracks the pins on the custom-object map. It holds the view and the projection and
 * zoom level of the last sync. It takes groups from normal data loads and from searches, and
 * reports all visible pins or only the search-result pins. changeMode picks which set the show and
 * rebuild calls work on.
 */
package com.lanberix.streamline.core.controller.presenter.comap;

import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapView;
import com.lanberix.streamline.core.json.parameters.custom.SelectedMapLayers;
import com.lanberix.streamline.ui.fragments.map.Pin;

import java.util.List;

import org.osmdroid.views.Projection;

public interface MapPinsManager {
    void setView(CustomObjectMapView view);

    void setLastSyncedProjection(Projection projection);

    int getLastSyncedZoomLevel();

    Projection getLastSyncedProjection();

    List<SelectedMapLayers> getSelectedLayers();

    void onDataReceived(List<CustomObjectMapGroup> groups, CustomObjectMapView view);

    void onSearchResultsReceived(List<CustomObjectMapGroup> groups, CustomObjectMapView view);

    List<Pin> getAllVisiblePins();

    List<Pin> getSearchResultPins();

    boolean hasVisiblePins();

    void changeMode(MapLayersMode mode);

    void showCurrentData();

    /**
     * Overload that bounds the trace pins by a first and last index. The valid range of these
     * indexes is set by each implementation.
     */
    void showCurrentData(int firstTracePinIndex, int lastTracePinIndex);

    void rebuildAndShowCurrentData();
}
