/*
 * Binds a group header row of the expandable settings list. It looks up the title and icon views
 * once, at construction. On each bind it shows the group title, with a downward arrow when the
 * group is expanded or a rightward arrow when it is collapsed.
 */
package com.lanberix.streamline.ui.adapter.settings

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanberix.streamline.R
import com.lanberix.streamline.core.entity.SettingsItem
import com.lanberix.streamline.ui.adapter.expandable.ExpandableGroup
import com.lanberix.streamline.ui.adapter.expandable.GroupViewHolder

class SettingsGroupViewHolder(itemView: View) : GroupViewHolder(itemView) {

    private val title: TextView = itemView.findViewById<TextView>(R.id.title)
    private val icon: ImageView = itemView.findViewById<ImageView>(R.id.icon)

    fun bind(group: ExpandableGroup<SettingsItem>) {
        title.text = group.title
        val drawableId = if (group.isExpanded) R.drawable.ic_arrow_down else R.drawable.ic_arrow_right
        icon.setImageResource(drawableId)
    }
}
