/*
 * Shows a dialog for choosing a record for a reference field, linking a ReferenceDialogUI view to
 * a ReferenceDialogViewModel. When the view is created, the fragment subscribes to the view
 * model's toast, view state, record, search progress and loading progress streams, then starts the
 * load with the server, field and owner data it was built with. User actions come back through the
 * ReferenceDialogUIListener methods and are passed on to the view model. The record select
 * listener is handed to the view model only once, at load time, so it has to be set before the
 * view is created.
 */
package com.lanberix.streamline.ui.dialog.reference

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.data.utils.OrientationUtils
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.ui.dialog.BaseDialogFragment
import com.lanberix.streamline.ui.dialog.reference.vm.OnRecordSelectListener
import com.lanberix.streamline.ui.dialog.reference.vm.ReferenceDialogViewModel
import com.lanberix.streamline.ui.dialog.reference.vm.ViewState
import com.lanberix.streamline.ui.utils.DensityConverter

import org.koin.androidx.viewmodel.ext.android.getViewModel

class ReferenceDialogFragment(
    private val server: String,
    private val field: CFReference,
    private val ownerObject: CustomObject,
    private val ownerInstance: CustomInstance,
    private val ownerInstanceFields: List<CField>
) : BaseDialogFragment(ReferenceDialogFragment::class.java), ReferenceDialogUIListener {

    /**
     * Null until setRecordSelectListener is called; it is read only in startLoadingRecords.
     */
    private var onRecordSelectListener: OnRecordSelectListener? = null

    override fun injectDependencies() {
    }

    private val logger = LoggerFactory.getLogger(ReferenceDialogFragment::class.java)
    /**
     * Lazy, so the view model is first resolved in onViewCreated, when the observers are attached.
     */
    private val viewModel: ReferenceDialogViewModel by lazy {
        getViewModel<ReferenceDialogViewModel>()
    }
    /**
     * Built when the fragment is constructed, with this fragment as its listener.
     */
    private val ui = ReferenceDialogUI(this)

    override fun needToShowKeyBoard() = false

    override fun getFocusedView(): View? {
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A style with no title bar and a transparent look, so the horizontal padding set later
        // shows as a see-through margin.
        setStyle(STYLE_NO_TITLE, R.style.TransparentDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {

        return ui.createView(inflater)
    }

    /**
     * Every observer uses viewLifecycleOwner, so it stops when the view is destroyed and is
     * attached again for each new view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeToasts()
        observeViewState()
        observeRecords()
        observeSearchProgress()

        observeLoadingProgress()

        startLoadingRecords()
    }

    /**
     * Sets the first padding from the activity's current orientation; onConfigurationChanged
     * handles later rotations.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = requireActivity()
        val isLandscape = OrientationUtils.isLandscape(activity)

        updateHorizontalPadding(isLandscape)
    }

    private fun observeToasts() {
        // Toast types other than INFO, WARNING and ERROR are ignored.
        viewModel.observeToast(viewLifecycleOwner) { title, message, type ->
            when (type) {
                ToastType.INFO -> toastProvider.showInfo(title, message)
                ToastType.WARNING -> toastProvider.showWarning(title, message)
                ToastType.ERROR -> toastProvider.showError(title, message)
                else -> {
                }
            }
        }
    }

    private fun observeViewState() {
        viewModel.observeViewState(viewLifecycleOwner) {
            // OnLoad carries the UI settings; ScrollToTop and Close are compared by equality as
            // single values.
            if (it is ViewState.OnLoad) {
                ui.setTitle(it.title)
                ui.setSubtitle(it.subtitle)
                ui.setSearchHint(it.searchHint)
                ui.visibleThreshold = it.visibleThreshold
                ui.searchDelay = it.searchDelay
            } else if (it == ViewState.ScrollToTop) {
                ui.scrollToTop()
            } else if (it == ViewState.Close) {
                dismiss()
            }
        }
    }

    private fun observeRecords() {
        viewModel.observeRecords(viewLifecycleOwner) {
            ui.updateRecords(viewModel.cellLayout, it)

            // The message appears only when a finished search returns nothing. For example, an
            // empty list while a search is still running keeps it hidden.
            val noSearchResults = it.isEmpty()
                    && viewModel.hasSearchQuery
                    && !viewModel.searchInProgress

            ui.setNoResultsMsgVisibility(noSearchResults)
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
        viewModel.load(server, field, ownerObject, ownerInstance, ownerInstanceFields, onRecordSelectListener)
    }

    override fun onResume() {
        super.onResume()

        // These flags are read directly rather than observed, so the indicators are brought back
        // in line with the view model on each resume.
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
        // The view can be null here, and then no padding is set.
        view?.setPadding(padding, 0, padding, 0)
    }

    /**
     * Portrait gives 10dp and landscape gives 0dp, converted to pixels for the current screen
     * density.
     */
    private fun getHorizontalTransparentPadding(isLandscape: Boolean): Int {
        val paddingDp = when (isLandscape) {
            true -> 0
            else -> 10
        }

        val context = requireContext()

        return DensityConverter.dp(context, paddingDp)
    }

    fun setRecordSelectListener(listener: OnRecordSelectListener) {
        onRecordSelectListener = listener
    }

    override fun onSearchChanged(newValue: String) {
        viewModel.onSearchChanged(newValue)
    }

    override fun onClearSearchBtnClick() {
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
        // Closing goes through interrupt from BaseDialogFragment, not the dismiss used for
        // ViewState.Close.
        interrupt()
    }
}
