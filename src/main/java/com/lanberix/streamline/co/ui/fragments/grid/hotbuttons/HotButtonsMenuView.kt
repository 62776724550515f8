/*
 * Shows the hot buttons in a popup list sized to its content and reports which action was picked.
 * The init block builds the list and adapter, measures the list without limits and sets the window
 * size from the result. Clicking a row closes the popup and passes the row id, taken from the
 * adapter's actionId, to onItemClickListener.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.AdapterView
import android.widget.PopupWindow

/**
 * Hot buttons menu view
 */
class HotButtonsMenuView(
    context: Context,
    hotButtons: List<HotButton>
) : PopupWindow(context) {

    private val listAdapter: HotButtonsMenuAdapter

    var onItemClickListener: ((actionId: Int) -> Unit)? = null

    init {
        isOutsideTouchable = true
        isFocusable = true

        // A background drawable, together with the outside-touchable and focusable flags, lets
        // touches outside the popup close it.
        setBackgroundDrawable(BitmapDrawable())

        val listView = HotButtonsListView(context)
        listAdapter = HotButtonsMenuAdapter(context, hotButtons)
        listView.apply {
            adapter = listAdapter
            setOnItemClickListener(::onListViewItemClick)
            // Measuring here, before the popup is shown, provides the measured width and height
            // used for the window size below.
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        }

        contentView = listView
        width = listView.measuredWidth
        height = listView.measuredHeight
    }

    private fun onListViewItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        // With no listener set, a click does nothing, and the popup does not close.
        onItemClickListener?.also { listener ->
            if (isShowing) {
                dismiss()
            }
            // The id arrives as the Long from getItemId and is narrowed back to the Int actionId.
            listener.invoke(id.toInt())
        }
    }
}
