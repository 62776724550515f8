/*
 * Drives a scheduler screen that shows records as calendar events for one main view and its child
 * views. Each view is loaded into a source that holds its model, view, appearance, actions, legend
 * and record filter; lookups that fail for the main source get placeholder values. Months the
 * screen asks for go through a channel to one loop that syncs that month from the server,
 * redownloads changed records and then shows the events. The main source must be built before the
 * child sources, and both before any method that reads them, because they are lateinit. The
 * channel is recreated on each view creation and cancelled on destruction.
 */
package com.lanberix.streamline.domain.uscheduler

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.action.ModelViewActionsRetriever
import com.lanberix.streamline.domain.base.BaseUserInterfaceLogic
import com.lanberix.streamline.domain.base.ErrorType
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.common.UserPreferences
import com.lanberix.streamline.domain.entity.AppearanceDefault
import com.lanberix.streamline.domain.entity.AppearanceResource
import com.lanberix.streamline.domain.entity.AppearanceResources
import com.lanberix.streamline.domain.entity.AppearanceType
import com.lanberix.streamline.domain.entity.IdTime
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.ModelViewDefault
import com.lanberix.streamline.domain.entity.ModelViewType
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.ViewFilterDefault
import com.lanberix.streamline.domain.helper.FilterMatcherCreator
import com.lanberix.streamline.domain.navigation.Destination
import com.lanberix.streamline.domain.navigation.UINavigator
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.ModelsRepository
import com.lanberix.streamline.domain.repository.RecordsRepository
import com.lanberix.streamline.domain.uscheduler.eventsRetriever.USchedulerEventsRetriever
import com.lanberix.streamline.domain.uscheduler.legendRetriever.LegendGroup
import com.lanberix.streamline.domain.uscheduler.legendRetriever.LegendRetriever
import com.lanberix.streamline.domain.util.DateUtils
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen logic that keeps the loaded sources, the period and the sync loop for one scheduler view;
 * its UI callbacks read mainSource and subSources directly.
 */
