/*
 * Declares, without implementing, the state and actions of a dialog that lists one view's records
 * for picking. Screens subscribe through the observe methods, each tied to a LifecycleOwner, and
 * drive it with load, paging, search and toast calls. The properties give the current flags and
 * the cell layout for the rows.
 */
package com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.domain.base.ToastType

/**
 * State of the dialog that lists a view's records for picking one: records, search, progress
 * flags, toasts and view states.
 */
abstract class GridViewDialogViewModel : ViewModel() {
    abstract val loadingInProgress: Boolean
    abstract val searchInProgress: Boolean
    abstract val hasSearchQuery: Boolean
    abstract val cellLayout: CustomLayout

    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (ViewState) -> Unit)
    abstract fun observeRecords(owner: LifecycleOwner, onChanged: (List<RecordItem>) -> Unit)
    abstract fun observeSearchProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    abstract fun observeLoadingProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    /**
     * The toast callback gets title, message and type as separate arguments.
     */
    abstract fun observeToast(owner: LifecycleOwner, onChanged: (title: String, message: String, type: ToastType) -> Unit)

    /**
     * Takes the same four values a ViewArgs carries.
     */
    abstract fun load(server: String, coId: Int, viewId: Int, filterCondition: String)
    abstract fun loadNextRecordsPart()
    abstract fun onSearchChanged(newValue: String)
    abstract fun clearSearch()
    abstract fun showToast(type: ToastType, message: String)
}
