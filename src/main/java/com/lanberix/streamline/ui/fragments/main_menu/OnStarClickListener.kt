package com.lanberix.streamline.ui.fragments.main_menu

/**
 * Interface for handling star click events in the main menu.
 */
interface OnStarClickListener {
    /**
     * Called when a star icon is clicked.
     * @param item The menu item whose star was clicked
     */
    fun onStarClick(item: MainMenuListItem)
}
