/*
 * Compares two flattened expandable settings lists so that RecyclerView's DiffUtil can work out
 * which rows moved, appeared or changed. Each adapter position is resolved through getListPosition
 * into either a group header or a child item. Identity is the group title for headers and the
 * child key for children. Content equality also checks a header's expanded state, or the shown
 * fields of a child. Both sizes are the itemsCount of flattened positions.
 */
package com.lanberix.streamline.ui.adapter.settings

import androidx.recyclerview.widget.DiffUtil

import com.lanberix.streamline.core.entity.SettingsItem
import com.lanberix.streamline.ui.adapter.expandable.ExpandableList
import com.lanberix.streamline.ui.adapter.expandable.ListPosition

class SettingsDiffUtilCallback(
    private val oldItems: ExpandableList<SettingsItem>,
    private val newItems: ExpandableList<SettingsItem>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldItems.itemsCount
    override fun getNewListSize() = newItems.itemsCount

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItemListPosition = oldItems.getListPosition(oldItemPosition)
        val newItemListPosition = newItems.getListPosition(newItemPosition)

        // A header and a child are never the same item, so the branch below only needs to test the
        // old side's type.
        if (oldItemListPosition.type != newItemListPosition.type) {
            return false
        }

        return if (oldItemListPosition.isGroupHeader) {
            isSameGroup(oldItemListPosition, newItemListPosition)
        } else {
            isSameChild(oldItemListPosition, newItemListPosition)
        }
    }

    private fun isSameGroup(
        oldListPosition: ListPosition<SettingsItem>,
        newListPosition: ListPosition<SettingsItem>
    ) = oldListPosition.groupTitle == newListPosition.groupTitle

    private fun isSameChild(
        oldListPosition: ListPosition<SettingsItem>,
        newListPosition: ListPosition<SettingsItem>
    ): Boolean {
        // The non-null assertion assumes that a non-header position always carries a child; a null
        // child throws here.
        val oldItem = oldListPosition.getChild()!!
        val newItem = newListPosition.getChild()!!
        return oldItem.key == newItem.key
    }

    /**
     * DiffUtil only calls this after areItemsTheSame returned true for the pair, so both positions
     * have the same type and the old side's type picks the branch.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItemListPosition = oldItems.getListPosition(oldItemPosition)
        val newItemListPosition = newItems.getListPosition(newItemPosition)

        return if (oldItemListPosition.isGroupHeader) {
            isSameGroupHeaderContents(oldItemListPosition, newItemListPosition)
        } else {
            isSameChildContents(oldItemListPosition, newItemListPosition)
        }
    }

    private fun isSameGroupHeaderContents(
        oldListPosition: ListPosition<SettingsItem>,
        newListPosition: ListPosition<SettingsItem>
    ): Boolean {
        if (oldListPosition.groupTitle != newListPosition.groupTitle) {
            return false
        }

        // Expanded state counts as content, so toggling a group rebinds its header row and its
        // arrow icon changes.
        return oldListPosition.isGroupExpanded == newListPosition.isGroupExpanded
    }

    private fun isSameChildContents(
        oldListPosition: ListPosition<SettingsItem>,
        newListPosition: ListPosition<SettingsItem>
    ): Boolean {
        val oldItem = oldListPosition.getChild()!!
        val newItem = newListPosition.getChild()!!

        // Each field shown on the row is checked; any difference marks the row as changed. The key
        // is not compared, since areItemsTheSame already matched it.
        if (oldItem.title != newItem.title) {
            return false
        }

        if (oldItem.value != newItem.value) {
            return false
        }

        if (oldItem.isChangeRuntime != newItem.isChangeRuntime) {
            return false
        }

        if (oldItem.isVisible != newItem.isVisible) {
            return false
        }

        if (oldItem.info != newItem.info) {
            return false
        }

        return true
    }
}
