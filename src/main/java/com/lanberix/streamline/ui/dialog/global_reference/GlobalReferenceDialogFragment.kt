/*
 * Shows a dialog of records for a global reference field, with search, paging, record clicks and a
 * delete action. The UI object reports user actions back through GlobalReferenceDialogUIListener,
 * and the fragment hands each one to the view model. The view model drives the UI through observed
 * toasts, view states, record lists and progress flags. Observers are registered in onViewCreated
 * before loading starts, and the constructor arguments plus any record-select listener reach the
 * view model in one load call. Horizontal padding follows the orientation and is refreshed on
 * configuration changes.
 */
package com.lanberix.streamline.ui.dialog.global_reference

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.data.utils.OrientationUtils
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.ui.dialog.BaseDialogFragment
import com.lanberix.streamline.ui.dialog.global_reference.vm.GlobalReferenceDialogViewModel
import com.lanberix.streamline.ui.dialog.global_reference.vm.OnRecordSelectListener
import com.lanberix.streamline.ui.dialog.global_reference.vm.ViewState
import com.lanberix.streamline.ui.utils.DensityConverter

import org.koin.androidx.viewmodel.ext.android.viewModel

class GlobalReferenceDialogFragment(
    private val server: String,
    private val field: CFGlobalReference,
    private val referenceItem: CFGlobalReferenceItem,
    private val ownerObject: CustomObject,
    private val ownerInstance: CustomInstance,
    private val ownerInstanceFields: List<CField>
) : BaseDialogFragment(GlobalReferenceDialogFragment::class.java),
    GlobalReferenceDialogUIListener {

    /**
     * Logger bound to this fragment's class.
     */
    private val logger = LoggerFactory.getLogger(GlobalReferenceDialogFragment::class.java)

    private val ui = GlobalReferenceDialogUI(this)
    /**
     * Resolved lazily by Koin on first access, so nothing needs to be injected by hand in
     * injectDependencies.
     */
    private val viewModel: GlobalReferenceDialogViewModel by viewModel()

    /**
     * Read only once, when startLoadingRecords passes it to the view model. A listener set after
     * the view is created never reaches the view model.
     */
    private var onRecordSelectListener: OnRecordSelectListener? = null

    override fun injectDependencies() {
        // Stub. Because DI is done in 'by viewModel'
    }

    override fun needToShowKeyBoard(): Boolean = false

    override fun getFocusedView(): View? {
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removes the title bar and applies a transparent dialog style. The visible side margins
        // then come from the view padding set in updateHorizontalPadding.
        setStyle(STYLE_NO_TITLE, R.style.TransparentDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return ui.createView(inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeToasts()
        observeViewState()
        observeRecords()
        observeSearchProgress()
        observeLoadingProgress()
        // Runs after every observer is attached, so the first states, records and progress values
        // emitted by the load are not missed.
        startLoadingRecords()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Applies padding for the orientation the dialog opens in. onConfigurationChanged keeps it
        // current afterwards.
        val isLandscape = OrientationUtils.isLandscape(requireActivity())
        updateHorizontalPadding(isLandscape)
    }

    private fun observeToasts() {
        // Only INFO, WARNING and ERROR produce a toast. Any other type is dropped.
        viewModel.observeToast(viewLifecycleOwner) { title, message, toastType ->
            when (toastType) {
                ToastType.INFO -> toastProvider.showInfo(title, message)
                ToastType.WARNING -> toastProvider.showWarning(title, message)
                ToastType.ERROR -> toastProvider.showError(title, message)
                else -> {
                }
            }
        }
    }

    private fun observeViewState() {
        viewModel.observeViewState(viewLifecycleOwner) { viewState ->
            when (viewState) {
                is ViewState.OnLoad -> {
                    // OnLoad copies the title, search hint, visible threshold and search delay
                    // from the view model onto the UI.
                    ui.setTitle(viewState.title)
                    ui.setSearchHint(viewState.searchHint)
                    ui.visibleThreshold = viewState.visibleThreshold
                    ui.searchDelay = viewState.searchDelay
                }
                ViewState.ScrollToTop -> ui.scrollToTop()
                ViewState.Close -> dismiss()
                else -> {
                }
            }
        }
    }

    private fun observeRecords() {
        // The cell layout is read from the view model on every emission rather than captured once.
        viewModel.observeRecords(viewLifecycleOwner) { records ->
            ui.updateRecords(viewModel.cellLayout, records)
            // The message shows only for an empty list while a query is set and no search is
            // running. An empty list during a search, or with no query, keeps it hidden.
            ui.setNoResultsMsgVisibility(
                records.isEmpty() && viewModel.hasSearchQuery && !viewModel.searchInProgress
            )
        }
    }

    private fun observeSearchProgress() {
        viewModel.observeSearchProgress(viewLifecycleOwner) {
            ui.setSearchProgressVisibility(it)
        }
    }

    private fun observeLoadingProgress() {
        viewModel.observeLoadingProgress(viewLifecycleOwner) {
            ui.setRecordsLoading(it)
        }
    }

    private fun startLoadingRecords() {
        viewModel.load(
            server,
            field,
            referenceItem,
            ownerObject,
            ownerInstance,
            ownerInstanceFields,
            onRecordSelectListener
        )
    }

    override fun onResume() {
        super.onResume()
        // Re-syncs the search spinner and stop button with the view model state, since neither is
        // restored by the observers alone.
        ui.setSearchProgressVisibility(viewModel.searchInProgress)
        ui.setSearchStopBtnVisibility(viewModel.hasSearchQuery)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        updateHorizontalPadding(isLandscape)
    }

    private fun updateHorizontalPadding(isLandscape: Boolean) {
        val padding = getHorizontalTransparentPadding(isLandscape)
        // Only left and right are padded. Top and bottom are forced to zero.
        view?.setPadding(padding, 0, padding, 0)
    }

    private fun getHorizontalTransparentPadding(isLandscape: Boolean): Int {
        // Landscape gets no margin, and portrait gets 10 dp converted to pixels for the current
        // context.
        val paddingDp = if (isLandscape) 0 else 10
        return DensityConverter.dp(requireContext(), paddingDp)
    }

    fun setRecordSelectListener(listener: OnRecordSelectListener) {
        onRecordSelectListener = listener
    }

    override fun onSearchChanged(newValue: String) {
        viewModel.onSearchChanged(newValue)
    }

    override fun onClearSearchBtnClick() {
        // The UI field is cleared before the view model resets its search state.
        ui.clearSearch()
        viewModel.clearSearch()
    }

    override fun onLoadMore() {
        viewModel.loadNextRecordsPart()
    }

    override fun onRecordClick(id: Int) {
        viewModel.onRecordClick(id)
    }

    override fun onDeleteClick() {
        viewModel.onDeleteClick()
    }

    override fun onCloseClick() {
        // Goes through the base class interrupt rather than dismiss. A ViewState.Close from the
        // view model is the path that calls dismiss.
        interrupt()
    }
}
