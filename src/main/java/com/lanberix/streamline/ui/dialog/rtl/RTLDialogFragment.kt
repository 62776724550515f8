/*
 * Shows a dialog with a searchable, paged list of checkable records for one reference-to-list
 * field of an owner instance. RTLDialogUI builds the view and reports user actions back through
 * the RTLDialogUIListener overrides, which forward each one to RTLDialogViewModel. The view model
 * pushes its results back through observers: title and settings, records, progress flags, toasts
 * and close requests. The click listener is handed to the view model only once, when loading
 * starts in onViewCreated, so setOnClickListener must be called before the view is created.
 * Horizontal padding follows the screen orientation.
 */
package com.lanberix.streamline.ui.dialog.rtl

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.data.utils.OrientationUtils
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.ui.dialog.BaseDialogFragment
import com.lanberix.streamline.ui.dialog.rtl.vm.RTLDialogViewModel
import com.lanberix.streamline.ui.dialog.rtl.vm.ViewState
import com.lanberix.streamline.ui.utils.DensityConverter

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The constructor values are kept as fields and passed unchanged to the view model when loading
 * starts; isReadOnly also goes to the UI.
 */
class RTLDialogFragment(
    private val server: String,
    private val field: CFReferenceToList,
    private val ownerObject: CustomObject,
    private val ownerInstance: CustomInstance,
    private val ownerInstanceFields: List<CField>,
    private val ownerFormId: Int,
    private val isReadOnly: Boolean
) : BaseDialogFragment(RTLDialogFragment::class.java), RTLDialogUIListener {

    private val logger: Logger = LoggerFactory.getLogger(RTLDialogFragment::class.java)
    private val viewModel: RTLDialogViewModel by viewModel()
    /**
     * The UI gets this fragment as its listener, so its events land in the overrides at the end of
     * the class.
     */
    private val ui: RTLDialogUI = RTLDialogUI(this)

    /**
     * Stays null until setOnClickListener is called; it is read only in startLoadingRecords.
     */
    private var onClickListener: OnRTLDialogClickListener? = null

    override fun injectDependencies() {
    }

    override fun needToShowKeyBoard(): Boolean = false

    override fun getFocusedView(): View? = view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.TransparentDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val startView = ui.createView(inflater)
        // Read-only mode is applied to the new view before any observer or load runs.
        ui.setReadOnly(isReadOnly)

        return startView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every observer is bound to viewLifecycleOwner, so it stops when the view is destroyed;
        // all are registered before loading starts.
        observeToasts()
        observeViewState()
        observeRecords()
        observeSearchProgress()
        observeLoadingProgress()

        startLoadingRecords()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The first padding comes from the activity's orientation; later rotations go through
        // onConfigurationChanged.
        val isLandscape = OrientationUtils.isLandscape(requireActivity())
        updateHorizontalPadding(isLandscape)
    }

    private fun observeToasts() {
        viewModel.observeToast(viewLifecycleOwner) { title, message, type ->
            when (type) {
                ToastType.INFO -> toastProvider.showInfo(title, message)
                ToastType.WARNING -> toastProvider.showWarning(title, message)
                ToastType.ERROR -> toastProvider.showError(title, message)
            }
        }
    }

    private fun observeViewState() {
        viewModel.observeViewState(viewLifecycleOwner) { viewState ->
            when (viewState) {
                is ViewState.OnLoad -> {
                    ui.setTitle(viewState.title)
                    ui.setSearchHint(viewState.searchHint)
                    ui.visibleThreshold = viewState.visibleThreshold
                    ui.searchDelayMillis = viewState.searchDelay
                    ui.setCreateBtnVisibility(viewState.canCreate)
                }

                is ViewState.ScrollToTop -> {
                    ui.scrollToTop()
                }

                is ViewState.Close -> {
                    // Closing is always requested through the view model, here and from
                    // onCancelClick, and carried out only by this state.
                    dismiss()
                }
            }
        }
    }

    private fun observeRecords() {
        viewModel.observeRecords(viewLifecycleOwner) { items ->
            ui.updateRecords(items)
            // "No results" shows only for an empty list while a query is set and the search has
            // finished; an empty list with no query, or one received during a search, hides it.
            val isNoSearchResult = items.isEmpty() && viewModel.hasSearchQuery && !viewModel.searchInProgress
            ui.setNoResultsMsgVisibility(isNoSearchResult)
        }
    }

    private fun observeSearchProgress() {
        viewModel.observeSearchProgress(viewLifecycleOwner) { inProgress ->
            ui.setSearchProgressVisibility(inProgress)
        }
    }

    private fun observeLoadingProgress() {
        viewModel.observeLoadingProgress(viewLifecycleOwner) { isLoading ->
            ui.setRecordsLoading(isLoading)
        }
    }

    private fun startLoadingRecords() {
        viewModel.load(server, field, ownerObject, ownerInstance, ownerInstanceFields, ownerFormId, isReadOnly, onClickListener)
    }

    override fun onResume() {
        super.onResume()

        // The view model keeps the search state across view recreation, so the progress and
        // stop-button visibility are restored from it on resume.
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
        // The top and bottom padding are always reset to zero.
        view?.setPadding(padding, 0, padding, 0)
    }

    private fun getHorizontalTransparentPadding(isLandscape: Boolean): Int {
        // Portrait uses 10 dp per side, which is 20 px at density 2.0; landscape uses none.
        val paddingInDp = if (isLandscape) {
            0
        } else {
            10
        }
        return DensityConverter.dp(requireContext(), paddingInDp)
    }

    fun setOnClickListener(listener: OnRTLDialogClickListener) {
        this.onClickListener = listener
    }

    override fun onSearchChanged(newValue: String) {
        viewModel.onSearchChanged(newValue)
    }

    override fun onClearSearchBtnClick() {
        // The text field is cleared in the UI first, then the view model drops its query.
        ui.clearSearch()
        viewModel.clearSearch()
    }

    override fun onLoadMore() {
        viewModel.loadNextRecordsPart()
    }

    override fun onRecordCheckedChanged(id: Int, checked: Boolean) {
        viewModel.onRecordCheckedChanged(id, checked)
    }

    override fun onCreateClick() {
        viewModel.createRecord()
    }

    override fun onApplyClick() {
        viewModel.applyChanges()
    }

    override fun onCancelClick() {
        viewModel.closeDialog()
    }
}
