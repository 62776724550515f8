/*
 * Connects COReportsLogic to a report screen: it registers itself as the logic's report and
 * user-interface listener, receives loaded reports through callbacks, and exposes them as LiveData
 * the fragment observes. Loading runs in viewModelScope, where the view list is fetched and mapped
 * to items before the chosen view's content is requested. Tooltip clicks from report items come
 * back through COReportEventsListener and post a confirm-dialog event. On confirmation the URL is
 * passed to the logic on the IO dispatcher, and the returned Destination is navigated to. One-off
 * UI commands go through viewEvent, while the selected view name and the current report are kept
 * as state.
 */
package com.lanberix.streamline.ui.fragments.co_report

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope

import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ProgressParams
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.domain.co_report.COReportsListener
import com.lanberix.streamline.domain.co_report.COReportsLogic
import com.lanberix.streamline.domain.entity.ModelViewDefault
import com.lanberix.streamline.domain.navigation.Destination
import com.lanberix.streamline.domain.navigation.UINavigator
import com.lanberix.streamline.domain.providers.MultiServerProvider
import com.lanberix.streamline.domain.repository.COReport
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.SingleLiveEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class COReportViewModelImpl(
    private val logger: Logger,
    private val coReportsLogic: COReportsLogic,
    l10n: L10NProvider,
    navigationManager: NavigationManager,
    multiServerProvider: MultiServerProvider,
    private val uiNavigator: UINavigator
) : COReportViewModel(l10n, navigationManager), COReportsListener, UserInterface, COReportEventsListener {

    private val TAG = COReportViewModel::class.qualifiedName

    /**
     * Carries one-off commands such as dialogs and button-icon refreshes. Callbacks set it
     * directly, while the tooltip handlers use postValue.
     */
    private val viewEvent = SingleLiveEvent<COReportsViewEvent>()
    private val selectedViewNameData = MutableLiveData<String>()
    private val coReport = MutableLiveData<COReportItem>()
    /**
     * multiServerProvider is used only here to build the factory and is not kept as a field.
     */
    private val coReportItemFactory : COReportItemFactory = COReportItemFactoryImpl(multiServerProvider)

    /**
     * Registering during construction lets the logic call back as soon as the object exists,
     * before any load is started.
     */
    init {
        coReportsLogic.attachCOReportsListener(this)
        coReportsLogic.attachUserInterfaceListener(this)
    }

    override var views: List<ModelViewItem> = emptyList()

    /**
     * Stays false until the coroutine in loadViews has stored at least one mapped view.
     */
    override val hasViews : Boolean
        get() = views.isEmpty()
            .not()

    override fun observeViewState(owner: LifecycleOwner, onChanged: (COReportsViewEvent) -> Unit) = viewEvent.observe(owner, Observer { onChanged(it) })
    override fun observeSelectedViewName(owner: LifecycleOwner, onChanged: (String) -> Unit) = selectedViewNameData.observe(owner, Observer { onChanged(it) })
    override fun observeCOReport(owner: LifecycleOwner, onChanged: (COReportItem) -> Unit) = coReport.observe(owner, Observer { onChanged(it) })

    override fun loadViews(server: String, coId: Int, viewId: Int) {
        // The job is captured so that the progress dialog's cancel action can stop it. Cancelling
        // skips the content load, hideProgress and the icon event.
        val job = viewModelScope.launch {
            coReportsLogic.loadViews(server, coId).let { modelViewsDefault ->
                views = modelViewsDefault.map { createViewItem(it) }
            }
            // Content for viewId is requested only after the view list is stored, so hasViews is
            // already current by then.
            coReportsLogic.loadCOReportViewContent(viewId)
            hideProgress()
            viewEvent.value = COReportsViewEvent.UpdateSelectedViewButtonIcon
        }
        showProgress(null, ProgressParams(cancelable = true, cancelAction = { job.cancel() }))
    }

    private fun createViewItem(modelViewDefault: ModelViewDefault): ModelViewItem {
        return ModelViewItem(modelViewDefault.id, modelViewDefault.name)
    }

    /**
     * Without an id, this only asks the fragment to open the view picker.
     */
    override fun selectView() {
        viewEvent.value =
            COReportsViewEvent.ShowSelectViewDialog
    }

    /**
     * The logic performs the selection. The name shown changes only when it calls
     * onSelectedViewChanged or onSelectedViewReloaded.
     */
    override fun selectView(customViewId: Int) {
        viewModelScope.launch {
            coReportsLogic.selectView(customViewId)
        }
    }

    /**
     * Empty until the logic reports a selection.
     */
    override val selectedViewName: String
        get() = selectedViewNameData.value ?: ""

    /**
     * COReportNullItem stands in until the first report is published.
     */
    override val cOReport: COReportItem
        get() = coReport.value ?: COReportNullItem

    override fun onCleared() {
        super.onCleared()
        coReportsLogic.detachCOReportsListener()
    }

    override fun onSelectedViewChanged() {
        selectedViewNameData.value = coReportsLogic.getSelectedViewName()
    }

    /**
     * Unlike onSelectedViewChanged, a reload also refreshes the selected-view button icon.
     */
    override fun onSelectedViewReloaded() {
        selectedViewNameData.value = coReportsLogic.getSelectedViewName()
        viewEvent.value =
            COReportsViewEvent.UpdateSelectedViewButtonIcon
    }

    override fun showEmptyData() {
        viewEvent.value =
            COReportsViewEvent.ShowNotAvailableDataSource
    }

    /**
     * A report of an unrecognised type produces an error toast and leaves the previously shown
     * report unchanged.
     */
    override fun onGetLocalCOReport(coReport: COReport) {
        logger.toDebug("$TAG onGetLocalCOReport coReport.name: ${coReport.name}")

        val coReportItem : COReportItem = coReportItemFactory.create(coReport, eventsListener = this)

        if (coReportItem is COReportUnknownItem) {
            showToast(Toast("Error", "Unknown View Type", ToastType.ERROR))
            return
        }

        this.coReport.value = coReportItem
    }

    override fun onGetRemoteCOReport(coReport: COReport) {
        logger.toDebug("$TAG onGetRemoteCOReport coReport.name: ${coReport.name}")

        // The true argument marks this report as remote for the factory. The local path leaves it
        // at its default.
        val coReportItem : COReportItem = coReportItemFactory.create(coReport, true, this)

        if (coReportItem is COReportUnknownItem) {
            showToast(Toast("Error", "Unknown View Type", ToastType.ERROR))
            return
        }

        // The success toast is shown only for remote reports that the factory could map.
        val successToast = Toast(
            title = "Success",
            message = "Report is uploaded",
            type = ToastType.INFO
        )
        showToast(successToast)
        this.coReport.value = coReportItem
    }

    /**
     * The title is built from the model name. Confirming navigates straight to the given
     * destination without asking the logic.
     */
    override fun showGraphLineTooltipDialog(modelName : String, destination: Destination) {

        viewEvent.postValue(
            COReportsViewEvent.ShowConfirmDialog(
            title = "RTL to $modelName",
            message = l10n.getStringFor(R.string.chart_tooltip_redirect_message),
            onConfirm = { navigateToRecord(destination) }
        )
        )
    }

    private fun navigateToRecord(destination: Destination) {
        viewModelScope.launch {
            uiNavigator.navigate(destination)
        }
    }

    override fun onTableTooltipClick(url: String) {
        showConfirmTooltipDialog("Link to the report", url)
    }

    /**
     * Requires the current report to be a COReportSummaryItem. The dialog title comes from its
     * value text and the link from its tooltip URL.
     */
    override fun onSummaryTooltipClick() {
        (coReport.value as COReportSummaryItem).let {
            showConfirmTooltipDialog(it.value.text, it.tooltip.url)
        }
    }

    /**
     * Chart tooltips skip the confirmation dialog and go straight to navigation.
     */
    override fun onHighChartTooltipClick(url: String) {
        navigateToRecords(url)
    }

    private fun showConfirmTooltipDialog(title: String, url: String) {
        viewEvent.postValue(
            COReportsViewEvent.ShowConfirmDialog(
                title = title,
                message = l10n.getStringFor(R.string.chart_tooltip_redirect_message),
                onConfirm = { navigateToRecords(url) }
            )
        )
    }

    /**
     * Progress is shown on the main thread while the logic resolves the URL on IO. Form, Grid and
     * Map destinations are navigated to, and any other result is dropped silently.
     */
    private fun navigateToRecords(url: String) {
        viewModelScope.launch {
            showProgress()
            val withContext = withContext(Dispatchers.IO) {
                coReportsLogic.onTooltipConfirmed(url)
            }
            hideProgress()
            when (withContext) {
                is Destination.Form -> uiNavigator.navigate(withContext)
                is Destination.Grid -> uiNavigator.navigate(withContext)
                is Destination.Map -> uiNavigator.navigate(withContext)
                else -> {}
            }
        }
    }
}
