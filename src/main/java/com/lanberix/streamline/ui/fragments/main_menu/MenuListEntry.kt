/*
 * Row kinds the menu adapter flattens items into: headers, items and skeleton placeholders.
 */
package com.lanberix.streamline.ui.fragments.main_menu

sealed class MenuListEntry {
    data class Header(val title: String, val showProgress: Boolean = false) : MenuListEntry()
    data class Item(val item: MainMenuListItem) : MenuListEntry()
    object Skeleton : MenuListEntry()
}
