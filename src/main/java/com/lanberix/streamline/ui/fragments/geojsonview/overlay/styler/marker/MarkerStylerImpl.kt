/*
 * Styles an osmdroid marker from its KML placemark's properties, looking each key up on the
 * placemark first and then in a JSON object stored under parent_properties. apply stores the
 * marker and placemark in fields and parses the parent JSON, and every helper reads those fields,
 * so one instance styles a single marker at a time. Hidden markers return early; visible ones get
 * an icon from the icon factory, an optional text label from the label factory, and a combined
 * drawable when both exist. setMapProjection must run before apply whenever p-size-units is
 * meters, since that path reads the lateinit projection.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.ColorMarker
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils
import com.lanberix.streamline.ui.utils.DensityConverter
import org.osmdroid.bonuspack.kml.KmlPlacemark
import org.osmdroid.views.overlay.Marker
import kotlin.math.abs
import kotlin.math.min

class MarkerStylerImpl : MarkerStyler {

    private val context = DependencyInjector.getInstance(Context::class.java)
    private lateinit var mapProjection: MapProjection
    private lateinit var marker: Marker
    private lateinit var kmlPlacemark: KmlPlacemark
    /**
     * Reset on every apply so one placemark's parent data never leaks into the next.
     */
    private var parentProperties: JsonObject? = null

    private val markerIconFactory: MarkerIconFactory = MarkerIconFactoryImpl()
    private val markerLabelFactory = MarkerLabelFactory()
    private val markerCombineFactory = MarkerCombineFactory()

    override fun setMapProjection(projection: MapProjection) {
        mapProjection = projection
    }

    /**
     * initParentProperties must come first because visibility and all later lookups fall back to
     * the parent properties.
     */
    override fun apply(marker: Marker, kmlPlacemark: KmlPlacemark) {
        this.marker = marker
        this.kmlPlacemark = kmlPlacemark
        initParentProperties()
        val isVisible = applyMarkerVisibility()
        if (!isVisible) {
            return
        }
        applyMarkerSymbol()
        applyMarkerFlashing()
    }

    override fun release() {
        markerLabelFactory.release()
        markerIconFactory.release()
        markerCombineFactory.release()
    }

    private fun initParentProperties() {
        val parentPropertiesStr = StylerUtils.getProperty(kmlPlacemark, "parent_properties")
        // A missing string, a parse error or a non-object JSON value all leave this null, and
        // lookups then use only the placemark's own properties.
        parentProperties = null
        try {
            parentProperties = JsonParser().parse(parentPropertiesStr) as? JsonObject
        } catch (e: Exception) {
        }
    }

    private fun applyMarkerVisibility(): Boolean {
        val checked = findProperty("checked")
        // Missing checked means visible; any other value, including "false" or "TRUE", hides the
        // marker.
        val isVisible = (checked == null || checked == "true")
        marker.setVisible(isVisible)
        return isVisible
    }

    private fun applyMarkerSymbol() {
        val iconColor = getIconColor()
        val icon = createMarkerIcon(iconColor)
        // A missing or blank p-text keeps the null drawable, so createMarkerPin uses the icon
        // alone.
        var label = "" to null as Drawable?
        getLabel()?.takeIf { it.isNotBlank() }?.let { label = createLabel(it) }
        marker.setIcon(createMarkerPin(icon, label))
        // Centres the drawable on the marker's position.
        marker.setAnchor(0.5f, 0.5f)
        if (marker is ColorMarker) {
            (marker as ColorMarker).iconColor = iconColor
        }
    }

    private fun createMarkerIcon(iconColor: Int): Pair<String, Drawable?> {
        // Both a missing and an empty marker-symbol fall back to circle.
        val symbol = findProperty("marker-symbol") ?: "circle"
        return markerIconFactory.create(
            context,
            symbol.ifEmpty { "circle" },
            iconColor,
            getMarkerSize(),
        )
    }

    private fun getIconColor(): Int {
        val alpha = getAlpha()
        val iconColor = getColor()
        // The alpha from fill-opacity, clamped to 0..255, replaces whatever alpha marker-color
        // carried.
        return ColorUtils.setAlphaComponent(iconColor, alpha)
    }

    private fun getAlpha(): Int {
        val fillOpacity = findProperty("fill-opacity")
        return StylerUtils.parseAlpha(fillOpacity).coerceIn(0, 255)
    }

    private fun getColor(): Int {
        val color = findProperty("marker-color")
        return StylerUtils.parseColor(color)
    }

    private fun getMarkerSize(): Int {
        // An explicit p-marker-size takes precedence over the named marker-size.
        return getMarkerUnitsSize() ?: getMarkerNamedSize()
    }

    private fun getMarkerUnitsSize(): Int? {
        getSizeWithProjection("p-marker-size")?.let { size ->
            val units = findProperty("p-size-units")
            // In meters mode the value is half the projected pixel size, so it is multiplied by 4
            // before conversion; if the projection gives 40px, dp receives 80.
            return if ("meters" == units) {
                DensityConverter.dp(context, 4 * size)
            } else {
                DensityConverter.dp(context, size)
            }
        }
        return null
    }

    private fun getSizeWithProjection(key: String): Float? {
        // For meter units returns half the projected size in pixels, otherwise the size in dp capped at 100
        if (findProperty("p-size-units").equals("meters")) {
            // A size within EPSILON of zero returns 0 without consulting the projection.
            return findProperty(key)?.let { StylerUtils.fastToFloatOrNull(it) }?.let { sizeInMeters ->
                if (abs(sizeInMeters) <= EPSILON) 0.0f else 0.5f * mapProjection.metersToPixels(sizeInMeters)
            }
        }
        return findProperty(key)?.let { StylerUtils.fastToFloatOrNull(it) }?.let { sizeInDp ->
            if (sizeInDp > HIGH_QUALITY_BORDER) HIGH_QUALITY_BORDER.toFloat() else sizeInDp
        }
    }

    /**
     * Picks a text-size multiplier from the raw property value, not the projected one: 20000 gives
     * 1, 5000 gives 4, 500 gives 8, 50 gives 32; missing or unparseable gives 1.
     */
    private fun getMultiplier(key: String): Int {
        return findProperty(key)?.let { StylerUtils.fastToFloatOrNull(it) }?.let { sizeInMeters ->
            when {
                sizeInMeters > LOW_QUALITY_BORDER -> LOW_QUALITY_MULTIPLIER
                sizeInMeters > MIDDLE_QUALITY_BORDER -> MIDDLE_QUALITY_MULTIPLIER
                sizeInMeters > HIGH_QUALITY_BORDER -> HIGH_QUALITY_MULTIPLIER
                else -> SUPER_HIGH_QUALITY_MULTIPLIER
            }
        } ?: 1
    }

    /**
     * Missing or unknown names get 20, the same as medium.
     */
    private fun getMarkerNamedSize(): Int {
        return DensityConverter.dp(
            context,
            when (findProperty("marker-size")) {
                "large" -> 30
                "medium" -> 20
                "small" -> 10
                else -> 20
            }
        )
    }

    private fun createMarkerPin(
        icon: Pair<String, Drawable?>,
        label: Pair<String, Drawable?>
    ): Drawable? {
        // When both are null the result is null; when only one exists it is used uncombined.
        return when {
            icon.second == null -> label.second
            label.second == null -> icon.second
            else -> combineDrawables(icon, label)
        }
    }

    private fun combineDrawables(
        iconPair: Pair<String, Drawable?>,
        labelPair: Pair<String, Drawable?>,
    ): Drawable? {
        return markerCombineFactory.create(
            context,
            kmlPlacemark,
            parentProperties,
            iconPair,
            labelPair,
        )
    }

    private fun getLabel(): String? {
        return findProperty("p-text")
    }

    private fun createLabel(label: String): Pair<String, Drawable> {
        val units = findProperty("p-size-units")
        val inMeters = "meters" == units
        // In meters mode the converted text size is scaled by getMultiplier, e.g. p-text-size
        // "500" multiplies the projected size by 8.
        val fontSize = getLabelTextSize() * if (inMeters) getMultiplier("p-text-size") else 1
        // Create text label
        return markerLabelFactory.create(
            context = context,
            label = label,
            textColor = getLabelTextColor(),
            shadowColor = getLabelHaloColor(),
            shadowWidth = getLabelHaloWidth(fontSize),
            textSize = fontSize,
            angleDegrees = getLabelAngle(),
        )
    }

    private fun getLabelTextColor(): Int {
        val color = findProperty("p-text-color")
        return StylerUtils.parseColor(color)
    }

    private fun getLabelHaloColor(): Int {
        val color = findProperty("p-text-halo-color")
        // Defaults to transparent, which makes the label factory skip the halo background.
        return StylerUtils.parseColor(color, Color.TRANSPARENT)
    }

    private fun getLabelHaloWidth(fontSize: Float): Float {
        val padding = findProperty("p-text-halo-width")
        val dp = padding?.let { StylerUtils.fastToFloatOrNull(it) } ?: 1.5f
        // The halo width defaults to 1.5 and is capped at a quarter of the font size before
        // conversion, e.g. a font size of 40 caps "12" at 10.
        val clamped = min(dp, (fontSize / 4.0f))
        return DensityConverter.dp(context, clamped).toFloat()
    }

    private fun getLabelTextSize(): Float {
        // Defaults to 11 when p-text-size is missing or unparseable.
        val dp = getSizeWithProjection("p-text-size") ?: 11f
        return DensityConverter.dp(context, dp).toFloat()
    }

    private fun getLabelAngle(): Float {
        val angle = findProperty("p-text-rotate")
        // A missing or unparseable rotation yields 0, which the label factory renders
        // horizontally.
        return angle?.let { StylerUtils.fastToFloatOrNull(it) } ?: 0.0f
    }

    private fun applyMarkerFlashing() {
        // The flag is read but flashing is not applied
        val flashing = (findProperty("marker-flashing") == "true")
    }

    private fun findProperty(key: String): String? {
        // Own properties first, then the parent's
        return StylerUtils.getProperty(kmlPlacemark, key) ?: getParentProperty(key)
    }

    private fun getParentProperty(key: String): String? {
        return StylerUtils.getProperty(parentProperties, key)
    }

    companion object {
        private const val EPSILON = 1e-6f
        private const val LOW_QUALITY_BORDER = 10_000
        private const val LOW_QUALITY_MULTIPLIER = 1
        private const val MIDDLE_QUALITY_BORDER = 1_000
        private const val MIDDLE_QUALITY_MULTIPLIER = 4
        /**
         * HIGH_QUALITY_BORDER also serves as the cap for non-meter sizes in getSizeWithProjection.
         */
        private const val HIGH_QUALITY_BORDER = 100
        private const val HIGH_QUALITY_MULTIPLIER = 8
        private const val SUPER_HIGH_QUALITY_MULTIPLIER = 32
    }
}
