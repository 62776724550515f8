/*
 * Adapter for the notification list that keeps each row's expanded state keyed by notification id
 * rather than by position, so the state survives reordering and list refreshes. Row taps go to the
 * registered listener with the item and its position. Chevron taps flip the id in the expanded set
 * and redraw only that row. Updates first drop ids that are no longer present and then pass the
 * list to the base class. equals treats items with the same id as one notification, and compare
 * checks every displayed field.
 */
package com.lanberix.streamline.ui.fragments.notification.list

import android.view.ViewGroup
import com.lanberix.streamline.R
import com.lanberix.streamline.extensions.inflate
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationItem
import com.lanberix.streamline.ui.widget.UpdatableAdapter

class NotificationsAdapter : UpdatableAdapter<NotificationItem, NotificationViewHolder>() {

    /**
     * This is null until setOnItemClickListener is called, so row taps before then do nothing.
     */
    private var onClickListener: OnNotificationItemClickListener? = null
    private val expandedIds = mutableSetOf<Int>()

    override fun compare(old: NotificationItem, item: NotificationItem): Boolean {
        return old.title == item.title &&
            old.message == item.message &&
            old.iconFilePath == item.iconFilePath &&
            old.opened == item.opened &&
            old.timestamp == item.timestamp
    }

    override fun equals(old: NotificationItem, item: NotificationItem): Boolean {
        return old.id == item.id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        return NotificationViewHolder(
            parent.inflate(R.layout.item_notification),
            onItemClickListener = { position ->
                onClickListener?.onItemClick(items[position], position)
            },
            onChevronClickListener = { position -> toggleExpanded(position) },
        )
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.bind(items[position], expandedIds.contains(items[position].id))
    }

    fun setOnItemClickListener(listener: OnNotificationItemClickListener) {
        onClickListener = listener
    }

    /**
     * The position comes from the holder's tap, so it indexes the current items. Toggling by id
     * means a second tap on the same row collapses it again.
     */
    private fun toggleExpanded(position: Int) {
        val id = items[position].id
        if (id in expandedIds) expandedIds.remove(id) else expandedIds.add(id)
        notifyItemChanged(position)
    }

    override fun updateItems(newItems: List<NotificationItem>) {
        // Drop expansion state for notifications no longer in the list.
        val newIds = newItems.mapTo(mutableSetOf()) { it.id }
        expandedIds.retainAll(newIds)
        super.updateItems(newItems)
    }
}
