/*
 * Shows a report for the server and IDs passed in the fragment arguments, lets the user switch
 * between the view model's views, and pins or releases the screen orientation. onActivityCreated
 * subscribes to view model events, the selected view name and report items, then starts loading.
 * The events drive the dialogs and the empty-data placeholder. Between onResume and onPause this
 * fragment is the injected switcher's orientation locker. On a configuration change the report
 * view is replaced and refilled from view model state, and the emptyDataSourceShown flag keeps the
 * placeholder state across that rebuild.
 */
package com.lanberix.streamline.ui.fragments.co_report

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lanberix.streamline.R
import com.lanberix.streamline.data.utils.OrientationHelper
import com.lanberix.streamline.domain.co_report.OrientationLocker
import com.lanberix.streamline.domain.co_report.OrientationLockerNull
import com.lanberix.streamline.domain.co_report.ViewContentSwitcher
import com.lanberix.streamline.ui.activity.main.MainActivity
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory
import com.lanberix.streamline.ui.dialog.ListDialogFragment
import com.lanberix.streamline.ui.fragments.base.MvvmFragment
import com.lanberix.streamline.ui.fragments.co_report.views.COReportView
import com.lanberix.streamline.utils.ViewUtils

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class COReportFragment : MvvmFragment(COReportFragment::class.java), OrientationLocker {

    /**
     * Argument keys read by startLoadingViews; a caller that omits them gets the fallbacks
     * described there.
     */
    companion object {
        const val ARGS_SERVER = "args_server"
        const val ARGS_CO_ID = "args_co_id"
        const val ARGS_VIEW_ID = "args_view_id"
    }

    private lateinit var btnSelectedView: TextView
    private lateinit var actualDateBar: View
    private lateinit var actualDate: TextView
    private lateinit var reportContainer: FrameLayout
    /**
     * Not fixed to the inflated layout: recreateFragmentLayout replaces it after rotation, so code
     * must always read this field fresh rather than keep an old reference.
     */
    private lateinit var reportView: COReportView
    private lateinit var emptyDataSource: View

    override val viewModel: COReportViewModel by viewModel()
    private val viewContentSwitcher: ViewContentSwitcher by inject()
    private val SELECT_VIEW_DIALOG_TAG = "select_view_dialog_tag"
    /**
     * Runs the delayed post-rotation rebuild; onDestroyView clears it so a pending rebuild never
     * touches views after they are gone.
     */
    private val rotationHandler = Handler(Looper.getMainLooper())
    /**
     * True only from showEmptyDataSource until the next updateCOReportItem, which resets it.
     */
    private var emptyDataSourceShown = false

    override val title: String
        get() = l10n.getStringFor(R.string.co_report_fragment_title)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_co_report, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view fields are lateinit, so they must be bound here before onActivityCreated
        // registers observers whose callbacks use them.
        initViews(view)
    }

    private fun initViews(rootView: View) {
        btnSelectedView = rootView.findViewById(R.id.btnSelectedView)
        btnSelectedView.setOnClickListener { this.onSelectViewClick(it) }
        actualDateBar = rootView.findViewById(R.id.actualDateBar)
        actualDate = rootView.findViewById(R.id.actualDate)
        reportContainer = rootView.findViewById(R.id.reportContainer)
        reportView = rootView.findViewById(R.id.reportView)
        emptyDataSource = rootView.findViewById(R.id.emptyDataSource)
    }

    private fun onSelectViewClick(v: View) {
        viewModel.selectView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observers are registered before loadViews so results and events produced by the load are
        // received; all of them are bound to viewLifecycleOwner.
        observeViewState()
        observeSelectedViewName()
        observeCOReport()
        startLoadingViews()
    }

    private fun observeViewState() {
        // Maps each view model event to a UI action; ShowConfirmDialog is the only case that
        // carries data.
        viewModel.observeViewState(viewLifecycleOwner) { event: COReportsViewEvent ->
            when (event) {
                COReportsViewEvent.ShowSelectViewDialog -> {
                    showSelectViewDialog()
                }
                COReportsViewEvent.UpdateSelectedViewButtonIcon -> {
                    updateSelectedViewBtnIcon()
                }
                COReportsViewEvent.ShowNotAvailableDataSource -> {
                    showEmptyDataSource()
                }
                is COReportsViewEvent.ShowConfirmDialog -> {
                    showConfirmDialog(event.title, event.message, event.onConfirm)
                }
            }
        }
    }

    private fun showSelectViewDialog() {
        // A fresh dialog is built on each request, filled from the view model's current views, and
        // the chosen item's id is passed back through onViewSelected.
        val dialog = ListDialogFragment()
        addMenuItems(dialog)
        dialog.setListener(object : ListDialogFragment.ListItemClickListener {
            override fun onListItemClick(id: Int) {
                this@COReportFragment.onViewSelected(id)
            }

            // Deleting is not offered from this list, so the callback does nothing.
            override fun onDeleteClick() {}
        })
        dialogProvider.show(dialog, SELECT_VIEW_DIALOG_TAG)
    }

    private fun addMenuItems(dialog: ListDialogFragment) {
        for (item in viewModel.views) {
            dialog.addListItem(item.id, item.name)
        }
    }

    private fun onViewSelected(id: Int) {
        viewModel.selectView(id)
    }

    private fun updateSelectedViewBtnIcon() {
        // With no views the arrow is not added; this method only ever adds the icon and never
        // removes it.
        if (!viewModel.hasViews) {
            return
        }
        val arrow = ContextCompat.getDrawable(requireContext(), R.drawable.double_arrow)
        btnSelectedView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null)
    }

    private fun showEmptyDataSource() {
        emptyDataSourceShown = true
        ViewUtils.setVisible(emptyDataSource, true)
        ViewUtils.setVisible(reportView, false)
    }

    private fun showConfirmDialog(title: String, message: String, onConfirm: () -> Unit) {
        val dialog = DialogFragmentBuilderFactory.create()
            .setTitle(title)
            .setVisualValue(message)
            .setCancelable(true)
            .makePositiveButton("CONFIRM")
            .makeNegativeButton("CANCEL")
            .setOnButtonListener(object : CustomViewDialogFragment.SimpleButtonListener() {
                override fun onPositiveClick() {
                    onConfirm()
                }
            })
            .build()

        // The message is part of the tag, so confirmations with different messages get different
        // tags.
        dialogProvider.show(dialog, "confirm tooltip: $message")
    }

    private fun observeSelectedViewName() {
        viewModel.observeSelectedViewName(viewLifecycleOwner) { viewName: String ->
            btnSelectedView.setText(viewName)
        }
    }

    private fun observeCOReport() {
        viewModel.observeCOReport(viewLifecycleOwner) { coReportItem: COReportItem ->
            log.toDebug("coReport item.date: " + coReportItem.date + " observed")
            updateCOReportItem(coReportItem)
        }
    }

    private fun startLoadingViews() {
        val args = arguments
        // With no arguments at all the fallbacks are an empty server and -1 IDs; if arguments
        // exist but a key is missing, Bundle.getInt returns 0 instead of -1.
        val server = args?.getString(ARGS_SERVER) ?: ""
        val coId = args?.getInt(ARGS_CO_ID) ?: -1
        val viewId = args?.getInt(ARGS_VIEW_ID) ?: -1
        viewModel.loadViews(server, coId, viewId)
    }

    // _______________________________________________________________________
    //  -------------------------Orientation related code--------------------
    private fun unlockOrientation() {
        // Removes the rotation listener added in lock (MainActivity only) and hands orientation
        // back to the sensor.
        activity?.apply {
            if (this is MainActivity) {
                OrientationHelper.unregisterRotationStateListener(this, orientationStateObserver)
            }
            requestedOrientation = SCREEN_ORIENTATION_SENSOR
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume makes this fragment the active locker and unlocks, so a lock left from an
        // earlier visit does not carry over.
        viewContentSwitcher.orientationLocker = this
        unlockOrientation()
    }

    override fun onPause() {
        super.onPause()
        // A no-op locker replaces this one while paused, so lock requests do not reach a fragment
        // that is off screen.
        viewContentSwitcher.orientationLocker = OrientationLockerNull
    }

    override fun onDestroyView() {
        // Drops any pending 200 ms rebuild before the views are released.
        rotationHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Pins the activity to its current screen orientation and, for MainActivity, listens for
     * rotation state until unlockOrientation runs.
     */
    override fun lock() {
        activity?.apply {
            val screenOrientation = OrientationHelper.getScreenOrientation(this)
            requestedOrientation = screenOrientation
            logOrientation(screenOrientation)
            if (this is MainActivity) {
                OrientationHelper.registerRotationStateListener(this, orientationStateObserver)
            }
        }
    }

    private fun logOrientation(orientationCode: Int) {
        val orientationName = OrientationHelper.getOrientationName(orientationCode)
        log.toDebug("Page orientation locked: $orientationName")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        log.toDebug("newOrientation = " + newConfig.orientation)
        ViewUtils.setVisible(reportView, false)
        // The rebuild runs 200 ms after the configuration change on a Handler bound to the
        // main looper. The report stays hidden (line above) until updateCOReportItem
        // makes it visible again.
        rotationHandler.postDelayed({
            // Rebuilds the report view for the new configuration before it is filled again.
            recreateFragmentLayout()
            btnSelectedView.text = viewModel.selectedViewName
            updateSelectedViewBtnIcon()
            // The empty-data placeholder is restored if it was showing before the rotation.
            val wasEmptyDataSourceShown = emptyDataSourceShown
            // updateCOReportItem sets emptyDataSourceShown to false, which is why the flag was
            // copied into a local first.
            updateCOReportItem(viewModel.cOReport)
            if (wasEmptyDataSourceShown) {
                showEmptyDataSource()
            }
        }, 200)
    }

    private fun recreateFragmentLayout() {
        val context = requireContext()
        // A new instance in code replaces the one from the layout; the container is emptied first
        // so only one report view is attached.
        reportView = COReportView(context)
        reportContainer.removeAllViews()
        reportContainer.addView(reportView)
    }

    private fun updateCOReportItem(coReportItem: COReportItem) {
        updateCreationDateBar(coReportItem)
        // The date bar is set before the item is handed to the view, and the placeholder is hidden
        // afterwards, so a new item always replaces an empty-data state.
        reportView.coReportItem = coReportItem
        emptyDataSourceShown = false
        ViewUtils.setVisible(emptyDataSource, false)
        ViewUtils.setVisible(reportView, true)
    }

    private fun updateCreationDateBar(coReportItem: COReportItem) {
        // The bar is shown only for a report that is not actual; for example, isActual false shows
        // it with the report's date, and isActual true hides it.
        val isCreationBarVisible = !coReportItem.isActual
        ViewUtils.setVisible(actualDateBar, isCreationBarVisible)
        if (isCreationBarVisible) {
            configCreationDateBar(coReportItem)
        }
    }

    private fun configCreationDateBar(coReportItem: COReportItem) {
        // The report date is put into the localized creation-date text.
        val text = getString(R.string.co_report_fragment__actual_date_report_creation, coReportItem.date)
        actualDate.text = text
    }
}
