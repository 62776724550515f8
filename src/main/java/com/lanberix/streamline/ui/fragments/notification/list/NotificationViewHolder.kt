/*
 * Binds one notification row: the title, date and message text, an icon clipped to its outline,
 * and a chevron that expands or collapses the message. Taps on the row and on the chevron report
 * the holder's current adapter position through the two callbacks given at construction, and the
 * owner decides what each one means. Each bind first cancels any chevron check still pending from
 * an earlier bind and picks the text color from the opened flag. It then either shows the full
 * message with the chevron flipped, or caps the message at two lines and posts a check that hides
 * the chevron when nothing was cut off.
 */
package com.lanberix.streamline.ui.fragments.notification.list

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.R
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationItem
import com.lanberix.streamline.ui.widget.CustomFontTextView

class NotificationViewHolder(itemView: View, onItemClickListener: (Int) -> Unit, private val onChevronClickListener: (Int) -> Unit) :
    RecyclerView.ViewHolder(itemView) {
    private val title: CustomFontTextView = itemView.findViewById(com.lanberix.streamline.R.id.title)
    private val message: AppCompatTextView = itemView.findViewById(com.lanberix.streamline.R.id.message)
    private val date: AppCompatTextView = itemView.findViewById(com.lanberix.streamline.R.id.date)
    private val chevron: ImageView = itemView.findViewById(com.lanberix.streamline.R.id.chevron)
    private val icon: ImageView = itemView.findViewById(R.id.icon)
    /**
     * Holds the layout check that bind posts, so that a later bind of this recycled holder can
     * cancel it before it runs against the new item.
     */
    private var chevronVisibilityRunnable: Runnable? = null

    init {
        icon.clipToOutline = true
        itemView.setOnClickListener {
            // The position is read at tap time rather than captured at bind, so it stays correct
            // after inserts or moves. NO_POSITION, which occurs during removal or before layout,
            // is ignored.
            adapterPosition.let { pos ->
                if (pos != RecyclerView.NO_POSITION) {
                    onItemClickListener(pos)
                }
            }
        }
        chevron.setOnClickListener {
            adapterPosition.let { pos ->
                if (pos != RecyclerView.NO_POSITION) {
                    onChevronClickListener(pos)
                }
            }
        }
    }

    fun bind(item: NotificationItem, isExpanded: Boolean) {
        chevronVisibilityRunnable?.let { message.removeCallbacks(it) }
        chevronVisibilityRunnable = null

        val textColor = if (item.opened) TEXT_COLOR_OPENED else TEXT_COLOR_NEW
        title.text = item.title
        title.setTextColor(textColor)
        date.text = item.timestamp
        date.setTextColor(textColor)
        message.text = item.message
        message.setTextColor(textColor)
        if (isExpanded) {
            // When expanded, the message has no line cap and no ellipsis, and the chevron is
            // turned 180 degrees and always shown so the user can collapse it again.
            message.maxLines = Int.MAX_VALUE
            message.ellipsize = null
            chevron.rotation = 180f
            chevron.visibility = View.VISIBLE
        } else {
            message.maxLines = 2
            message.ellipsize = TextUtils.TruncateAt.END
            chevron.rotation = 0f
            // Once laid out, show the chevron only if the collapsed message is actually truncated.
            chevronVisibilityRunnable = Runnable {
                chevronVisibilityRunnable = null
                // If the message has not been laid out yet, the chevron keeps whatever visibility
                // it had before.
                val layout = message.layout ?: return@Runnable
                // Only the last laid-out line can carry the ellipsis. For example, a long message
                // capped at 2 lines ends line index 1 with a nonzero ellipsis count, so the
                // chevron shows; a one-line message fails lineCount >= 2, so the chevron is
                // hidden.
                val isTruncated = layout.lineCount >= 2 &&
                    layout.getEllipsisCount(layout.lineCount - 1) > 0
                chevron.visibility = if (isTruncated) View.VISIBLE else View.GONE
            }
            message.post(chevronVisibilityRunnable)
        }
    }

    companion object {
        /**
         * Unopened notifications use black text, and opened ones use grey.
         */
        private const val TEXT_COLOR_NEW = Color.BLACK
        private val TEXT_COLOR_OPENED = Color.parseColor("#929292")
    }
}
