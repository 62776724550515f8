/*
 * Turns custom-action results and direct requests into navigation to custom-object screens:
 * instance grids, forms, maps, calendars, schedulers, reports, the activity dashboard and core
 * events or reports. Simple targets are handled synchronously. Each such method packs a Bundle,
 * wraps it in a NavigationPage and passes it to the injected NavigationManager. Targets that first
 * need the custom object loaded, its access checked or its data synced run through one of the
 * nested ProgressTaskDialog subclasses. In those, doInBackground does the lookups and stores
 * results in fields that onCompleted reads to build the page. Failures appear as error toasts,
 * either from onInterrupted or directly when required data is missing.
 */
package com.lanberix.streamline.co.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.providers.ActivityDashboardProvider;
import com.lanberix.streamline.co.providers.ActivityDashboardProviderImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.fragments.calendar.CalendarMode;
import com.lanberix.streamline.co.ui.fragments.calendar.CustomCalendarFragment;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapFragment;
import com.lanberix.streamline.co.ui.fragments.comenu.COMainMenuFragment;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityDashboardFragment;
import com.lanberix.streamline.co.ui.uscheduler.USchedulerArgs;
import com.lanberix.streamline.co.ui.uscheduler.USchedulerFragment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.LoadEventTask;
import com.lanberix.streamline.core.helper.OpenReportByIdTask;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.uscheduler.USchedulerLogic;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.navigation.OnPageEventListener;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.calendar.CalendarFragment;
import com.lanberix.streamline.ui.fragments.co_report.COReportFragment;
import com.lanberix.streamline.ui.fragments.geojsonview.GeoJsonViewFragment;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds only static entry points with no static fields; every collaborator is fetched from
 * DependencyInjector at call time, so state lives only in each task object for its own run.
 */
public class CONavigationHelper {

