/*
 * Sets out what the reference-to-list dialog needs from its state holder. load receives the
 * server, the field, the owner object, instance, fields and form id, the read-only flag and a
 * click listener. The dialog subscribes to view state, toasts, loading and search progress and
 * records through the observe methods, each bound to a LifecycleOwner. User actions such as search
 * edits, paging, toggles, creating a record, applying and closing come back as plain calls.
 */
package com.lanberix.streamline.ui.dialog.rtl.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.ui.dialog.rtl.OnRTLDialogClickListener
import com.lanberix.streamline.ui.dialog.rtl.list.RTLListItem

abstract class RTLDialogViewModel : ViewModel() {

    abstract fun load(
            server: String,
            cfRtl: CFReferenceToList,
            ownerObject: CustomObject,
            ownerInstance: CustomInstance,
            ownerInstanceFields: List<CField>,
            ownerFormId: Int,
            isReadOnly: Boolean,
            onClickListener: OnRTLDialogClickListener?
    )

    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (state: ViewState) -> Unit)
    abstract fun observeToast(owner: LifecycleOwner, onChanged: (title: String, message: String, type: ToastType) -> Unit)
    abstract fun observeLoadingProgress(owner: LifecycleOwner, onChanged: (isLoading: Boolean) -> Unit)
    abstract fun observeSearchProgress(owner: LifecycleOwner, onChanged: (isSearching: Boolean) -> Unit)
    abstract fun observeRecords(owner: LifecycleOwner, onChanged: (items: List<RTLListItem>) -> Unit)

    abstract fun onSearchChanged(newValue: String)
    /**
     * Requests the following page of records; loadingInProgress reports whether a load is running.
     */
    abstract fun loadNextRecordsPart()
    abstract fun applyChanges()
    abstract fun createRecord()
    abstract fun closeDialog()
    /**
     * Keyed by record id, the same value as RTLListItem.id.
     */
    abstract fun onRecordCheckedChanged(id: Int, checked: Boolean)
    abstract fun clearSearch()

    abstract val isReadOnly: Boolean
    abstract val loadingInProgress: Boolean
    abstract val searchInProgress: Boolean
    abstract val hasSearchQuery: Boolean

    /**
     * Unlike observeToast, this raises a toast rather than receiving one.
     */
    abstract fun showToast(type: ToastType, message: String)
}
