/*
 * RecyclerView holder for a main menu section header that shows the title and toggles a caption
 * progress indicator from showProgress.
 */
package com.lanberix.streamline.ui.fragments.main_menu

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanberix.streamline.R
import com.lanberix.streamline.utils.ViewUtils.setVisible

class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val caption: TextView = itemView.findViewById(R.id.caption)
    private val captionProgress: ProgressBar = itemView.findViewById(R.id.captionProgress)

    fun bind(header: MenuListEntry.Header) {
        caption.text = header.title
        // Set on every bind, so a recycled holder never keeps another header's spinner state.
        setVisible(captionProgress, header.showProgress)
    }
}
