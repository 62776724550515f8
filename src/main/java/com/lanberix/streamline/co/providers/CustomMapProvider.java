package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.SelectedMapLayers;

import java.util.List;

import org.osmdroid.api.IGeoPoint;

public interface CustomMapProvider {
    List<CustomObjectMapGroup> searchOnMap(String server, final int coId, int currentViewId, String currentFilter, String currentSearch, int operationId, int currentPageSize, List<SelectedMapLayers> headersToSelect) throws StatusException;

    /**
     * The area is given by its top-left and bottom-right corners as osmdroid points.
     */
    List<CustomObjectMapGroup> getRecordsInArea(final String server, int coId, final int currentViewId, IGeoPoint topLeftCorner, IGeoPoint bottomRightCorner, String selectedSitesIds, String filter) throws StatusException;

    void syncMaps(String server, int coId, int currentViewId) throws StatusException;

    /**
     * isMapSavedLocally, syncMap and getMapSyncTime all take the same server, type, view, filter
     * and search arguments.
     */
    boolean isMapSavedLocally(String server, int coId, int currentViewId, String currentFilter, String currentSearch);

    void syncMap(String server, int coTypeId, int currentViewId, String currentFilter, String currentSearch) throws StatusException;

    long getMapSyncTime(String server, int coTypeId, int currentViewId, String currentFilter, String currentSearch);

    void checkInstanceIsOKByFilter(String server, final int coTypeId, final int viewId,final CustomInstance savedInstance);
}
