/*
 * Screen-level callbacks that receive resolved group titles or settings items instead of raw
 * adapter positions.
 */
package com.lanberix.streamline.ui.adapter.settings

import com.lanberix.streamline.core.entity.SettingsItem

interface OnSettingsClickListener {
    fun onGroupHeaderClick(header: String, isExpanded: Boolean)
    fun onItemClick(item: SettingsItem, position: Int)
    fun onItemSwitchChanged(item: SettingsItem, isChecked: Boolean)
}
