/*
 * Contract for turning a KML document into map overlays paired with z-indices. One form builds a
 * single feature, and the other builds the whole document, optionally clustered; release() is also
 * declared.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import org.osmdroid.bonuspack.kml.KmlDocument
import org.osmdroid.bonuspack.kml.KmlFeature

interface OverlayCreator {

	val pointsZLevel: Int

	val itemizedItemsLimit: Int

	suspend fun buildOverlay(kmlDocument: KmlDocument, feature: KmlFeature): ZOverlay

	suspend fun buildOverlay(
		kmlDocument: KmlDocument,
		clustered: Boolean
	): List<ZOverlay>

	fun release()
}
