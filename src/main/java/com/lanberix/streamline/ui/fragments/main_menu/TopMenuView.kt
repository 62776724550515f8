/*
 * Builds one TopMenuItemView per MainMenuListItem and keeps a matching list so updateItem can find
 * a row by id. On menu open, it asks the rows flagged spinOnOpen to spin once. Click and touch
 * listeners are attached only when rows are created, so they must be set before setItems.
 */
package com.lanberix.streamline.ui.fragments.main_menu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class TopMenuView : LinearLayout {
    private var itemClickListener: View.OnClickListener? = null
    private var itemTouchListener: View.OnTouchListener? = null
    private val items: MutableList<MainMenuListItem> = mutableListOf()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun setOnItemClickListener(listener: View.OnClickListener) {
        itemClickListener = listener
    }

    fun setOnItemTouchListener(listener: View.OnTouchListener) {
        itemTouchListener = listener
    }

    fun setItems(items: List<MainMenuListItem>) {
        this.items.clear()
        this.items.addAll(items)
        removeAllViews()
        // Children are added in list order, so child i matches items[i], which updateItem relies
        // on.
        items.map { createItemView(it) }.forEach { addView(it) }
    }

    private fun createItemView(item: MainMenuListItem): TopMenuItemView {
        val view = TopMenuItemView(context)
        itemClickListener?.let { view.setOnClickListener(it) }
        itemTouchListener?.let { view.setOnTouchListener(it) }
        view.bind(item)
        // The tag keeps the bound item so onMenuOpened can read spinOnOpen from the view.
        view.tag = item
        return view
    }

    fun updateItem(item: MainMenuListItem) {
        // Matches by id: an unknown id is ignored, and with duplicate ids only the first row is
        // rebound.
        val index = items.indexOfFirst { it.id == item.id }
        if (index >= 0) {
            items[index] = item
            (getChildAt(index) as TopMenuItemView).bind(item)
        }
    }

    fun onMenuOpened() {
        for (i in 0 until childCount) {
            val child = getChildAt(i) as? TopMenuItemView ?: continue
            val item = child.tag as? MainMenuListItem ?: continue
            if (item.spinOnOpen) {
                child.startOneTimeSpin()
            }
        }
    }
}
