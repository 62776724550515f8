/*
 * Turns action results and ids into screen changes: each route packs arguments into a Bundle under
 * fixed string keys, wraps them in a NavigationPage built for a fragment class, and passes it to
 * NavigationManager. Some routes depend on configuration: scheduler routes go to USchedulerLogic
 * when ConfigHelper.isCo2 holds, and the main menu route follows the "co_icons_view" flag. Form,
 * view, core event, report and activity dashboard routes are suspend functions that create a task
 * object and await its execute(). JSON options in a result are parsed with Converter; parse errors
 * are logged and the route goes on with fewer arguments.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle
import android.text.TextUtils
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.lanberix.streamline.R
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapFragment
import com.lanberix.streamline.co.ui.fragments.comenu.COMainMenuFragment
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment
import com.lanberix.streamline.co.ui.uscheduler.USchedulerArgs
import com.lanberix.streamline.co.ui.uscheduler.USchedulerFragment
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.form.EmbeddedView
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.uscheduler.USchedulerLogic
import com.lanberix.streamline.ui.fragments.embedded_page.EmbeddedPageFragment
import com.lanberix.streamline.ui.fragments.geojsonview.GeoJsonViewFragment
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem
import com.lanberix.streamline.utils.Converter
import java.util.ArrayList
import java.util.Date

/**
 * Holds no mutable state of its own; the injected providers are only passed on to tasks or used
 * for single lookups.
 */