internal class USchedulerLogicDefault(
    private val log: Logger,
    internal val userPreferences: UserPreferences,
    private val uSchedulerRepository: USchedulerRepository,
    private val modelsRepository: ModelsRepository,
    private val resourcesRepository: ModelResourcesRepository,
    private val recordsRepository: RecordsRepository,
    internal val eventsRetriever: USchedulerEventsRetriever,
    private val actionsRetriever: ModelViewActionsRetriever,
    private val actionsExecutor: USchedulerActionsExecutor,
    private val legendRetriever: LegendRetriever,
    private val filterMatcherCreator: FilterMatcherCreator,
    private val uiNavigator: UINavigator,
    private val deviceService: DeviceService
) : BaseUserInterfaceLogic<USchedulerUserInterface>(log), USchedulerLogic {

    /**
     * Set from the UI argument in onCreateView and used as the server for every repository call.
     */
    internal lateinit var server: String
    /**
     * Reading mainSource or subSources before they are assigned throws
     * UninitializedPropertyAccessException, so the action, legend and click handlers rely on the
     * two init methods having run.
     */
    internal lateinit var mainSource: USchedulerSourceDefault
    internal lateinit var subSources: MutableList<USchedulerSourceDefault>

    /**
     * Set by openCalendar and replaced only by a non-null value in onPeriodChoose; it is the date
     * onPeriodChoose uses to reposition the view.
     */
    internal var firstVisibleDay: Date? = null

    /**
     * Created with Channel(), which has no buffer, so each send suspends until syncEvents takes
     * the pair; months arrive here as 1-12.
     */
    internal lateinit var eventsChannel: Channel<Pair<Int, Int>> // (year -> month)

    /**
     * Keeps the first visible day before navigating so that a later onPeriodChoose has a date to
     * show when the view passes none.
     */
    override fun openCalendar(server: String, coId: Int, viewId: Int, firstVisibleDay: Date) {
        this.firstVisibleDay = firstVisibleDay
        uiNavigator.navigate(Destination.Calendar(server, coId, viewId))
    }

    override fun onCreateView(ui: USchedulerUserInterface) {
        super.onCreateView(ui)
        // A cancelled channel cannot be reused, so each view creation gets a new one and
        // needEventsFor sends into the current one.
        eventsChannel = Channel()
        server = ui.serverArg
        uiScope.launch {
            initView(ui)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Guards against a destroy that comes before onCreateView ever assigned the channel.
        if (::eventsChannel.isInitialized) {
            eventsChannel.cancel()
        }
    }

    // important! run in IO scope
    internal suspend fun initMainSource(ui: USchedulerUserInterface) {
        // Each lookup that fails is logged and replaced by a placeholder, so mainSource is always
        // assigned; actions stay empty unless both model and view exist, and the legend stays
        // empty unless the appearance exists as well.
        val coId = ui.modelArg
        val viewId = ui.viewArg
        val model = modelsRepository.getModel(coId, server)
        if (model == null) log.toError("Failed to retrieve model (coId: $coId)")
        val view = resourcesRepository.getView(viewId, coId, server)
        if (view == null) log.toError("Failed to retrieve view (coId: $coId appearanceId:${viewId})")
        // The appearance is only looked up when the view was found, because its id comes from the
        // view.
        val appearance = if (view == null) null else
            resourcesRepository.getSyncedAppearance(view.appearanceId, coId, server)
        if (appearance == null) log.toError("Failed to retrieve appearance (coId: $coId appearanceId:${view?.appearanceId})")
        val actions = if (model == null || view == null) emptyList() else
            makeActionsList(model, view)
        val legend = if (model == null || view == null || appearance == null) emptyList() else
            legendRetriever.makeLegendGroups(server, model, view, appearance)
        val recordsMatcher =
            filterMatcherCreator.create(server, coId, view?.filter?.condition ?: "true")

        mainSource = USchedulerSourceDefault(
            model ?: modelDefault(coId),
            view ?: modelViewDefault(viewId, coId),
            appearance ?: appearanceDefault(view),
            actions,
            legend,
            recordsMatcher
        )
    }

    /**
     * Placeholder model with blank text fields, used only when the repository returns no model for
     * coId.
     */
    private fun modelDefault(coId: Int) = ModelDefault(
        server, coId, "", "", "", "",
        "", emptyList(), "", "", "", 0, false
    )

    private fun modelViewDefault(viewId: Int, coId: Int) = ModelViewDefault(
        viewId, coId, "", "", ModelViewType.UNKNOWN,
        0, ViewFilterDefault(0, ""), emptyList(), server, "", "", false, ""
    )

    /**
     * If the view was found but its appearance was not, the placeholder keeps the view's
     * appearanceId; with no view the id is 0.
     */
    private fun appearanceDefault(view: ModelViewDefault?) = AppearanceDefault(
        view?.appearanceId ?: 0, AppearanceType.UNKNOWN, 0, 0,
        emptyList(), "", AppearanceResource.EMPTY, "",
        emptyList(), "", emptyList(), AppearanceResources.EMPTY
    )

    /**
     * Wraps each action the retriever allows with the model and view id, so a later click can tell
     * which source it belongs to.
     */
    private suspend fun makeActionsList(model: ModelDefault, view: ModelViewDefault) =
        actionsRetriever.getAvailableActions(server, model, view)
            .map {
                USchedulerAction(
                    model,
                    view.id,
                    it
                )
            }

    /**
     * Builds one source per child header, in header order. A child whose model or view is missing
     * is logged and skipped, and the loop goes on. A missing appearance ends the whole method,
     * because the return leaves the inline forEach: with headers A, B and C where B has no
     * appearance, subSources ends as [A].
     */
    internal suspend fun initChildSources() {
        subSources = ArrayList(mainSource.view.childViews.size)
        mainSource.view.childViews.forEach { header ->
            val model = modelsRepository.getModel(header.modelId, server)
            val view = resourcesRepository.getView(header.viewId, header.modelId, server)
            if (model == null || view == null) {
                log.toError("Failed to retrieve child for $header, get $model and $view")
            } else {
                val appearance = resourcesRepository.getSyncedAppearance(
                    view.appearanceId,
                    model.id,
                    server
                )
                if (appearance == null) {
                    log.toError("Failed to retrieve child appearance (coId: ${model.id} appearanceId:${view.appearanceId})")
                    return // skip child and interrupt
                } else {
                    val actions = makeActionsList(model, view)
                    val legend = legendRetriever.makeLegendGroups(server, model, view, appearance)
                    val recordsMatcher =
                        filterMatcherCreator.create(server, model.id, view.filter.condition)
                    subSources.add(
                        USchedulerSourceDefault(
                            model,
                            view,
                            appearance,
                            actions,
                            legend,
                            recordsMatcher
                        )
                    )
                }
            }
        }
    }

    /**
     * Key is per server, model and view; a null ui turns each part into the text "null".
     */
    internal fun getPeriodPreferenceKey() =
        "uni_scheduler_period_${ui?.serverArg}_${ui?.modelArg}_${ui?.viewArg}"

    /**
     * Hands the click to the executor together with the current ui and uiScope.
     */
    fun onActionClick(
        id: Int,
        modelId: Int,
        server: String
    ) {
        log.toInfo("Custom action clicked on UScheduler: $id")
        actionsExecutor.execute(id, modelId, server, ui, uiScope)
    }

    /**
     * Main source first, then child sources in order; any source with no actions is left out.
     */
    internal fun getAllActions() =
        mutableListOf<Pair<ModelDefault, List<USchedulerAction>>>().apply {
            if (mainSource.actions.isNotEmpty()) add(Pair(mainSource.model, mainSource.actions))
            addAll(subSources.filter { it.actions.isNotEmpty() }
                .map { Pair(it.model, it.actions) })
        }

    /**
     * Main legend groups come first, then every child's groups in child order.
     */
    internal fun makeLegend() = mutableListOf<LegendGroup>().also { legend ->
        legend.addAll(mainSource.legend)
        legend.addAll(subSources.flatMap { it.legend })
    }

    // Syncs and shows the events of every (year, month) sent to the channel
    internal suspend fun syncEvents(channel: Channel<Pair<Int, Int>>) {
        // Handles one request at a time, in the order sent, until the channel is cancelled. Sync
        // runs before fetch so that the fetched events already include redownloaded records. If
        // the sync fails, events are still fetched and shown, and only the toolbar text reports
        // the failure.
        for (pair in channel) {
            val newYear = pair.first
            val newMonth = pair.second
            log.toDebug("UScheduler, start sync events for $newYear $newMonth")
            ui?.showToolbarProgress(true, "Sync in progress")
            // For month 3 the range runs from the 1st of March at 00:00:00.000 to the 31st at
            // 23:59:59.999 in the default time zone.
            val start = makeStartDate(newYear, newMonth)
            val end = makeEndDate(newYear, newMonth)
            val syncItems = withContext(Dispatchers.IO) {
                syncEvents(start, end)
            }
            val events = withContext(Dispatchers.IO) {
                fetchEvents(start, end)
            }
            updateSyncStatusOnView(syncItems)
            ui?.showEvents(events)
            log.toDebug("UScheduler, end sync events for $newYear $newMonth")
        }
    }

    override fun needEventsFor(
        newYear: Int,
        newMonth: Int
    ) {
        uiScope.launch {
            // Launched separately so the caller never blocks while an earlier month is still
            // syncing.
            // The views pass Calendar.MONTH (zero-based); the sync loop takes month 1-12.
            eventsChannel.send(Pair(newYear, newMonth + 1))
        }
    }

    override fun onButtonLegendClick() = ui?.showLegend()

    override fun onLegendListClick() = ui?.hideLegend()

    /**
     * Offers only the models whose source allows creation, main source first; when none allow it,
     * nothing is shown. The tapped time is rounded before it is offered.
     */
    override fun onEmptyClick(time: Calendar) {
        val creating = mutableListOf<ModelDefault>()
        if (createAllowed(mainSource)) creating.add(mainSource.model)
        subSources.forEach { source ->
            if (createAllowed(source)) creating.add(source.model)
        }
        if (creating.isNotEmpty()) {
            ui?.askUserToCreateEvent(creating, DateUtils.round(time))
        }
    }

    private fun createAllowed(source: USchedulerSourceDefault) =
        actionsRetriever.createAllowed(server, source.model, source.view)

    override fun onCreateEventConfirmed(
        model: ModelDefault,
        time: Date
    ) {
        // The main source is checked first, then the first child with an equal model; an unknown
        // model does nothing.
        val source = if (mainSource.model != model) {
            subSources.firstOrNull { it.model == model }
        } else mainSource
        if (source != null) {
            actionsExecutor.forceCreate(ui, uiScope, source.actions, model, time)
        }
    }

    override fun onEventClick(
        event: USchedulerEvent,
        period: USchedulerPeriod
    ) {
        // In week view a tap zooms into that event's day at its start hour and saves DAY as the
        // period; in other periods it opens the record's form.
        if (period == USchedulerPeriod.WEEK) {
            val calendar = Calendar.getInstance().also { it.time = event.start }
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            ui?.updatePeriod(USchedulerPeriod.DAY, event.start, hour)
            userPreferences.putIntAsync(
                getPeriodPreferenceKey(),
                USchedulerPeriod.DAY.ordinal
            )
        } else {
            uiNavigator.navigate(Destination.Form(event.server, event.model, event.id))
        }
    }

    override fun onPeriodChoose(
        period: USchedulerPeriod,
        firstVisibleDay: Date?
    ) {
        // The period is saved whether or not a date is known. A null firstVisibleDay keeps the
        // stored one, and if none was ever stored the view is not updated.
        userPreferences.putIntAsync(
            getPeriodPreferenceKey(),
            period.ordinal
        )
        if (firstVisibleDay != null) this.firstVisibleDay = firstVisibleDay
        this.firstVisibleDay?.let { newDate ->
            ui?.updatePeriod(period, newDate, DateUtils.getCurrentHours(newDate))
        }
    }

    /**
     * Returns the first millisecond of the given month (1-12) in the default time zone.
     */
    private fun makeStartDate(year: Int, month: Int): Date {
        val date = Calendar.getInstance()
        date.set(Calendar.YEAR, year) // Set the year
        date.set(Calendar.MONTH, month - 1) // Set the month
        date.set(Calendar.DAY_OF_MONTH, date.getActualMinimum(Calendar.DAY_OF_MONTH)) // Set the first day
        date.set(Calendar.HOUR_OF_DAY, 0) // Start of day
        date.set(Calendar.MINUTE, 0)
        date.set(Calendar.SECOND, 0)
        date.set(Calendar.MILLISECOND, 0)
        return date.time
    }

    private fun makeEndDate(year: Int, month: Int): Date {
        val date = Calendar.getInstance()
        date.set(Calendar.YEAR, year) // Set the year
        // If today is the 31st, setting month 2 first would resolve to early March; resetting the
        // day to 1 keeps it in the target month.
        date.set(Calendar.DAY_OF_MONTH, 1) // Avoid overflow into the next month
        date.set(Calendar.MONTH, month - 1) // Set the month (0-based)
        // getActualMaximum follows the month and year, so February gives 28 or 29 and April gives
        // 30.
        date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH)) // Set the last day
        date.set(Calendar.HOUR_OF_DAY, 23) // End of day
        date.set(Calendar.MINUTE, 59)
        date.set(Calendar.SECOND, 59)
        date.set(Calendar.MILLISECOND, 999)
        return date.time
    }

    /**
     * Syncs only the main source's model and view for the range. On success it redownloads changed
     * records and saves the sync time, then returns the response unchanged so the caller can show
     * the status.
     */
    internal suspend fun syncEvents(startDate: Date, endDate: Date): LCE<List<UScheduledSyncItem>> {
        val syncResponse = uSchedulerRepository.syncFromServer(
            USchedulerRepository.USchedulerSyncParams(
                server,
                mainSource.model.id,
                mainSource.view.id,
                startDate,
                endDate
            )
        )
        when (syncResponse) {
            is LCE.Success -> syncResponse.apply {
                downloadChangedRecords(data, server)
                userPreferences.putLongAsync(
                    getLastSyncPreferenceKey(),
                    deviceService.getCurrentRealDate().time
                )
            }

            else -> {}
        }
        return syncResponse
    }

    /**
     * For each synced model, compares the server time of every record with the local header.
     * Records with an offline edit are skipped, so local changes are not overwritten; records that
     * are missing locally or have a different time are redownloaded in one call. If the model
     * cannot be found, that model's changes are not downloaded.
     */
    private suspend fun downloadChangedRecords(items: List<UScheduledSyncItem>, server: String) {
        items.forEach {
            val redownloadRecords = mutableListOf<Int>()
            it.records.forEach { idTime: IdTime ->
                val recordOnDevice = recordsRepository.get(idTime.id, it.modelId, server, RecordParts.HEADER)
                // return@forEach skips only this record and moves on to the next.
                if (recordOnDevice?.offlineEdit != null) return@forEach
                if ((recordOnDevice == null) || (idTime.time != recordOnDevice.time)) {
                    redownloadRecords.add(idTime.id)
                }
            }
            if (redownloadRecords.isNotEmpty()) {
                log.toDebug("Download changed records $redownloadRecords for UScheduler model ${it.modelId}")
                modelsRepository.getModel(it.modelId, server)?.let { model ->
                    recordsRepository.syncRecords(redownloadRecords, model, server)
                }
            }
            redownloadRecords.clear()
        }
    }

    private fun getLastSyncPreferenceKey() =
        "uni_scheduler_last_sync_${ui?.serverArg}_${ui?.modelArg}_${ui?.viewArg}"

    /**
     * Turns the sync result into toolbar text. Success shows the current time as the last sync. No
     * connection shows "Offline". A response-status error also shows a toast with the message.
     * Other errors are logged. Any other result leaves the toolbar unchanged.
     */
    private fun updateSyncStatusOnView(response: LCE<List<UScheduledSyncItem>>) {
        when (response) {
            is LCE.Success -> {
                val currentDate = deviceService.getCurrentRealDate().time
                val formattedDate = DateUtils.toReadableDate(currentDate, currentDate)
                ui?.showToolbarProgress(false, "Last sync: $formattedDate")
            }

            is LCE.Error -> when (response.type) {
                ErrorType.NO_CONNECTION -> ui?.showToolbarProgress(false, "Offline")
                ErrorType.BY_RESPONSE_STATUS -> {
                    ui?.showToast(
                        Toast(
                            "",
                            "Sync failed: ${response.message}",
                            ToastType.ERROR
                        )
                    )
                    ui?.showToolbarProgress(false, "Sync failed")
                }

                else -> {
                    log.toError(response.message)
                    ui?.showToolbarProgress(false, "Sync failed")
                }
            }

            else -> {}
        }
    }
}
