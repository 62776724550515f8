package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import com.lanberix.streamline.ui.fragments.geojsonview.overlay.DrawableUtils.getColor

import org.osmdroid.views.overlay.Marker

/**
 * A collection of static methods to help manage the production of highlighters
 */
object MarkerHighlightFactory {

    private const val DefaultColor = 0x7000FF00
    private const val DefaultRadius = 50
    private const val DefaultAlpha = 0.2f

    /**
     * Attempt to infer the highlighter dimensions and color from the marker drawable and produce
     * an overlay that can be added to the map.
     */
    fun create(marker: Marker): MarkerHighlightOverlay {
        // The smart cast selects the ItemizedMarker overload, so this does not recurse.
        if (marker is ItemizedMarker) {
            return create(marker)
        }
        val icon = marker.icon
        // Radius is the icon's intrinsic height in pixels, or 50 when there is no icon.
        val radius = icon?.intrinsicHeight ?: DefaultRadius
        val color = icon?.getColor() ?: DefaultColor
        return MarkerHighlightOverlay(marker, radius, adjustAlpha(color))
    }

    fun create(itemizedMarker: ItemizedMarker): MarkerHighlightOverlay {
        val radius = itemizedMarker.item.height
        val color = itemizedMarker.item.drawable?.getColor() ?: DefaultColor
        return MarkerHighlightOverlay(itemizedMarker, radius, adjustAlpha(color))
    }

    /**
     * Replace the opacity of the specified color with the default alpha,
     * and return the updated color
     */
    private fun adjustAlpha(color: Int): Int {
        // Alpha becomes 255 * 0.2 = 51 (0x33) and the RGB is kept. Example: 0x7000FF00 becomes
        // 0x3300FF00.
        return ((255 * DefaultAlpha).toInt() shl 24) or (color and 0x00ffffff)
    }
}
