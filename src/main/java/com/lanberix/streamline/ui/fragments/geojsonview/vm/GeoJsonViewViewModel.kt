/*
 * Declares the contract between the GeoJSON map screen and its view model, leaving every behaviour
 * to a subclass. load takes the screen's arguments. The observe methods register callbacks tied to
 * a LifecycleOwner, and the abstract properties give synchronous reads of much of the same state.
 * Map gestures, drawing toggles, context menu choices and popup form results come back in through
 * the event methods. Localisation and navigation services are passed straight to MvvmViewModel.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import androidx.lifecycle.LifecycleOwner
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.data.record.repository.GeoPoint
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.base.MvvmViewModel
import com.lanberix.streamline.ui.fragments.geojsonview.logic.Legend

abstract class GeoJsonViewViewModel(
    l10n: L10NProvider,
    navigationManager: NavigationManager
) : MvvmViewModel(l10n, navigationManager) {

    abstract fun load(viewArgs: ViewArgs)
    /**
     * Each observe method delivers one kind of value to a callback bound to the owner's lifecycle.
     * Many of them carry a plain Boolean, so only the method name tells one flag from another.
     */
    abstract fun observeGeoJson(owner: LifecycleOwner, onChanged: (GeoJson) -> Unit)
    /**
     * Despite the name, this delivers GeoJsonViewEvent commands rather than a state object.
     */
    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (GeoJsonViewEvent) -> Unit)
    abstract fun observeDrawingButtons(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    abstract fun observeSnappingButtonVisible(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    abstract fun observeSnapToPointsEnabled(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    abstract fun observeZoomState(owner: LifecycleOwner, onChanged: (ZoomState) -> Unit)
    abstract fun observeTrashState(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    abstract fun observeLineDrawing(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    abstract fun observePointDrawing(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    abstract fun observePopupForm(owner: LifecycleOwner, onChanged: (PopupFormState) -> Unit)
    abstract fun observeContextMenuState(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    abstract fun observeLegend(owner: LifecycleOwner, onChanged: (Legend) -> Unit)
    abstract fun observePolylineMockup(owner: LifecycleOwner, onChanged: (GeoPolyline) -> Unit)
    abstract fun observeHighlightedFeature(owner: LifecycleOwner, onChanged: (HighlightedFeature) -> Unit)
    abstract fun observeProgressShadow(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)

    /**
     * These mirror several observed streams, such as zoomState with observeZoomState.
     * isZoomButtonsVisible has no matching observe method here.
     */
    abstract val zoomState: ZoomState
    abstract val isZoomButtonsVisible: Boolean
    abstract val isDrawingButtonsVisible: Boolean
    abstract val isPointDrawing: Boolean
    abstract val isLineDrawing: Boolean
    abstract val geoJsonData: GeoJson
    abstract val isTrashEnabled: Boolean
    abstract val canShowContextMenu: Boolean
    abstract val canSelectFeature: Boolean
    abstract val popupFormState: PopupFormState
    abstract val isProgressShadowShowing: Boolean

    abstract fun zoomToLocation()
    /**
     * The edges come in the same north, south, east, west order as the fields of the ZoomToBounds
     * event.
     */
    abstract fun zoomToBounds(latNorth: Double, latSouth: Double, lonEast: Double, lonWest: Double)
    abstract fun onUpdate(id: String, points: List<GeoPoint>)
    abstract fun deleteSelectedFeature()
    /**
     * Selection and long press both pass the feature id along with the touched coordinates.
     */
    abstract fun onFeatureSelected(featureId: String, latitude: Double, longitude: Double)
    abstract fun onFeatureDeselected()
    abstract fun contextMenuForSelectedFeature()
    abstract fun selectContextMenuItem(id: Int)
    abstract fun onFeatureLongPress(featureId: String, latitude: Double, longitude: Double)
    abstract fun onLineVertexSelected(latitude: Double, longitude: Double)
    abstract fun toggleSnapping(enabled: Boolean)
    abstract fun onGeoJsonAdded()
    abstract fun onMapZoom(zoomLevel: Double)
    /**
     * Takes Int x and y rather than the Double latitude and longitude used by the other map
     * callbacks.
     */
    abstract fun onMapScroll(x: Int, y: Int)
    /**
     * Receives only the resulting zoom level, not the bounds that were applied.
     */
    abstract fun onZoomToBounds(zoomLevel: Double)
    abstract fun togglePoint(enabled: Boolean)
    abstract fun toggleLine(enabled: Boolean)
    abstract fun onMapTapped(latitude: Double, longitude: Double)
    abstract fun toggleLegendItem(legendId: String, isChecked: Boolean)
    /**
     * Paired with hideProgressShadow. Both are reflected through observeProgressShadow and
     * isProgressShadowShowing.
     */
    abstract fun showProgressShadow()
    abstract fun hideProgressShadow()
    /**
     * Receives an Int ordinal instead of a PopupFormState, so each implementation must map it to a
     * state itself.
     */
    abstract fun onPopupFormStateChanged(stateOrdinal: Int)
    abstract fun closePopupForm()
    abstract fun onPopupFormCustomActionExecuted(result: CustomActionExecutionResult)

}
