/*
 * Shows MessageItem rows from the journal_message layout through MessageViewHolder, while
 * UpdatableAdapter holds the items list. equals and compare give the base class an identity check
 * and a content check for each pair of old and new items.
 */
package com.lanberix.streamline.ui.dialog.journal.list

import android.view.ViewGroup

import com.lanberix.streamline.R
import com.lanberix.streamline.extensions.inflate
import com.lanberix.streamline.ui.dialog.journal.vm.MessageItem
import com.lanberix.streamline.ui.widget.UpdatableAdapter

class MessagesAdapter(
) : UpdatableAdapter<MessageItem, MessageViewHolder>() {

    /**
     * Identity is the creation timestamp alone, so two messages created at the same instant count
     * as one entry.
     */
    override fun equals(old: MessageItem, item: MessageItem): Boolean {
        return old.createDate == item.createDate
    }

    /**
     * True only when text, user name, sync flag and alignment all match; createDate is left to
     * equals.
     */
    override fun compare(old: MessageItem, item: MessageItem): Boolean {
        if (old.text != item.text) {
            return false
        }
        if (old.userName != item.userName) {
            return false
        }
        if (old.isSync != item.isSync) {
            return false
        }
        if (old.alignment != item.alignment) {
            return false
        }
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val v = parent.inflate(R.layout.journal_message)
        return MessageViewHolder(v)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }
}
