/*
 * Styles a polyline overlay's outline from the placemark's stroke, stroke-opacity and stroke-width
 * properties. The arguments are kept in fields that the two helpers read after apply sets them.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler

import androidx.core.graphics.ColorUtils
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils.fastToFloatOrNull
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils.getProperty
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils.parseAlpha
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils.parseColor
import org.osmdroid.bonuspack.kml.KmlPlacemark
import org.osmdroid.views.overlay.Polyline

internal class PolylineStylerImpl : PolylineStyler {

    private lateinit var polyline: Polyline

    private lateinit var kmlPlacemark: KmlPlacemark

    override fun apply(polyline: Polyline, kmlPlacemark: KmlPlacemark) {
        this.polyline = polyline
        this.kmlPlacemark = kmlPlacemark
        // Color is applied whatever the width is, unlike the polygon styler, which clears the
        // outline when the width is zero or missing.
        applyStrokeColor()
        applyStrokeWidth()
    }

    private fun applyStrokeColor() {
        val colorHex = kmlPlacemark.getProperty("stroke")
        val colorInt = colorHex.parseColor()
        val alphaString = kmlPlacemark.getProperty("stroke-opacity")
        val alpha = alphaString.parseAlpha().coerceIn(0, 255)
        polyline.outlinePaint.color = ColorUtils.setAlphaComponent(colorInt, alpha)
    }

    private fun applyStrokeWidth() {
        val strokeWidthString = kmlPlacemark.getProperty("stroke-width")
        // A missing or unparseable width falls back to 1, while an explicit value, including 0, is
        // passed through unchanged.
        polyline.outlinePaint.strokeWidth = strokeWidthString?.fastToFloatOrNull() ?: 1F
    }
}
