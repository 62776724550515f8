package com.lanberix.streamline.ui.adapter.expandable

/**
 * Special class that can be data model for group
 * You can use this class to get information about children
 * @param T Model of child items
 * */
open class ExpandableGroup<T> {

    /**
     * Any assignment turns hasTitle on, and it is never turned off, so the group keeps its header
     * row.
     */
    var title = ""
        set(value) {
            field = value
            hasTitle = true
        }
    val items: MutableList<T> = mutableListOf()
    var isExpanded = false
        private set
    var hasTitle = false
        private set

    /**
     * The setter is used here, so a group built with a title has a header.
     */
    internal constructor(title: String) {
        this.title = title
    }

    internal constructor(title: String, items: List<T>, isExpanded: Boolean = false) {
        this.title = title
        setItems(items)
        this.isExpanded = isExpanded
    }

    internal constructor(items: List<T>, isExpanded: Boolean = false) {
        hasTitle = false
        setItems(items)
        this.isExpanded = isExpanded
    }

    /**
     * Copies the elements, so later changes to the caller's list are not seen.
     */
    fun setItems(items: List<T>) {
        this.items.clear()
        this.items.addAll(items)
    }

    fun expand() {
        isExpanded = true
    }

    fun collapse() {
        isExpanded = false
    }

    fun hasItems(): Boolean = items.isNotEmpty()

    val itemCount: Int
        get() = items.count()
}
