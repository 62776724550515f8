/*
 * Builds a Legend of sections, groups and features from GeoJSON legend data, given either as a
 * JSON string or as separate element lists. Both parse entry points clear the shared sections map
 * and fill it from a JsonLegend. They then sort each section's top-level items and name the
 * overflow groups, in that order. Filling adds sections first, then groups into their sections,
 * then features into groups or sections, so each step can look up what the step before it added. A
 * section holds at most 99 direct items, and further items go into a generated overflow group.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonObjReadOnly
import java.util.UUID

class LegendParserImpl(private val logger: Logger) : LegendParser {

    companion object {
        /**
         * Qualified class name, used as the prefix of every logged parse error.
         */
        private val TAG = LegendParserImpl::class.qualifiedName
        /**
         * Compared with both section id and name; only a section that matches has its empty groups
         * removed.
         */
        private const val SECTION_WITH_HIDDEN_EMPTY_GROUPS = "Associated objects"
        /**
         * Direct items per section before overflow: with 99 items present, the next item creates
         * an overflow group as entry 100 and is placed inside that group.
         */
        private const val MAX_ITEMS_SIZE = 99
    }

    /**
     * Keyed by section id (null allowed), or "default" for the fallback section; mutableMapOf
     * keeps insertion order, so the Legend lists sections in JSON order.
     */
    private val sections = mutableMapOf<String?, LegendSection>()

    override fun parse(geoJson: String): Legend {
        // Clearing first keeps sections from an earlier parse out of this result.
        sections.clear()
        val legendJson = parseGeoJson(geoJson)
        // On a syntax error nothing is filled, not even the default section, so the returned
        // Legend has no sections.
        if (legendJson != null) {
            parseJsonLegend(legendJson)
        }
        sortSectionItems()
        initOtherItemsGroupsNames()
        return Legend(sections.values.toList())
    }

    private fun parseGeoJson(geoJson: String): JsonLegend? {
        try {
            // The registered deserializer splits the document into sections, groups and features;
            // only JsonSyntaxException is caught, so other failures propagate to the caller.
            val gson = GsonBuilder()
                .registerTypeAdapter(JsonLegend::class.java, JsonLegendDeserializer)
                .create()
            return gson.fromJson(geoJson, JsonLegend::class.java)
        } catch (e: JsonSyntaxException) {
            logger.toError("${TAG}.parseGeoJson " + "json parse error: ${e.message}")
            return null
        }
    }

    override fun parse(geoJson: GeoJsonObjReadOnly): Legend {
        sections.clear()
        val legendJson = parseGeoJson(geoJson)
        // This path has no null case, so a default section is created here whenever the input
        // lists no sections.
        parseJsonLegend(legendJson)
        sortSectionItems()
        initOtherItemsGroupsNames()
        return Legend(sections = sections.values.toList())
    }

    private fun parseGeoJson(geoJson: GeoJsonObjReadOnly): JsonLegend {
        val gson = Gson()
        // Each element is decoded on its own: a malformed one is logged and dropped, and the rest
        // are kept.
        val sections = geoJson.sections.mapNotNull { parseSection(gson, it) }
        val groups = geoJson.groups.mapNotNull { parseGroup(gson, it) }
        val features = geoJson.features.mapNotNull { parseFeature(gson, it) }
        return JsonLegend(sections = sections, groups = groups, features = features)
    }

    private fun parseSection(gson: Gson, jsonObject: JsonElement): JsonSection? {
        try {
            return gson.fromJson(jsonObject, JsonSection::class.java)
        } catch (e: JsonSyntaxException) {
            logger.toError("${TAG}.parseSection json parse error: ${e.message}")
            return null
        }
    }

    private fun parseGroup(gson: Gson, jsonObject: JsonElement): JsonGroup? {
        try {
            return gson.fromJson(jsonObject, JsonGroup::class.java)
        } catch (e: JsonSyntaxException) {
            logger.toError("${TAG}.parseGroup json parse error: ${e.message}")
            return null
        }
    }

    private fun parseFeature(gson: Gson, jsonObject: JsonElement): JsonFeature? {
        try {
            return gson.fromJson(jsonObject, JsonFeature::class.java)
        } catch (e: JsonSyntaxException) {
            logger.toError("${TAG}.parseFeature json parse error: ${e.message}")
            return null
        }
    }

    private fun parseJsonLegend(jsonLegend: JsonLegend) {
        // The default section is made only when the input lists no sections at all; if sections
        // exist but all are invisible, the map stays empty and every group and feature is dropped.
        if (jsonLegend.sections.isEmpty()) {
            val section = createDefaultSection()
            sections[section.name] = section
        } else {
            addSections(jsonLegend.sections)
        }
        addGroups(jsonLegend.groups)
        addFeatures(jsonLegend.features)
        // Runs after features are placed, so a group's emptiness is judged only once all its
        // children are added.
        removeEmptyGroups()
    }

    private fun removeEmptyGroups() {
        sections.values.filter { hidesEmptyGroups(it) }
            .forEach { section ->
                removeEmptyGroups(section.items as MutableList<LegendItem>)
                val otherItemsGroup = section.getOtherItemsGroup()
                // Drops the overflow id when getOtherItemsGroup no longer returns a group, which
                // can follow pruning of that group itself.
                if (otherItemsGroup == null) {
                    section.otherItemsGroupId = null
                }
            }
    }

    private fun hidesEmptyGroups(section: LegendSection): Boolean {
        return section.id == SECTION_WITH_HIDDEN_EMPTY_GROUPS ||
                section.name == SECTION_WITH_HIDDEN_EMPTY_GROUPS
    }

    private fun removeEmptyGroups(items: MutableList<LegendItem>) {
        val groups = items.filterIsInstance<LegendGroup>()
        // Children are pruned before the parent's isEmpty check, so the walk is depth-first.
        groups.forEach { group ->
            removeEmptyGroups(group.items as MutableList<LegendItem>)
        }
        // Only direct LegendGroup entries are removed; simple items are never removed here.
        items.removeAll(groups.filter { it.isEmpty() })
    }

    private fun createDefaultSection(): LegendSection {
        // Id and name are both "default", so it is stored under the key "default" and receives
        // groups and features whose section is "default".
        return LegendSection(
            "default",
            "default",
            true,
            mutableListOf(),
            "", "", "", ""
        )
    }

    private fun addSections(jsonSections: List<JsonSection>) {
        jsonSections.filter { isVisible(it) }.forEach { jsonSection ->
            val section = createSection(jsonSection)
            // A repeated id replaces the earlier section but keeps the map position of the first
            // one.
            sections[jsonSection.id] = section
        }
    }

    private fun createSection(json: JsonSection): LegendSection {
        return LegendSection(
            id = json.id ?: "",
            name = json.name ?: "",
            selected = json.selected ?: true,
            items = mutableListOf(),
            textColor = json.color ?: "",
            iconColor = json.iconColor ?: "",
            bgColor = json.bgColor ?: "",
            icon = json.icon ?: ""
        )
    }

    private fun addGroups(jsonGroups: List<JsonGroup>) {
        // Groups go through addItemToSection, so they count toward the 99-item limit; a group
        // whose section is missing or hidden is dropped.
        jsonGroups.filter { isVisible(it) }.forEach { jsonGroup ->
            val group = createGroup(jsonGroup)
            val section = sections[jsonGroup.section]
            section?.let { addItemToSection(it, group) }
        }
    }

    private fun createGroup(json: JsonGroup): LegendGroup {
        return LegendGroup(
            id = json.id ?: "",
            name = json.name ?: "",
            selected = json.selected ?: true,
            items = mutableListOf(),
            textColor = json.color ?: "",
            iconColor = json.iconColor ?: "",
            icon = json.icon ?: ""
        )
    }

    private fun isVisible(jsonItem: JsonLegendItem): Boolean {
        val visible = jsonItem.visible
        // Null means visible; for example visible = 0 or any negative value returns false and
        // hides the item.
        return visible == null || visible > 0
    }

    private fun addFeatures(jsonFeatures: List<JsonFeature>) {
        jsonFeatures.filter { isVisible(it) }.forEach { jsonFeature ->
            val feature = createFeature(jsonFeature)
            val section = sections[jsonFeature.section]
            section?.let {
                // A matched group takes the feature with no size limit; without a match, only
                // features whose group is "default" go into the section itself, and all others are
                // dropped.
                val group = findGroupInSection(it, jsonFeature.group)
                if (group != null) {
                    addItemToGroup(group, feature)
                } else if (jsonFeature.group == "default") {
                    addItemToSection(it, feature)
                }
            }
        }
    }

    private fun findGroupInSection(section: LegendSection, group: String?): LegendItem? {
        // Searches only the section's top-level items and returns the first group whose id or name
        // matches, so a group that overflowed into the other-items group is not found.
        return section.items.find {
            if (it is LegendGroup) {
                it.id == group || it.name == group
            } else false
        }
    }

    private fun addItemToSection(section: LegendSection, item: LegendItem) {
        // Once a section has an overflow group, every later item goes into that group instead of
        // the section.
        if (section.hasOtherItemsGroup()) {
            val other = requireNotNull(section.getOtherItemsGroup())
            addItemToGroup(other, item)
        } else {
            if (section.items.size < MAX_ITEMS_SIZE) {
                (section.items as MutableList<LegendItem>).add(item)
            } else {
                // Section is full: overflow items go into a separate "other items" group
                val other = createOtherGroup()
                section.otherItemsGroupId = other.id
                (section.items as MutableList<LegendItem>).add(other)
                addItemToGroup(other, item)
            }
        }
    }

    private fun createOtherGroup(): LegendGroup {
        return LegendGroup(
            id = UUID.randomUUID().toString(),
            name = "",
            selected = true,
            items = mutableListOf(),
            textColor = "",
            iconColor = "",
            icon = ""
        )
    }

    private fun addItemToGroup(group: LegendItem, item: LegendItem) {
        ((group as LegendGroup).items as MutableList<LegendItem>).add(item)
    }

    private fun createFeature(json: JsonFeature): LegendItemSimple {
        return LegendItemSimple(
            id = json.id ?: "",
            name = json.name ?: json.id ?: "",
            selected = json.selected ?: true,
            records = "",
            textColor = json.textColor ?: "",
            icon = getFeatureIcon(json),
            iconColor = json.iconColor ?: ""
        )
    }

    private fun getFeatureIcon(json: JsonFeature): String {
        // An explicit icon wins; otherwise the icon follows the geometry type.
        return json.icon ?: getDefaultIcon(json.type)
    }

    private fun getDefaultIcon(featureType: String?): String {
        // Only these three geometry types get a default icon; any other type, or null, gets an
        // empty string.
        return when (featureType) {
            "Point" -> "circle"
            "Polygon" -> "gem outline"
            "LineString" -> "share alternate"
            else -> ""
        }
    }

    private fun sortSectionItems() {
        sections.values.forEach { section ->
            (section.items as MutableList<LegendItem>).sortBy { it.name }
        }
    }

    private fun initOtherItemsGroupsNames() {
        sections.values.forEach { section ->
            if (section.hasOtherItemsGroup()) {
                val otherItemsGroup = section.getOtherItemsGroup() as LegendGroup
                // The name carries the group's direct item count; for example, three overflow
                // items give "Other items [3]".
                otherItemsGroup.name = "Other items ["+otherItemsGroup.items.size+"]"
            }
        }
    }
}
