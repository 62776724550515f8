package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent

import com.lanberix.streamline.data.record.repository.GeoPoint as DomainGeoPoint
import com.lanberix.streamline.data.record.repository.GeoPointsHelper
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.snap.SnapToPointManager

import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * A map overlay that wraps a [Polyline] to make its geometry editable: it shows a copy of the line
 * with a handle on every vertex and an intermediate handle in the middle of every segment.
 *
 * A tap on a handle reports its coordinates to [onVertexSelectListener]. When the source line is
 * draggable, a vertex handle moves its vertex and an intermediate handle inserts a new vertex; the
 * source line follows and [onDragListener] is told when the drag ends.
 *
 * @property src The original [Polyline] being wrapped
 */
class EditablePolylineWrapper(
    private val src: Polyline,
    private val mapView: MapView,
) : FolderOverlay(), Marker.OnMarkerDragListener, EditableWrapper {

    var onDragListener: EditableWrapper.OnDragListener? = null

    var onVertexSelectListener: OnVertexSelectListener? = null

    /**
     * When this is null, vertices move freely and no snapping is applied.
     */
    var snapToPointManager: SnapToPointManager? = null

    private val isDraggable: Boolean = (src as? DraggableOverlay)?.isDraggable() ?: false

    private val density = mapView.context.resources.displayMetrics.density

    private val line: Polyline = Polyline(mapView).apply {
        id = src.id
        infoWindow = null
        outlinePaint.set(src.outlinePaint)
        setPoints(src.actualPoints.map { GeoPoint(it) })
    }

    private val vertexHandles = mutableListOf<ImmediatelyDraggableMarker>()
    private val intermediateHandles = mutableListOf<ImmediatelyDraggableMarker>()
    private var highlightedHandle: ImmediatelyDraggableMarker? = null

    init {
        // The line is added first so the handles are drawn on top of it.
        add(line)
        rebuildHandles()
    }

    override val id: String
        get() = src.id

    override val points: List<DomainGeoPoint>
        get() = line.actualPoints.map { DomainGeoPoint(it.latitude, it.longitude) }

    /**
     * Marks the handle at [vertex] (a vertex or a segment middle) as the highlighted one.
     * Returns false when no handle lies at that point.
     */
    fun highlightVertex(vertex: IGeoPoint, mapView: MapView): Boolean {
        val handle = (vertexHandles + intermediateHandles).firstOrNull {
            GeoPointsHelper.equals(it.position.latitude, it.position.longitude, vertex.latitude, vertex.longitude)
        } ?: return false
        setHighlightedHandle(handle)
        mapView.invalidate()
        return true
    }

    private fun setHighlightedHandle(handle: ImmediatelyDraggableMarker?) {
        highlightedHandle?.let { it.icon = handleIcon(it in intermediateHandles, false) }
        highlightedHandle = handle
        handle?.let { it.icon = handleIcon(it in intermediateHandles, true) }
    }

    private fun rebuildHandles() {
        (vertexHandles + intermediateHandles).forEach { remove(it) }
        vertexHandles.clear()
        intermediateHandles.clear()
        highlightedHandle = null

        val linePoints = line.actualPoints
        for (i in 0 until linePoints.size - 1) {
            val start = linePoints[i]
            val end = linePoints[i + 1]
            val middle = GeoPoint((start.latitude + end.latitude) / 2, (start.longitude + end.longitude) / 2)
            intermediateHandles.add(createHandle(middle, true))
        }
        linePoints.forEach { vertexHandles.add(createHandle(it, false)) }
        // Vertex handles go on top of the intermediate ones.
        intermediateHandles.forEach { add(it) }
        vertexHandles.forEach { add(it) }
    }

    private fun createHandle(point: GeoPoint, intermediate: Boolean): ImmediatelyDraggableMarker =
        ImmediatelyDraggableMarker(mapView).apply {
            id = src.id
            position = GeoPoint(point)
            isDraggable = this@EditablePolylineWrapper.isDraggable
            // Only a highlighted ImmediatelyDraggableMarker reacts to touches.
            isHighlighted = this@EditablePolylineWrapper.isDraggable
            icon = handleIcon(intermediate, false)
            setOnMarkerDragListener(this@EditablePolylineWrapper)
        }

    private fun handleIcon(intermediate: Boolean, highlighted: Boolean): Drawable {
        val size = ((if (intermediate) 12 else 16) * density).toInt()
        val blue = Color.rgb(42, 135, 251)
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (highlighted) blue else if (intermediate) Color.argb(160, 255, 255, 255) else Color.WHITE)
            setStroke(density.toInt().coerceAtLeast(1), blue)
            setSize(size, size)
        }
    }

    override fun onMarkerDragStart(marker: Marker?) {
        val handle = marker as? ImmediatelyDraggableMarker ?: return
        // Dragging an intermediate handle inserts a new vertex after the segment start, which the
        // handle then moves.
        val index = intermediateHandles.indexOf(handle)
        if (index >= 0) {
            val newPoints = ArrayList(line.actualPoints)
            newPoints.add(index + 1, GeoPoint(handle.position))
            intermediateHandles.removeAt(index)
            vertexHandles.add(index + 1, handle)
            handle.icon = handleIcon(false, false)
            line.setPoints(newPoints)
        }
    }

    override fun onMarkerDrag(marker: Marker?) {
        val handle = marker as? ImmediatelyDraggableMarker ?: return
        // Visual feedback only; the vertex of this line is excluded from the snap targets.
        snapToPointManager?.snapPoint(handle.position, excludeParentId = src.id)
        moveVertex(handle)
    }

    override fun onMarkerDragEnd(marker: Marker?) {
        val handle = marker as? ImmediatelyDraggableMarker ?: return
        snapToPointManager?.let { manager ->
            val result = manager.snapPoint(handle.position, excludeParentId = src.id)
            if (result.isSnapped) handle.position = result.snappedPoint
            manager.hideSnapIndicator()
        }
        moveVertex(handle)
        // Middles of the changed segments move with the vertex, so the handles are rebuilt.
        rebuildHandles()
        mapView.postInvalidate()
        onDragListener?.onMarkerDragEnd()
    }

    /**
     * The copy and the source line both take the handle's position.
     */
    private fun moveVertex(handle: ImmediatelyDraggableMarker) {
        val index = vertexHandles.indexOf(handle)
        if (index < 0) return
        val newPoints = ArrayList(line.actualPoints)
        if (index >= newPoints.size) return
        newPoints[index] = GeoPoint(handle.position)
        line.setPoints(newPoints)
        src.setPoints(newPoints.map { GeoPoint(it) })
        mapView.postInvalidate()
    }

    /**
     * A tap on a handle selects that vertex (or segment middle); taps elsewhere are not consumed.
     */
    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        val handle = (vertexHandles.asReversed() + intermediateHandles.asReversed())
            .firstOrNull { it.onSingleTapConfirmed(e, mapView) } ?: return false
        onVertexSelectListener?.onSelect(handle.position.latitude, handle.position.longitude)
        return true
    }

    override fun onDetach(mapView: MapView) {
        super.onDetach(mapView)
        onDragListener = null
        onVertexSelectListener = null
    }
}
