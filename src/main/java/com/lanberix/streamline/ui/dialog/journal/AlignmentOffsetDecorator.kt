/*
 * Pushes each message row away from one side of the list: rows whose holder reports LEFT alignment
 * get offset pixels of space on their right, all other rows get it on their left, and every row
 * gets the same 4 dp gap above and below.
 */
package com.lanberix.streamline.ui.dialog.journal

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lanberix.streamline.R
import com.lanberix.streamline.ui.dialog.journal.list.MessageViewHolder
import com.lanberix.streamline.ui.dialog.journal.vm.Alignment

class AlignmentOffsetDecorator(context: Context, private val offset: Int) : RecyclerView.ItemDecoration() {

  private val verticalMargin = context.resources.getDimensionPixelSize(R.dimen.dp4)

  override fun getItemOffsets(
    outRect: Rect,
    view: View,
    parent: RecyclerView,
    state: RecyclerView.State
  ) {
    // Every child must be bound to a MessageViewHolder, because any other holder type makes this
    // cast throw.
    val currentHolder = parent.getChildViewHolder(view) as MessageViewHolder
    if (currentHolder.alignment == Alignment.LEFT) {
      outRect.left = 0
      outRect.top = verticalMargin
      outRect.right = offset
      outRect.bottom = verticalMargin
    } else {
      outRect.left = offset
      outRect.top = verticalMargin
      outRect.right = 0
      outRect.bottom = verticalMargin
    }
  }
}
