package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.graphics.drawable.Drawable
import android.view.MotionEvent

import com.lanberix.streamline.data.record.repository.GeoPoint as DomainGeoPoint
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.snap.SnapToPointManager

import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.OverlayItem

/**
 * A map overlay that wraps a [Marker] or [ItemizedMarker] to provide draggable and editable marker capabilities.
 *
 * This class acts as a bridge between the original marker and an editable version, handling drag events
 * and coordinate updates. It encapsulates the logic for replicating the source marker, managing its
 * draggable state, and propagating changes.
 *
 * @property src The original [Marker] or [ItemizedMarker] being wrapped
 */
class EditableMarkerWrapper(
    private val src: Marker,
    private val mapView: MapView,
) : FolderOverlay(), Marker.OnMarkerDragListener, EditableWrapper {

    /**
     * Listener for drag events on this editable wrapper
     */
    var onDragListener: EditableWrapper.OnDragListener? = null

    /**
     * When this is null, dragging moves the marker freely and no snapping is applied.
     */
    var snapToPointManager: SnapToPointManager? = null

    /**
     * An ItemizedMarker without an item produces no marker, and the folder stays empty. The
     * highlight is added first so it is drawn beneath the marker.
     */
    init {
        // Extract the core positioning logic
        val marker =
            if (src is ItemizedMarker) {
                wrapOverlayItem(src.item)
            } else {
                wrapMarker()
            }

        // Guard against null marker (shouldn't happen in normal usage)
        if (marker != null) {
            // Add the highlight background behind the marker
            add(MarkerHighlightFactory.create(marker))

            // Add the marker on top
            add(marker)
        }
    }

    /**
     * Creates a new marker belonging to [mapView] with properties copied from [src].
     *
     * @return A new [Marker] instance with copied properties
     */
    private fun wrapMarker(): Marker = createDraggableMarker(src.id, src.position, src.icon)

    /**
     * Creates a new marker from an [OverlayItem], copying properties from [src].
     * Returns null if the OverlayItem is null.
     *
     * @param item The [OverlayItem] to wrap
     * @return A new [Marker] instance with copied properties, or null if item is null
     */
    private fun wrapOverlayItem(item: OverlayItem?): Marker? =
        item?.let {
            // The item's uid becomes the marker id, so snapping can exclude this feature by id.
            createDraggableMarker(it.uid, it.point, it.drawable)
        }

    /**
     * Creates a draggable marker from copied properties.
     *
     * @param id The unique identifier for the marker
     * @param point The geographical position for the marker
     * @param icon The visual representation (drawable)
     * @return A configured [Marker] that is draggable if [src] is
     */
    private fun createDraggableMarker(id: String?, point: IGeoPoint, icon: Drawable?): Marker {
        // Use custom marker that immediately claims long-press events
        val marker = ImmediatelyDraggableMarker(mapView)
        marker.apply {
            this.id = id
            // A fresh GeoPoint stops drag updates on the copy from changing the source's point
            // object directly.
            this.position = GeoPoint(point)
            isDraggable = src.isDraggable
            isHighlighted = true
            this.icon = icon
            // Drag callbacks go to this wrapper, which mirrors positions back to the source.
            setOnMarkerDragListener(this@EditableMarkerWrapper)
        }
        return marker
    }

    /**
     * Called each time the marker position is changed.
     */
    override fun onMarkerDrag(marker: Marker?) {
        // Try to snap to existing geometry points if manager is available
        marker?.let { m ->
            snapToPointManager?.let { manager ->
                val geoPoint = m.position
                // Exclude this marker from snap targets (it's being dragged)
                manager.snapPoint(geoPoint, excludeId = m.id)
                // Don't snap during drag - just provide visual feedback
                // Actual snapping happens in onMarkerDragEnd
            }
        }

        // The source follows the marker on every move, not only on release, so it always shows the
        // unsnapped drag position.
        updateSrcCoordinates(marker)
    }

    /**
     * Updates the source marker's coordinates.
     *
     * @param marker The marker being moved
     */
    private fun updateSrcCoordinates(marker: Marker?) {
        if (marker == null) return

        (src as? ItemizedMarker)?.let { itemizedSrc ->
            updateOverlayItemPosition(itemizedSrc, marker.position)
        } ?: run { src.position = marker.position }
    }

    override fun onMarkerDragEnd(marker: Marker?) {
        // Apply snap-to-point on drag end if manager is available
        marker?.let { m ->
            snapToPointManager?.let { manager ->
                val geoPoint = m.position
                // Snapping is computed again from the final position. Only a snapped result moves
                // the marker, and the indicator is hidden either way.
                val result = manager.snapPoint(geoPoint, excludeId = m.id)
                if (result.isSnapped) {
                    m.position = result.snappedPoint
                }
                manager.hideSnapIndicator()
            }
        }

        // This runs after the snap so the source receives the snapped position. The listener is
        // notified only after the source is updated.
        updateSrcCoordinates(marker)
        onDragListener?.onMarkerDragEnd()
    }

    /**
     * Nothing is needed at drag start; all work happens during the drag and at its end.
     */
    override fun onMarkerDragStart(marker: Marker?) {
    }

    /**
     * Updates the position of the item of an [ItemizedMarker] inside its parent overlay.
     * Creates an updated OverlayItem to properly persist the position change.
     *
     * @param itemized The [ItemizedMarker] whose item is moved
     * @param newGeoPoint The new geographic coordinates for the item
     */
    private fun updateOverlayItemPosition(itemized: ItemizedMarker, newGeoPoint: GeoPoint) {
        val folder = itemized.parent
        val overlayItem = itemized.item

        // Safety check - ensure we have items to work with
        if (folder.size() == 0) return

        // Need to recreate the overlay item for proper persistence
        (0 until folder.size()).firstOrNull { i ->
            folder.getItem(i)?.uid == overlayItem.uid
        }?.let { itemIndex ->
            folder.getItem(itemIndex)?.let { existingItem ->
                // Create new overlay item with updated position - use the existing UID
                DraggableOverlayItem(
                    existingItem.uid,
                    existingItem.title,
                    existingItem.snippet,
                    newGeoPoint,
                    existingItem.isDraggable(),
                ).apply {
                    // Copy the marker icon from the original
                    setMarker(existingItem.drawable)
                    // The hotspot is always set to CENTER, whatever the replaced item used.
                    setMarkerHotspot(OverlayItem.HotspotPlace.CENTER)
                }.also { newItem ->
                    // Replace the old item with the new one in the folder
                    folder.removeItem(itemIndex)
                    // The new item is inserted at the same index so it keeps its order in the
                    // folder.
                    folder.addItem(itemIndex, newItem)

                    // Update our wrapper reference to the new item
                    itemized.item = newItem

                    // Invalidate the map view to reflect changes
                    mapView.postInvalidate()
                }
            }
        }
    }

    /**
     * The listener is released on detach so the overlay no longer holds a reference to it.
     */
    override fun onDetach(mapView: MapView) {
        super.onDetach(mapView)
        onDragListener = null
    }

    override val id: String
        get() = src.id

    /**
     * For itemized sources the position lives in the item, which is replaced on each move. The
     * result is always a single-point list.
     */
    override val points: List<DomainGeoPoint>
        get() =
            (src as? ItemizedMarker)?.item?.point?.toDomain()
                ?: src.position.toDomain()

    /**
     * Taps go to the first draggable marker child, skipping the highlight. Returns false if there
     * is none.
     */
    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean =
        items.firstNotNullOfOrNull { item ->
            item as? ImmediatelyDraggableMarker
        }?.onSingleTapConfirmed(e, mapView) ?: false

    private fun IGeoPoint.toDomain(): List<DomainGeoPoint> = listOf(DomainGeoPoint(latitude, longitude))
}
