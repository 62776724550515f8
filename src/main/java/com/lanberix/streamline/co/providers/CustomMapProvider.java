/*
 * Declares map operations for custom-object records: searching and area lookups that return
 * CustomObjectMapGroup lists, syncing maps for a view, and checking whether a map is stored
 * locally and when it was synced. searchOnMap receives map layers as a list of SelectedMapLayers,
 * but the other methods receive them as a single string.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.SelectedMapLayers;

import java.util.List;

import org.osmdroid.api.IGeoPoint;

public interface CustomMapProvider {
    /**
     * limit and offset page the search results; final on an interface parameter binds nothing for
     * implementations.
     */
    List<CustomObjectMapGroup> searchOnMap(String server, final int coId, int currentViewId, String conditions, String query, int limit, int offset, List<SelectedMapLayers> layers) throws StatusException;

    /**
     * The area is given by its north-east and south-west corners as osmdroid points.
     */
    List<CustomObjectMapGroup> getRecordsInArea(final String server, int coId, final int currentViewId, IGeoPoint northEast, IGeoPoint southWest, String conditions, String mapLayers) throws StatusException;

    /**
     * Takes only server, coId and view, with no conditions or layers, unlike syncMap below.
     */
    void syncMaps(String server, int coId, int currentViewId) throws StatusException;

    /**
     * isMapSavedLocally, syncMap and getMapSyncTime all take the same server, type, view,
     * conditions and map layers arguments.
     */
    boolean isMapSavedLocally(String server, int coId, int currentViewId, String conditions, String mapLayers);

    void syncMap(String server, int coTypeId, int currentViewId, String conditions, String mapLayers) throws StatusException;

    long getMapSyncTime(String server, int coTypeId, int currentViewId, String conditions, String mapLayers);

    /**
     * Returns nothing and declares no exception, so callers get no result back from this check.
     */
    void checkInstanceIsOKByFilter(String server, final int coTypeId, final int viewId,final CustomInstance savedInstance);
}
