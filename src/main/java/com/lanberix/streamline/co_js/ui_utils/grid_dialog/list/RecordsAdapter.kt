/*
 * Feeds RecordItem rows to a paged list in which every row view is built from the CustomLayout
 * passed along with each item update. updateItems(layout, items) must run before any row is
 * created, because onCreateItemViewHolder reads the lateinit layout. Row taps reach the registered
 * OnRecordItemClickListener through the holder's position callback. The same listener also
 * receives the cells' events when a row is bound.
 */
package com.lanberix.streamline.co_js.ui_utils.grid_dialog.list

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

/**
 * Paged record list where every row is built from one shared CustomLayout, plus a progress row.
 */
class RecordsAdapter : EndlessAdapter<RecordItem, RecordViewHolder>() {

    /**
     * Set only by updateItems(layout, items).
     */
    private lateinit var customLayout: CustomLayout
    private var onClickListener: OnRecordItemClickListener? = null

    fun setOnItemClickListener(listener: OnRecordItemClickListener) {
        onClickListener = listener
    }

    /**
     * Two items count as the same record when their ids match, whatever their cells hold.
     */
    override fun equals(old: RecordItem, item: RecordItem): Boolean {
        return old.id == item.id
    }

    /**
     * Content counts as unchanged when the two cell lists hash equally, which rests on the cells'
     * own hashCode.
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
        // The spinner is added at size 16 by 16, centred in a frame padded by 4 dp on each side.
        val paddingDp = DensityConverter.dp(context, 4)
        return FrameLayout(context).apply {
            setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            addView(progressView, LayoutParamsHelper.createFrame(context, 16, 16, Gravity.CENTER))
        }
    }

    /**
     * viewType is not consulted, so each new row uses the current layout, while existing holders
     * keep the views they were built with.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        val tableView = CustomLayoutHelper.makeCustomLayoutView(parent.context, customLayout, false)
        // The listener is read at click time, so a listener set after holders exist still gets
        // taps.
        return RecordViewHolder(tableView) { position ->
            onClickListener?.onItemClick(items[position], position)
        }
    }

    /**
     * The click listener doubles as the cells' events listener and may be null, in which case null
     * is passed to the cells.
     */
    override fun onBindItemViewHolder(holder: RecordViewHolder, position: Int) {
        holder.bind(items[position], onClickListener)
    }

    fun updateItems(customLayout: CustomLayout, newItems: List<RecordItem>) {
        // Stored before the base update, so holders created during it see the new layout.
        this.customLayout = customLayout
        super.updateItems(newItems)
    }

    /**
     * Items always come with their layout.
     */
    override fun updateItems(newItems: List<RecordItem>) {
        // Every call throws, so items can never arrive without their layout.
        throw UnsupportedOperationException("use updateItems(layout, newItems) instead")
    }
}
