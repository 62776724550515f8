/*
 * Feeds RTLListItem rows to a paging list built on EndlessAdapter and supplies a small centered
 * spinner as its progress view. Each RecordViewHolder reports a toggle as a position, this adapter
 * looks up the item at that position in items, and the registered OnRecordClickListener receives
 * it. setReadOnly must be called before rows are created, because each holder captures the flag
 * when it is built.
 */
package com.lanberix.streamline.ui.dialog.rtl.list

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import com.lanberix.streamline.R
import com.lanberix.streamline.extensions.inflate
import com.lanberix.streamline.ui.utils.DensityConverter
import com.lanberix.streamline.ui.utils.LayoutParamsHelper
import com.lanberix.streamline.ui.widget.EndlessAdapter

class RecordsAdapter : EndlessAdapter<RTLListItem, RecordViewHolder>() {

    private var onClickListener: OnRecordClickListener? = null

    /**
     * Read only when a holder is created in onCreateItemViewHolder, so changing it later leaves
     * existing rows unchanged.
     */
    private var isReadOnly = false

    fun setOnItemClickListener(listener: OnRecordClickListener) {
        this.onClickListener = listener
    }

    fun setReadOnly(isReadOnly: Boolean) {
        this.isReadOnly = isReadOnly
    }

    override fun createProgressView(context: Context): View {
        val view = ProgressBar(context)
        view.isIndeterminate = true
        view.indeterminateDrawable = ContextCompat.getDrawable(context, R.anim.spinner_small)
        view.layoutParams = LayoutParamsHelper.createFrame(context, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        val padding = DensityConverter.dp(context, 4)
        val container = FrameLayout(context)
        container.setPadding(padding, padding, padding, padding)

        // These params replace the match-parent ones set on the bar above and center the spinner
        // inside the padded container.
        val progressBarLayoutParams = LayoutParamsHelper.createFrame(context, 16, 16, Gravity.CENTER)
        container.addView(view, progressBarLayoutParams)

        return container
    }

    /**
     * Identity check for diffing: two items are the same record when their ids match.
     */
    override fun equals(old: RTLListItem, new: RTLListItem): Boolean {
        return old.id == new.id
    }

    /**
     * Content check: a row needs rebinding only when its name or check state changes; fill
     * parameters are not compared.
     */
    override fun compare(old: RTLListItem, new: RTLListItem): Boolean {
        if (old.name != new.name)
            return false
        if (old.isChecked != new.isChecked)
            return false
        return true
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        val itemView = parent.inflate(R.layout.reference_to_list_dialog_item)
        return RecordViewHolder(itemView, isReadOnly) { position, isChecked ->
            onClickListener?.onCheckedChanged(items[position], isChecked)
        }
    }

    override fun onBindItemViewHolder(holder: RecordViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
