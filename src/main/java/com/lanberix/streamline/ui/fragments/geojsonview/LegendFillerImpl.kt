/*
 * Renders a Legend into an Android Menu. Each non-empty section gets a header row, then one row
 * per group or simple item, and every row is inflated from the same layout with a title, colors,
 * an icon and a toggle switch. Each row gets a numeric id that encodes its section, group and item
 * positions, and menuIdLegendKeyMap maps these ids back to legend ids. When a switch is flipped by
 * hand, the shared listener looks up the legend id. For section headers it also sets the switches
 * of the rows beneath. It then reports the change through onItemCheckedChanged.
 */
package com.lanberix.streamline.ui.fragments.geojsonview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.lanberix.streamline.R
import com.lanberix.streamline.extensions.setVisible
import com.lanberix.streamline.ui.fragments.geojsonview.logic.Legend
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendGroup
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendItem
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendItemSimple
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendSection
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker.MarkerIconFactory
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker.MarkerIconFactoryImpl
import com.lanberix.streamline.ui.utils.DensityConverter
import com.lanberix.streamline.ui.widget.Switch

class LegendFillerImpl(
    private val context: Context,
    private val menu: Menu,
    private val onItemCheckedChanged: (id: String, isChecked: Boolean) -> Unit
) : LegendFiller {
    /**
     * Id = section*1,000,000 + group*10,000 + item. Ids stay distinct only while item and group
     * positions stay below 10,000 and the result fits in an Int.
     */
    companion object {
        private const val SECTION_MULTIPLIER = 1_000_000
        private const val GROUP_MULTIPLIER = 10_000
    }

    private val markerIconFactory: MarkerIconFactory = MarkerIconFactoryImpl()

    private val LEGEND_ITEM_LAYOUT = R.layout.legend_menu_item
    private val ICON_SIZE_PX = 20
    private val DEFAULT_TEXT_COLOR = 0xFF454545.toInt()
    private val DEFAULT_ICON_COLOR = 0xFF0000FF.toInt()
    private val DEFAULT_ICON = "circle"

    /**
     * Rebuilt on every fill. It also holds ids for the children of groups, which get keys here but
     * no menu row.
     */
    private val menuIdLegendKeyMap: MutableMap<Int, String> = mutableMapOf()
    private var defaultSectionName = ""

    override fun setDefaultSectionName(name: String) {
        defaultSectionName = name
    }

    override fun fill(legend: Legend) {
        // Both are cleared first, so ids from an earlier legend cannot be found by the toggle
        // listener.
        menu.clear()
        menuIdLegendKeyMap.clear()
        val sectionsCount = legend.sections.size
        // One-based, because a zero group or item position in the id marks a header. An empty
        // section is skipped but still uses up its index, so later sections keep their numbers.
        for (sectionIndex in 1..sectionsCount) {
            val section = legend.sections[sectionIndex - 1]
            if (section.items.isNotEmpty()) {
                addSectionWithItems(section, sectionIndex)
            }
        }
    }

    private fun addSectionWithItems(section: LegendSection, sectionIndex: Int) {
        // A header id is an exact multiple of SECTION_MULTIPLIER, which is how the toggle listener
        // recognises it.
        val sectionMenuId = createMenuItemId(sectionIndex, groupIndex = 0, itemIndex = 0)
        this.addSectionItem(menu, sectionMenuId, section)
        menuIdLegendKeyMap[sectionMenuId] = section.id

        val sectionItemsCount = section.items.size
        for (itemIndex in 1..sectionItemsCount) {
            val legendItem: LegendItem = section.items[itemIndex - 1]
            if (legendItem is LegendGroup) {
                // The group's position in the section becomes the group part of the id. For
                // example, the third item of section 2 gets the id 2,030,000.
                val groupMenuId = createMenuItemId(sectionIndex, itemIndex, 0)
                this.addGroupItem(menu, groupMenuId, legendItem)
                // Only keys are registered for the group's children. No rows are added for them.
                this.addGroupItemsKeys(legendItem, sectionIndex, itemIndex)
            } else if (legendItem is LegendItemSimple) {
                // A simple item keeps group 0, so the fourth item of section 2 gets the id
                // 2,000,004.
                val itemMenuId = createMenuItemId(sectionIndex, groupIndex = 0, itemIndex)
                this.addSimpleItem(menu, itemMenuId, legendItem)
            }
        }
    }

    private fun addGroupItemsKeys(group: LegendGroup, sectionIndex: Int, groupIndex: Int) {
        val groupItemsCount = group.items.size
        for (itemIndex in 1..groupItemsCount) {
            val groupItem = group.items[itemIndex - 1]
            if (groupItem is LegendItemSimple) {
                val groupItemMenuId = createMenuItemId(sectionIndex, groupIndex, itemIndex)
                menuIdLegendKeyMap[groupItemMenuId] = groupItem.id
            }
        }
    }

    private fun addSectionItem(menu: Menu, menuId: Int, section: LegendSection) {
        // The header is added without an id, so menu.findItem cannot reach it. Its switch still
        // carries sectionMenuId through the tag.
        val sectionMenuItem = menu.add(null).setActionView(LEGEND_ITEM_LAYOUT)
        val sectionView = sectionMenuItem.actionView
        // Sections and groups fall back to the text color for their icons, while simple items use
        // DEFAULT_ICON_COLOR. Only sections may set their own background.
        this.initMenuItemView(
            menuId,
            sectionView,
            false,
            section.name.ifBlank { defaultSectionName },
            StylerUtils.parseColor(section.textColor, DEFAULT_TEXT_COLOR),
            section.icon,
            StylerUtils.parseColor(section.iconColor, DEFAULT_TEXT_COLOR),
            StylerUtils.parseColor(section.bgColor, Color.WHITE),
            section.selected
        )
    }

    private fun addGroupItem(menu: Menu, menuId: Int, groupItem: LegendGroup) {
        val groupMenuItem = menu.add(Menu.NONE, menuId, Menu.NONE, null).setActionView(LEGEND_ITEM_LAYOUT)
        val groupItemView = groupMenuItem.actionView

        this.initMenuItemView(
            menuId,
            groupItemView,
            true,
            groupItem.name,
            StylerUtils.parseColor(groupItem.textColor, DEFAULT_TEXT_COLOR),
            groupItem.icon,
            StylerUtils.parseColor(groupItem.iconColor, DEFAULT_TEXT_COLOR),
            Color.WHITE,
            groupItem.selected
        )
        menuIdLegendKeyMap[menuId] = groupItem.id
    }

    private fun addSimpleItem(menu: Menu, menuId: Int, simpleItem: LegendItemSimple) {
        val simpleItemMenuItem =
            menu.add(Menu.NONE, menuId, Menu.NONE, null).setActionView(LEGEND_ITEM_LAYOUT)
        val textColor = StylerUtils.parseColor(simpleItem.textColor, DEFAULT_TEXT_COLOR)
        val iconColor = StylerUtils.parseColor(simpleItem.iconColor, DEFAULT_ICON_COLOR)
        // A blank icon name falls back to a circle, so simple items always request an icon.
        val icon = simpleItem.icon.ifBlank { DEFAULT_ICON }
        val simpleItemView = simpleItemMenuItem.actionView
        this.initMenuItemView(
            menuId,
            simpleItemView,
            true,
            simpleItem.name,
            textColor,
            icon,
            iconColor,
            Color.WHITE,
            simpleItem.selected
        )
        menuIdLegendKeyMap[menuId] = simpleItem.id
    }

    /**
     * Works as an example: section 1, group 2, item 3 gives 1,000,000 + 20,000 + 3 = 1,020,003.
     */
    private fun createMenuItemId(sectionIndex: Int, groupIndex: Int, itemIndex: Int): Int {
        return SECTION_MULTIPLIER * sectionIndex + GROUP_MULTIPLIER * groupIndex + itemIndex
    }

    private fun initMenuItemView(
        menuId: Int,
        itemView: View,
        hasShift: Boolean,
        title: String,
        textColor: Int,
        icon: String,
        iconColor: Int,
        bgColor: Int,
        isChecked: Boolean
    ) {
        val shift = itemView.findViewById<View>(R.id.shift)
        // Only group and item rows show the indent view. Section headers do not.
        shift.setVisible(hasShift)

        itemView.setBackgroundColor(bgColor)

        val titleTV = itemView.findViewById<TextView>(R.id.title)
        titleTV.text = title
        titleTV.setTextColor(textColor)

        val iconIV = itemView.findViewById<ImageView>(R.id.icon)
        iconIV.setImageDrawable(createIcon(icon, iconColor))

        val toggle = itemView.findViewById<Switch>(R.id.toggle)
        // The tag carries the menu id, so one shared listener can tell which row fired.
        toggle.tag = menuId
        toggle.isChecked = isChecked

        // The listener is attached after the initial state is set, so filling the menu does not
        // trigger this listener.
        toggle.setOnCheckedChangeByHandListener(onMenuItemCheckedChanged)
    }

    private fun createIcon(icon: String, iconColor: Int): Drawable? {
        // A blank name gives a row with no icon. Only section and group rows can get here with a
        // blank name.
        if (icon.isBlank()) {
            return null
        }
        // Any failure to build the icon leaves the row without an icon instead of aborting fill.
        return try {
            val pxSize = DensityConverter.dp(context, ICON_SIZE_PX)
            markerIconFactory.create(context, icon, iconColor, pxSize).second
        } catch (e: Exception) {
            null
        }
    }

    private val onMenuItemCheckedChanged = object: Switch.OnCheckedChangeByHandListener {
        override fun onCheckedChanged(toggleView: CompoundButton, isChecked: Boolean) {
            val itemMenuId = toggleView.tag.toString().toInt()
            // Every row's menu id is put in the map during fill, so the lookup finds a key for any
            // toggle this class set up.
            val itemLegendKey = menuIdLegendKeyMap[itemMenuId]!!

            // True only for section headers, because group and item rows always add a non-zero
            // remainder.
            val isGroup = itemMenuId % SECTION_MULTIPLIER == 0
            if (isGroup) {
                // Selects every id of the same section. For header 2,000,000 that is ids 2,000,001
                // through 2,999,999, which covers groups, simple items and group children.
                val childItems: Map<Int, String> = menuIdLegendKeyMap.filter { (id, _) ->
                    id > itemMenuId && id <= itemMenuId + SECTION_MULTIPLIER - 1
                }
                // Only rows that exist in the menu get switched. The children of groups have no
                // row, so toggleMenuItemSwitch skips them.
                childItems.forEach { (id, _) ->
                    this@LegendFillerImpl.toggleMenuItemSwitch(id, isChecked)
                }
            }
            
            // Only the flipped row's own legend key is reported. The child rows changed above are
            // not reported one by one.
            this@LegendFillerImpl.onItemCheckedChanged.invoke(itemLegendKey, isChecked)
        }
    }

    private fun toggleMenuItemSwitch(itemId: Int, isChecked: Boolean) {
        val menuItem = menu.findItem(itemId)
        // findItem returns null for ids that have no row, such as the children of groups.
        if (menuItem != null) {
            val menuItemToggle = menuItem.actionView.findViewById<Switch>(R.id.toggle)
            menuItemToggle.isChecked = isChecked
        }
    }
}
