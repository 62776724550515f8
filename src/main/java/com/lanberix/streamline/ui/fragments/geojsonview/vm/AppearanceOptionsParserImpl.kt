/*
 * Builds AppearanceOptions from a JSON settings object. The String overload normalises and parses
 * the text, then hands the object to the JsonObject overload. That overload reads the top-level
 * flags and passes the controls and view-state sections to helpers. The helpers write into the
 * shared appearanceOptions field, so every parse replaces that field before calling them. The
 * view-state helpers clamp zoom, latitude and longitude into fixed ranges.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import kotlin.math.max
import kotlin.math.min

class AppearanceOptionsParserImpl: AppearanceOptionsParser {

    private val TAG = AppearanceOptionsParserImpl::class.qualifiedName
    private val logger: Logger = LoggerFactory.getLogger(AppearanceOptionsParserImpl::class.java)

    /**
     * Zoom limits used when the settings omit them; the maximum also caps any maxZoom that is
     * supplied.
     */
    private val DEFAULT_MIN_ZOOM = 2
    private val DEFAULT_MAX_ZOOM = 26
    /**
     * Assigned anew by each JsonObject parse and then mutated by the helpers, so the helpers only
     * work after that assignment.
     */
    private lateinit var appearanceOptions: AppearanceOptions

    override fun parse(options: String): AppearanceOptions? {
        val optionsNoSpaces = removeIncorrectJsonSymbols(options)
        // Input made only of whitespace, escapes or a pair of quotes is blank after stripping and
        // yields null.
        if(optionsNoSpaces.isBlank()) {
            logger.toError("$TAG options is blank")
            return null
        }

        // Malformed JSON yields null instead of throwing to the caller.
        val optionsJson = try {
            Gson().fromJson(optionsNoSpaces, JsonObject::class.java)
        } catch (e: JsonSyntaxException){
            logger.toError("$TAG json parse error: ${e.message}" )
           return null
        }


        return parse(optionsJson)
    }

    override fun parse(options: JsonObject): AppearanceOptions {

        appearanceOptions = AppearanceOptions()
        // Non-primitive values fall back to the default; legend and snapping default to true,
        // cluster to false.
        appearanceOptions.legendShow = options["legend-show"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
        appearanceOptions.cluster = options["cluster"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        appearanceOptions.snapping = options["snapping"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true

        // The zoom limits change from these defaults only if a view-state object is present.
        appearanceOptions.minZoom = DEFAULT_MIN_ZOOM
        appearanceOptions.maxZoom = DEFAULT_MAX_ZOOM

        options["controls"]?.let {
            if(!it.isJsonObject) return@let

            parseControls(it.asJsonObject)
        }
        options["view-state"]?.let {
            if(!it.isJsonObject) return@let

            // Any view-state object turns zoomToPoint on, even one that holds no coordinates.
            appearanceOptions.zoomToPoint = true

            parseViewState(it.asJsonObject)
        }

        return appearanceOptions
    }

    // Strips whitespace, escaped line breaks, backslashes and surrounding quotes
    private fun removeIncorrectJsonSymbols(str: String) = str.replace("\\s".toRegex(), "")
        .replace("\\r", "")
        .replace("\\n", "")
        .replace("\\", "")
        .removeSurrounding("\"","\"")

    private fun parseControls(controls: JsonObject) {
        // The location control stays on unless the controls object sets mc_current_location.
        appearanceOptions.showLocation = controls["mc_current_location"]?.asBoolean ?: true
    }

    private fun parseViewState(viewState: JsonObject) {
        appearanceOptions.minZoom = getMinZoom(viewState)
        // maxZoom never drops below minZoom: minZoom 30 with no maxZoom gives max(30, 26) = 30.
        appearanceOptions.maxZoom = max(appearanceOptions.minZoom, getMaxZoom(viewState))

        // Zoom is clamped into the limits, so with limits 5 and 26, zoom 40 becomes 26 and zoom 1
        // becomes 5; with no zoom given, zoom stays null.
        getZoom(viewState)?.let {
            val zoom = when  {
                it < appearanceOptions.minZoom -> appearanceOptions.minZoom
                it > appearanceOptions.maxZoom -> appearanceOptions.maxZoom
                else -> it
            }
            appearanceOptions.zoom = zoom
        }

        appearanceOptions.latitude = getLatitude(viewState)
        appearanceOptions.longitude = getLongitude(viewState)

        appearanceOptions.freeze = viewState["freeze"]?.asBoolean ?: false
    }

    private fun getMinZoom(viewState: JsonObject): Int {
        // A negative minimum becomes 0, so -3 gives 0; there is no upper cap here.
        val minZoom = max(viewState["minZoom"]?.asInt ?: DEFAULT_MIN_ZOOM, 0)
        return minZoom
    }

    private fun getMaxZoom(viewState: JsonObject) : Int {
        val maxZoom = min(viewState["maxZoom"]?.asInt ?: DEFAULT_MAX_ZOOM, DEFAULT_MAX_ZOOM )
        return maxZoom
    }

    private fun getZoom(viewState: JsonObject) : Int ? {
        return viewState["zoom"]?.asInt
    }

    private fun getLatitude(viewState: JsonObject): Double? {
        var latitude = viewState["latitude"]?.asDouble
            ?: return null

        // Latitude is clamped to -90..90, so 95 becomes 90; with no latitude given, the result is
        // null.
        if(latitude < -90f) {
            latitude = -90.toDouble()
        } else if(latitude > 90f) {
            latitude = 90.toDouble()
        }
        return latitude
    }

    private fun getLongitude(viewState: JsonObject): Double? {

        var longitude = viewState["longitude"]?.asDouble
            ?: return null

        // Longitude is clamped to -180..180, so -200 becomes -180.
        if(longitude < -180f) {
            longitude = -180.toDouble()
        } else if(longitude > 180f) {
            longitude = 180.toDouble()
        }

        return longitude
    }

}
