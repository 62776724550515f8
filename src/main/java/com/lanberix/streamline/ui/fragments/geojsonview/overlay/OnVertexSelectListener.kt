/*
 * Callback that receives the latitude and longitude of a selected vertex.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

fun interface OnVertexSelectListener {
  fun onSelect(latitude: Double, longitude: Double)
}
