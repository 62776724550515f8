/*
 * Abstract view-model contract for the CO report screen. It exposes the available views, the
 * selected view name and the current report. A lifecycle owner can observe the selected name, the
 * report and COReportsViewEvent values. Callers load views for a server, CO id and view id, then
 * select either the default view or a custom view by id.
 */
package com.lanberix.streamline.ui.fragments.co_report

import androidx.lifecycle.LifecycleOwner
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.base.MvvmViewModel

abstract class COReportViewModel(l10n: L10NProvider, navigationManager: NavigationManager) : MvvmViewModel(l10n, navigationManager) {

    abstract val hasViews: Boolean
    abstract val views: List<ModelViewItem>
    abstract val selectedViewName: String
    abstract val cOReport: COReportItem

    abstract fun observeSelectedViewName(owner: LifecycleOwner, onChanged: (String) -> Unit)
    abstract fun observeCOReport(owner: LifecycleOwner, onChanged: (COReportItem) -> Unit)
    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (COReportsViewEvent) -> Unit)

    abstract fun loadViews(server: String, coId: Int, viewId: Int)
    abstract fun selectView()
    abstract fun selectView(customViewId: Int)
}
