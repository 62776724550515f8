/*
 * A StaticCluster that exposes its item list and can find and remove a marker by id, so markers
 * can be dropped from clusters that are already built.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import org.osmdroid.bonuspack.clustering.StaticCluster
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

internal class MutableCluster : StaticCluster {

  /**
   * Create new static cluster object
   */
  constructor(center: GeoPoint): super(center)

  /**
   * Copies the center, then each item in order, then the cluster's marker.
   */
  constructor(cluster: StaticCluster): this(cluster.position) {
    for (i in 0..<cluster.size){
      add(cluster.getItem(i))
    }
    marker = cluster.marker
  }

  /**
   * Returns the inherited item list itself, so callers see later removals.
   */
  fun getItems(): List<Marker>{
    return mItems
  }

  /**
   * Linear scan that returns the first index whose marker id matches, or -1 when none does.
   */
  fun indexOf(id: String): Int {
    for (index in 0..<mItems.size) {
      if (mItems[index].id == id) {
        return index
      }
    }
    return -1
  }

  val isEmpty: Boolean
    get() = mItems.isEmpty()

  fun removeItem(index: Int){
    mItems.removeAt(index)
  }
}
