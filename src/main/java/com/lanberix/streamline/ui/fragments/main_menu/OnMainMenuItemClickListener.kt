package com.lanberix.streamline.ui.fragments.main_menu

/**
 * Interface definition for a callback to be invoked when an item in this
 * RecyclerView.Adapter has been clicked.
 */
interface OnMainMenuItemClickListener {
    /**
     * Callback method to be invoked when an item in this RecyclerView has
     * been clicked.
     *
     * @param item the menu item that was clicked.
     * @param position position of the item
     */
    fun onItemClick(
        item: MainMenuListItem,
        position: Int
    )
}
