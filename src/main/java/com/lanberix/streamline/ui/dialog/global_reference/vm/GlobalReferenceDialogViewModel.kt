/*
 * Contract for the view model behind the global reference dialog. The dialog subscribes to loading
 * and search progress, toasts, view states and record lists through callbacks tied to a
 * LifecycleOwner. It drives the view model with load, paging, record clicks, search text, delete
 * and clear-search calls.
 */
package com.lanberix.streamline.ui.dialog.global_reference.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.base.ToastType

abstract class GlobalReferenceDialogViewModel : ViewModel() {

    abstract val loadingInProgress: Boolean

    abstract val searchInProgress: Boolean

    abstract val hasSearchQuery: Boolean

    /**
     * Row layout of the CustomLayout type that the adapter's updateItems(layout, items) expects
     * together with the records.
     */
    abstract val cellLayout: CustomLayout

    abstract fun observeLoadingProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)

    abstract fun observeSearchProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)

    abstract fun observeToast(
        owner: LifecycleOwner,
        onChanged: (title: String, msg: String, type: ToastType) -> Unit
    )

    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (ViewState) -> Unit)

    abstract fun observeRecords(owner: LifecycleOwner, onChanged: (records: List<GlobRefItem>) -> Unit)

    /**
     * Takes the same server, reference field and owner instance arguments as
     * RecordsRetriever.init, plus an optional listener that receives a ReferenceValue or null.
     */
    abstract fun load(
        server: String,
        cfGlobRef: CFGlobalReference,
        referenceItem: CFGlobalReferenceItem,
        ownerObject: CustomObject,
        ownerInstance: CustomInstance,
        ownerInstanceFields: List<CField>,
        onRecordSelectListener: OnRecordSelectListener?
    )

    abstract fun loadNextRecordsPart()

    /**
     * Identifies the record by an Int id, not by the adapter position the click listener reports.
     */
    abstract fun onRecordClick(id: Int)

    abstract fun onSearchChanged(newValue: String)

    abstract fun onDeleteClick()

    abstract fun clearSearch()

    abstract fun showToast(type: ToastType, message: String)
}
