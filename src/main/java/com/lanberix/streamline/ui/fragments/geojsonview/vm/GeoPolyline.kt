/*
 * A polyline: an id string and its ordered list of geographic points.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.data.record.repository.GeoPoint

open class GeoPolyline(val id: String, val points: List<GeoPoint>)
