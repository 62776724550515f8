/*
 * Feeds RecordItem rows into a paging list, building each row view from a CustomLayout and showing
 * a small spinner as the loading footer. Callers pass the layout together with the items through
 * the two-argument updateItems, which stores it before handing the list to the base adapter. The
 * one-argument form throws, so the layout cannot be skipped. Row taps flow from each view holder's
 * position callback to the optional item click listener.
 */
package com.lanberix.streamline.ui.dialog.reference.list

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import com.lanberix.streamline.R
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.core.helper.CustomLayoutHelper
import com.lanberix.streamline.ui.utils.DensityConverter
import com.lanberix.streamline.ui.utils.LayoutParamsHelper
import com.lanberix.streamline.ui.widget.EndlessAdapter

class RecordsAdapter : EndlessAdapter<RecordItem, RecordViewHolder>() {
    /**
     * Read on every view holder creation, so accessing it before the first updateItems(layout,
     * items) call throws.
     */
    private lateinit var customLayout: CustomLayout
    private var onClickListener: OnRecordItemClickListener? = null

    fun setOnItemClickListener(listener: OnRecordItemClickListener) {
        onClickListener = listener
    }

    override fun equals(old: RecordItem, item: RecordItem): Boolean {
        return old.id == item.id
    }

    /**
     * Returns true for two items when their cell lists have equal hash codes.
     */
    override fun compare(old: RecordItem, item: RecordItem): Boolean {
        return old.cells.hashCode() == item.cells.hashCode()
    }

    override fun createProgressView(context: Context): View {
        val progressView = ProgressBar(context).apply {
            isIndeterminate = true
            indeterminateDrawable = ContextCompat.getDrawable(context, R.anim.spinner_small)
            layoutParams = LayoutParamsHelper.createFrame(context,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val paddingDp = DensityConverter.dp(context,4)
        return FrameLayout(context).apply {
            setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            val params = LayoutParamsHelper.createFrame(context, 16, 16, Gravity.CENTER)
            addView(progressView, params)
        }
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        val context = parent.context
        val tableView = CustomLayoutHelper.makeCustomLayoutView(context, customLayout, false)
        return RecordViewHolder(tableView) { position ->
            onClickListener?.also {
                // The item is looked up at tap time, so it reflects the current list; with no
                // listener set, taps do nothing.
                it.onItemClick(items[position], position)
            }
        }
    }

    override fun onBindItemViewHolder(holder: RecordViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun updateItems(customLayout: CustomLayout, newItems: List<RecordItem>) {
        this.customLayout = customLayout
        super.updateItems(newItems)
    }

    override fun updateItems(newItems: List<RecordItem>) {
        throw UnsupportedOperationException("use updateItems(layout, newItems) instead")
    }
}
