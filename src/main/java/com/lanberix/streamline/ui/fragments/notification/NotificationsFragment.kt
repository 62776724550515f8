/*
 * Shows the notifications screen by tying a NotificationsViewModel to a NotificationsUI view
 * helper. The fragment inflates its view through the helper, then once the activity is created it
 * subscribes to the notification list and to view events, and only after that asks the view model
 * to load. List updates and scroll-to-top events flow from the view model into the helper. Item
 * clicks flow back from the helper through NotificationsUIListener as an id passed to the view
 * model. The refresh menu entry triggers a sync.
 */
package com.lanberix.streamline.ui.fragments.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.R
import com.lanberix.streamline.core.helper.PreviewHelper
import com.lanberix.streamline.core.helper.PreviewHelperImpl
import com.lanberix.streamline.ui.fragments.base.MvvmFragment
import com.lanberix.streamline.ui.fragments.notification.vm.NotificationsViewEvent
import com.lanberix.streamline.ui.fragments.notification.vm.NotificationsViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class NotificationsFragment : MvvmFragment(NotificationsFragment::class.java), NotificationsUIListener {

    override val viewModel by viewModel<NotificationsViewModel>()

    override val title: String get() = l10n.getStringFor(R.string.notifications_fragment_title)

    /**
     * The helper is built when the fragment is constructed, so it exists before onCreateView hands
     * it the inflater.
     */
    private val previewHelper: PreviewHelper = DependencyInjector.getInstance(PreviewHelperImpl::class.java)
    private val ui = NotificationsUI(previewHelper, this)

    override val actionBarMenuID: Int = R.menu.refresh

    /**
     * Only the refresh item is handled here; every other id goes to the superclass handler.
     */
    override fun onMenuItemSelected(item: MenuItem) {
        when (item.itemId) {
            R.id.menu_item_refresh -> {
                viewModel.onSyncClick()
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ui.createView(inflater, container)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both observers are attached before load() runs, so whatever the load produces is already
        // routed to the helper.
        observeNotifications()
        observeViewState()

        startLoadingNotifications()
    }

    private fun observeNotifications() {
        // Tied to viewLifecycleOwner, so updates stop when the fragment's view is destroyed even
        // if the fragment itself survives.
        viewModel.observeNotifications(viewLifecycleOwner) { ui.updateNotifications(it) }
    }

    private fun observeViewState() {
        viewModel.observeViewState(viewLifecycleOwner) { state ->
            when (state) {
                // SCROLL_TO_TOP is the only event acted on; any other event is ignored.
                NotificationsViewEvent.SCROLL_TO_TOP -> {
                    ui.scrollNotificationToTop()
                }
                else -> {
                }
            }
        }
    }

    private fun startLoadingNotifications() {
        viewModel.load()
    }

    override fun onResume() {
        super.onResume()
        // Redraws the list from the view model's current value on every resume, without waiting
        // for an observer callback.
        ui.updateNotifications(viewModel.notifications)
    }

    override fun onNotificationItemClick(id: Int) {
        viewModel.openNotification(id)
    }
}
