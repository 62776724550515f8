/*
 * A popup list for hot buttons with a white, bordered background and a fixed width, whose height
 * fits its rows up to a cap.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ListView

import androidx.core.content.ContextCompat

import com.lanberix.streamline.R
import com.lanberix.streamline.ui.utils.DensityConverter

internal class HotButtonsListView(context: Context) : ListView(context) {
    /**
     * Both limits are converted from dp to pixels once, when the view is constructed.
     */
    val MENU_WIDTH = DensityConverter.dp(context, 260)
    val MENU_MAX_HEIGHT = DensityConverter.dp(context, 300)

    init {
        setPaddingRelative(0, 0, 0, 0)
        setBackground(createBackground())
    }

    private fun createBackground(): GradientDrawable {
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        background.setColor(Color.WHITE)
        // The stroke width is 3 raw pixels, not dp.
        background.setStroke(3, ContextCompat.getColor(context, R.color.border))
        return background
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val calcHeight = calcListViewHeight()
        // The parent's measure specs are overridden: width is always MENU_WIDTH, and height is the
        // computed height capped at MENU_MAX_HEIGHT.
        setMeasuredDimension(MENU_WIDTH, Math.min(calcHeight, MENU_MAX_HEIGHT))
    }


    /**
     * Assumes every row is as tall as the first one, for example 5 rows of 48 px with 1 px
     * dividers gives 240 + 4 = 244.
     */
    private fun calcListViewHeight(): Int {
        var totalHeight = 0
        val listAdapter = getAdapter()
        if (listAdapter.getCount() > 0) {
            val firstView = getAdapter().getView(0, null, this)
            firstView.measure(
                View.MeasureSpec.makeMeasureSpec(MENU_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED)
            val itemHeight = firstView.measuredHeight
            totalHeight += (itemHeight * getAdapter().count)
        }
        val dividers = dividerHeight * (getAdapter().count - 1)
        return totalHeight + dividers
    }
}
