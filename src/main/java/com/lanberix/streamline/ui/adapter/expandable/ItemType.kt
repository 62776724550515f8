package com.lanberix.streamline.ui.adapter.expandable

/**
 * There are only two types of items in the list
 * groups and children
 * */
enum class ItemType constructor(val id: Int) {
    /**
     * These ids are not the adapter's view types; headers use GROUP_VIEW_TYPE.
     */
    GROUP(1),
    CHILD(2),
}
