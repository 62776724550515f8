/*
 * Adds lookup helpers to the legend tree: search by id, flattening an item with its descendants,
 * and access to a section's other-items group.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

data class Legend(val sections: List<LegendSection>)

/**
 * Checks only sections and their direct items, so ids nested deeper are not found; the first match
 * wins on duplicate ids.
 */
fun Legend.find(id: String): LegendItem? {
    for (section in sections) {
        if (section.id == id) return section
        for (item in section.items) {
            if (item.id == id) return item
        }
    }

    return null
}

/**
 * The item itself comes first, then its descendants depth-first.
 */
fun LegendItem.findChildren(): List<LegendItem> {
    val result = mutableListOf<LegendItem>()
    result.add(this)
    if (this is LegendMultiItem) {
        for (item in items) {
            result.addAll(item.findChildren())
        }
    }
    return result
}

fun LegendSection.hasOtherItemsGroup(): Boolean {
    return this.otherItemsGroupId !== null
}

fun LegendSection.getOtherItemsGroup(): LegendItem? {
    val groupId = this.otherItemsGroupId
    return if (groupId !== null) {
        this.items.find { it.id == groupId }
    } else {
        null
    }
}

fun LegendGroup.isEmpty(): Boolean {
    return this.items.isEmpty()
}
