/*
 * Holds a GeoJSON FeatureCollection as three in-memory lists of Gson objects: sections, groups and
 * features. It also keeps the parsed properties and appearance options. init passes the text to
 * GeoJsonParser, keeps the returned text and metadata, and reparses each section, group and
 * feature string into a JsonObject. Lookups and updates then work on these lists by id, where a
 * "key" member wins over "id". Reading geoJsonString writes the three lists back into the stored
 * root and replaces the stored text with the result.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanberix.streamline.utils.Converter

import java.io.IOException

class GeoJsonObjImpl : GeoJsonObj {

    // Upper bound of features passed to the parser
    private val MAX_FEATURES_COUNT = 30000

    /**
     * Starting document before init: an empty drawing collection with fc_id 0, so geoJsonString
     * can already serialize it.
     */
    private var geoJson = "{\"type\":\"FeatureCollection\",\"properties\":{\"type\":\"drawing\",\"fc_id\":0},\"features\":[],\"groups\":[],\"sections\":[]}"
    /**
     * lateinit: pointDefaults, lineDefaults and isDrawEnabled throw
     * UninitializedPropertyAccessException until init assigns it.
     */
    private lateinit var geoJsonProperties: GeoJsonProperties

    override var options: AppearanceOptions? = null
        private set
    override var features: List<JsonObject> = mutableListOf()
        set(value) {
            // Copying into a fresh mutable list keeps the casts to MutableList in the update
            // methods valid. The list itself is not shared with the caller, though its JsonObject
            // elements are.
            field = value.toMutableList()
        }
    override var groups: List<JsonObject> = mutableListOf()
        set(value) {
            field = value.toMutableList()
        }
    override var sections: List<JsonObject> = mutableListOf()
        set(geoJsonSections) {
            field = geoJsonSections.toMutableList()
        }

    @Throws(IOException::class)
    override fun init(geoJson: String) {
        val geoJsonParser = GeoJsonParser()
        // Feature count is capped at MAX_FEATURES_COUNT during parsing.
        val gson = geoJsonParser.parse(geoJson, MAX_FEATURES_COUNT)
        this.geoJson = gson.geoJson
        geoJsonProperties = gson.properties
        options = gson.options
        val parser = JsonParser()
        // Each entry arrives as a string and is reparsed; the cast throws ClassCastException if an
        // entry is not a JSON object.
        sections = gson.jsonSections.map { parser.parse(it) as JsonObject }.toMutableList()
        groups = gson.jsonGroups.map { parser.parse(it) as JsonObject}.toMutableList()
        features = gson.jsonFeatures.map { parser.parse(it) as JsonObject}.toMutableList()
    }

    override val geoJsonString: String
        get() {
            val newSections = toJsonArray(sections)
            val newGroups = toJsonArray(groups)
            val newFeatures = toJsonArray(features)
            val parser = JsonParser()
            // The stored text is reparsed each time, so members other than the three arrays, such
            // as type and properties, carry over unchanged.
            val root = parser.parse(geoJson) as JsonObject
            replace(root, "sections", newSections)
            replace(root, "groups", newGroups)
            replace(root, "features", newFeatures)
            // Overwrites geoJson, so after any read of this property initialTrimmedGeoJson returns
            // the latest serialization rather than the text from init.
            geoJson = Converter.toJSON(root, true, true)
            return geoJson
        }
    override val initialTrimmedGeoJson: String
        get() = geoJson

    private fun toJsonArray(values: List<JsonObject>): JsonArray {
        val newSections = JsonArray(values.size)
        for (jsonElement in values) {
            newSections.add(jsonElement)
        }
        return newSections
    }

    private fun replace(src: JsonObject, propName: String, target: JsonElement): JsonObject {
        // Removing first means the new member is appended at the end of the root's member order.
        src.remove(propName)
        src.add(propName, target)
        return src
    }

    override fun getSection(id: String): JsonObject? {
        return sections.firstOrNull { id == getId(it) }
    }

    override fun getSection(id: String?, name: String?): JsonObject? {
        // A null argument matches anything, so getSection(null, "Roads") returns the first section
        // named Roads. With both null it returns the first section, or null on an empty list.
        return sections.firstOrNull { (name == null || name == getName(it)) && (id == null || id == getId(it)) }
    }

    override fun setSectionsVisibility(ids: List<String>, isVisible: Boolean) {
        // Empty ids means nothing can match, so the loop is skipped.
        if (ids.isEmpty()) return
        for (section in sections) {
            if (getId(section) in ids) {
                // Writes into the shared JsonObject, so the change shows through every reference
                // and in the next geoJsonString.
                section.addProperty("selected", isVisible)
            }
        }
    }

    override fun updateSection(section: JsonObject) {
        val id = getId(section)
        // Sections match on id alone: a match is replaced in place, otherwise the section is
        // appended. Two sections both lacking key and id compare equal as null.
        val index = sections.indexOfFirst { id == getId(it) }
        if (index < 0) {
            (sections as MutableList<JsonObject>).add(section)
        } else {
            (sections as MutableList<JsonObject>)[index] = section
        }
    }

    override fun getGroup(sectionId: String, id: String?, name: String?): JsonObject? {
        // A group names its section in a top-level "section" member, read by the private overload,
        // whereas features keep it under "properties".
        return groups.firstOrNull { getSection(it) == sectionId && (id == null || id == getId(it)) && (name == null || name == getName(it)) }
    }

    private fun getName(jsonGroup: JsonObject): String? {
        return jsonGroup.get("name")?.asString
    }

    override fun setGroupsVisibility(ids: List<String>, isVisible: Boolean) {
        if (ids.isEmpty()) return
        for (group in groups) {
            if (getId(group) in ids) {
                group.addProperty("selected", isVisible)
            }
        }
    }

    override fun updateGroup(group: JsonObject) {
        val section = getSection(group)
        val id = getId(group)
        // A group is identified by the pair of section and id, so equal ids in different sections
        // stay separate entries.
        val index = groups.indexOfFirst { section == getSection(it) && id == getId(it)  }
        if (index < 0) {
            (groups as MutableList<JsonObject>).add(group)
        } else {
            (groups as MutableList<JsonObject>)[index] = group
        }
    }

    private fun getSection(feature: JsonObject): String? {
        return feature.get("section")?.asString
    }

    override fun getFeatures(sectionId: String, groupId: String): List<JsonObject> {
        // A feature with no properties object, or missing either member, never matches.
        return features.filter { sectionId == getProperties(it)?.get("section")?.asString && groupId == getProperties(it)?.get("group")?.asString }
    }

    override fun getFeature(id: String): JsonObject? {
        return features.firstOrNull { id == getId(it) }
    }

    override fun getFeature(sectionId: String?, id: String?): JsonObject? {
        return features.firstOrNull { (sectionId == null || sectionId == getFeatureSection(it)) && (id == null || id == getId(it)) }
    }

    private fun getFeatureSection(feature: JsonObject): String? {
        return getProperties(feature)?.get("section")?.asString
    }

    override fun getFeatureIndex(feature: JsonObject): Int {
        // Gson's JsonObject.equals compares content, so an equal copy finds the first matching
        // entry; no match gives -1.
        return features.indexOf(feature)
    }

    override fun setFeaturesVisibility(ids: List<String>, isVisible: Boolean) {
        if (ids.isEmpty()) return
        for (feature in features) {
            if (getId(feature) in ids) {
                // A feature lacking a properties object gets a new one holding only "selected"; an
                // existing object is modified and re-added in place.
                val properties = getProperties(feature) ?: JsonObject()
                properties.addProperty("selected", isVisible)
                feature.add("properties", properties)
            }
        }
    }

    private fun getProperties(feature: JsonObject): JsonObject? {
        return feature.get("properties") as? JsonObject
    }

    override fun setFeature(index: Int, feature: JsonObject) {
        (features as MutableList<JsonObject>)[index] = feature
    }

    override fun updateFeature(feature: JsonObject) {
        val id = getId(feature)
        // Same add-or-replace rule as sections: the first entry with an equal id is replaced,
        // otherwise the feature is appended.
        val index = features.indexOfFirst { id == getId(it) }
        if (index < 0) {
            (features as MutableList<JsonObject>).add(feature)
        } else {
            (features as MutableList<JsonObject>)[index] = feature
        }
    }

    /**
     * Removes every feature with this id, not just the first.
     */
    override fun removeFeature(id: String) {
        (features as MutableList<JsonObject>).removeIf { id == getId(it) }
    }

    // "key" takes precedence over "id"
    private fun getId(jsonElement: JsonObject): String? {
        // For {"key":"a","id":"b"} the result is "a"; only without "key" is "id" used, and with
        // neither the id is null.
        return if (jsonElement.get("key") == null) {
            jsonElement.get("id")?.asString
        } else {
            jsonElement.get("key")?.asString
        }
    }

    override val pointDefaults: Map<String, Any?>
        get() = geoJsonProperties.pointDefault

    override val lineDefaults: Map<String, Any?>
        get() = geoJsonProperties.lineDefault


    override val isDrawEnabled: Boolean
        get() = geoJsonProperties.isDrawEnabled

    /**
     * No options means not clustered.
     */
    override val isClustered: Boolean
        get() = options != null && options!!.cluster
}
