/*
 * Fills one journal message row with a message's text, its creation time, its user name and a
 * sync-status icon, then keeps the message's alignment for callers to read. The four views are
 * looked up once when the holder is built, so bind stays cheap when RecyclerView reuses the holder
 * for another item.
 */
package com.lanberix.streamline.ui.dialog.journal.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanberix.streamline.R
import com.lanberix.streamline.ui.dialog.journal.vm.Alignment
import com.lanberix.streamline.ui.dialog.journal.vm.MessageItem

import java.text.SimpleDateFormat
import java.util.Locale

class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val date: TextView = itemView.findViewById(R.id.date)
    private val msg: TextView = itemView.findViewById(R.id.message)
    private val user: TextView = itemView.findViewById(R.id.name)
    private val status: ImageView = itemView.findViewById(R.id.iconJournalStatus)

    fun bind(item: MessageItem) {
        msg.text = item.text
        // A new formatter is built on every bind, with the month first and a 24-hour clock; the UK
        // locale keeps the digits and separators fixed.
        date.text = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.UK).format(item.createDate)
        user.text = item.userName
        status.setImageResource( if (item.isSync) R.drawable.ic_submit else R.drawable.ic_offline_submit)

        // Only bind changes this value, because the setter is private.
        alignment = item.alignment
    }

    var alignment = Alignment.LEFT
        private set
        get() = field
}
