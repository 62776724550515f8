/*
 * Combines a marker icon and a text label into one bitmap drawable, and caches the result by the
 * pair of keys the caller supplies. create centers both drawables in a shared box. It then shifts
 * the label by the text anchor and by the dp offset read from the placemark or its parent
 * properties. The bitmap is sized so the icon stays at its center. Each create call stores its
 * arguments in fields that the private property helpers read, so those helpers only work inside
 * create. release recycles every cached bitmap and empties the cache.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.google.gson.JsonObject
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils
import com.lanberix.streamline.ui.utils.DensityConverter

import org.osmdroid.bonuspack.kml.KmlPlacemark

class MarkerCombineFactory {

    /**
     * Cache of combined drawables keyed by "iconKey_labelKey".
     */
    val drawables = mutableMapOf<String, BitmapDrawable>()
    private lateinit var context: Context
    private lateinit var kmlPlacemark: KmlPlacemark
    private var parentProperties: JsonObject? = null

    /**
     * Only the two keys decide a cache hit, so once a key is cached, the anchor and offset
     * properties of later placemarks have no effect. On a miss, both drawables must be non-null or
     * the !! throws.
     */
    fun create(context: Context, kmlPlacemark: KmlPlacemark, parentProperties: JsonObject?, iconPair: Pair<String, Drawable?>, labelPair: Pair<String, Drawable?>): Drawable {
        this.context = context
        this.kmlPlacemark = kmlPlacemark
        this.parentProperties = parentProperties
        var key = "${iconPair.first}_${labelPair.first}"
        if (!drawables.containsKey(key)) {
            val icon = iconPair.second!!
            val label = labelPair.second!!
            // The base box fits the larger of the two drawables in each direction, and both are
            // centered in it.
            val width = Math.max(icon.intrinsicWidth, label.intrinsicWidth)
            val height = Math.max(icon.intrinsicHeight, label.intrinsicHeight)
            val iconAddX = (width - icon.intrinsicWidth) / 2
            val iconAddY = (height - icon.intrinsicHeight) / 2
            val iconRect = Rect(0 + iconAddX, 0 + iconAddY, icon.intrinsicWidth + iconAddX, icon.intrinsicHeight + iconAddY)
            val labelAddX = (width - label.intrinsicWidth) / 2
            val labelAddY = (height - label.intrinsicHeight) / 2
            val labelRect = Rect(0 + labelAddX, 0 + labelAddY, label.intrinsicWidth + labelAddX, label.intrinsicHeight + labelAddY)

            // The label moves by half its size away from the anchor side, then by the dp offset.
            // Example: a 60x10 label with a LEFT anchor gets (30, 0), which puts its left edge on
            // the icon center.
            val anchor = getLabelAnchor()
            val offset = getOffset(anchor, Point(label.intrinsicWidth, label.intrinsicHeight))
            val labelOffset = getLabelOffset()
            offset.offset(labelOffset.x.toFloat(), labelOffset.y.toFloat())

            // The mirror is the label moved the opposite way. Including it keeps the union
            // symmetric about the icon, so the icon can sit at the bitmap center.
            val labelMirror = Rect(labelRect)
            labelMirror.offset(-offset.x.toInt(), -offset.y.toInt())
            labelRect.offset(offset.x.toInt(), offset.y.toInt())

            // Calculate rect which can contain the icon representation as well as the label
            // placed in both directions.
            val commonRect = Rect(0, 0, width, height).apply {
                union(labelRect)
                union(labelMirror)
                // offsetTo only moves the origin to zero and keeps the size, so this rect becomes
                // the bitmap bounds.
                offsetTo(0, 0)
            }

            // Adjust both icon and label to have icon in the center
            val translateX = commonRect.exactCenterX() - iconRect.exactCenterX()
            val translateY = commonRect.exactCenterY() - iconRect.exactCenterY()
            // Tracing a 20x20 icon with that label: the base box is 60x20, the label is
            // (30,5,90,15), the mirror is (-30,5,30,15) and the common box is 120x20. Both
            // drawables then shift right by 30, and the icon lands at 50..70. toInt truncates any
            // half pixel.
            iconRect.offset(translateX.toInt(), translateY.toInt())
            labelRect.offset(translateX.toInt(), translateY.toInt())

            val tempBitmap = Bitmap.createBitmap(commonRect.width(), commonRect.height(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(tempBitmap)

            // Bounds are set on the caller's drawable objects, so they keep these bounds after the
            // call.
            icon.bounds = iconRect
            icon.draw(canvas)

            label.bounds = labelRect
            label.draw(canvas)

            drawables[key] = BitmapDrawable(context.resources, tempBitmap)
        }

        return drawables[key]!!
    }

    /** Offset of the label from the icon's center. */
    private fun getOffset(anchor: TextAnchor, labelSize: Point): PointF =
        when(anchor) {
            // Each case shifts the label by half its width and/or height away from the named side.
            // CENTER and UNKNOWN leave it in place.
            TextAnchor.CENTER -> PointF()
            TextAnchor.LEFT -> PointF(labelSize.x / 2f, 0f)
            TextAnchor.RIGHT -> PointF(-labelSize.x / 2f, 0f)
            TextAnchor.TOP -> PointF(0f, labelSize.y / 2f)
            TextAnchor.BOTTOM -> PointF(0f, -labelSize.y / 2f)
            TextAnchor.TOP_LEFT -> PointF(labelSize.x / 2f, labelSize.y / 2f)
            TextAnchor.TOP_RIGHT -> PointF(-labelSize.x / 2f, labelSize.y / 2f)
            TextAnchor.BOTTOM_LEFT -> PointF(labelSize.x / 2f, -labelSize.y / 2f)
            TextAnchor.BOTTOM_RIGHT -> PointF(-labelSize.x / 2f, -labelSize.y / 2f)
            TextAnchor.UNKNOWN -> PointF()
        }

    /**
     * Falls back to CENTER when the property is missing or TextAnchor.find returns null for it.
     */
    private fun getLabelAnchor(): TextAnchor {
        val anchor = findProperty("p-text-anchor")
        if (anchor != null) {
            val anchorValue = TextAnchor.find(anchor)
            if (anchorValue != null) {
                return anchorValue
            }
        }
        return TextAnchor.CENTER
    }

    /**
     * A missing property gives a zero offset. Otherwise the value comes from parseOffset, already
     * in pixels.
     */
    private fun getLabelOffset(): Point {
        val offsetStr = findProperty("p-text-offset")
        if (offsetStr != null) {
            val offset = parseOffset(offsetStr)
            if (offset != null) {
                return offset
            }
        }
        return Point()
    }

    private fun parseOffset(offset: String): Point? {
        val pattern = Regex("^\\[\\s*([.\\d-]+\\s*,\\s*[.\\d-]+)]")
        // Only the form "[x, y]" is accepted, with nothing after the bracket. Anything else gives
        // a zero offset, not null. A token such as "1.2.3" or "-" passes the pattern but also
        // gives a zero offset.
        val matches = pattern.matchEntire(offset)?: return Point()
        val offsetStr = matches.groupValues[1]
        val offsetsStr = Regex("\\s*,\\s*").split(offsetStr)

        // Both values are taken as dp and converted to pixels with the context stored by create.
        val offsetX = DensityConverter.dp(context, offsetsStr[0].toFloatOrNull() ?: return Point())
        val offsetY = DensityConverter.dp(context, offsetsStr[1].toFloatOrNull() ?: return Point())

        return Point(offsetX, offsetY)
    }

    /**
     * A placemark value wins, and the parent properties are only consulted when the placemark has
     * none.
     */
    private fun findProperty(key: String): String? =
        StylerUtils.getProperty(kmlPlacemark, key) ?: getParentProperty(key)

    private fun getParentProperty(key: String): String? = StylerUtils.getProperty(parentProperties, key)

    /**
     * Recycled bitmaps cannot be drawn again, so drawables handed out earlier must no longer be on
     * screen when this runs.
     */
    fun release() {
        for (bitmap in drawables.values) {
            bitmap.bitmap.recycle()
        }
        drawables.clear()
    }

}
