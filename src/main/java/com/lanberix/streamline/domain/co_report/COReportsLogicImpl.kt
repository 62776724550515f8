/*
 * Drives a CO report screen. loadViews stores the server and coId, fetches that model's views and
 * keeps only those whose visibility rule passes in a JS environment. Choosing a view records
 * selectedViewId, notifies the reports listener, then syncs the report from the server when
 * online; when offline, on a non-cancel error, or on an empty result, it falls back to the locally
 * stored report. Tooltip urls are turned into grid, map or form destinations by looking up models
 * and views by alias. Because server is lateinit, loadViews must run before view selection,
 * tooltip handling or any JS check.
 */
package com.lanberix.streamline.domain.co_report

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ErrorType
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.domain.base.UserInterfaceNull
import com.lanberix.streamline.domain.common.NetworkManager
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.ModelViewDefault
import com.lanberix.streamline.domain.entity.ModelViewType
import com.lanberix.streamline.domain.js.EnvironmentTarget
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSEnvironmentBuilderCreator
import com.lanberix.streamline.domain.navigation.Destination
import com.lanberix.streamline.domain.repository.COReportsRepository
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.ModelsRepository

class COReportsLogicImpl(
    private val logger: Logger,
    private val modelsRepository: ModelsRepository,
    private val resourcesRepository: ModelResourcesRepository,
    private val coReportsRepository: COReportsRepository,
    private val viewContentSwitcher: ViewContentSwitcher,
    private val networkManager: NetworkManager,
    private val jsEnvironmentBuilderCreator: JSEnvironmentBuilderCreator,
) : COReportsLogic {

    /**
     * Stays 0 until loadViews sets it; tooltip dialogs and the JS environment read it.
     */
    private var coId = 0

    /**
     * Null until loadCOReportViewContent runs; while null, getSelectedViewName returns an empty
     * string.
     */
    private var selectedViewId: Int? = null

    /**
     * Reading this before loadViews throws UninitializedPropertyAccessException, so selectView and
     * tooltip handling depend on loadViews having run first.
     */
    private lateinit var server: String

    private var coReportsListener: COReportsListener = COReportsListenerNull

    private var userInterfaceListener: UserInterface = UserInterfaceNull

    /**
     * After loadViews this holds only the views that passed the visibility filter, so lookups by
     * id never see hidden views.
     */
    private var views: List<ModelViewDefault> = emptyList()

    override fun getViews(): List<ModelViewDefault> = views

    override fun attachCOReportsListener(listener: COReportsListener) {
        coReportsListener = listener
    }

    override fun detachCOReportsListener() {
        coReportsListener = COReportsListenerNull
    }

    override fun attachUserInterfaceListener(listener: UserInterface) {
        userInterfaceListener = listener
    }

    override fun detachUserInterfaceListener() {
        userInterfaceListener = UserInterfaceNull
    }

    /**
     * Returns an empty string when nothing is selected, the list is empty or no view has the
     * selected id; the inner return exits the whole function, not just the let block.
     */
    override fun getSelectedViewName(): String {
        return selectedViewId?.let {
            if (views.isEmpty()) {
                return@let ""
            }
            return views.firstOrNull { it.id == selectedViewId }?.name.orEmpty()
        }.orEmpty()
    }

    /**
     * Uses the server and coId stored by the last loadViews call rather than values from the view
     * itself.
     */
    override suspend fun selectView(id: Int) {
        logger.toDebug("Select view on COReport fragment id = $id, coId = $coId, server = $server")
        viewContentSwitcher.switch(id, coId, server)
    }

    /**
     * server and coId are assigned before fetching and filtering because createJsEnvironment reads
     * both fields.
     */
    override suspend fun loadViews(server: String, coId: Int): List<ModelViewDefault> {
        this.server = server
        this.coId = coId
        views = resourcesRepository.getViews(coId, server)
        calcViewsVisibility()

        return getViews()
    }

    /**
     * One environment is built for the whole list and released after filtering, instead of one per
     * view.
     */
    private fun calcViewsVisibility() {
        val jsEnvironment = createJsEnvironment()
        views = views.filter { isViewVisibility(jsEnvironment, it) }
        jsEnvironment.release()
    }

    /**
     * A view is kept when compileScript on its visibilityRule returns true.
     */
    private fun isViewVisibility(jsEnvironment: JSEnvironment, view: ModelViewDefault): Boolean {
        return jsEnvironment.compileScript(view.visibilityRule)
    }

    private fun createJsEnvironment(): JSEnvironment {
        return jsEnvironmentBuilderCreator.create(server, EnvironmentTarget.JS_JOBS)
            .modelId(coId)
            .build()
    }

    /**
     * hideProgress also runs when the model lookup fails, because the helper reports that failure
     * with a toast and returns normally.
     */
    override suspend fun showGraphLineTooltip(recordId: Int) {
        userInterfaceListener.showProgress()
        showGraphLineTooltipDialog(recordId)
        userInterfaceListener.hideProgress()
    }

    private suspend fun showGraphLineTooltipDialog(
        recordId: Int
    ) {
        // The lookup uses the current coId; if no model is found, only an error toast is shown and
        // no dialog opens.
        val model = modelsRepository.getModel(coId, server) ?: run {
            showErrorToast("showGraphLineTooltipDialog model ($coId, $server) not fund")
            return
        }

        // The form destination points at the clicked record inside the current model.
        val destination = Destination.Form(server, coId, recordId)

        coReportsListener.showGraphLineTooltipDialog(
            model.name,
            destination
        )
    }

    /**
     * Offline requests return Destination.None. View tooltips are checked first, so a url matching
     * both helpers is treated as a view.
     */
    override suspend fun onTooltipConfirmed(url: String): Destination {
        if (!networkManager.isInternetAvailable) {
            showErrorToast("You are not able to proceed to the data in Off-line mode")
            return Destination.None
        }

        return when {
            COReportTooltipHelper.isViewTooltip(url) -> findViewDestination(url)
            COReportTooltipHelper.isFormTooltip(url) -> findFormDestination(url)
            else -> {
                showErrorToast("Cannot parse tooltip data")
                Destination.None
            }
        }
    }

    /**
     * Selection is switched and the listener notified before the sync, so the UI can update its
     * view name while content loads.
     */
    override suspend fun loadCOReportViewContent(viewId: Int) {
        logger.toDebug("Start loading COReport content view with id: $viewId")
        switchSelectedView(viewId)
        syncCOReportForSelectedView()
    }

    private suspend fun findViewDestination(
        url: String
    ): Destination {
        val details = COReportTooltipHelper.getViewDetails(url)
        // The model is found by its alias; its views are then fetched to find the one whose alias
        // matches the tooltip.
        val model = modelsRepository.getModel(details.modelAlias, server)
        if (model == null) {
            showErrorToast("Cannot find specified model")
            return Destination.None
        }
        val modelViews = resourcesRepository.getViews(model.id, server)
        val modelView = modelViews.firstOrNull {
            it.alias == details.viewAlias
        }
        if (modelView == null) {
            showErrorToast("Cannot find specified view")
            return Destination.None
        }
        // Only CLIENT views map to Grid and MAP views map to Map, both carrying the tooltip's
        // conditions; any other type shows a toast and returns None.
        return when {
            modelView.type == ModelViewType.CLIENT -> {
                Destination.Grid(server, model.id, modelView.id, details.conditions)
            }
            modelView.type == ModelViewType.MAP -> {
                Destination.Map(server, model.id, modelView.id, details.conditions)
            }
            else -> {
                showErrorToast("Cannot navigate to specified view")
                Destination.None
            }
        }
    }

    private suspend fun findFormDestination(
        url: String
    ): Destination {
        val details = COReportTooltipHelper.getFormDetails(url)
        val model = modelsRepository.getModel(details.modelAlias, server)
        if (model == null) {
            showErrorToast("Cannot find specified model")
            return Destination.None
        }
        // The model id comes from the alias lookup, and the record id comes straight from the url.
        return Destination.Form(server, model.id, details.recordId)
    }

    private fun switchSelectedView(viewId: Int) {
        selectedViewId = viewId
        coReportsListener.onSelectedViewChanged()
    }

    private suspend fun syncCOReportForSelectedView() {
        logger.toDebug("Start sync COReport for selected viewId: $selectedViewId")

        // The search covers only the filtered views, so a hidden or unknown id is logged and
        // nothing is synced.
        val selectedView = views.firstOrNull { it.id == selectedViewId }

        if (selectedView == null) {
            logger.toDebug(
                "Error occurred during sync COReport for non existed selected viewId. Loaded views count: ${views.size}"
            )
            return
        }

        // Uses the view's own server and reportAlias, which may differ from the stored server
        // field.
        syncCOReport(selectedView.server, selectedView.reportAlias)
    }

    private suspend fun syncCOReport(server: String, alias: String) {
        logger.toDebug("Start sync COReport server: $server alias: $alias")

        // Offline: shows a toast, then serves the local copy instead of calling the repository.
        if (!networkManager.isInternetAvailable) {
            showErrorToast("Internet is not available")
            getLocalCOReport(alias)
            return
        }

        // Any error other than JOB_CANCELED shows a toast and falls back to local data. Empty also
        // falls back to local data. Every other result is passed through map to
        // onGetRemoteCOReport.
        when (val result = coReportsRepository.sync(server, alias)) {
            is LCE.Error -> {
                when (result.type) {
                    // A cancelled job is only logged: no toast and no local fallback.
                    ErrorType.JOB_CANCELED -> {
                        logger.toDebug("Sync COReport canceled: $server alias: $alias error: ${result.message}")
                    }
                    else -> {
                        logger.toDebug(
                            "Error occurred during sync COReport server: $server alias: $alias error: ${result.message}"
                        )
                        showErrorToast(result.message)
                        getLocalCOReport(alias)
                    }
                }
            }
            is LCE.Empty -> getLocalCOReport(alias)
            else -> result.map(coReportsListener::onGetRemoteCOReport)
        }
    }

    private suspend fun getLocalCOReport(alias: String) {
        // With no stored copy, the listener is told to show its empty state instead.
        if (!coReportsRepository.isLocalExists(alias)) {
            return coReportsListener.showEmptyData()
        }

        // The stored report goes through map to onGetLocalCOReport.
        coReportsRepository.get(alias).map(coReportsListener::onGetLocalCOReport)
    }

    /**
     * Every error message shares the title "Error" and the ERROR toast type.
     */
    private fun showErrorToast(message: String) {
        userInterfaceListener.showToast(Toast("Error", message, ToastType.ERROR))
    }
}
