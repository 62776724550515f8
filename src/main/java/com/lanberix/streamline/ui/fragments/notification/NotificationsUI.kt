/*
 * Builds and drives the notifications list view for the fragment. createView inflates the layout,
 * then sets up a recycler view with a linear layout manager and an adapter. The adapter's item
 * clicks are reduced to the item id and passed to NotificationsUIListener. createView must run
 * before updateNotifications or scrollNotificationToTop, because the views, adapter and layout
 * manager are lateinit fields assigned only there.
 */
package com.lanberix.streamline.ui.fragments.notification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.core.helper.PreviewHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.ui.fragments.notification.list.NotificationsAdapter
import com.lanberix.streamline.ui.fragments.notification.list.OnNotificationItemClickListener
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationItem

class NotificationsUI(
    private val previewHelper: PreviewHelper,
    private val uiListener: NotificationsUIListener
) {
    private val logger: Logger = LoggerFactory.getLogger(NotificationsUI::class.java)

    /**
     * Reading any of these lateinit fields before createView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView

    private lateinit var notificationsAdapter: NotificationsAdapter

    private lateinit var context: Context
    private lateinit var layoutManager: LinearLayoutManager

    fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        context = inflater.context
        val rootView = inflater.inflate(R.layout.fragment_notifications, container, false)
        initViews(rootView)
        return rootView
    }

    private fun initViews(rootView: View) {
        recyclerView = rootView.findViewById(R.id.recyclerView)
        emptyView = rootView.findViewById(R.id.emptyView)

        // This manager reports no support for predictive item animations, so the RecyclerView
        // skips that animation pass when the adapter changes.
        layoutManager = object : LinearLayoutManager(context) {
            override fun supportsPredictiveItemAnimations(): Boolean {
                return false
            }
        }
        recyclerView.layoutManager = layoutManager

        notificationsAdapter = NotificationsAdapter()
        notificationsAdapter.setOnItemClickListener(object : OnNotificationItemClickListener {
            override fun onItemClick(item: NotificationItem, position: Int) {
                // Only the item id reaches the listener; the adapter position is dropped.
                uiListener.onNotificationItemClick(item.id)
            }

        })
        recyclerView.adapter = notificationsAdapter
    }

    fun updateNotifications(notifications: List<NotificationItem>) {
        notificationsAdapter.updateItems(notifications)
        // An empty list shows the empty view, while a list with one or more items hides it with
        // GONE, so it takes no space; the recycler view's visibility is never changed.
        emptyView.visibility = if (notifications.isEmpty()) View.VISIBLE else View.GONE
    }

    fun scrollNotificationToTop() {
        // Jumps straight to the first item, without a smooth scroll.
        layoutManager.scrollToPosition(0)
    }
}
