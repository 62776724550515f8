/*
 * Defines the contract the reference picker dialog talks to: read-only flags and a row layout,
 * lifecycle-bound observers for view state, loading and search progress, records and toasts, and
 * commands for searching, paging, deleting and picking. load supplies the server, the reference
 * field, the owner context and the listener that receives the chosen value.
 */
package com.lanberix.streamline.ui.dialog.reference.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.base.ToastType

abstract class ReferenceDialogViewModel : ViewModel() {
    abstract val loadingInProgress: Boolean
    abstract val searchInProgress: Boolean
    abstract val hasSearchQuery: Boolean
    abstract val cellLayout: CustomLayout

    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (ViewState) -> Unit)
    abstract fun observeLoadingProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    abstract fun observeSearchProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)
    abstract fun observeRecords(owner: LifecycleOwner, onChanged: (List<RecordItem>) -> Unit)
    abstract fun observeToast(owner: LifecycleOwner, onChanged: (title: String, message: String, type: ToastType) -> Unit)

    // Methods
    abstract fun load(
        server: String,
        cfReference: CFReference,
        ownerObject: CustomObject,
        ownerInstance: CustomInstance,
        ownerInstanceFields: List<CField>,
        onRecordSelectListener: OnRecordSelectListener?,
    )
    abstract fun onSearchChanged(newValue: String)
    abstract fun clearSearch()
    abstract fun loadNextRecordsPart()
    abstract fun onDeleteClick()
    /**
     * Takes an Int named id, while the adapter's click listener supplies a RecordItem and its
     * position.
     */
    abstract fun onRecordClick(id: Int)
    abstract fun showToast(type: ToastType, message: String)
}