class NavigationHelperImpl(
    private val logger: Logger,
    private val toastProvider: ToastProvider,
    private val navigationManager: NavigationManager,
    private val configProvider: ConfigProvider,
    private val coProvider: COProvider,
    private val instanceProvider: CustomInstanceProvider,
    private val l10n: L10NProvider,
    private val permissionProvider: CustomPermissionProvider,
    private val uschedulerLogic: USchedulerLogic,
    private val mainMenuPresenter: MainMenuPresenter
) : NavigationHelper {

    /**
     * Required keys are always written, while the optional ones are written only when non-null, so
     * the map fragment sees them as absent rather than as defaults. geoData goes in as its
     * toString() text.
     */
    override fun navigateToMap(server: String, result: CustomActionExecutionResult) {
        val args = Bundle(9)
        args.putString("co_map_server", server)
        args.putInt("co_map_co_id", result.coID)
        args.putInt("co_map_view_id", result.viewID)
        args.putString("co_map_map_layers", result.mapLayers)
        args.putString("co_map_conditions", result.conditions)
        if (result.mapMode != null) args.putSerializable("co_map_map_mode", result.mapMode)
        if (result.formMode != null) args.putSerializable("co_map_form_mode", result.formMode)
        if (result.mapRecord != null) args.putInt("co_map_map_record", result.mapRecord)
        if (result.geoData != null) args.putString("co_map_geo_data", result.geoData.toString())

        val navigationPage = NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomObjectMapFragment::class.java)

        navigationManager.navigateTo(navigationPage, false)
    }

    /**
     * Uses the "args__" key scheme of GeoJsonViewFragment instead of the "co_map_" keys. The
     * capacity of 5 covers the three fixed keys plus the two that applyOptions may add.
     */
    override fun navigateToMapCo2(server: String, result: CustomActionExecutionResult) {
        val args = Bundle(5)
        args.putString("args__server", server)
        args.putInt("args__co_id", result.coID)
        args.putInt("args__view_id", result.viewID)

        // The substring test only decides whether to parse. An options string that mentions
        // embedded_to in some other place is still parsed, and applyOptions writes keys only when
        // that entry is a map.
        if (!TextUtils.isEmpty(result.options) &&  result.options.contains("embedded_to")) {
           applyOptions(args, server, result.options);
        }

        val navigationPage = NavigationPage.Builder()
            .setArguments(args)
            .buildForClass(GeoJsonViewFragment::class.java)

        navigationManager.navigateTo(navigationPage)
    }


    // Resolves the "embedded_to" option into the embedded model id and record id
    private fun applyOptions(args: Bundle, server: String?, optionsJson: String?) {
        // Only JsonSyntaxException is caught. Example:
        // {"embedded_to":{"model":"tasks","record_id":42}} looks up "tasks" on this server, writes
        // that object's id (or -1 if none is found) and writes record id 42.
        try {
            val optionsMap = Converter.mapFromJSON(optionsJson, String::class.java, Any::class.java)
            val embeddedTo = optionsMap["embedded_to"]

            if (embeddedTo is Map<*, *>) {
                // A missing "model" entry becomes the text "null" through toString(), and that
                // text is what gets looked up.
                val model = embeddedTo["model"].toString()
                val customObject = coProvider.getCustomBy(model, server)
                val embeddedCoId = if (customObject != null) customObject.id else -1

                args.putInt("args__embedded_co_id", embeddedCoId)
                args.putInt("args__record_id" , parseInt(embeddedTo["record_id"]))
            }
        } catch (e: JsonSyntaxException) {
            logger.toError("NavigationHelper.applyOptions parse error: " + e.message)
        }
    }

    // Returns -1 when the value is missing or not a number
    private fun parseInt(value: Any?): Int {
        try {
            // A null value fails on !! and a non-number such as the string "42" fails on the cast;
            // both return -1. Any Number is truncated, so 42.7 becomes 42.
            return (value as Number?)!!.toInt()
        } catch (e: Exception) {
            return -1
        }
    }

    /**
     * The first visible day is 0 in both branches, which Date(0) reads as the epoch. The non-CO2
     * branch delegates to the overload below, which checks isCo2 again and opens the fragment.
     */
    override fun navigateToUScheduler(server: String, actionResult: CustomActionExecutionResult) {
        if (ConfigHelper.isCo2(configProvider)) {
            openCalendarCO2(server, actionResult.coID, actionResult.viewID, 0)
        } else {
            val modelId: Int = actionResult.coID
            val viewId: Int = actionResult.viewID
            val schedulerArgs = USchedulerArgs(server, modelId, viewId, 0L)

            navigateToUScheduler(schedulerArgs)
        }
    }

    /**
     * The whole USchedulerArgs object travels as one Parcelable, so the fragment gets server,
     * model, view and first day together.
     */
    override fun navigateToUScheduler(schedulerArgs: USchedulerArgs) {
        if (ConfigHelper.isCo2(configProvider)) {
            openCalendarCO2(schedulerArgs.server, schedulerArgs.modelId, schedulerArgs.viewId, schedulerArgs.firstVisibleDay)
        } else {
            val args = Bundle(1)
            args.putParcelable("uscheduler_args", schedulerArgs)

            val navigationPage = NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(USchedulerFragment::class.java)

            navigationManager.navigateTo(navigationPage)
        }
    }

    /**
     * firstVisibleDay is taken as epoch milliseconds by Date(long). This method is public but not
     * part of NavigationHelper.
     */
    fun openCalendarCO2(server: String, coId: Int, viewId: Int, firstVisibleDay: Long) {
        uschedulerLogic.openCalendar(server, coId, viewId, Date(firstVisibleDay))
    }

    /**
     * The instance already in hand goes under "form_instance" for the task. The overload below has
     * only ids and sets forceReloading = true instead.
     */
    override suspend fun navigateToForm(server: String, instance: CustomInstance) {
        val args = Bundle(1)
        args.putSerializable("form_instance", instance)

        val task = TryToBuildAndOpenForm(
                coProvider, navigationManager, l10n,
                permissionProvider, instanceProvider, toastProvider,
                server, instance.coID, instance.ciID,
                args = args)
        task.execute()
    }

    override suspend fun navigateToForm(server: String, coID: Int, ciID: Int) {
        val task = TryToBuildAndOpenForm(
                coProvider, navigationManager, l10n,
                permissionProvider, instanceProvider, toastProvider,
                server, coID, ciID,
                forceReloading = true)
        task.execute()
    }

    /**
     * Returns without any feedback when there is no instance to redirect to. additionalArgs are
     * copied first, so the fixed keys written after them override any keys with the same names.
     */
    override fun navigateToForm(server: String, actionResult: CustomActionExecutionResult, additionalArgs: Bundle) {
        if (actionResult.instanceForRedirect == null) return

        val args = Bundle(6 + additionalArgs.size())
        args.putAll(additionalArgs)
        args.putBoolean("from_actions_presenter", true)
        args.putString("server", server)
        args.putSerializable("form_instance", actionResult.instanceForRedirect)
        args.putString("form_tab", actionResult.tab)

        if (actionResult.field != null) args.putString("target_field", actionResult.field)
        // "target_field" and "view_id" are set only when present, so the form can tell a missing
        // value from a set one.
        if (actionResult.viewID != null) args.putInt("view_id", actionResult.viewID)

        val navigationPage = NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomFieldsFragment::class.java)

        navigationManager.navigateTo(navigationPage, false)
    }

    override fun navigateBackToForm() {
        navigationManager.navigateBack(CustomFieldsFragment::class.java)
    }

    override suspend fun navigateToCore(result: CustomActionExecutionResult) {
        navigateToCore(result, null)
    }

    /**
     * The toast fires when the record or table is missing. The table name is compared ignoring
     * case, and any name other than events or reports falls through and does nothing.
     */
    override suspend fun navigateToCore(result: CustomActionExecutionResult, formView: CustomFormView?) {
        if (result.coreTableRecord == null || TextUtils.isEmpty(result.coreTable)) {
            toastProvider.showError("Not enough data to redirect")
            return
        }

        if ("events".equals(result.coreTable, ignoreCase = true)) {
            navigateToCoreEvent(result, formView)
            return
        }

        if ("reports".equals(result.coreTable, ignoreCase = true)) {
            // The record was checked for null at the top of this method.
            navigateToCoreReport(result.coreTableRecord!!)
            return
        }
    }

    override suspend fun navigateToCoreEvent(result: CustomActionExecutionResult, formView: CustomFormView?) {
        val task = LoadEventTask(result, formView)
        task.execute()
    }

    override suspend fun navigateToCoreReport(reportId: Int) {
        val task = OpenReportByIdTask(reportId)
        task.execute()
    }

    override suspend fun navigateToView(server: String, coID: Int, viewID: Int) {
        val task = TryToBuildAndOpenCO(server, coID, viewID = viewID)
        task.execute()
    }

    /**
     * "specified_view" is omitted when viewID is null. "view_conditions" may be stored as null
     * when getConditions finds nothing.
     */
    override fun navigateToView(server: String, result: CustomActionExecutionResult) {
        val args = Bundle(4)
        args.putString("server", server)
        args.putInt("view_co_id", result.coID)
        result.viewID?.let { args.putInt("specified_view", it) }
        args.putString("view_conditions", getConditions(result))

        val navigationPage = NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomInstancesFragment::class.java)

        navigationManager.navigateTo(navigationPage, false)
    }

    /**
     * CO1 uses the raw conditions string. Otherwise the "filter" entry of the options JSON is
     * used, e.g. {"filter":"status=1"} gives "status=1". A non-string filter value is returned as
     * the toString() of its parsed form.
     */
    private fun getConditions(result: CustomActionExecutionResult): String? {
        if (ConfigHelper.isCo1()) {
            return result.conditions
        } else {
            val options = result.options
            if (options != null && options.contains("filter")) {
                try {
                    val hashMap = Converter.mapFromJSON(result.options, String::class.java, Any::class.java)

                    // The substring test above can match text outside a key, so the parsed map is
                    // checked again. A missing key ends at the null return.
                    if (hashMap.containsKey("filter")) {
                        return hashMap["filter"].toString()
                    }
                } catch (pe: JsonParseException) {
                    logger.toError("getConditions parse error: " + pe.message)
                }

            }
        }

        return null
    }

    /**
     * This helper is passed to the task so that it can call routes in this class.
     */
    override suspend fun navigateToActivityDashboard(server: String, actionResult: CustomActionExecutionResult) {
        val task = TryToOpenActivityDashboard(this, server, actionResult)
        task.execute()
    }

    /**
     * With icon view off, the stored last-opened item is cleared before the presenter opens the
     * first fragment after login.
     */
    override fun navigateToCOMainMenu() {
        if (configProvider.getBoolBy("co_icons_view")) {
            val navigationPage = NavigationPage.Builder().buildForClass(COMainMenuFragment::class.java)
            navigationManager.navigateTo(navigationPage)
        } else {
            removeCOMenuFromLastOpened(configProvider)

            mainMenuPresenter.openFirstFragmentAfterLogin()
        }
    }

    /**
     * Reads and rewrites the same config key. An empty value means there is nothing stored, and
     * that is also what gets written back, so a second call returns early.
     */
    private fun removeCOMenuFromLastOpened(configProvider: ConfigProvider) {
        val json = configProvider.getStringBy("key_last_opened_menu_item")
        if (TextUtils.isEmpty(json)) {
            return
        }

        val menuItem = Converter.fromJSON(MainMenuListItem::class.java, json)
        // Menu items are matched by the drawable resource id used as their id, not by title.
        if (menuItem.id == R.drawable.ic_sliding_co_main_menu) {
            logger.toTrace("Clear last opened menu item: ${json}, now CO menu is turned off")

            configProvider.putString("key_last_opened_menu_item", "")
        }
    }

    /**
     * The link and attributes script come from the EmbeddedView. The instance and its field list
     * are stored as Serializable values for the page to read.
     */
    override fun navigateToEmbeddedPage(server: String, sectionTitle: String, embeddedView: EmbeddedView, customInstance: CustomInstance, instanceFields: ArrayList<CField>) {
        val args = Bundle(6)

        args.putString("args__server", server)
        args.putString("args_title", sectionTitle)
        args.putString("args__link", embeddedView.link)
        args.putString("args__attributes_script", embeddedView.attributesScript)
        args.putSerializable("args__instance", customInstance)
        args.putSerializable("args__instance_fields", instanceFields)

        val navigationPage = NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(EmbeddedPageFragment::class.java)

        navigationManager.navigateTo(navigationPage, false)
    }


    /**
     * Both Async wrappers only call the default implementations in NavigationHelper. They serve
     * Java callers, which cannot await the suspend overloads directly.
     */
    @Deprecated("from .java usage", ReplaceWith("suspend fun navigateToForm()"))
    override fun navigateToFormAsync(server: String, coID: Int, ciID: Int) {
        super.navigateToFormAsync(server, coID, ciID)
    }

    @Deprecated("from .java usage", ReplaceWith("suspend fun navigateToView()"))
    override fun navigateToViewAsync(server: String, coID: Int, ciID: Int) {
        super.navigateToViewAsync(server, coID, ciID)
    }
}
