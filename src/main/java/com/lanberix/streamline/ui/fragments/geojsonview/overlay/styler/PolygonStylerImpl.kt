/*
 * Styles a polygon overlay from the placemark's stroke, stroke-width, stroke-opacity, fill and
 * fill-opacity properties. apply stores both arguments in fields that the private helpers read, so
 * the stroke and fill steps can run only after apply has set them.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler

import androidx.core.graphics.ColorUtils
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils.fastToFloatOrNull
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils.getProperty
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils.parseAlpha
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils.parseColor
import org.osmdroid.bonuspack.kml.KmlPlacemark
import org.osmdroid.views.overlay.Polygon

internal class PolygonStylerImpl : PolygonStyler {

    private lateinit var polygon: Polygon

    private lateinit var kmlPlacemark: KmlPlacemark

    override fun apply(polygon: Polygon, kmlPlacemark: KmlPlacemark) {
        this.polygon = polygon
        this.kmlPlacemark = kmlPlacemark
        applyStroke()
        applyFillColor()
    }

    private fun applyStroke() {
        val strokeWidth = getStrokeWidth()
        // A missing or unparseable width counts as 0, so the outline color is set to fully
        // transparent and the stroke properties are not read.
        if (strokeWidth <= 0) {
            polygon.outlinePaint.color = 0
        } else {
            applyStrokeColor()
            polygon.outlinePaint.strokeWidth = strokeWidth
        }
    }

    private fun getStrokeWidth(): Float {
        val strokeWidth = kmlPlacemark.getProperty("stroke-width")
        return strokeWidth?.fastToFloatOrNull() ?: 0F
    }

    private fun applyStrokeColor() {
        val colorHex = kmlPlacemark.getProperty("stroke")
        val colorInt = colorHex.parseColor()
        val alphaString = kmlPlacemark.getProperty("stroke-opacity")
        // Opacity is scaled to 0..255 and then clamped. For example, "0.5" gives 128, "1.5" gives
        // 383, which is clamped to 255, and a missing value stays opaque at 255.
        val alpha = alphaString.parseAlpha().coerceIn(0, 255)
        polygon.outlinePaint.color = ColorUtils.setAlphaComponent(colorInt, alpha)
    }

    private fun applyFillColor() {
        val colorHex = kmlPlacemark.getProperty("fill")
        val colorInt = colorHex.parseColor()
        val alphaString = kmlPlacemark.getProperty("fill-opacity")
        val alpha = alphaString.parseAlpha().coerceIn(0, 255)
        polygon.fillPaint.color = ColorUtils.setAlphaComponent(colorInt, alpha)
    }
}
