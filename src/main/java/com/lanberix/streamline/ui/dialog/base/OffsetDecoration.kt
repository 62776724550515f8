package com.lanberix.streamline.ui.dialog.base

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanberix.streamline.ui.utils.DensityConverter

/**
 * Spaces the rows of the dialogs' record lists: 8dp on the left and right, 4dp above and below
 * each row.
 */
class OffsetDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val horizontal = DensityConverter.dp(context, 8)
    private val vertical = DensityConverter.dp(context, 4)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(horizontal, vertical, horizontal, vertical)
    }
}
