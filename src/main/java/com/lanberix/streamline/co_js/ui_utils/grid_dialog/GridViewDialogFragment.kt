/*
 * Shows a full-screen dialog listing the records of a grid view, with search, paged loading and
 * record selection. The newInstance factories pack server, coId, viewId and the filter condition
 * into the arguments Bundle, and startLoadingRecords reads them back to start the view model's
 * load. onViewCreated first subscribes to the view model's toast, view-state, records and progress
 * streams, then starts loading. GridViewDialogUI reports search edits, clearing, load-more, record
 * clicks and close back through the listener methods here, which forward to the view model. A
 * record click passes the id to the listener set with setRecordClickListener and then dismisses
 * the dialog.
 */
package com.lanberix.streamline.co_js.ui_utils.grid_dialog

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm.GridViewDialogViewModel
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm.ViewState
import com.lanberix.streamline.data.utils.OrientationUtils
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.ui.dialog.BaseDialogFragment
import com.lanberix.streamline.ui.utils.DensityConverter
import org.koin.androidx.viewmodel.ext.android.viewModel

class GridViewDialogFragment : BaseDialogFragment(GridViewDialogFragment::class.java),
    GridViewDialogUIListener {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    private val viewModel: GridViewDialogViewModel by viewModel()
    /**
     * The UI helper gets this fragment as its listener, so its callbacks arrive in the override
     * methods below.
     */
    private val ui = GridViewDialogUI(this)

    /**
     * Held in a plain field and not in the arguments Bundle; it stays null until
     * setRecordClickListener is called, and a null listener makes a record click only dismiss.
     */
    private var onRecordClickListener: ((recId: Int) -> Unit)? = null

    companion object {

        /**
         * The same keys are used to write the Bundle in newInstance and to read it in
         * startLoadingRecords.
         */
        internal const val ARGS_SERVER = "args__server"
        internal const val ARGS_CO_ID = "args__owner_co_id"
        internal const val ARGS_VIEW_ID = "args__owner_ci_id"
        internal const val ARGS_FILTER_CONDITION = "args__filter_condition"

        @JvmStatic
        fun newInstance(server: String, coId: Int, viewId: Int, filterCondition: String)
            : GridViewDialogFragment {

            val args = ViewArgs(server, coId, viewId, filterCondition)
            return newInstance(args)
        }

        @JvmStatic
        fun newInstance(viewArgs: ViewArgs) = GridViewDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARGS_SERVER, viewArgs.server)
                putInt(ARGS_CO_ID, viewArgs.coId)
                putInt(ARGS_VIEW_ID, viewArgs.viewId)
                putString(ARGS_FILTER_CONDITION, viewArgs.filterCondition)
            }
        }
    }

    override fun injectDependencies() {
    }

    override fun needToShowKeyBoard(): Boolean {
        return false
    }

    override fun getFocusedView(): View? {
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses a theme without an action bar; onStart then stretches the window to fill the
        // screen.
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_NoActionBar)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Called before the content view is returned, since a window feature can only be requested
        // before content is added.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.color.dialog_transparent_background)

        return ui.createView(inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are bound to viewLifecycleOwner and registered before load, so the first
        // states and records that load emits are handled.
        observeToasts()
        observeViewState()
        observeRecords()
        observeSearchProgress()
        observeLoadingProgress()

        startLoadingRecords()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Sets the starting padding from the current orientation; later rotations go through
        // onConfigurationChanged.
        updateHorizontalPadding(OrientationUtils.isLandscape(requireActivity()))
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
        viewModel.observeViewState(viewLifecycleOwner) { state ->
            when (state) {
                is ViewState.OnLoad -> {
                    ui.setTitle(state.title)
                    ui.setSubtitle(state.subtitle)
                    ui.setSearchHint(state.searchHint)
                    // Scroll threshold and search delay come from the loaded view state, not from
                    // constants.
                    ui.visibleThreshold = state.visibleThreshold
                    ui.searchDelay = state.searchDelay
                }
                ViewState.ScrollToTop -> ui.scrollToTop()
            }
        }
    }

    private fun observeRecords() {
        viewModel.observeRecords(viewLifecycleOwner) { records ->
            ui.updateRecords(viewModel.cellLayout, records)

            // The empty-result message shows only for a finished search; for example, an empty
            // list with no query or while a search is running keeps it hidden.
            val noSearchResults =
                records.isEmpty() && viewModel.hasSearchQuery && !viewModel.searchInProgress
            ui.setNoResultsMsgVisibility(noSearchResults)
        }
    }

    private fun observeSearchProgress() {
        viewModel.observeSearchProgress(viewLifecycleOwner) { inProgress ->
            ui.setSearchProgressVisibility(inProgress)
        }
    }

    private fun observeLoadingProgress() {
        viewModel.observeLoadingProgress(viewLifecycleOwner) { inProgress ->
            ui.setRecordsLoading(inProgress)
        }
    }

    private fun startLoadingRecords() {
        // The defaults apply only when arguments is null; with a Bundle present, a missing int key
        // yields 0 from getInt.
        val server = arguments?.getString(ARGS_SERVER) ?: ""
        val coId = arguments?.getInt(ARGS_CO_ID) ?: -1
        val viewId = arguments?.getInt(ARGS_VIEW_ID) ?: -1
        val filterCondition = arguments?.getString(ARGS_FILTER_CONDITION) ?: ""

        viewModel.load(server, coId, viewId, filterCondition)
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onResume() {
        super.onResume()

        // Restores search progress and stop-button visibility from the view model, which keeps
        // this state while the views are rebuilt.
        ui.setSearchProgressVisibility(viewModel.searchInProgress)
        ui.setSearchStopBtnVisibility(viewModel.hasSearchQuery)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateHorizontalPadding(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun updateHorizontalPadding(isLandscape: Boolean) {
        val transparentBackgroundPadding = getHorizontalTransparentPadding(isLandscape)
        view?.setPadding(
            transparentBackgroundPadding, 0,
            transparentBackgroundPadding, 0
        )
    }

    private fun getHorizontalTransparentPadding(isLandscape: Boolean): Int {
        // Portrait keeps 10 dp of transparent margin on each side; landscape uses 0, converted to
        // pixels for setPadding.
        val horizontalPadding = if (isLandscape) 0 else 10
        return DensityConverter.dp(requireContext(), horizontalPadding)
    }

    fun setRecordClickListener(listener: ((Int) -> Unit)) {
        onRecordClickListener = listener
    }

    override fun onSearchChanged(newValue: String) {
        viewModel.onSearchChanged(newValue)
    }

    override fun onClearSearchBtnClick() {
        // Empties the search field in the UI before resetting the query in the view model.
        ui.clearSearch()
        viewModel.clearSearch()
    }

    override fun onLoadMore() {
        viewModel.loadNextRecordsPart()
    }

    override fun onRecordClick(id: Int) {
        // The listener runs before dismiss, so it receives the id while the fragment is still
        // attached.
        onRecordClickListener?.invoke(id)

        this.dismiss()
    }

    override fun onCloseClick() {
        this.interrupt()
    }
}
