/*
 * Converts a Rhino JavaScript array of legend entries into a Legend made of sections. parse resets
 * the shared sections list, then sends each top-level entry to a handler: "section" entries become
 * new sections, while top-level groups and simple items are appended to the first section, which
 * is created with blank fields if none exists yet. Nested "items" arrays are parsed into groups
 * and simple items, skipping any whose "p-legend" is below 1. Finally, sections holding only
 * simple items are sorted by id.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import com.lanberix.streamline.domain.Logger
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject

class LegendParserNativeImpl(
    private val logger: Logger,
) : LegendParserNative {
    private val TAG = LegendParserNativeImpl::class.qualifiedName
    /**
     * Reassigned at the start of every parse call and handed to the returned Legend, so the
     * private helpers must only run from within parse.
     */
    private lateinit var sections: MutableList<LegendSection>

    override fun parse(items: NativeArray): Legend {
        sections = mutableListOf()
        // Every element must be a NativeObject, otherwise the cast throws.
        items.forEach { value ->
            val item = value as NativeObject
            parseAndAddItem(item)
        }

        // Sorting runs after all entries are added, so items appended to a section at any point
        // are included.
        sortSectionItems()
        return Legend(sections = sections)
    }

    private fun sortSectionItems() {
        sections.forEach { section: LegendSection ->
            val listOrNull: List<LegendItem> = section.items
            // Only sections made up entirely of simple items are sorted by item id
            if (listOrNull.firstOrNull() is LegendItemSimple && listOrNull.all { it is LegendItemSimple }) {
                // Mixed or empty sections keep their input order, while simple-only ones are
                // reordered, e.g. ids "b","a" become "a","b".
                section.items =
                    listOrNull.sortedBy { item -> (item as LegendItemSimple).id }
            }
        }
    }

    /**
     * Keys are checked in this order, so an entry with both "section" and "group" is treated as a
     * section.
     */
    private fun parseAndAddItem(item: NativeObject) =
        if (item.containsKey("section")) {
            addSection(item)
        } else if (item.containsKey("group")) {
            addGroup(item)
        } else {
            addItem(item)
        }

    private fun addSection(item: NativeObject) {
        // The "section" value must be a NativeObject, otherwise the cast throws.
        val sectionObj = item["section"] as NativeObject
        val section = parseSection(sectionObj)
        sections.add(section)
    }

    private fun parseSection(obj: NativeObject): LegendSection {
        val id = obj["id"] as? String ?: ""
        val name = obj["name"] as? String ?: ""
        val textColor = obj["color"] as? String ?: ""
        val iconColor = obj["icon-color"] as? String ?: ""
        val bgColor = obj["bg-color"] as? String ?: ""
        val icon = obj["icon"] as? String ?: ""
        // A missing or non-Boolean "selected" leaves the section selected.
        val visible = obj["selected"] as? Boolean ?: true
        val items = if (obj.containsKey("items")) {
            // An "items" value that is not a NativeArray makes this cast throw.
            parseItems(obj["items"] as NativeArray)
        } else {
            emptyList()
        }

        return LegendSection(
            id = id,
            name = name,
            items = items,
            selected = visible,
            textColor = textColor,
            iconColor = iconColor,
            bgColor = bgColor,
            icon = icon,
        )
    }

    /**
     * A "group" value that is not a NativeObject is ignored without error.
     */
    private fun addGroup(item: NativeObject) {
        (item.getOrDefault("group", null) as? NativeObject)?.let { groupObj ->
            if (isGroupHidden(groupObj)) return
            // Loose groups and items always go to sections[0], even when later sections already
            // exist.
            addDefaultSectionIfNeed()
            addItemToFirstSection(parseGroup(groupObj))
        }
    }

    private fun isGroupHidden(groupObj: NativeObject): Boolean {
        // Hidden only when "p-legend" is a Double below 1, e.g. 0.0; a missing value, a non-Double
        // value or 1.0 keeps the group.
        return (groupObj.getOrDefault("p-legend", null) as? Double)?.let { it < 1 } == true
    }

    private fun addItem(item: NativeObject) {
        if (isItemHidden(item)) return

        addDefaultSectionIfNeed()
        addItemToFirstSection(parseItem(item))
    }

    private fun isItemHidden(item: NativeObject): Boolean {
        // Simple items read their "p-legend" flag from the nested "geo" object rather than the
        // entry itself.
        val pLegendValue = (item.getOrDefault("geo", null) as? NativeObject)
            ?.getOrDefault("p-legend", null)
        return (pLegendValue as? Double)?.let { it < 1 } == true
    }

    private fun addDefaultSectionIfNeed() {
        if (sections.isEmpty()) {
            val defaultSection = createDefaultSection()
            sections.add(defaultSection)
        }
    }

    private fun createDefaultSection(): LegendSection {
        val section = LegendSection(
            id = "",
            name = "",
            selected = true,
            items = listOf(),
            textColor = "",
            iconColor = "",
            bgColor = "",
            icon = "",
        )

        return section
    }

    private fun addItemToFirstSection(item: LegendItem) {
        // Builds a new list and reassigns it, because the section's current list may be read-only
        // (emptyList or listOf).
        val items = mutableListOf<LegendItem>()
        items.addAll(sections[0].items)
        items.add(item)
        sections[0].items = items
    }

    private fun parseGroup(groupObj: NativeObject): LegendGroup {
        val id = groupObj["id"] as? String ?: ""
        val name = groupObj["name"] as? String ?: ""
        val color = groupObj["color"] as? String ?: ""
        val iconColor = groupObj["icon-color"] as? String ?: ""
        val icon = groupObj["icon"] as? String ?: ""
        val visible = groupObj["selected"] as? Boolean ?: true
        val items = if (groupObj.containsKey("items")) {
            parseItems(groupObj["items"] as NativeArray)
        } else {
            emptyList()
        }

        return LegendGroup(
            id = id,
            name = name,
            items = items,
            selected = visible,
            textColor = color,
            iconColor = iconColor,
            icon = icon,
        )
    }

    /**
     * Unlike parse there is no section case, so any entry without "group" is parsed as a simple
     * item.
     */
    private fun parseItems(array: NativeArray): List<LegendItem> {
        val items = mutableListOf<LegendItem>()

        array.forEach { value ->
            val obj = value as NativeObject
            if (obj.containsKey("group")) {
                (obj.getOrDefault("group", null) as? NativeObject)?.let { groupObj ->
                    if (!isGroupHidden(groupObj)) {
                        val group = parseGroup(groupObj)
                        items.add(group)
                    }
                }
            } else if (!isItemHidden(obj)) {
                val item = parseItem(obj)
                items.add(item)
            }
        }

        return items
    }

    private fun parseItem(obj: NativeObject): LegendItemSimple {
        val records = obj["records"] as? String ?: ""
        // "geo" is required here; if it is absent or not a NativeObject, the cast throws.
        val geo = obj["geo"] as NativeObject
        val id = geo["id"] as? String ?: ""
        val name = geo["p-name"] as? String ?: ""
        val textColor = geo["p-text-color"] as? String ?: ""
        val symbol = geo["marker-symbol"] as? String ?: ""
        val iconColor = geo["marker-color"] as? String ?: ""
        // Only the exact string "false" hides the item, so a Boolean false or a missing key leaves
        // it visible.
        val visible = "false" != geo["p-show-on-legend"]

        return LegendItemSimple(
            id = id,
            name = name,
            records = records,
            selected = visible,
            textColor = textColor,
            icon = symbol,
            iconColor = iconColor,
        )
    }

}
