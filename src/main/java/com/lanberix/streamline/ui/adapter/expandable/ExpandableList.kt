package com.lanberix.streamline.ui.adapter.expandable

/**
 * Stores data of every list of group.
 * */
class ExpandableList<T> {

    /**
     * Group order is display order; each group's rows follow those of the previous group.
     */
    private val groups: ArrayList<ExpandableGroup<T>> = ArrayList()

    /**
     * Matched by equals, which is identity unless a subclass overrides it.
     */
    fun getGroupIndex(group: ExpandableGroup<T>): Int {
        return groups.indexOf(group)
    }

    /**
     * Shares the same group objects with list, so expanding one affects both.
     */
    fun setData(list: ExpandableList<T>) {
        groups.apply {
            clear()
            addAll(list.groups)
        }
    }

    /**
     * Method adds new group at the end of the list
     * @return [ExpandableGroup] that was added
     * */
    fun addGroup(children: List<T>, isExpanded: Boolean = false): ExpandableGroup<T> {
        return addGroup(ExpandableGroup(children, isExpanded))
    }

    fun addGroup(title: String, children: List<T>, isExpanded: Boolean = false): ExpandableGroup<T> {
        return addGroup(ExpandableGroup(title, children, isExpanded))
    }

    fun addGroup(group: ExpandableGroup<T>): ExpandableGroup<T> {
        return group.also { groups.add(it) }
    }

    /**
     * Method to find index of group
     * @return Index of group in adapter or RecyclerView, -1 if group is not in the list
     * */
    fun getGroupFlatPosition(group: ExpandableGroup<T>): Int {
        val index = groups.indexOf(group)
        if (index == -1) {
            return -1
        }
        var flatPosition = 0
        // Sum of the rows of earlier groups; e.g. a titled expanded group with 2 children (3 rows)
        // and then a collapsed titled one (1 row) put the third group at 4.
        for (i in 0 until index) {
            flatPosition += getGroupListItemsCount(groups[i])
        }
        return flatPosition
    }

    fun getGroup(position: Int): ExpandableGroup<T> = groups[position]

    fun findGroup(title: String) = groups.firstOrNull { it.title == title }

    /**
     * Method to find specific child in group
     * @param flatPosition is a position in RecyclerView
     * @exception IllegalArgumentException throws if did not fond group or position is not valid
     * */
    fun getChild(flatPosition: Int): T = getListPosition(flatPosition).getChild() as T

    /**
     * Magic method to get proper values of groups Expandable
     * The method returns a special wrapper entity [ListPosition]
     * @param flatPosition simply an index in RecyclerView
     * @throws IllegalArgumentException if did not find group for [flatPosition]
     * */
    fun getListPosition(flatPosition: Int): ListPosition<T> {
        // offset is the flat position of the last row of the groups already passed; -1 before the
        // first.
        var offset = -1
        val size: Int = groups.size
        for (i in 0 until size) {
            val group = groups[i]
            // Groups with no rows (untitled and collapsed or empty) are never matched. E.g. a
            // titled first group with 2 shown children covers positions 0..2: 0 is the header and
            // 2 is child 1.
            if (flatPosition <= offset + getGroupListItemsCount(group)) {
                val type = createListPositionType(offset, flatPosition, group.hasTitle)
                val childIndex = findChildIndex(offset, flatPosition, group.hasTitle)
                return ListPosition(group, type, childIndex)
            }
            offset += getGroupListItemsCount(group)
        }
        throw IllegalArgumentException("flatPosition out of bounds")
    }

    /**
     * Checks and compare [offset] with [flatPosition]
     * if they are true then type is a GROUP
     * @param offset Temp value for validate [flatPosition]
     * @param flatPosition Simply position in [RecyclerView]
     * */
    private fun createListPositionType(
        offset: Int,
        flatPosition: Int,
        groupWithTitle: Boolean
    ): ItemType {
        return if (groupWithTitle && flatPosition == offset + 1) ItemType.GROUP
        else ItemType.CHILD
    }

    /**
     * Magic method for getting index of group child
     * @param offset Current offset from list
     * @param flatPosition That is needed to increase to find exact child
     * @param groupWithTitle If specific group has title
     * */
    private fun findChildIndex(offset: Int, flatPosition: Int, groupWithTitle: Boolean): Int {
        // One extra is subtracted for the header; e.g. offset 2, titled, flatPosition 4 gives
        // child 0.
        return flatPosition - offset - 1 - if (groupWithTitle) 1 else 0
    }

    fun getGroupListItemsCount(group: ExpandableGroup<T>): Int {
        // A header row if titled, plus children only while expanded.
        return (if (group.hasTitle) 1 else 0) + if (group.isExpanded) group.itemCount else 0
    }

    /**
     * @return number of groups that was received with [setData] or added with [addGroup]
     * */
    fun getGroupsCount(): Int = groups.size

    /**
     * Number of list items: group headers and children of expanded groups
     * */
    val itemsCount: Int
        get() = groups.sumOf { getGroupListItemsCount(it) }

    /**
     * Method tries to remove group by title
     * @return If remove successful return `true` otherwise `false`
     * */
    fun removeGroup(title: String): Boolean {
        val group = findGroup(title) ?: return false
        // Only the first group with this title is removed.
        return groups.remove(group)
    }

    /**
     * Try to update group and replace it if group exists
     * @return true if group found and changed otherwise false
     * */
    fun updateGroup(group: ExpandableGroup<T>): Boolean {
        val groupIndex = groups.indexOf(group)
        return updateGroup(group, groupIndex)
    }

    fun updateGroup(group: ExpandableGroup<T>, index: Int): Boolean {
        val size = groups.size
        // An out-of-range index leaves the list unchanged.
        if (index in 0 until size) {
            groups[index] = group
            return true
        }
        return false
    }

    fun updateChild(group: ExpandableGroup<T>, child: T): Int {
        val groupIndex = groups.indexOf(group)
        if (groupIndex < 0) return -1
        val existsGroup = groups[groupIndex]
        // Found by equals; the passed object replaces the first equal child.
        val childIndex = existsGroup.items.indexOf(child)
        if (childIndex < 0) return -1
        existsGroup.items[childIndex] = child
        return getChildFlatPosition(existsGroup, childIndex)
    }

    /**
     * Get exact position of child in RecyclerView by group
     * and child index.
     * @param group Exists group that has child
     * @param childIndex An index of child inside list of [ExpandableGroup.items]
     * @return Returns flat index in adapter, -1 if [childIndex] is not valid or the group is collapsed
     * */
    private fun getChildFlatPosition(group: ExpandableGroup<T>, childIndex: Int): Int {
        val size = group.items.size
        if (childIndex !in 0 until size || !group.isExpanded) return -1
        val groupIndex = getGroupFlatPosition(group)
        // Only children of an expanded group have a row.
        val titleShift = if (group.hasTitle) 1 else 0
        return groupIndex + titleShift + childIndex
    }

    fun clear() {
        groups.clear()
    }
}
