/*
 * Defines the closed set of one-off commands the view model sends to the map view. Three zoom
 * requests also carry optional min and max zoom through ZoomRange, two members carry no payload,
 * and one carries context menu items. Because the class is sealed, a `when` over it can be
 * exhaustive.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.ContextMenuItem

/**
 * Immutable event emitted to the view layer.
 */
sealed class GeoJsonViewEvent {

    /**
     * Every field is nullable, so a consumer must handle a missing centre or zoom as well as
     * missing limits.
     */
    data class ZoomTo(
        val latitude: Double?,
        val longitude: Double?,
        val zoom: Double?,
        override val minZoom: Double?,
        override val maxZoom: Double?
    ) : GeoJsonViewEvent(), ZoomRange

    /**
     * The four edges are required, unlike ZoomTo, and only the zoom limits stay optional.
     */
    data class ZoomToBounds(
        val latNorth: Double,
        val latSouth: Double,
        val lonEast: Double,
        val lonWest: Double,
        override val minZoom: Double?,
        override val maxZoom: Double?
    ) : GeoJsonViewEvent(), ZoomRange

    /**
     * Both limits default to null, so this can be built with no arguments.
     */
    data class ZoomToGeoJsonBounds(
        override val minZoom: Double? = null,
        override val maxZoom: Double? = null
    ) : GeoJsonViewEvent(), ZoomRange

    /**
     * A singleton, since it holds no data.
     */
    object FreezeMapView : GeoJsonViewEvent()

    object ForceSync : GeoJsonViewEvent()

    /**
     * The items list is passed as given and may be empty.
     */
    data class ShowFeatureContextMenu(
        val items: List<ContextMenuItem>
    ) : GeoJsonViewEvent()

}
