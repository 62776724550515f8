/*
 * Wraps the items of a FolderZOverlay in a folder overlay whose clickable manager turns taps and
 * long presses into feature-level callbacks on onFeatureSelectListener. A tap on a cluster reports
 * its bounds, a tap on a donut toggles it open with at most one tracked as open, and a tap on an
 * overlay with an id reports that id. A selected Polyline or marker is shown by adding an editable
 * wrapper to the folder items. Drag ends and vertex picks on that wrapper are forwarded to the
 * same listener.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable

import com.lanberix.streamline.ui.fragments.geojsonview.overlay.ClusterOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.DonutOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.EditableMarkerWrapper
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.EditablePolylineWrapper
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.EditableWrapper
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.FolderZOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.ItemizedMarker
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.OnVertexSelectListener
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.snap.SnapToPointManager

import org.osmdroid.api.IGeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.OverlayWithIW
import org.osmdroid.views.overlay.Polyline

class SelectableFolderOverlay(val src: FolderZOverlay) : FolderOverlay() {
    /**
     * The one donut left open by a tap; opening another closes this one first.
     */
    private var openedDonutOverlay: DonutOverlay? = null
    /**
     * Editable wrapper currently in items for the shown selection, or null when nothing is shown.
     */
    private var editableOverlayWrapper: Overlay? = null
    /**
     * Read only when a wrapper is created, so a new value reaches the next selection, not the one
     * already shown.
     */
    var snapToPointManager: SnapToPointManager? = null
    var onFeatureSelectListener: OnFeatureSelectListener? = null
    /**
     * Views the inherited manager as the clickable type; reads yield null if the manager is ever
     * replaced by another type.
     */
    private var overlayManager: ClickableOverlayManager?
        get() = mOverlayManager as? ClickableOverlayManager
        set(value) {
            mOverlayManager = value
        }
    init {
        // The manager is set before the copy below because items is read through it, so the source
        // items land in the clickable manager.
        overlayManager = ClickableOverlayManager()
        overlayManager?.onOverlaySelectListener = getOnOverlaySelectListener()
        src.items.forEach { items.add(it) }
        // Bounds are taken from the source as they are, not recomputed from the copied items.
        mBounds = src.bounds
    }

    private fun closeOpenedDonutIfNeed(id: String) {
        // When no donut is open the test gives null, not true, so the call falls through to
        // closeOpenedDonut, which then returns at once; a donut stays open only if one of its
        // markers has this id.
        if (openedDonutOverlay?.markers?.any { it.id == id } != true) {
            closeOpenedDonut()
        }
    }

    fun closeOpenedDonut() {
        openedDonutOverlay ?: return
        openedDonutOverlay?.close()
        openedDonutOverlay = null
    }

    fun showSelection(featureId: String, mapView: MapView): Boolean {
        // An unknown id returns false before hiding, so the current selection stays.
        val overlay = overlayManager?.findOverlay(featureId, mapView) ?: return false
        hideSelection(mapView)
        return showSelection(overlay, mapView)
    }

    fun hideSelection(mapView: MapView): Boolean {
        // With nothing shown this removes null and gives false, so no redraw happens.
        var res = items.remove(editableOverlayWrapper)
        if (res) mapView.invalidate()
        editableOverlayWrapper = null
        return res
    }

    private fun showSelection(overlay: Overlay, mapView: MapView): Boolean {
        // When the overlay type has no wrapper, the return happens before the assignment and the
        // field keeps its value, which is null after the public path.
        editableOverlayWrapper = createEditableOverlay(overlay, mapView) ?: return false
        val res = items.add(editableOverlayWrapper)
        if (res) mapView.invalidate()
        return res
    }

    private fun createEditableOverlay(overlay: Overlay, mapView: MapView): Overlay? {
        // Polylines also get a vertex listener; both marker branches set only the drag listener
        // and the snap manager.
        return when (overlay) {
            is Polyline -> EditablePolylineWrapper(overlay, mapView).apply {
                onDragListener = createOnDragListener()
                onVertexSelectListener = createOnVertexSelectListener()
                snapToPointManager = this@SelectableFolderOverlay.snapToPointManager
            }

            is ItemizedMarker -> EditableMarkerWrapper(overlay, mapView).apply {
                onDragListener = createOnDragListener()
                snapToPointManager = this@SelectableFolderOverlay.snapToPointManager
            }

            is Marker -> EditableMarkerWrapper(overlay, mapView).apply {
                onDragListener = createOnDragListener()
                snapToPointManager = this@SelectableFolderOverlay.snapToPointManager
            }

            else -> return null
        }
    }

    private fun createOnVertexSelectListener(): OnVertexSelectListener =
        object : OnVertexSelectListener {
            override fun onSelect(latitude: Double, longitude: Double) {
                onFeatureSelectListener?.onLineVertexSelected(latitude, longitude)
            }
        }

    private fun createOnDragListener(): EditableWrapper.OnDragListener = object : EditableWrapper.OnDragListener {
        override fun onMarkerDragEnd() {
            // Reads the field at drag end, so it reports whichever wrapper is current, and does
            // nothing if that is not an EditableWrapper.
            val editableOverlayWrapper = editableOverlayWrapper as? EditableWrapper ?: return
            onFeatureSelectListener?.onUpdate(editableOverlayWrapper.id, editableOverlayWrapper.points)
        }
    }

    private fun getOnOverlaySelectListener(): OnOverlaySelectListener {
        return object : OnOverlaySelectListener {
            /**
             * With no feature listener set, selection is refused.
             */
            override val canSelectFeature: Boolean
                get() = onFeatureSelectListener?.canSelectFeature ?: false

            override fun onSelect(overlay: Overlay, point: IGeoPoint, mapView: MapView) {
                when (overlay) {
                    is ClusterOverlay -> {
                        // Reports the cluster's bounding box and then closes any open donut.
                        onFeatureSelectListener?.onClusterClick(
                            latNorth = overlay.bounds.latNorth,
                            latSouth = overlay.bounds.latSouth,
                            lonEast = overlay.bounds.lonEast,
                            lonWest = overlay.bounds.lonWest,
                        )
                        closeOpenedDonut()
                    }

                    is DonutOverlay -> {
                        // Toggle: an open donut is closed and untracked; a closed one first closes
                        // the previous donut, so only one stays open.
                        if (overlay.isOpen) {
                            overlay.close()
                            closeOpenedDonut()
                        } else {
                            closeOpenedDonut()
                            overlay.open()
                            openedDonutOverlay = overlay
                        }
                    }

                    is OverlayWithIW -> {
                        // Overlays without an id are ignored.
                        overlay.id?.also {
                            onFeatureSelectListener?.onSelect(
                                id = it,
                                latitude = point.latitude,
                                longitude = point.longitude,
                            )
                            // Keeps the open donut only when the selected id is one of its
                            // markers.
                            closeOpenedDonutIfNeed(overlay.id)
                        }
                    }

                    else -> Unit
                }
            }

            override fun onDeselect(mapView: MapView) {
                onFeatureSelectListener?.onDeselect()
                closeOpenedDonut()
            }

            override val isLongClickable: Boolean
                get() = onFeatureSelectListener?.isLongClickable ?: false

            override fun onLongPress(overlay: Overlay, point: IGeoPoint, mapView: MapView) {
                // Same donut toggle as a tap; clusters get no separate branch here.
                when (overlay) {
                    is DonutOverlay -> {
                        if (overlay.isOpen) {
                            overlay.close()
                            closeOpenedDonut()
                        } else {
                            closeOpenedDonut()
                            overlay.open()
                            openedDonutOverlay = overlay
                        }
                    }

                    is OverlayWithIW -> {
                        overlay.id?.also {
                            onFeatureSelectListener?.onLongPress(
                                id = it,
                                latitude = point.latitude,
                                longitude = point.longitude,
                            )
                            closeOpenedDonutIfNeed(overlay.id)
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    fun selectLinePoint(vertex: IGeoPoint, mapView: MapView): Boolean {
        // False when nothing is shown or when the shown wrapper is a marker, not a polyline.
        val polyline = editableOverlayWrapper as? EditablePolylineWrapper
        return polyline?.highlightVertex(vertex, mapView) ?: false
    }

    override fun onDetach(mapView: MapView?) {
        super.onDetach(mapView)
        // Dropping the listener after detach turns later callbacks into no-ops through the
        // null-safe calls.
        onFeatureSelectListener = null
    }
}
