package com.lanberix.streamline.ui.adapter.expandable

/**
 * Data class that holds information about a particular position in an [ExpandableList].
 */
data class ListPosition<T>(
    // The group that owns the child element at this position. If this position is a header, then
    // group is the group that this position belongs to.
    val group: ExpandableGroup<T>,
    // The type of element at this position.
    val type: ItemType,
    // The index of the item that owns the child element at this position.
    val childIndex: Int
) {

    // Is the position a header.
    val isGroupHeader: Boolean = type == ItemType.GROUP

    // See [ExpandableGroup.title].
    val groupTitle: String = group.title

    // See [ExpandableGroup.isExpanded].
    val isGroupExpanded: Boolean = group.isExpanded

    // Returns the item that holds the child at this position. Returns `null` if this position
    // is a header or the index is out of range.
    fun getChild(): T? {
        // isGroupHeader is tested first, so a header's childIndex is never used to index items.
        // Both bounds checks stop an IndexOutOfBoundsException. For example, index 3 on a two-item
        // group returns null.
        return if (!isGroupHeader && group.items.size > childIndex && childIndex >= 0) {
            group.items[childIndex]
        } else null
    }

}