    /**
     * Opens the CustomObjectMapFragment page. The server, ids, layers and conditions keys are
     * always written. Mode, form mode, record and geo data keys are added only when set, so the
     * map fragment sees them as absent rather than null. Geo data is passed in its string form.
     */
    public static void navigateToMap(String server, CustomActionExecutionResult execParams) {
        Bundle args = new Bundle(8);
        args.putString("co_map_server", server);
        args.putInt("co_map_co_id", execParams.coID);
        args.putInt("co_map_view_id", execParams.viewID);
        args.putString("co_map_map_layers", execParams.mapLayers);
        args.putString("co_map_conditions", execParams.conditions);
        if (execParams.mapMode != null){
            args.putSerializable("co_map_map_mode", execParams.mapMode);
        }
        if (execParams.formMode != null){
            args.putSerializable("co_map_form_mode", execParams.formMode);
        }
        if (execParams.mapRecord != null){
            args.putInt("co_map_map_record", execParams.mapRecord);
        }
        if (execParams.geoData != null){
            args.putString("co_map_geo_data", execParams.geoData.toString());
        }
        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomObjectMapFragment.class);
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        navigationManager.navigateTo(navigationPage, false);
    }

    /**
     * Opens the GeoJSON map view for an action result. Options are parsed only when the string is
     * non-empty and contains the text "embedded_to". That substring test is only a pre-filter:
     * applyOptions still needs a real embedded_to key holding an object, so a match elsewhere in
     * the text just costs a parse.
     */
    public static void navigateToMapCo2(String server, CustomActionExecutionResult execParams) {
        Bundle args = new Bundle(5);
        args.putString("args__server", server);
        args.putInt("args__co_id", execParams.coID);
        args.putInt("args__view_id", execParams.viewID);

        if (!TextUtils.isEmpty(execParams.options) && execParams.options.contains("embedded_to"))
            applyOptions(args, server, execParams.options);

        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(GeoJsonViewFragment.class);
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        navigationManager.navigateTo(navigationPage);
    }

    /**
     * Reads the embedded_to object from the options JSON and adds the embedding model's id and
     * record id to the bundle. An unknown model name gives -1 through getModelId. A missing or
     * non-numeric record id gives -1 through parseInt. A JSON parse failure is logged and leaves
     * only the keys the caller already wrote.
     */
    private static void applyOptions(Bundle args, String server, String options) {
        try {
            Map<String, Object> optionsMap = Converter.mapFromJSON(options, String.class, Object.class);
            Object o = optionsMap.get("embedded_to");
            // only a map value is supported
            if (o instanceof Map) {
                //noinspection unchecked
                Map<String, Object> embeddedTo = (Map<String, Object>) o;
                String model = embeddedTo.get("model").toString();
                int modelId = getModelId(server, model);
                args.putInt("args__embedded_co_id", modelId);

                // A numeric record_id such as 57.0 becomes 57. A quoted "57" is a String, fails
                // the Number cast and becomes -1.
                int recordId = parseInt(embeddedTo.get("record_id"));
                args.putInt("args__record_id", recordId);
            }
        } catch (JsonParseException e) {
            COAttachmentHelper.log.toError(String.format("CONavigationHelper.applyOptions parse error: %s", e.getMessage()));
        }
    }

    /**
     * Opens the GeoJSON view from inside a form. It passes the embedding model and record ids
     * directly, along with the caller's instance, its fields and the id of the calling form.
     * Unlike the action-result overload, it writes every key unconditionally.
     */
    public static void navigateToMapCo2(String server, int modelId, int viewId, int embeddedModelId, int embeddedRecordId, CustomInstance instance, ArrayList<CField> instanceFields, int caller_form_id) {
        Bundle args = new Bundle(8);
        args.putString("args__server", server);
        args.putInt("args__co_id", modelId);
        args.putInt("args__view_id", viewId);
        args.putInt("args__embedded_co_id", embeddedModelId);
        args.putInt("args__record_id", embeddedRecordId);
        args.putSerializable("args__instance_fields", instanceFields);
        args.putSerializable("args__instance", instance);
        args.putInt("args__parent_form_id", caller_form_id);

        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(GeoJsonViewFragment.class);
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        navigationManager.navigateTo(navigationPage);
    }


    /**
     * Resolves a model name to its custom object id on the given server; -1 stands for no match
     * and is what the map page receives as the embedded model id.
     */
    private static int getModelId(String server, String model) {
        COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        CustomObject customObject = coProvider.getCustomBy(model, server);
        return customObject == null ? -1 : customObject.getId();
    }

    /**
     * Converts a parsed JSON value through Number, so any numeric type works and fractions are
     * truncated (12.9 gives 12). A null or non-numeric value throws inside the try and maps to -1,
     * the same sentinel getModelId uses.
     */
    private static int parseInt(Object o) {
        try {
            return ((Number) o).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Opens the instances grid straight away, without the load-and-check task that the int
     * overload uses. The filter comes from getConditions, which depends on the engine.
     */
    public static void navigateToView(String server, CustomActionExecutionResult execParams) {
        Bundle args = new Bundle(4);
        args.putString("server", server);
        args.putInt("view_co_id", execParams.coID);
        args.putInt("specified_view", execParams.viewID);
        String conditions = getConditions(execParams);
        args.putString("view_conditions", conditions);
        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomInstancesFragment.class);
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        navigationManager.navigateTo(navigationPage, false);
    }

    /**
     * Chooses the grid filter. On the first engine, the action's conditions string is returned
     * unchanged. Otherwise the value under the "filter" key of the options JSON is converted with
     * String.valueOf. Null is returned when options are empty, lack "filter", or fail to parse; a
     * parse failure is also logged.
     */
    private static String getConditions(CustomActionExecutionResult execParams) {
        if (ConfigHelper.isCo1())
            return execParams.conditions;

        if (!TextUtils.isEmpty(execParams.options) && execParams.options.contains("filter")) {
            try {
                Map<String, Object> optionsMap = Converter.mapFromJSON(execParams.options, String.class, Object.class);
                if (optionsMap.containsKey("filter")) {
                    return String.valueOf(optionsMap.get("filter"));
                }
            } catch (JsonParseException e) {
                COAttachmentHelper.log.toError(String.format("getConditions parse error: %s", e.getMessage()));
            }
        }
        return null;
    }

    /**
     * Defers to TryToBuildAndOpenCO, so the grid opens only after the object is found, access is
     * confirmed and the object is built.
     */
    public static void navigateToView(String server, int coID, int viewID) {
        final TryToBuildAndOpenCO tryToBuildAndOpenCO = new TryToBuildAndOpenCO(server, coID, viewID);
        tryToBuildAndOpenCO.execute();
    }

    /**
     * Overload with no extra arguments; copying Bundle.EMPTY adds no keys.
     */
    public static void navigateToForm(String server, CustomActionExecutionResult execParams) {
        navigateToForm(server, execParams, Bundle.EMPTY);
    }

    /**
     * Opens the form for the instance the action redirects to, and does nothing, without a
     * message, when there is none. Extras are copied first, so the fixed keys written after them
     * win on any name clash. view_id is written only when the action carries a view.
     */
    public static void navigateToForm(String server, CustomActionExecutionResult execParams, Bundle extras) {
        CustomInstance instanceForRedirect = execParams.getInstanceForRedirect();
        if (instanceForRedirect == null) return;

        Bundle args = new Bundle(extras.size() + 6);
        args.putAll(extras);
        args.putBoolean("from_actions_presenter", true);
        if (execParams.field != null) {
            args.putString("target_field", execParams.field);
        }
        args.putString("server", server);
        args.putSerializable("form_instance", execParams.getInstanceForRedirect());
        if (execParams.viewID!=null){
            args.putInt("view_id", execParams.viewID);
        }
        // Written even when the action has no tab, in which case the value is null.
        args.putString("form_tab", execParams.tab);
        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomFieldsFragment.class);
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        navigationManager.navigateTo(navigationPage, false);
    }

    /**
     * Opens a form with no particular view. The -1 fails the viewID > 0 test in onCompleted, so no
     * view_id is sent.
     */
    public static void navigateToForm(String server, int coID, int ciID) {
        navigateToForm(server, coID, ciID, -1);
    }

    /**
     * Like navigateToForm, but the page is opened with navigateInstead. The flag must be set
     * before execute, because onCompleted reads it to choose between navigateInstead and
     * navigateTo.
     */
    public static void navigateToFormInsteadCurrent(String server, int coID, int ciID) {
        TryToBuildAndOpenForm tryToBuildAndOpenForm = new TryToBuildAndOpenForm(server, coID, ciID, -1, null);
        tryToBuildAndOpenForm.navigateInstead = true;
        tryToBuildAndOpenForm.execute();
    }

    public static void navigateToForm(String server, int coID, int ciID, int viewID) {
        navigateToForm(server, coID, ciID, viewID, null);
    }

    /**
     * All int-based form openings end here. The task loads and checks the object, syncs the
     * instance when needed, then builds the page with args merged in last.
     */
    public static void navigateToForm(String server, int coID, int ciID, int viewID, Bundle args) {
        final TryToBuildAndOpenForm tryToBuildAndOpenForm = new TryToBuildAndOpenForm(server, coID, ciID, viewID, args);
        tryToBuildAndOpenForm.execute();
    }

    /**
     * Opens the object's grid with no view or record preference; both stay -1, so neither optional
     * key is written in onCompleted.
     */
    public static void openCustomObject(String server, int coID){
        final TryToBuildAndOpenCO tryToBuildAndOpenCO = new TryToBuildAndOpenCO(server, coID);
        tryToBuildAndOpenCO.execute();
    }

    /**
     * Action results always reach the calendar with navigateTo, never navigateInstead.
     */
    public static void navigateToCalendar(String server, CustomActionExecutionResult execParams) {
        navigateToCalendar(server, execParams.coID, execParams.viewID, execParams.conditions, false);
    }

    /**
     * Opens the custom calendar in CalendarMode.FULL. withinForm switches the call to
     * navigateInstead; otherwise navigateTo is used.
     */
    public static void navigateToCalendar(String server, int modelId, int viewId, String conditions, boolean withinForm) {
        Bundle args = new Bundle(4);
        args.putString("server", server);
        args.putInt("calendar_co_id", modelId);
        args.putInt("calendar_view_id", viewId);
        args.putSerializable("calendar_mode", CalendarMode.FULL);
        args.putString("calendar_conditions", conditions);

        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomCalendarFragment.class);
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        if (withinForm) {
            navigationManager.navigateInstead(navigationPage, false);
        } else {
            navigationManager.navigateTo(navigationPage, false);
        }
    }

    public static void navigateBackToForm(){
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        navigationManager.navigateBack(CustomFieldsFragment.class);
    }

    /**
     * The choice between dashboard and target view needs data lookups. TryToOpenActivityDashboard
     * makes that choice in doInBackground and navigates in onCompleted.
     */
    public static void navigateToActivityDashboard(String server, CustomActionExecutionResult execParams) {
        TryToOpenActivityDashboard tryToOpenActivityDashboard = new TryToOpenActivityDashboard(server, execParams);
        tryToOpenActivityDashboard.execute();
    }

    /**
     * Hands the manager four candidate classes (grid, map, calendar, scheduler) and returns its
     * boolean result unchanged.
     */
    public static boolean navigateBackToView(){
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        List<Class<? extends AboveFragment>> fragments = new ArrayList<>(4);
        fragments.add(CustomInstancesFragment.class);
        fragments.add(CustomObjectMapFragment.class);
        fragments.add(CustomCalendarFragment.class);
        fragments.add(USchedulerFragment.class);
        return navigationManager.navigateBack(fragments);
    }

    public static void navigateToCore(CustomActionExecutionResult execParams) {
        navigateToCore(execParams, null);
    }

    /**
     * Opens a core table record named by the action. Both a table name and a record id are
     * required; otherwise an error toast is shown. "events" and "reports" are matched ignoring
     * case, so "Reports" opens a report. Any other table name does nothing and shows nothing.
     * formToClose is used only on the event path.
     */
    public static void navigateToCore(CustomActionExecutionResult execParams, CustomFormView formToClose) {
        if (execParams.coreTableRecord == null || TextUtils.isEmpty(execParams.coreTable)) {
            DependencyInjector.getInstance(ToastProviderImpl.class).showError("Not enough data to redirect");
            return;
        }

        if ("events".equalsIgnoreCase(execParams.coreTable)) {
            navigateToCoreEvent(execParams, formToClose);
        }

        if ("reports".equalsIgnoreCase(execParams.coreTable)) {
            // coreTableRecord is unboxed to int here; the null check above guarantees a value.
            navigateToCoreReport(execParams.coreTableRecord);
        }
    }

    /**
     * Event loading is delegated to LoadEventTask with the whole action result and the form to
     * close.
     */
    public static void navigateToCoreEvent(CustomActionExecutionResult execParams, CustomFormView formToClose) {
        LoadEventTask loadEventTask = new LoadEventTask(execParams, formToClose);
        loadEventTask.execute();
    }

    /**
     * Report opening is delegated to OpenReportByIdTask, which receives the localisation provider
     * along with the id.
     */
    public static void navigateToCoreReport(int reportId) {
        L10NProvider l10nProvider = DependencyInjector.getInstance(L10NProviderImpl.class);
        OpenReportByIdTask openReportByIdTask = new OpenReportByIdTask(l10nProvider, reportId);
        openReportByIdTask.execute();
    }

    /**
     * When the "co_icons_view" setting is on, the icon menu page is opened. When it is off, a
     * stored last-opened item that points at the CO menu is cleared first, and then the presenter
     * opens the first fragment after login.
     */
    public static void navigateToCOMainMenu() {
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        if (configProvider.getBoolBy("co_icons_view")) {
            NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
            NavigationPage page = new NavigationPage.Builder().buildForClass(COMainMenuFragment.class);
            navigationManager.navigateTo(page);
        } else {
            removeCOMenuFromLastOpened(configProvider);
            //open first fragment
            MainMenuPresenter mainMenuPresenter = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
            mainMenuPresenter.openFirstFragmentAfterLogin();
        }
    }

    /**
     * The last-opened menu item is stored as JSON. It is parsed, and when its id equals the CO
     * menu drawable id it is overwritten with an empty string. Empty storage is left alone.
     */
    private static void removeCOMenuFromLastOpened(ConfigProvider configProvider) {
        String jsonItem = configProvider.getStringBy("key_last_opened_menu_item");
        if (!TextUtils.isEmpty(jsonItem)) {
            MainMenuListItem menuItem = Converter.fromJSON(MainMenuListItem.class, jsonItem);
            if (menuItem.id == R.drawable.ic_sliding_co_main_menu) {
                COAttachmentHelper.log.toTrace(String.format("Clear last opened menu item: %s, now CO menu is turned off", jsonItem));
                configProvider.putString("key_last_opened_menu_item", "");
            }
        }
    }

    /**
     * Engine values above 1.0 open the calendar through the scheduler use case; 1.0 or lower opens
     * USchedulerFragment. Both start at first visible day 0L, which openCalendarCO2 turns into new
     * Date(0).
     */
    public static void navigateToUScheduler(String server, CustomActionExecutionResult execParams) {
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

        // For example, an engine value of 2.0 passes this test, while exactly 1.0 does not.
        boolean isCo2 = ConfigHelper.getCoEngine(configProvider) > 1.0;
        if (isCo2) {
            openCalendarCO2(server, execParams.coID, execParams.viewID, 0L);
        } else {
            USchedulerArgs args = new USchedulerArgs(server, execParams.coID, execParams.viewID, 0L);
            navigateToUScheduler(args);
        }
    }

    /**
     * Applies the same engine split for callers that already hold USchedulerArgs. On the older
     * engine, the args object itself is passed as a Parcelable under "uscheduler_args".
     */
    public static void navigateToUScheduler(USchedulerArgs args) {
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

        boolean isCo2 = ConfigHelper.getCoEngine(configProvider) > 1.0;
        if (isCo2) {
            openCalendarCO2(args.getServer(), args.getModelId(), args.getViewId(), args.getFirstVisibleDay());
        } else {
            Bundle fragmentArgs = new Bundle(1);
            fragmentArgs.putParcelable("uscheduler_args", args);
            NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(fragmentArgs)
                    .buildForClass(USchedulerFragment.class);
            navigationManager.navigateTo(navigationPage);
        }
    }

    /**
     * The day is in milliseconds since the epoch and is wrapped in a Date for the scheduler logic,
     * so 0L means the epoch start rather than "no day".
     */
    public static void openCalendarCO2(String server, int coId, int viewId, long firstVisibleDay) {
        UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
        USchedulerLogic uSchedulerLogic = useCaseProvider.getUschedulerLogic();
        uSchedulerLogic.openCalendar(server, coId, viewId, new Date(firstVisibleDay));
    }

    /**
     * Opens CalendarFragment directly with the args__ keys, skipping the engine check that
     * navigateToUScheduler does.
     */
    public static void navigateToCalendarCO2(String server, int model_id, int view_id) {

        Bundle args = new Bundle(3);
        args.putString("args__server", server);
        args.putInt("args__co_id", model_id);
        args.putInt("args__view_id", view_id);

        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        NavigationPage room_page = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CalendarFragment.class);
        navigationManager.navigateTo(room_page);
    }

    /**
     * Opens the CO report page. Its keys use a single-underscore "args_" prefix, unlike the
     * "args__" keys of the map and calendar pages. The listener is registered on the page itself.
     */
    public static void navigateToCOReports(String server, int coID, int viewID, OnPageEventListener onPageEventListener) {
        Bundle args = new Bundle(3);
        args.putString("args_server", server);
        args.putInt("args_co_id", coID);
        args.putInt("args_view_id", viewID);

        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(args)
                .registerPageEventListener(onPageEventListener)
                .buildForClass(COReportFragment.class);
        navigationManager.navigateTo(navigationPage);
    }

    /**
     * Used by the task classes for their progress texts and the forbidden message.
     */
    private static String getL10StringFor(int stringID) {
        L10NProvider l10nProvider = DependencyInjector.getInstance(L10NProviderImpl.class);
        return l10nProvider.getStringFor(stringID);
    }

    /**
     * Background task behind the int-based form openings. doInBackground validates and prepares
     * the object and instance, onCompleted opens CustomFieldsFragment, and onInterrupted shows a
     * StatusException's message as a toast.
     */
    private static class TryToBuildAndOpenForm extends ProgressTaskDialog {

        private int coID;
        private int ciID;
        private int viewID;
        private Bundle args;
        private String server;
        /**
         * Set by navigateToFormInsteadCurrent before execute and read only in onCompleted.
         */
        public boolean navigateInstead;

        TryToBuildAndOpenForm(String server, int coID, int ciID, int viewID, Bundle args) {
            // Starts with an empty title and the localised wait text as the message; a back press
            // cancels the task.
            super("", getL10StringFor(R.string.just_a_sec));
            this.server = server;
            this.coID = coID;
            this.ciID = ciID;
            this.viewID = viewID;
            this.args = args;
            setCancelOnBackButtonPress(true);
        }

        /**
         * Throws when the object is unknown or access is refused, so nothing is built or synced in
         * those cases. After the checks, the dialog message becomes "<updating> <plural name>,
         * <will open shortly>". The object is then built. For a positive record id not yet saved
         * locally, the instance is synced; for example, ciID 15 missing from the database triggers
         * syncAndUpdateInstance, while ciID -1 skips it.
         */
        @Override
        protected void doInBackground() throws StatusException {
            final COProviderImpl coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            String messageFormat = "%s %s, %s";
            String updatingStr = getL10StringFor(R.string.updating);
            CustomObject customObject = coProvider.getCustomBy(coID, server);
            if (customObject == null) {
                throw new StatusException(String.format("Custom object not found id #%d", coID));
            } else {
                if (!checkAccessGranted(customObject)) {
                    throw new StatusException(getL10StringFor(R.string.link_forbidden_by_privileges));
                }
            }
            String customObjectName = customObject.getPlural();
            String willOpenShortly = getL10StringFor(R.string.progress_will_open_shortly);
            String message = String.format(messageFormat, updatingStr, customObjectName, willOpenShortly);
            getManageableDialog().updateMessage(message);

            coProvider.tryToBuildCO(coID, server);
            CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            if (ciID > 0 && !instanceProvider.isSavedToDB(server, coID, ciID)) {
                instanceProvider.syncAndUpdateInstance(server, ciID, coID);
            }
        }

        /**
         * Returns false for system objects without consulting permissions, and also when the
         * script environment cannot be made; both cases surface as the forbidden-by-privileges
         * message. Otherwise the permission provider decides, and the environment is released
         * after its answer.
         */
        private boolean checkAccessGranted(CustomObject customObject) {
            if (customObject.isSystem()) {
                return false;
            }
            final JSEnvironment jsEnvironment;
            try {
                jsEnvironment = JSEnvironmentHelper.makeForCO(server, customObject);
            } catch (Exception e) {
                COAttachmentHelper.log.toError(e);
                return false;
            }
            CustomPermissionProvider permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider.class);
            boolean hasAccessPermission = permissionProvider.hasAccessPermission(jsEnvironment, server, customObject);
            jsEnvironment.release();
            return hasAccessPermission;
        }

        /**
         * Fixed keys go in first and caller args after, so args can override server, the ids or
         * view_id. view_id itself is set only when positive.
         */
        @Override
        public void onCompleted() {
            Bundle arguments = new Bundle(15);
            arguments.putString("server", server);
            arguments.putInt("form_co_id", coID);
            arguments.putInt("form_ci_id", ciID);
            if (viewID > 0) {
                arguments.putInt("view_id", viewID);
            }

            if (args != null){
                arguments.putAll(args);
            }

            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(arguments)
                    .buildForClass(CustomFieldsFragment.class);
            if (navigateInstead) {
                DependencyInjector.getInstance(NavigationManager.class).navigateInstead(navigationPage, false);
            } else {
                DependencyInjector.getInstance(NavigationManager.class).navigateTo(navigationPage, false);
            }
        }

        /**
         * Shows the exception's message, such as "Custom object not found id #12" or the localised
         * forbidden text.
         */
        @Override
        public void onInterrupted(StatusException e) {
            DependencyInjector.getInstance(ToastProviderImpl.class).showError(e.getMessage());
        }
    }

    /**
     * Background task behind opening an object's instance grid. It checks access, builds the
     * object and syncs field definitions when none are loaded, then opens CustomInstancesFragment.
     */
    private static class TryToBuildAndOpenCO extends ProgressTaskDialog {

        private String server;

        private int coID;
        /**
         * -1 means unset; onCompleted leaves out the matching bundle key for either field at that
         * value.
         */
        private int ciID = -1;
        private int viewID = -1;

        TryToBuildAndOpenCO(String server, int coID, int viewID) {
            this(server, coID, -1, viewID);
        }

        public TryToBuildAndOpenCO(String server, int coID) {
            this(server, coID, -1, -1);
        }

        TryToBuildAndOpenCO(String server, int coID, int ciID, int viewID) {
            super("", getL10StringFor(R.string.just_a_sec));
            this.server = server;
            this.coID = coID;
            this.ciID = ciID;
            this.viewID = viewID;
            setCancelOnBackButtonPress(true);
        }

        /**
         * Unlike the form task, the access check throws from checkAccessGranted itself. The
         * progress message, the build and the field sync follow only when the check passes.
         */
        @Override
        protected void doInBackground() throws StatusException {
            final COProviderImpl coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            String messageFormat = "%s %s, %s";
            String updatingStr = getL10StringFor(R.string.updating);
            CustomObject customObject = coProvider.getCustomBy(coID, server);
            if (customObject == null) {
                throw new StatusException("Custom object not found, id: " + coID);
            } else {
                checkAccessGranted(customObject);
            }
            String customObjectName = customObject.getPlural();
            String willOpenShortly = getL10StringFor(R.string.progress_will_open_shortly);
            String message = String.format(messageFormat, updatingStr, customObjectName, willOpenShortly);
            getManageableDialog().updateMessage(message);

            coProvider.tryToBuildCO(coID, server);
            syncFieldsIfEmpty(customObject);
        }

        /**
         * Runs only when the object has no fields loaded. Pending requests are first flushed
         * asynchronously, and then a field sync is requested for this object. When the device is
         * online, this server's requests are also sent synchronously before doInBackground
         * returns. A send failure is only logged, so the grid still opens.
         */
        private void syncFieldsIfEmpty(CustomObject customObject) {
            if (customObject.getFieldsSize() <= 0) {
                CustomFieldProvider customFieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
                NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
                networkManager.forceTransmitRequestsAsync();
                customFieldProvider.syncCustomFields(server, customObject.getId());
                if (networkManager.isInternetAvailable()) {
                    try {
                        networkManager.forceTransmitRequests(server);
                    } catch (StatusException e) {
                        COAttachmentHelper.log.toError(e);
                    }
                }
            }
        }

        /**
         * Unlike the form task's version, this does not refuse system objects. A failure to make
         * the script environment becomes a StatusException carrying the cause's message, and a
         * missing permission becomes one carrying the forbidden text.
         */
        private void checkAccessGranted(CustomObject customObject) throws StatusException {
            final JSEnvironment jsEnvironment;
            try {
                jsEnvironment = JSEnvironmentHelper.makeForCO(server, customObject);
            } catch (Exception e) {
                COAttachmentHelper.log.toError(e);
                throw new StatusException(e.getMessage());
            }
            CustomPermissionProvider permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider.class);
            boolean hasAccessPermission = permissionProvider.hasAccessPermission(jsEnvironment, server, customObject);
            jsEnvironment.release();
            if (!hasAccessPermission) {
                throw new StatusException(getL10StringFor(R.string.link_forbidden_by_privileges));
            }
        }

        /**
         * view_ci_id and specified_view are written only when their fields are not -1.
         */
        @Override
        public void onCompleted() {
            Bundle arguments = new Bundle(4);
            arguments.putString("server", server);
            arguments.putInt("view_co_id", coID);
            if (ciID != -1){
                arguments.putInt("view_ci_id", ciID);
            }
            if (viewID != -1){
                arguments.putInt("specified_view", viewID);
            }

            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(arguments)
                    .buildForClass(CustomInstancesFragment.class);
            NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
            navigationManager.navigateTo(navigationPage, false);
        }

        @Override
        public void onInterrupted(StatusException e) {
            DependencyInjector.getInstance(ToastProviderImpl.class).showError(e.getMessage());
        }
    }

    /**
     * Decides between the activity dashboard and the action's own target view. doInBackground sets
     * needRedirectToDashboard and, only when it is false, targetView; onCompleted reads both to
     * pick the page.
     */
    private static class TryToOpenActivityDashboard extends ProgressTaskDialog {

        private String server;
        private ActivityDashboardProvider activityDashboardProvider;
        private CustomActionExecutionResult actionResult;
        private CustomObject trackerObject;
        private boolean needRedirectToDashboard;
        private CustomView targetView;
        private UserProvider userProvider;

        /**
         * Unlike the other two tasks, no title or message is passed to the superclass. The
         * providers are fetched once here for use in doInBackground.
         */
        public TryToOpenActivityDashboard(String server, CustomActionExecutionResult execParams) {
            this.server = server;
            this.actionResult = execParams;
            activityDashboardProvider = DependencyInjector.getInstance(ActivityDashboardProviderImpl.class);
            userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        }

        /**
         * A tracker lookup failure is logged and leaves trackerObject null, which only disables
         * the last rule in redirectToActivityDashboard. The redirect also needs the
         * ACTIVITY_DASHBOARD feature; when the feature is not allowed, the && short-circuits and
         * redirectToActivityDashboard is never called.
         */
        @Override
        protected void doInBackground() throws StatusException {
            try {
                trackerObject = activityDashboardProvider.getTrackerObject();
            } catch (StatusException e) {
                COAttachmentHelper.log.toError(e);
            }
            needRedirectToDashboard = userProvider.isFeatureAllowed(Feature.ACTIVITY_DASHBOARD) && redirectToActivityDashboard();

            // otherwise the target view decides where to navigate
            if (!needRedirectToDashboard){
                targetView = getCustomViewForActionResult();
            }
        }

        /**
         * Returns true when the action targets the activity tracker, when scheduler settings exist
         * and name this model id, or when the tracker object loaded in doInBackground has this
         * model id. The rules are checked in that order. For example, coID 7 with scheduler object
         * id 7 redirects even without an explicit tracker target.
         */
        private boolean redirectToActivityDashboard() {
            if (actionResult.target == CustomActionResultTarget.ACTIVITY_TRACKER) {
                return true;
            }

            if (activityDashboardProvider.hasSchedulerSettings()) {
                int trackerId = activityDashboardProvider.getSchedulerObjectId();
                if (trackerId == actionResult.coID) {
                    return true;
                }
            }

            return trackerObject != null && trackerObject.getId() == actionResult.coID;
        }

        /**
         * Any lookup error is logged and yields null, which onTargetView treats as "show an error, do not navigate".
         */
        private CustomView getCustomViewForActionResult() {
                // Starts null so that any exception below leaves the method returning null.
                CustomView view = null;
                try {
                    Integer coID = actionResult.coID;
                    Integer viewID = actionResult.viewID;
                    CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
                    view = viewProvider.getResource(server, coID, viewID);
                }
                catch (Exception e) {
                    COAttachmentHelper.log.toError(e);
                }

                return view;
        }

        /**
         * The dashboard page gets only the action's tab, which may be null.
         */
        @Override
        public void onCompleted() {
            if (needRedirectToDashboard) {

                Bundle args = new Bundle(1);
                args.putString("dashboard_tab", actionResult.tab);
                NavigationPage activityDashboardPage = new NavigationPage.Builder()
                        .setArguments(args)
                        .buildForClass(ActivityDashboardFragment.class);
                NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
                navigationManager.navigateTo(activityDashboardPage, false);
            } else {
                onTargetView();
            }
        }

        /**
         * A null view, from a failed or empty lookup, navigates nowhere and shows an error toast.
         * Any type that is not a map or calendar falls back to the instances grid.
         */
        private void onTargetView() {
            // Each branch passes the whole action result on. A CALENDAR view goes through
            // navigateToUScheduler, which again picks the calendar by engine version.
            if (targetView != null && targetView.type == CustomViewType.MAP) {
                // MAP
                CONavigationHelper.navigateToMap(server, actionResult);
            } else if (targetView != null && targetView.type == CustomViewType.MAP_CO2) {
                // MAP
                CONavigationHelper.navigateToMapCo2(server, actionResult);
            } else if (targetView != null && targetView.type == CustomViewType.CALENDAR) {
                // CALENDAR
                CONavigationHelper.navigateToUScheduler(server, actionResult);
            } else if (targetView != null) {
                // CUSTOM INSTANCES
                CONavigationHelper.navigateToView(server, actionResult);
            } else {
                // The toast text is a fixed, unlocalised "Error".
                DependencyInjector.getInstance(ToastProviderImpl.class).showError("Error");
            }
        }

        /**
         * Shows the exception's message as an error toast, the same way the other two tasks do.
         */
        @Override
        public void onInterrupted(StatusException e) {
            DependencyInjector.getInstance(ToastProviderImpl.class).showError(e.getMessage());
        }
    }
}
