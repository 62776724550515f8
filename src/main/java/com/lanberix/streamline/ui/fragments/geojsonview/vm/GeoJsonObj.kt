/*
 * Extends the read-only view by turning its three lists into replaceable properties. It adds
 * loading from a GeoJSON string, lookups by id or name, visibility toggles and add-or-replace
 * updates for sections, groups and features.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.google.gson.JsonObject
import java.io.IOException

interface GeoJsonObj : GeoJsonObjReadOnly {
    @Deprecated("only for unit-tests. Must be removed in future")
    val geoJsonString: String

    @Throws(IOException::class)
    fun init(geoJson: String)
    val initialTrimmedGeoJson: String
    /**
     * Redeclared as var, overriding the read-only val, so holders of this interface can swap the
     * whole list at once.
     */
    override var sections: List<JsonObject>
    val pointDefaults: Map<String, Any?>
    val lineDefaults: Map<String, Any?>
    val isDrawEnabled: Boolean
    val isClustered: Boolean

    fun setSectionsVisibility(ids: List<String>, isVisible: Boolean)
    fun getSection(id: String): JsonObject?
    fun getSection(id: String?, name: String?): JsonObject?
    fun updateSection(section: JsonObject)
    override var groups: List<JsonObject>
    fun setGroupsVisibility(ids: List<String>, isVisible: Boolean)
    fun updateGroup(group: JsonObject)
    fun getGroup(sectionId: String, id: String?, name: String?): JsonObject?
    override var features: List<JsonObject>
    fun setFeaturesVisibility(ids: List<String>, isVisible: Boolean)
    fun getFeatures(sectionId: String, groupId: String): List<JsonObject>
    fun updateFeature(feature: JsonObject)
    fun removeFeature(id: String)
    fun setFeature(index: Int, feature: JsonObject)
    fun getFeature(sectionId: String?, id: String?): JsonObject?
    fun getFeatureIndex(feature: JsonObject): Int
    fun getFeature(id: String): JsonObject?
}
