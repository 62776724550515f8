/*
 * Groups markers by screen radius and draws each cluster as a pie chart, with one slice per member
 * color sized by its share. Each add recomputes the overall bounds. clusterer wraps every cluster
 * in MutableCluster, which the clusters getter relies on for lookup and for removal by id.
 * buildClusterOverlay turns one matching cluster back into an overlay, and onDetach detaches and
 * clears all items and cluster markers.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.collection.SparseArrayCompat
import com.lanberix.streamline.utils.ViewUtils
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer
import org.osmdroid.bonuspack.clustering.StaticCluster
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import kotlin.math.max
import kotlin.math.min

internal class PieMarkerClusterer(private val context: Context) : RadiusMarkerClusterer(context) {

	@ColorInt
	var color: Int = 0

	/**
	 * Recomputes the bounds over all items, so each add scans the whole list.
	 */
	override fun add(marker: Marker) {
		super.add(marker)
		recalculateBounds()
	}

	/**
	 * Each bound starts at the opposite extreme (the Web Mercator latitude limit and ±180), so the
	 * first marker's bounds replace it.
	 */
	private fun recalculateBounds(){
		var minLatitude = 85.05112877980658
		var minLongitude = 180.0
		var maxLatitude = -85.05112877980658
		var maxLongitude = -180.0

		for (marker in mItems){
			val bounds = marker.bounds
			minLatitude = min(minLatitude, bounds.latSouth)
			minLongitude = min(minLongitude, bounds.lonWest)
			maxLatitude = max(maxLatitude, bounds.latNorth)
			maxLongitude = max(maxLongitude, bounds.lonEast)
		}

		// BoundingBox takes its arguments as north, east, south, west.
		mBounds = BoundingBox(maxLatitude, maxLongitude, minLatitude, minLongitude)
	}

	/**
	 * The base class keeps this list in mClusters, and the clusters getter casts each entry back
	 * to MutableCluster.
	 */
	override fun clusterer(mapView: MapView): ArrayList<StaticCluster> {
		val clusters = super.clusterer(mapView)
		return clusters.mapTo(ArrayList()) { MutableCluster(it) }
	}

	override fun buildClusterMarker(cluster: StaticCluster, mapView: MapView): Marker {

		val colorMap = SparseArrayCompat<Float>()
		var totalMarkerCount = 0

		(0..<cluster.size).forEach { index ->
			val item = cluster.getItem(index)
			// A DonutOverlay adds several colors and a ColorMarker adds one. Any other marker adds
			// its icon color, or blue when it has no icon. The count therefore tallies colors, not
			// items: a three-color donut plus two plain markers gives 5.
			val itemColors = when (item) {
				is DonutOverlay -> item.getDonutColors()
				is ColorMarker -> listOf(item.iconColor)
				else -> {
					val marker  = item as? Marker
					val iconColor = marker?.icon?.let{ icon -> with(DrawableUtils) { icon.getColor() } } ?: Color.BLUE
					listOf(iconColor)
				}
			}
			totalMarkerCount += itemColors.size
			itemColors.forEach { color ->
				colorMap.updateColorWeight(color)
			}
		}

		// Reached when the cluster has no items or every item gives an empty color list.
		if (totalMarkerCount == 0){
			return createEmptyMarker(cluster, mapView)
		}

		// Turn marker counts per color into pie slice angles
		(0..<colorMap.size()).forEach { index ->
			val color = colorMap.keyAt(index)
			val itemCount = colorMap.valueAt(index)
			// Weights are Float, so this is float division: 2 red out of 5 gives 2/5*360 = 144
			// degrees.
			val adjustedItemCount = (itemCount/totalMarkerCount)*360f
			// Overwrites an existing key, so the size and key order stay stable during the loop.
			colorMap.put(color, adjustedItemCount)
		}

		val marker = Marker(mapView)
		marker.position = cluster.position
		marker.infoWindow = null
		marker.setAnchor(mAnchorU, mAnchorV)
		marker.icon = ViewUtils.MultiColorPieDrawableBuilder(context)
			.setText(totalMarkerCount.toString())
			.withColors(colorMap)
			.build()

		return marker
	}

	/**
	 * Adds one to the color's weight, starting from 0 for a new color.
	 */
	private fun SparseArrayCompat<Float>.updateColorWeight(color: Int){
		val currentWeight = this.get(color) ?: 0f
		this.put(color, currentWeight + 1)
	}

	private fun createEmptyMarker(cluster: StaticCluster, mapView: MapView): Marker {
		val marker = Marker(mapView)
		marker.position = cluster.position
		marker.infoWindow = null
		marker.setAnchor(mAnchorU, mAnchorV)
		marker.icon = ViewUtils.MultiColorPieDrawableBuilder(context)
			.setText("0")
			.withColors(SparseArrayCompat())
			.build()

		return marker
	}

	/**
	 * Returns null when no cluster matches. A single-item cluster yields that marker itself;
	 * larger clusters are copied into a new ClusterOverlay.
	 */
	fun buildClusterOverlay(searchPredicate: (StaticCluster) -> Boolean): Overlay? {
		val cluster = clusters.firstOrNull(searchPredicate)

		return cluster?.run {
			if (size == 1) {
				getItem(0)
			} else {
				val clusterItems = getItems()
				ClusterOverlay().apply {
					clusterItems.forEach { add(it) }
				}
			}
		}
	}

	val isEmpty: Boolean
		get() = items.isEmpty()

	/**
	 * Removes the marker from the item list first, then from any cluster holding it. A cluster
	 * left empty is dropped from mClusters.
	 */
	fun removeItem(id: String){
		val allItems = items
		val itemIndex = allItems.indexOfFirst { it.id == id }

		if (itemIndex >= 0){
			allItems.removeAt(itemIndex)
		}

		// clusters is a new list built by map, so removing from mClusters inside this loop does
		// not change what is iterated.
		clusters.forEach { cluster ->
			val index = cluster.indexOf(id)
			if(index >= 0){
				cluster.removeItem(index)
				if(cluster.isEmpty){
					mClusters.remove(cluster)
				}
			}
		}
	}

	/**
	 * Throws ClassCastException if any entry is not a MutableCluster.
	 */
	private val clusters: List<MutableCluster>
		get() = mClusters.map{ it as MutableCluster }

	/**
	 * After this the clusterer holds no items or clusters, and each removed marker is detached
	 * first.
	 */
	override fun onDetach(mapView: MapView?) {
		super.onDetach(mapView)
		mItems.forEach {
			it.onDetach(mapView)
		}
		mItems.clear()

		mClusters.forEach {
			it.marker.onDetach(mapView)
		}
		mClusters.clear()
	}
}
