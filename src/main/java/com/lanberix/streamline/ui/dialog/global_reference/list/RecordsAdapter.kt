/*
 * Shows global-reference records in a list whose rows are built from a CustomLayout and bound from
 * GlobRefItem. The two-argument updateItems stores the layout before handing the items to the base
 * adapter, so it has to run before any row is created. The one-argument form throws. A row tap
 * comes back from the holder as a position, which is turned into the item here and passed on to
 * the optional listener.
 */
package com.lanberix.streamline.ui.dialog.global_reference.list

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
import com.lanberix.streamline.ui.dialog.global_reference.vm.GlobRefItem
import com.lanberix.streamline.ui.utils.DensityConverter
import com.lanberix.streamline.ui.utils.LayoutParamsHelper
import com.lanberix.streamline.ui.widget.EndlessAdapter

class RecordsAdapter : EndlessAdapter<GlobRefItem, RecordViewHolder>() {

    /**
     * Set only by updateItems(layout, items). If onCreateItemViewHolder reads it before that call,
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var customLayout: CustomLayout
    private var onClickListener: OnRecordItemClickListener? = null

    override fun equals(old: GlobRefItem, item: GlobRefItem): Boolean {
        return old.id == item.id
    }

    /**
     * Returns false when the checked flag differs or when the cells lists hash differently. For
     * example, toggling only isChecked on an item with the same cells gives false.
     */
    override fun compare(old: GlobRefItem, item: GlobRefItem): Boolean {

        if (old.isChecked != item.isChecked) return false

        // cells -> dynamic data
        if (old.cells.hashCode() != item.cells.hashCode()) return false

        return true
    }

    override fun onBindItemViewHolder(holder: RecordViewHolder, position: Int) {
        val item = items[position] as GlobRefItem
        holder.bind(item)
    }

    fun setOnItemClickListener(listener: OnRecordItemClickListener) {
        onClickListener = listener
    }

    /**
     * Builds an indeterminate spinner sized 16 by 16 through LayoutParamsHelper, centered in a
     * frame with 4 dp padding on every side. The layoutParams set inside apply are replaced by the
     * ones passed to addView.
     */
    override fun createProgressView(context: Context): View {
        val progress = ProgressBar(context).apply {
            isIndeterminate = true
            indeterminateDrawable = ContextCompat.getDrawable(context, R.anim.spinner_small)
            layoutParams = LayoutParamsHelper.createFrame(
                context,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val padding = DensityConverter.dp(context, 4)

        return FrameLayout(context).apply {
            setPadding(padding, padding, padding, padding)
            addView(
                progress,
                LayoutParamsHelper.createFrame(context, 16, 16, Gravity.CENTER)
            )
        }
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        val context = parent.context
        val view = CustomLayoutHelper.makeCustomLayoutView(context, customLayout, false)
        // The holder reports a position only after checking it against NO_POSITION. The item is
        // looked up here and cast to RecordItem for the listener. When no listener has been set,
        // the tap is dropped.
        return RecordViewHolder(view) { pos ->
            onClickListener?.onItemClick(items[pos] as RecordItem, pos)
        }
    }

    /**
     * Обновление данных адаптера.
     */
    fun updateItems(customLayout: CustomLayout, newItems: List<GlobRefItem>) {
        this.customLayout = customLayout
        super.updateItems(newItems)
    }

    /**
     * Throws so that callers cannot skip setting customLayout, which row creation depends on.
     */
    override fun updateItems(newItems: List<GlobRefItem>) {
        throw UnsupportedOperationException("use updateItems(layout, newItems) instead")
    }
}
