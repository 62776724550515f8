package com.lanberix.streamline.ui.adapter.expandable

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.min
import kotlin.random.Random

/**
 * Adapter that allow to create expandable groups
 * with additional header for each group
 * @param T is a data model for children of group items
 * @param GVH Custom [GroupViewHolder] for item headers
 * @param CVH Custom [RecyclerView.ViewHolder] for child items
 * */
abstract class ExpandableAdapter<T, GVH : GroupViewHolder, CVH : RecyclerView.ViewHolder> :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    protected var list = ExpandableList<T>()

    /**
     * To skip notifyItemRangeInserted set notify to [false]
     * */
    fun addGroup(group: ExpandableGroup<T>, notify: Boolean = true) {
        // Read before the group is added, so it is the first new row; read afterwards, the count
        // would already include the new rows.
        val firstInsertedPosition = if (notify) list.itemsCount else -1
        list.addGroup(group).also {
            // Inside the inline also block this returns from addGroup itself.
            if (!notify) return
            val addedListItemsCount = list.getGroupListItemsCount(it)
            notifyItemRangeInserted(firstInsertedPosition, addedListItemsCount)
        }
    }

    /**
     * Default method to add groups.
     * Use can call this method w/ or w/o [isExpanded]
     * by default it is false
     *
     * To skip notifyItemRangeInserted set notify to [false]
     * */
    @JvmOverloads
    fun addGroup(
        children: List<T>,
        isExpanded: Boolean = false,
        notify: Boolean = true
    ): ExpandableGroup<T> {
        // The row count before adding is where the new group's rows begin.
        val firstInsertedPosition = if (notify) this.list.itemsCount else -1
        return this.list.addGroup(children, isExpanded).also { addedGroup ->
            if (!notify) return@also
            val addedListItemsCount = this.list.getGroupListItemsCount(addedGroup)
            notifyItemRangeInserted(firstInsertedPosition, addedListItemsCount)
        }
    }

    @JvmOverloads
    fun addGroup(title: String, children: List<T>, isExpanded: Boolean = false, notify: Boolean = true) {
        val firstInsertedPosition = if (notify) this.list.itemsCount else -1
        this.list.addGroup(title, children, isExpanded).also { addedGroup ->
            if (!notify) return@also
            val addedListItemsCount = this.list.getGroupListItemsCount(addedGroup)
            notifyItemRangeInserted(firstInsertedPosition, addedListItemsCount)
        }
    }

    /**
     * Throws IllegalArgumentException when flatPosition is outside the list.
     */
    fun getGroupTitle(flatPosition: Int): String {
        return this.list.getListPosition(flatPosition).groupTitle
    }

    /**
     * False when no group has this title; the first group with this title is used.
     */
    fun isExpanded(title: String): Boolean {
        return this.list.findGroup(title)?.isExpanded ?: false
    }

    /**
     * Use this method to verify that position is header of group or it is not
     * @return `true` if holder is `GroupViewHolder` otherwise `false`
     * */
    fun isGroupHeader(flatPosition: Int): Boolean {
        return this.list.getListPosition(flatPosition).isGroupHeader
    }

    fun isExpanded(flatPosition: Int): Boolean {
        return this.list.getListPosition(flatPosition).isGroupExpanded
    }

    /**
     * Use this method to find child item in the list
     * by flat position
     * @see ExpandableGroup to find not by flat position
     * */
    fun getItem(flatPosition: Int): T {
        return this.list.getChild(flatPosition)
    }

    fun removeGroup(title: String) {
        val group = this.list.findGroup(title) ?: return
        // Taken before removal, because afterwards the group is no longer found.
        val flatPosition = this.list.getGroupFlatPosition(group).takeIf { it != -1 }
            ?: return
        // Rows shown by the group: header and children of an expanded group
        val removedListItemsCount = this.list.getGroupListItemsCount(group)
        // Removes the first group with this title, the same one found above.
        this.list.removeGroup(title)
        notifyItemRangeRemoved(flatPosition, removedListItemsCount)
    }

    fun indexOf(group: ExpandableGroup<T>): Int {
        return this.list.getGroupIndex(group)
    }

    fun updateGroup(group: ExpandableGroup<T>, items: List<T>): ExpandableGroup<T>? {
        val groupIndex = this.list.getGroupIndex(group).takeIf { it >= 0 } ?: return null
        val existsGroup = this.list.getGroup(groupIndex)
        val groupFlatPosition = this.list.getGroupFlatPosition(existsGroup)
        // Read before the items are replaced, since an expanded group's row count depends on them.
        val oldGroupListItemsCount = this.list.getGroupListItemsCount(existsGroup)
        existsGroup.items.clear()
        existsGroup.items.addAll(items)
        if (!this.list.updateGroup(existsGroup, groupIndex)) {
            return null
        }
        // Rows present both before and after are changed, starting at the header; the rest are
        // inserted or removed, e.g. a titled expanded group going from 3 to 5 children changes 4 rows and inserts 2.
        val newGroupListItemsCount = this.list.getGroupListItemsCount(existsGroup)
        val changedListItems =
            min(oldGroupListItemsCount, newGroupListItemsCount)
        notifyItemRangeChanged(groupFlatPosition, changedListItems)
        if (newGroupListItemsCount > changedListItems) {
            notifyItemRangeInserted(groupFlatPosition + changedListItems, newGroupListItemsCount - changedListItems)
        } else if (oldGroupListItemsCount > changedListItems) {
            notifyItemRangeRemoved(groupFlatPosition + changedListItems, oldGroupListItemsCount - changedListItems)
        }
        return existsGroup
    }

    fun updateGroup(group: ExpandableGroup<T>, item: T): ExpandableGroup<T>? {
        // -1 when the group is not in the list, no equal child is in it, or the group is collapsed
        // (the child is still replaced then).
        val updatedItemPosition = this.list.updateChild(group, item).takeIf { it >= 0 }
            ?: return null
        notifyItemChanged(updatedItemPosition)
        val groupIndex = this.list.getGroupIndex(group)
        val targetGroup = this.list.getGroup(groupIndex)
        return targetGroup
    }

    /**
     * No change is signalled to RecyclerView here.
     */
    fun clear() {
        this.list.clear()
    }

    /**
     * Get view type for header of group
     * or if it is a child of commonly view type for child [T]*/
    override fun getItemViewType(position: Int): Int {
        // Children use the base adapter's type, 0 unless a subclass overrides this.
        return if (list.getListPosition(position).isGroupHeader) GROUP_VIEW_TYPE
        else super.getItemViewType(position)
    }

    /**
     * Depends on view type method should create proper custom holder [GVH] or [CVH]
     * @param parent always RecyclerView
     * @param viewType [GROUP_VIEW_TYPE] for group headers
     * @see getItemViewType
     * */
    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == GROUP_VIEW_TYPE)
            onCreateGroupViewHolder(parent, viewType).apply {
                // Each created header holder gets one toggle listener; the position comes from the
                // holder at click time, so rebinding it to another group needs no new listener.
                addOnClickListener { toggle(it) }
            }
        else onCreateChildViewHolder(parent, viewType)
    }

    /**
     * Simply calls correct listener depends on [flatPosition] and opened group
     * @param flatPosition simply an index in RecyclerView holds by [ExpandableAdapter]*/
    private fun toggle(flatPosition: Int) {
        val listPosition = list.getListPosition(flatPosition)
        // The clicked group's current state decides whether it expands or collapses.
        if (listPosition.isGroupExpanded) collapse(flatPosition, listPosition.group)
        else expand(flatPosition, listPosition.group)
    }

    private fun expand(headerIndex: Int, group: ExpandableGroup<T>) {
        // State changes first, so itemsCount already includes the children when RecyclerView asks
        // after the insert notice.
        group.expand()
        // The header is rebound so it can show the new state.
        notifyItemChanged(headerIndex)
        // Children go right after the header; an empty group only rebinds its header.
        if (group.hasItems()) notifyItemRangeInserted(headerIndex + 1, group.itemCount)
    }

    private fun collapse(headerIndex: Int, group: ExpandableGroup<T>) {
        group.collapse()
        notifyItemChanged(headerIndex)
        // The removed range matches the children inserted by expand.
        if (group.hasItems()) notifyItemRangeRemoved(headerIndex + 1, group.itemCount)
    }

    /**
     * Method "redirects" adapter actions to two custom adapters
     * for group and child items
     * @param holder Holder of group header or group child item depends on anything you want
     * @param position An index in RecyclerView
     * */
    final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // position is passed on to the child binder, which can resolve its item with getItem.
        val listPosition = list.getListPosition(position)
        when (listPosition.type) {
            ItemType.GROUP -> {
                @Suppress("UNCHECKED_CAST")
                onBindGroupViewHolder(holder as GVH, listPosition.group)
            }
            ItemType.CHILD -> {
                @Suppress("UNCHECKED_CAST")
                onBindChildViewHolder(holder as CVH, position)
            }
        }
    }

    /**
     * Default number is number of headers and number of child items
     * combined
     * */
    final override fun getItemCount(): Int = list.itemsCount

    /**
     * Creates a group item for monitoring other items
     * and showing special information in holder
     * */
    abstract fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GVH

    /**
     * Creates child items
     * @param parent Parent view holder
     * @param viewType is a common value that is related to child item type* */
    abstract fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): CVH

    /**
     * Bind children items with specific logic
     * @param holder Custom ViewHolder for child item
     * @param flatPosition An index in RecyclerView, use [getItem] to get the child
     * */
    abstract fun onBindChildViewHolder(holder: CVH, flatPosition: Int)

    /**
     * With [holder] you can bind the title and details of group,
     * with [group] you can reach list of children and
     * if only you need it to bind information
     * @see ExpandableGroup
     * @param holder Custom ViewHolder for group header
     * @param group Custom data model you can specify for ExpandableGroup
     * */
    abstract fun onBindGroupViewHolder(holder: GVH, group: ExpandableGroup<T>)

    /**
     * GROUP_VIEW_TYPE is drawn once per process and shared by every adapter subclass.
     */
    companion object {
        /**
         * is random value of view type for group header
         * */
        val GROUP_VIEW_TYPE = Random.nextInt()
    }
}
