/*
 * Shows settings as an expandable list of group headers and child rows, and turns row events into
 * calls on one OnSettingsClickListener. Holders report only adapter positions, and the two private
 * listener objects resolve those positions into a group title and expanded flag, or into a
 * SettingsItem, before forwarding them. New data arrives through updateItems, which diffs against
 * the current list. toggleSwitch flips a check item's stored value in place. Each child bind asks
 * UserProvider whether a user is logged in, and the holder uses that to pick colors and enable the
 * switch.
 */
package com.lanberix.streamline.ui.adapter.settings

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil

import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.entity.SettingsItem
import com.lanberix.streamline.extensions.inflate
import com.lanberix.streamline.ui.adapter.expandable.ExpandableAdapter
import com.lanberix.streamline.ui.adapter.expandable.ExpandableGroup
import com.lanberix.streamline.ui.adapter.expandable.ExpandableList
import com.lanberix.streamline.ui.adapter.expandable.OnGroupClickListener

/**
 * Expandable adapter for grouped settings items.
 */
class SettingsAdapter(
    private val userProvider: UserProvider
) : ExpandableAdapter<SettingsItem, SettingsGroupViewHolder, SettingsChildViewHolder>() {

    /**
     * Null until setOnItemClickListener is called; the safe calls drop any event that arrives
     * before then.
     */
    private var onClickListener: OnSettingsClickListener? = null

    private val onGroupHeaderClickListener = object : OnGroupClickListener {
        override fun onGroupClick(adapterPosition: Int) {
            val header = getGroupTitle(adapterPosition)
            val isExpanded = isExpanded(adapterPosition)
            onClickListener?.onGroupHeaderClick(header, isExpanded)
        }
    }

    private val onChildHolderClickListener = object : OnItemClickListener {
        override fun onClick(adapterPosition: Int) {
            getItem(adapterPosition)?.let { item ->
                onClickListener?.onItemClick(item, adapterPosition)
            }
        }

        override fun onCheckedChangeByHandListener(adapterPosition: Int, isChecked: Boolean) {
            getItem(adapterPosition)?.let { item ->
                onClickListener?.onItemSwitchChanged(item, isChecked)
            }
        }
    }


    fun setOnItemClickListener(listener: OnSettingsClickListener) {
        onClickListener = listener
    }

    fun updateItems(newList: ExpandableList<SettingsItem>) {

        // The diff must be computed against the old list before it is replaced, and list must
        // already hold the new data when dispatchUpdatesTo runs, because the resulting rebinds
        // read from it.
        val diffCallback = SettingsDiffUtilCallback(this.list, newList)
        val diff = DiffUtil.calculateDiff(diffCallback)

        this.list = newList

        diff.dispatchUpdatesTo(this)
    }

    fun toggleSwitch(position: Int) {
        getItem(position)?.let { settingsItem ->
            if (settingsItem.type == SettingsItem.Type.CHECK) {
                // Only the text "true" in any case reads as checked, and null or any other text
                // counts as false. So "true" becomes "false", while null becomes "true".
                val isChecked = settingsItem.value?.toBoolean() ?: false
                settingsItem.value = (!isChecked).toString()

                notifyItemChanged(position)
            }
        }
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): SettingsGroupViewHolder {
        val view = parent.inflate(R.layout.settings_group_header_item)
        return SettingsGroupViewHolder(view).apply {
            // The listener is attached when the holder is created rather than in bind, so it is
            // set once per holder.
            addOnClickListener(onGroupHeaderClickListener)
        }
    }

    override fun onBindGroupViewHolder(
        holder: SettingsGroupViewHolder,
        group: ExpandableGroup<SettingsItem>
    ) {
        holder.bind(group)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): SettingsChildViewHolder {
        val view = parent.inflate(R.layout.settings_item)
        return SettingsChildViewHolder(view).apply {
            setOnClickListener(onChildHolderClickListener)
        }
    }

    override fun onBindChildViewHolder(holder: SettingsChildViewHolder, flatPosition: Int) {
        // Login state is read on every bind, so a change shows only after rows are rebound. If the
        // child is null, the holder keeps whatever it showed before.
        list.getChild(flatPosition)?.let { settingsItem ->
            holder.bind(settingsItem, hasLoggedUser = userProvider.hasLoggedUser())
        }
    }

}
