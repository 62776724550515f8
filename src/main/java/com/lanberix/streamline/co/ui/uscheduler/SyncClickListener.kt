/*
 * Forwards any click on its view to the view model's sync handler.
 */
package com.lanberix.streamline.co.ui.uscheduler

import android.view.View

internal class SyncClickListener(private val viewModel: USchedulerViewModel) : View.OnClickListener {

    override fun onClick(view: View) {
        viewModel.onToolbarSyncIconClick()
    }

}
