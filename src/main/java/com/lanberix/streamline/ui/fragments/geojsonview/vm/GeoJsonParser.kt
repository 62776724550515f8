/*
 * Rebuilds a GeoJSON text token by token with Gson's streaming JsonReader, writing each token back
 * out while splitting out members of the root object. Every handler routes text through the same
 * flags: elements of the root "features", "groups" and "sections" arrays are built in their own
 * buffer, then stored in a list and copied into featureCollectionStr; the root "properties" and
 * "options" objects go to their own buffers; everything else goes straight into
 * featureCollectionStr. Commas are re-inserted from lastJsonToken and the two depth counters, so
 * tokens must be handled in document order. All of this state lives in fields, so calls to parse
 * on one instance must not overlap.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.utils.Converter
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader

class GeoJsonParser {

    companion object {
        private val TAG = GeoJsonParser::class.qualifiedName

        /**
         * Returned when the input is empty or when the root "type" is not the string
         * "FeatureCollection".
         */
        private const val EMPTY_FEATURE_COLLECTION =
            """{"type":"FeatureCollection","properties":{},"features":[],"groups":[],"sections":[]}"""

        /**
         * Root member names are matched by substring against the converted name, so any name that
         * contains one of these words switches routing.
         */
        private const val KEY_FEATURES = "features"
        private const val KEY_GROUPS = "groups"
        private const val KEY_SECTIONS = "sections"
        private const val KEY_PROPERTIES = "properties"
        private const val KEY_OPTIONS = "options"
        private const val NULL_STR = "null"
    }

    private val logger: Logger = LoggerFactory.getLogger(GeoJsonParser::class.java)
    private val appearanceOptionsParser: AppearanceOptionsParser =
        DependencyInjector.getInstance(AppearanceOptionsParserImpl::class.java)

    /**
     * Receives everything outside the routed members, plus each kept element and the properties
     * and options text once they close; it becomes the returned geoJson.
     */
    private val featureCollectionStr = StringBuilder("")

    /**
     * Each holds the element currently being read inside the matching root array and is emptied
     * when that element closes at root depth.
     */
    private val currentFeatureStr = StringBuilder("")
    private val currentGroupStr = StringBuilder("")
    private val currentSectionStr = StringBuilder("")

    /**
     * Hold the full text of the root properties and options objects, which is parsed after the
     * token loop.
     */
    private val propertiesStr = StringBuilder("")
    private val optionsStr = StringBuilder("")

    /**
     * Openings are counted after their append call and closings before it, so every handler sees
     * the depth outside the token it is handling.
     */
    private var openedArraysCount: Int = 0
    private var openedObjectsCount: Int = 0

    /**
     * Comma placement depends on the previous token, and this is reset to END_DOCUMENT at the
     * start of every parse.
     */
    private var lastJsonToken = JsonToken.END_DOCUMENT
    /**
     * Set only from the first string "type" in the root object, and null otherwise.
     */
    private var geoJsonType: String? = null

    private val features = mutableListOf<String>()
    private val groups = mutableListOf<String>()
    private val sections = mutableListOf<String>()

    /**
     * The append helpers read these flags in a fixed priority order: features, groups, sections,
     * properties, options.
     */
    private var isFeatures = false
    private var isGroups = false
    private var isSections = false
    private var isProperties = false
    private var isOptions = false

    /**
     * Set once at least one feature has been dropped for exceeding maxFeatureCount.
     */
    private var featureLimitReached = false

    @Throws(IOException::class)
    fun parse(geoJson: String, maxFeatureCount: Int): ParsedGeoJson {
        // Resets per-parse state; featureCollectionStr and the element buffers are emptied as
        // their content is consumed instead.
        features.clear()
        groups.clear()
        sections.clear()
        propertiesStr.clear()
        optionsStr.clear()

        isFeatures = false
        isGroups = false
        isSections = false
        isProperties = false
        isOptions = false

        openedArraysCount = 0
        openedObjectsCount = 0
        // END_DOCUMENT marks that no token has been seen yet, so the first token gets no comma.
        lastJsonToken = JsonToken.END_DOCUMENT
        geoJsonType = null
        featureLimitReached = false

        // An empty string yields the empty collection, empty lists, empty properties and no limit
        // flag.
        if (geoJson.isEmpty()) {
            return ParsedGeoJson(
                geoJson = EMPTY_FEATURE_COLLECTION,
                jsonFeatures = this.features,
                jsonSections = this.sections,
                jsonGroups = this.groups,
                properties = GeoJsonProperties(),
                wasFeatureLimitReached = false,
            )
        }

        val inputStream = ByteArrayInputStream(geoJson.toByteArray(Charsets.UTF_8))
        val reader = JsonReader(BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)))

        // The peeked token is stored in lastJsonToken only after its branch runs, so the helpers
        // compare against the previous token.
        while (reader.peek() != JsonToken.END_DOCUMENT) {
            val nextToken = reader.peek()
            when (nextToken) {
                JsonToken.BEGIN_ARRAY -> {
                    appendBeginArray()
                    openedArraysCount++
                    reader.beginArray()
                }

                JsonToken.END_ARRAY -> {
                    openedArraysCount--
                    appendEndArray()
                    reader.endArray()
                }

                JsonToken.BEGIN_OBJECT -> {
                    appendBeginObject()
                    openedObjectsCount++
                    reader.beginObject()
                }

                JsonToken.END_OBJECT -> {
                    openedObjectsCount--
                    appendEndObject(maxFeatureCount)
                    reader.endObject()
                }

                JsonToken.NAME -> {
                    val nextName = reader.nextName()
                    appendName(nextName)
                    // Only the root object's first "type" is kept. A string
                    // value is read and appended here, so it never reaches the STRING branch.
                    if (nextName == "type" && geoJsonType == null &&
                        openedObjectsCount == 1 && openedArraysCount == 0
                    ) {
                        geoJsonType = if (reader.peek() == JsonToken.STRING) {
                            // lastJsonToken still becomes NAME after this value is consumed, so
                            // the next name gets its leading comma.
                            reader.nextString().also { append(Converter.toJSON(it, false, true)) }
                        } else {
                            null
                        }
                    }
                }

                JsonToken.STRING -> {
                    val value = reader.nextString()
                    appendString(value)
                }

                JsonToken.NUMBER -> {
                    // nextString keeps the number's literal text, e.g. 1.50 stays 1.50 and is not
                    // reformatted as a double.
                    val value = reader.nextString()
                    appendNumber(value)
                }

                JsonToken.BOOLEAN -> {
                    val value = reader.nextBoolean()
                    appendBoolean(value)
                }

                else -> {
                    // Only NULL reaches this branch, because the loop stops at END_DOCUMENT and
                    // every other token has its own branch; skipValue consumes it.
                    appendNull()
                    reader.skipValue()
                }
            }
            lastJsonToken = nextToken
        }

        reader.close()

        // The rebuilt text is used only for FeatureCollection roots, but the lists and the
        // properties are returned either way.
        val geoJSON = if (geoJsonType == "FeatureCollection") {
            featureCollectionStr.toString()
        } else {
            EMPTY_FEATURE_COLLECTION
        }

        // Emptied here because parse does not reset this buffer at its start.
        featureCollectionStr.clear()

        // When the root "properties" value is null, the buffer stays empty and the plain
        // GeoJsonProperties() is used.
        val geoJsonProperties =
            if (this.propertiesStr.isNotEmpty()) parseGeoJsonProperties(this.propertiesStr.toString()) else GeoJsonProperties()
        // Options stay null when the root object has no options object.
        val options =
            if (this.optionsStr.isNotEmpty()) this.appearanceOptionsParser.parse(this.optionsStr.toString()) else null

        return ParsedGeoJson(
            geoJson = geoJSON,
            jsonFeatures = this.features,
            jsonSections = this.sections,
            jsonGroups = this.groups,
            properties = geoJsonProperties,
            options = options,
            wasFeatureLimitReached = this.featureLimitReached,
        )
    }

    /**
     * Maps the text through JsonPropertiesDeserializer; on a syntax error it logs and returns an
     * empty GeoJsonProperties without the added defaults.
     */
    private fun parseGeoJsonProperties(propertiesStr: String): GeoJsonProperties {
        return try {
            val gson = GsonBuilder()
                .registerTypeAdapter(
                    GeoJsonProperties::class.java, JsonPropertiesDeserializer()
                ).create()
            val properties = gson.fromJson(propertiesStr, GeoJsonProperties::class.java)
            addDefaultProperties(properties)
        } catch (ex: JsonSyntaxException) {
            logger.toError("$TAG.parseGeoJsonObject json parse error: ${ex.message} | properties: $propertiesStr")
            GeoJsonProperties()
        }
    }

    /**
     * Copies both default maps and sets editable, section and group in each, overwriting input
     * values for those keys and keeping other keys; e.g. pointDefault {group: X, color: red}
     * becomes {group: Free points, color: red, editable: free, section: Free objects}.
     */
    private fun addDefaultProperties(properties: GeoJsonProperties): GeoJsonProperties {
        val pointDefault = properties.pointDefault.toMutableMap()
        pointDefault["editable"] = "free"
        pointDefault["section"] = "Free objects"
        pointDefault["group"] = "Free points"

        val lineDefault = properties.lineDefault.toMutableMap()
        lineDefault["editable"] = "free"
        lineDefault["section"] = "Free objects"
        lineDefault["group"] = "Free lines"

        return GeoJsonProperties(
            pointDefault = pointDefault,
            lineDefault = lineDefault,
            isDrawEnabled = properties.isDrawEnabled
        )
    }

    private fun appendBeginObject() {
        // A comma is needed only when an object directly follows a closed object or array or a
        // null. Between top-level features the element buffer has just been cleared, so the comma
        // goes into featureCollectionStr instead.
        if (lastJsonToken == JsonToken.END_OBJECT || lastJsonToken == JsonToken.NULL ||
            lastJsonToken == JsonToken.END_ARRAY
        ) {
            // Commas between objects nested inside an element go into that element's buffer; the
            // properties, options and root buffers skip the comma when the array has just opened
            // or a comma is already there.
            if (isFeatures && currentFeatureStr.isNotEmpty()) {
                currentFeatureStr.append(",")
            } else if (isGroups && currentGroupStr.isNotEmpty()) {
                currentGroupStr.append(",")
            } else if (isSections && currentSectionStr.isNotEmpty()) {
                currentSectionStr.append(",")
            } else if (isProperties) {
                if (propertiesStr.last() != '[' && propertiesStr.last() != ',') {
                    propertiesStr.append(",")
                }
            } else if (isOptions) {
                if (optionsStr.last() != '[' && optionsStr.last() != ',') {
                    optionsStr.append(",")
                }
            } else if (featureCollectionStr.last() != '[' && featureCollectionStr.last() != ',') {
                featureCollectionStr.append(",")
            }
        }

        append("{")
    }

    /**
     * openedObjectsCount is already decremented, so 1 means the closed object was the direct value
     * or element of a root member.
     */
    private fun appendEndObject(maxFeatureCount: Int) {
        append("}")
        /* back at the level of the root object */
        if (this.openedObjectsCount == 1) {
            if (isFeatures) {
                // A negative maxFeatureCount disables the limit; with 2, the first two features
                // are kept and the third and later are dropped. A comma written before a dropped
                // feature is stripped later by appendEndArray.
                if (this.features.size >= maxFeatureCount
                    && maxFeatureCount >= 0
                ) {
                    featureLimitReached = true
                } else {
                    // The element text is both listed and copied into the rebuilt document.
                    this.features.add(this.currentFeatureStr.toString())
                    this.featureCollectionStr.append(this.currentFeatureStr)
                }
                this.currentFeatureStr.clear()
            } else if (isGroups) {
                this.groups.add(this.currentGroupStr.toString())
                this.featureCollectionStr.append(this.currentGroupStr)
                this.currentGroupStr.clear()
            } else if (isSections) {
                this.sections.add(this.currentSectionStr.toString())
                this.featureCollectionStr.append(this.currentSectionStr)
                this.currentSectionStr.clear()
            } else if (isProperties) {
                // The buffer is copied but not cleared, so its text is still there to be parsed
                // after the loop.
                this.featureCollectionStr.append(propertiesStr)
                isProperties = false
            } else if (isOptions) {
                this.featureCollectionStr.append(optionsStr)
                isOptions = false
            }
        }
    }

    /**
     * openedArraysCount has not been incremented yet, so 0 inside a routed member means the
     * member's own array, whose bracket belongs in featureCollectionStr, while deeper arrays
     * belong to the current element.
     */
    private fun appendBeginArray() {
        // Separates sibling arrays, as in [[1,2],[3,4]], and an array after a null.
        if (lastJsonToken == JsonToken.END_ARRAY || lastJsonToken == JsonToken.NULL) {
            append(",")
        }

        if (isFeatures && this.openedArraysCount > 0) {
            this.currentFeatureStr.append("[")
        } else if (isFeatures && this.openedArraysCount == 0) {
            this.featureCollectionStr.append("[")
        } else if (isGroups && this.openedArraysCount > 0) {
            this.currentGroupStr.append("[")
        } else if (isGroups && this.openedArraysCount == 0) {
            this.featureCollectionStr.append("[")
        } else if (isSections && this.openedArraysCount > 0) {
            this.currentSectionStr.append("[")
        } else if (isSections && this.openedArraysCount == 0) {
            this.featureCollectionStr.append("[")
        } else if (isProperties) {
            this.propertiesStr.append("[")
        } else if (isOptions) {
            this.optionsStr.append("[")
        } else {
            this.featureCollectionStr.append("[")
        }
    }

    private fun appendEndArray() {
        // openedArraysCount is already decremented, so 0 marks the close of the root member's
        // array, which also ends its routing.
        if (isFeatures && this.openedArraysCount == 0) {
            // Strips commas left before dropped features, e.g. [f1,f2, becomes [f1,f2 before the
            // bracket is added.
            removeTrailing(this.featureCollectionStr, ',')
            this.featureCollectionStr.append("]")
            this.isFeatures = false
        } else if (isFeatures) {
            this.currentFeatureStr.append("]")
        } else if (isGroups && this.openedArraysCount == 0) {
            this.featureCollectionStr.append("]")
            this.isGroups = false
        } else if (isGroups) {
            this.currentGroupStr.append("]")
        } else if (isSections && this.openedArraysCount == 0) {
            this.featureCollectionStr.append("]")
            this.isSections = false
        } else if (isSections) {
            this.currentSectionStr.append("]")
        } else if (isProperties) {
            removeTrailing(this.propertiesStr, ',')
            this.propertiesStr.append("]")
        } else if (isOptions) {
            removeTrailing(this.optionsStr, ',')
            this.optionsStr.append("]")
        } else {
            removeTrailing(this.featureCollectionStr, ',')
            this.featureCollectionStr.append("]")
        }
    }

    /**
     * Deletes every trailing copy of the character, not just one; an empty builder or one with no
     * match stays unchanged.
     */
    private fun removeTrailing(str: StringBuilder, charToRemove: Char) {
        var i = str.length - 1
        while (i >= 0 && str[i] == charToRemove) {
            str.deleteCharAt(i)
            i--
        }
    }

    private fun appendName(nextName: String) {
        val quotedName = Converter.toJSON(nextName, false, true)
        // A name gets no leading comma only when it directly follows an opening bracket or brace;
        // after a value, a closed container or a consumed type value it gets one.
        val nameStr =
            if (lastJsonToken == JsonToken.BEGIN_ARRAY || lastJsonToken == JsonToken.BEGIN_OBJECT) {
                "$quotedName:"
            } else {
                ",$quotedName:"
            }

        if (isFeatures && !nameStr.contains(KEY_FEATURES)) {
            this.currentFeatureStr.append(nameStr)
        } else if (isGroups && !nameStr.contains(KEY_GROUPS)) {
            this.currentGroupStr.append(nameStr)
        } else if (isSections && !nameStr.contains(KEY_SECTIONS)) {
            this.currentSectionStr.append(nameStr)
        } else if (isProperties) {
            this.propertiesStr.append(nameStr)
        } else if (isOptions) {
            this.optionsStr.append(nameStr)
        } else {
            this.featureCollectionStr.append(nameStr)
        }

        // Routing changes only outside arrays, so names inside features, groups or sections
        // elements never switch it.
        if (this.openedArraysCount == 0) {
            isFeatures = nameStr.contains(KEY_FEATURES)
            isGroups = nameStr.contains(KEY_GROUPS)
            isSections = nameStr.contains(KEY_SECTIONS)
        }
        // Properties and options are captured only as direct members of the root object, so a
        // feature's own properties stay inside the feature text.
        if (this.openedObjectsCount == 1 && this.openedArraysCount == 0) {
            isProperties = nameStr.contains(KEY_PROPERTIES)
            isOptions = nameStr.contains(KEY_OPTIONS)
        }
    }

    private fun appendString(nextString: String) {
        // A value right after another value or a closed container only occurs as an array
        // element, as in ["a","b"], because object values are followed by a name.
        if (followsValue()) {
            append(",")
        }

        append(Converter.toJSON(nextString, false, true))
    }

    private fun appendNumber(nextString: String) {
        if (followsValue()) {
            append(",")
        }

        append(nextString)
    }

    private fun appendBoolean(nextBoolean: Boolean) {
        if (followsValue()) {
            append(",")
        }

        append(nextBoolean.toString())
    }

    /**
     * True after a scalar or a closed container, the cases where a following array value needs a
     * comma.
     */
    private fun followsValue(): Boolean =
        lastJsonToken == JsonToken.STRING || lastJsonToken == JsonToken.NUMBER ||
            lastJsonToken == JsonToken.BOOLEAN || lastJsonToken == JsonToken.NULL ||
            lastJsonToken == JsonToken.END_OBJECT || lastJsonToken == JsonToken.END_ARRAY

    /**
     * Sends text to the buffer of the first set flag in priority order, or to the root buffer when
     * no flag is set.
     */
    private fun append(value: String) {
        if (this.isFeatures) {
            this.currentFeatureStr.append(value)
        } else if (this.isGroups) {
            this.currentGroupStr.append(value)
        } else if (this.isSections) {
            this.currentSectionStr.append(value)
        } else if (this.isProperties) {
            this.propertiesStr.append(value)
        } else if (this.isOptions) {
            this.optionsStr.append(value)
        } else {
            this.featureCollectionStr.append(value)
        }
    }

    private fun appendNull() {
        // When the element buffer is empty, as for "features": null, the flag is cleared and null
        // goes into featureCollectionStr, so no element is listed.
        val nullStr = if (followsValue()) ",$NULL_STR" else NULL_STR
        if (this.isFeatures) {
            if (this.currentFeatureStr.isEmpty()) {
                this.isFeatures = false
                this.featureCollectionStr.append(nullStr)
            } else {
                this.currentFeatureStr.append(nullStr)
            }
        } else if (this.isGroups) {
            if (this.currentGroupStr.isEmpty()) {
                this.isGroups = false
                this.featureCollectionStr.append(nullStr)
            } else {
                this.currentGroupStr.append(nullStr)
            }
        } else if (this.isSections) {
            if (this.currentSectionStr.isEmpty()) {
                this.isSections = false
                this.featureCollectionStr.append(nullStr)
            } else {
                this.currentSectionStr.append(nullStr)
            }
        } else if (this.isProperties) {
            if (this.propertiesStr.isEmpty()) {
                this.isProperties = false
                this.featureCollectionStr.append(nullStr)
            } else {
                this.propertiesStr.append(nullStr)
            }
        } else if (this.isOptions) {
            if (this.optionsStr.isEmpty()) {
                this.isOptions = false
                this.featureCollectionStr.append(nullStr)
            } else {
                this.optionsStr.append(nullStr)
            }
        } else {
            this.featureCollectionStr.append(nullStr)
        }
    }
}
