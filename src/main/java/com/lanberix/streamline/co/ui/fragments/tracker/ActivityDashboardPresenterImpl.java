/*
 * Runs the activity dashboard screen: it builds its optional scheduler and grid tabs, its tracker
 * and notifications tabs, keeps the title bar in step with the active tab, and carries out tracker
 * stop and start requests. The view is handed over in onViewCreated, and InitTask then decides
 * which tabs exist, loads their titles and restores the stored or requested tab. Every task
 * callback that runs after a task finishes checks the view field first, because onViewDetach can
 * clear it while a task is still running. StopActionTask runs the configured stop action for the
 * last started log instance inside a JavaScript environment built by makeJSEnvironment. The
 * JavaScript alert, confirm, prompt and location functions in that environment are the wrapper
 * fields below, and the task's back listener reaches the script context through the shared
 * clientBackListener field.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.delegates.ActionExecutorFactory;
import com.lanberix.streamline.co.delegates.ActionExecutorFactoryImpl;
import com.lanberix.streamline.co.delegates.CustomInstanceSaver;
import com.lanberix.streamline.co.providers.ActivityDashboardProvider;
import com.lanberix.streamline.co.providers.ActivityDashboardProviderImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.JSConfirmDialog;
import com.lanberix.streamline.co.ui.JSPickLocationDialog;
import com.lanberix.streamline.co.ui.JSPromptDialog;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.action.ActionMessageType;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionResultMessage;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
import com.lanberix.streamline.co_js.JsonSerializer;
import com.lanberix.streamline.co_js.ReferenceFieldsProvider;
import com.lanberix.streamline.co_js.form.JSCustomFormWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustom;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.co_js.wrapper.JSSystem;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.co_js.wrapper.JSWindow;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.base.ToastType;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.js.wrapper.AskActualCoordinatesWrapper;
import com.lanberix.streamline.js.wrapper.JSAlertWrapper;
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper;
import com.lanberix.streamline.js.wrapper.JSPickLocationResult;
import com.lanberix.streamline.js.wrapper.JSPromptWrapper;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityDashboardPresenterImpl implements ActivityDashboardPresenter,
        NotificationsFragment.EventsListener, JsonSerializer {

    private final Logger log = LoggerFactory.getLogger(ActivityDashboardPresenterImpl.class);

    /**
     * Maps the type value from a script's alert call to a toast shown at once with no header. Only
     * INFO and WARNING have their own toast methods, and every other resolved type goes to the
     * error toast.
     */
    private final JSAlertWrapper alertFunctionWrapper = (msg, type) -> {
        ToastType toastType = ToastType.Companion.getByValue(type);

        switch (toastType) {
            case INFO:
                this.toastProvider.showInfoImmediately(null, msg);
                break;
            case WARNING:
                this.toastProvider.showWarningImmediately(null, msg);
                break;
            default:
                this.toastProvider.showErrorImmediately(null, msg);
                break;
        }
    };

    /**
     * Confirm function given to scripts. If the view's progress dialog is showing, it is hidden so
     * the modal dialog can take input, and shown again once the answer is back. The boolean
     * returned by the dialog is passed straight back to the script.
     */
    private final JSConfirmWrapper confirmFunctionWrapper = new JSConfirmWrapper() {

        @Override
        public Boolean confirm(String msg) {
            boolean progressShowingBefore = view.isProgressDialogShowing();
            if (progressShowingBefore) {
                view.hideProgressDialog();
            }
            JSConfirmDialog dialog = new JSConfirmDialog(view.getActivity());
            dialog.setTitle("Confirm");
            dialog.setMessage(msg);
            boolean confirmResult = dialog.show();
            if (progressShowingBefore) {
                view.showProgressDialog();
                // Pauses half a second after the progress dialog is shown again before control
                // returns to the running script.
                DateUtils.sleep500millis();
            }
            return confirmResult;
        }
    };

    /**
     * Prompt function given to scripts. It works like the confirm wrapper: it hides any progress
     * dialog, shows the question with the given default answer, restores the progress dialog and
     * returns whatever string the dialog produced.
     */
    private final JSPromptWrapper promptFunctionWrapper = new JSPromptWrapper() {
        @Override
        public String prompt(String question, String answer) {
            boolean progressShowingBefore = view.isProgressDialogShowing();
            if (progressShowingBefore) {
                view.hideProgressDialog();
            }
            JSPromptDialog dialog = new JSPromptDialog(view.getActivity());
            dialog.setQuestion(question);
            dialog.setAnswer(answer);
            String confirmResult = dialog.show();
            if (progressShowingBefore) {
                view.showProgressDialog();
                DateUtils.sleep500millis();
            }
            return confirmResult;
        }
    };

    /**
     * Location picker given to scripts. The dialog starts at the coordinates the script passed and
     * uses the script's message as its title, and the picked result goes back unchanged. The
     * progress dialog is hidden and restored around it as in the other wrappers.
     */
    private final AskActualCoordinatesWrapper askLocationWrapper = new AskActualCoordinatesWrapper() {

        @Override
        public JSPickLocationResult askActualCoordinates(double latitude, double longitude, String message) {
            boolean progressShowingBefore = view.isProgressDialogShowing();
            if (progressShowingBefore) {
                view.hideProgressDialog();
            }
            JSPickLocationDialog dialog = new JSPickLocationDialog(view.getActivity());
            dialog.setTitle(message);
            dialog.setInitialLatitude(latitude);
            dialog.setInitialLongitude(longitude);

            JSPickLocationResult pickLocationResult = dialog.show();

            if (progressShowingBefore) {
                view.showProgressDialog();
                DateUtils.sleep500millis();
            }

            return pickLocationResult;
        }
    };
    /**
     * Set in onViewCreated and cleared in onViewDetach. Background tasks and listener callbacks
     * can outlive the screen, so most of them test it for null before use.
     */
    private ActivityDashboardView view;
    /**
     * Becomes the formatted current device date in InitTask. Until then it is empty, and that
     * empty value is also what getInitialTitle returns before the task runs.
     */
    private String trackerTitle = "";
    /**
     * Filled only by updateGridTitles, on a background thread. Each one stays null until a grid
     * object or grid view header has been found, and later keeps its old value whenever a lookup
     * returns null.
     */
    private String gridTitle, gridSubTitle;
    /**
     * Each collaborator is resolved once, when the presenter is constructed. The shared instance
     * is then used from the background tasks as well as from main thread callbacks.
     */
    private MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
    private ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
    private DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    private UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
    private COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
    private ActivityDashboardProvider activityDashboardProvider = DependencyInjector.getInstance(ActivityDashboardProviderImpl.class);
    private L10NProvider l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
    private ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
    private CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    private ActionExecutorFactory actionExecutorFactory = DependencyInjector.getInstance(ActionExecutorFactoryImpl.class);
    /**
     * Written by StopActionTask just before it builds its script environment. makeJSEnvironment
     * copies the current value into the script context, so the task's own listener is the one the
     * script's back call reaches. It is null until the first stop runs.
     */
    private ClientBackActionClickListener clientBackListener;

    ActivityDashboardPresenterImpl() {
    }

    @Override
    public void onViewCreated(ActivityDashboardView view) {
        this.view = view;
        new InitTask().execute();
    }

    @Override
    public void onViewDetach() {
        view = null;
    }

    @Override
    public void onTabChanged(int position) {
        configProvider.putInt("last_active_tab", position, true);
        updateTitle(position);
        view.refreshTabIcons();
    }

    /**
     * Positions depend on which optional tabs exist: the scheduler comes first when present, then
     * the grid. With both, position 0 shows the scheduler date and position 1 the grid titles.
     * With only a grid, position 0 shows the grid titles. With only a scheduler, position 1 falls
     * to the tracker title, and so do all higher positions.
     */
    private void updateTitle(int position) {
        switch (position) {
            case 0:
                if (view.withScheduler()) {
                    // The scheduler tab's title follows the date the scheduler currently shows,
                    // not the date stored in trackerTitle.
                    view.showTitle(dateToTitle(view.getSchedulerDate()));
                    view.showSubTitle("");
                } else if (view.withGrid()) {
                    view.showTitle(gridTitle);
                    view.showSubTitle(gridSubTitle);
                } else {
                    view.showTitle(trackerTitle);
                    view.showSubTitle("");
                }
                break;
            case 1:
                if (view.withScheduler() && view.withGrid()) {
                    view.showTitle(gridTitle);
                    view.showSubTitle(gridSubTitle);
                } else {
                    view.showTitle(trackerTitle);
                    view.showSubTitle("");
                }
                break;
            default:
                view.showTitle(trackerTitle);
                view.showSubTitle("");
                break;
        }
    }

    @Override
    public String getInitialTitle() {
        return trackerTitle;
    }

    @Override
    public void onSyncClick() {
        log.toInfo("Activity Dashboard: on sync click");
        new SyncTask().execute();
    }

    /**
     * The pattern gives two lines: the full month name, day of month and four-digit year, then the
     * full weekday name, in the device's default locale. A new formatter is made on each call, so
     * no formatter is shared between the background tasks and the main thread.
     */
    private String dateToTitle(Date date) {
        return new SimpleDateFormat("MMMM d, yyyy\nEEEE", Locale.getDefault()).format(date);
    }

    /**
     * Returns true only when the scheduler's object loads and is non-null, a script environment
     * can be built for it, the object is not hidden, and the view is a visible calendar. Any
     * exception while loading the object gives false. The environment is released once both checks
     * are done.
     */
    private boolean isCOAndViewAreSuit(String host, int schedulerCO, int schedulerView) {
        CustomObject customObject;
        boolean result = false;
        try {
            customObject = coProvider.getCustomBy(schedulerCO, host);
        } catch (Exception e) {
            return false;
        }
        if (customObject == null) {
            return false;
        }
        JSEnvironment environment = getEnvironment(host, customObject);
        if (environment == null) {
            return false;
        }
        // The && stops early, so the view's visibility script is only run when the object is not
        // hidden.
        if (!coProvider.isCOHidden(customObject, environment, host) && isViewVisible(host, schedulerCO, schedulerView, environment)) {
            result = true;
        }
        environment.release();
        return result;
    }

    /**
     * Any failure while building the environment is logged and becomes null, and callers treat
     * null as "scheduler not usable".
     */
    private JSEnvironment getEnvironment(String server, CustomObject customObject) {
        try {
            return JSEnvironmentHelper.makeForCO(server, customObject);
        } catch (Exception e) {
            log.toError(e);
        }
        return null;
    }

    /**
     * Only a calendar view can pass this check. If the view has a visibility rule, the rule is
     * baked into a script, the view is exposed to it as the runtime field "view", and the script
     * is compiled. The isVisible flag is read only after that has happened.
     */
    private boolean isViewVisible(String host, int coID, int viewID, JSEnvironment environment) {
        CustomView customView = getCustomView(host, coID, viewID);
        if (customView == null || customView.type != CustomViewType.CALENDAR) {
            return false;
        }
        if (!TextUtils.isEmpty(customView.visibilityRule)) {
            String bakedScript = COBakedJSScriptsFactory.getCustomViewVisibilityScript(environment, customView.visibilityRule);

            environment.changeFieldOnRuntime("view", customView);
            environment.compileScript(bakedScript);
        }

        return customView.isVisible;
    }

    /**
     * A lookup that throws is logged and gives null, which isViewVisible reads as not visible.
     */
    private CustomView getCustomView(String host, int coID, int viewID) {
        CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
        try {
            return viewProvider.getResource(host, coID, viewID);
        } catch (Exception e) {
            log.toError(e);
        }

        return null;
    }

    @Override
    public void onNotificationsCountChanged() {
        if (view != null) {
            view.refreshTabIcons();
        }
    }

    @Override
    public void onGridSyncTimeChanged() {
        new UpdateTitlesTask().execute();
    }

    @Override
    public void onGridSyncAndReopen() {
        new SyncGridTask().execute();
    }

    @Override
    public void onStopConfirmed(ActivityTrackerItem item) {
        new StopActionTask(item, null).execute();
    }

    @Override
    public void onStartConfirmed(ActivityTrackerItem itemForStop, ActivityTrackerItem itemForStart) {
        new StopActionTask(itemForStop, itemForStart).execute();
    }

    @Override
    public String toJson(Object referenceDetails) {
        return Converter.toJSON(referenceDetails);
    }

    /**
     * Builds the script environment that StopActionTask runs a stop action in. It exposes ctx,
     * form, window, custom and system as script fields and installs the four dialog wrappers as
     * system functions. It also gives the current user wrapper location, privilege and resource
     * providers, and gives the instance wrapper a saver and a reference lookup bound to this
     * server, object and instance.
     */
    private JSEnvironment makeJSEnvironment(
            final String server,
            final CustomObject object,
            ArrayList<CField> fields,
            final CustomInstance instance) {
        JSEnvironmentCore.Builder jsEnvironmentBuilder = new JSEnvironmentCore
                .Builder(server)
                .defineSystemAlertFunction(alertFunctionWrapper)
                .defineSystemConfirmFunction(confirmFunctionWrapper)
                .defineSystemPromptFunction(promptFunctionWrapper)
                .defineAskActualCoordinatesWrapper(askLocationWrapper);

        UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        StreamlineResourceProvider streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
        PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
        JSUserLocationProvider userLocationProvider = new JSUserLocationProvider(positionsRepository);
        CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
        // The user's privilege level for this object is read once here, so scripts see the level
        // that was current when the environment was built.
        PrivilegeLevel currentPrivilegeLevel = privilegeProvider.getPrivilegeForCO(server, object.getId());
        JSUserDirectionPrivilegeProvider userPrivilegeProvider = new JSUserDirectionPrivilegeProvider(currentPrivilegeLevel);

        userWrapper.setCurrentUserLocationProvider(userLocationProvider);
        userWrapper.setCurrentUserPrivilegeProvider(userPrivilegeProvider);
        userWrapper.setResourceProvider(streamlineResourceProvider);

        JSCustomInstanceWrapper instanceWrapper = new JSCustomInstanceWrapper(server, object, fields, instance);
        instanceWrapper.defineInstanceSaver(new CustomInstanceSaver(server, object, instance, 0, null, fields));
        instanceWrapper.setJsonSerializer(this);

        // The server, object and instance are captured by the anonymous provider, so every
        // reference lookup from the script runs against this one instance. StatusExceptions from
        // reference detail lookups are logged and turned into null values for the script.
        instanceWrapper.setReferenceFieldsProvider(new ReferenceFieldsProvider() {
            @Override
            public ReferenceValue getReferenceValueByResource(int resourceID, CFReference reference) {
                try {
                    CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
                    return fieldProvider.getReferenceDetails(server, object, instance, reference, resourceID);
                } catch (StatusException e) {
                    log.toError(e);
                }

                return null;
            }

            @Override
            public ArrayList<ReferenceToListValue> getRTLValues(CFReferenceToList rtlField, Integer[] ids) {
                CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
                return fieldProvider.getRTLValues(server, object.getId(), instance.getCiID(), rtlField, 0, ids);
            }

            @Override
            public List<ReferenceToListValue> getRTLLocally(CFReferenceToList rtlField, Integer[] ids) {
                CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
                return fieldProvider.getRTLLocally(server, rtlField, ids);
            }

            @Override
            public ReferenceValue getGlobalReferenceValueByResource(int resourceID, int resourceModelID, CFGlobalReference reference) {
                try {
                    CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
                    return fieldProvider.getGlobalReferenceDetails(server, object, instance, reference, resourceID, resourceModelID);
                } catch (StatusException e) {
                    log.toError(e);
                }

                return null;
            }
        });

        NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        JSCustomContext context = new JSCustomContext(server);
        // Whether a script sees "create" or "edit" comes from isNew. A null instance counts as not
        // new, so it gives "edit".
        context.action = isNew(instance) ? "create" : "edit";
        context.currentUser = userWrapper;
        context.instance = instanceWrapper;
        context.parent = null;
        context.networkManager = networkManager;
        // The listener is read from the field at this moment, so it has to be assigned before this
        // method is called, as StopActionTask does.
        context.onClientBackCalledListener = clientBackListener;

        // The form wrapper gets null as its first argument, and its attachment-changed flag starts
        // as false.
        JSCustomFormWrapper formWrapper = new JSCustomFormWrapper(null, instanceWrapper);
        formWrapper.setAttachmentChanged(false);

        JSCustom jsCustom = new JSCustom(server, alertFunctionWrapper);
        jsCustom.customObjectProvider = DependencyInjector.getInstance(COProviderImpl.class);
        jsCustom.ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        jsCustom.networkManager = networkManager;
        jsCustom.deviceManager = deviceManager;

        // The system object is made through a shared creator, so the environment for each stop
        // does not build its own.
        JSSystem.Creator jsSystemCreator = provideJSSystemCreator(networkManager);

        JSEnvironmentCore.Builder builder = jsEnvironmentBuilder
                .insertJSField("ctx", context)
                .insertJSField("form", formWrapper)
                .insertJSField("window", new JSWindow())
                .insertJSField("custom", jsCustom)
                .insertJSField("system", jsSystemCreator.create(server));

        return builder.buildEnvironment();
    }

    /**
     * The configured object engine selects the test. Above version 1, an instance is new while it
     * has not been inserted. Otherwise the instance's own isNew flag decides. For example, with
     * engine 2 and an instance whose isInserted is false, this returns true. A null instance
     * always returns false.
     */
    boolean isNew(CustomInstance instance) {
        boolean isCo2 = ConfigHelper.getCoEngine(configProvider) > 1;

        return instance != null &&
                ((isCo2 && !instance.isInserted())
                        || (!isCo2 && instance.isNew()));
    }

    /**
     * Reuses a registered creator. When the injector throws IllegalStateException, a new creator
     * is built from this presenter's providers and registered as a singleton, so later calls find
     * it.
     */
    private JSSystem.Creator provideJSSystemCreator(NetworkManager networkManager) {
        try {
            return DependencyInjector.getInstance(JSSystem.Creator.class);
        } catch (IllegalStateException ignored) {
            JSSystem.Creator instance = new JSSystem.Creator(coProvider, instanceProvider, networkManager, deviceManager);
            DependencyInjector.putSingleton(JSSystem.Creator.class, instance);
            return instance;
        }
    }

    /**
     * The grid title becomes the object's singular name. The subtitle becomes the localized
     * last-sync label, a colon and the header's last sync time made readable relative to the
     * current device time. A StatusException from the object lookup propagates, and the subtitle
     * is then not updated.
     */
    private void updateGridTitles(String host, int coID, int viewID) throws StatusException {
        CustomObject object = coProvider.getCustomBy(coID, host);
        if (object != null) {
            gridTitle = object.getSingular();
        }

        CustomViewHeader viewHeader = instanceProvider.getCustomViewHeader(host, viewID);
        if (viewHeader != null) {
            String lastSync = l10n.getStringFor(R.string.last_sync);
            String readableDate = Converter.toReadableDate(l10n, viewHeader.lastSyncTime, deviceManager.getCurrentRealDate().getTime());
            gridSubTitle = String.format("%s: %s", lastSync, readableDate);
        }
    }

    /**
     * Reloads grid titles in the background and then applies them to whichever tab is active. A
     * StatusException is only logged, and the title is still refreshed from whatever values the
     * fields hold.
     */
    class UpdateTitlesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            String host = multiServerProvider.getDefaultHost();
            // A detached view skips the grid lookups entirely, and onPostExecute then does nothing
            // as well.
            if (activityDashboardProvider.gridAvailable() && view != null) {
                int coID = activityDashboardProvider.getGridObjectId();
                int viewID = activityDashboardProvider.getGridViewId();
                try {
                    updateGridTitles(host, coID, viewID);
                } catch (StatusException e) {
                    log.toError(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (view != null) {
                updateTitle(view.getActiveTab());
            }
        }
    }

    /**
     * Sets up the dashboard behind a "please wait" progress dialog. Steps run in order, and a
     * StatusException from any of them ends the step at once, so no later tab is set up and
     * onInterrupted runs.
     */
    final class InitTask extends ProgressTaskDialog {

        /**
         * Filled from the stored tab in doInBackground, and possibly replaced by the requested tab
         * in onCompleted.
         */
        int lastTab;

        public InitTask() {
            super(l10n.getStringFor(R.string.progress_please_wait));
        }

        @Override
        protected void doInBackground() throws StatusException {
            String host = multiServerProvider.getDefaultHost();
            // The tracker title is computed first because initScheduler below receives it.
            trackerTitle = dateToTitle(deviceManager.getCurrentRealDate());
            // The scheduler tab is offered only when scheduler settings exist, the current user is
            // not an admin, and the object and calendar view pass isCOAndViewAreSuit.
            if (activityDashboardProvider.hasSchedulerSettings() && !userProvider.getCurrentUser(host).isAdmin()) {
                int schedulerCO = activityDashboardProvider.getSchedulerObjectId();
                int schedulerView = activityDashboardProvider.getSchedulerViewId();
                if (isCOAndViewAreSuit(host, schedulerCO, schedulerView)) {
                    view.initScheduler(host, schedulerCO, schedulerView, trackerTitle);
                }
            }

            if (activityDashboardProvider.gridAvailable()) {
                int coID = activityDashboardProvider.getGridObjectId();
                int viewID = activityDashboardProvider.getGridViewId();
                view.initGrid(host, coID, viewID);

                // Grid titles are loaded after initGrid. If this throws, the tracker and
                // notifications tabs are not set up.
                updateGridTitles(host, coID, viewID);
            }

            view.initTracker();
            // Passes this presenter as the notifications listener, so notification count and grid
            // events come back to the methods above.
            view.initNotifications(ActivityDashboardPresenterImpl.this);
            // The stored tab defaults to 0 when none has been saved.
            lastTab = configProvider.getIntBy("last_active_tab", 0, true);
        }

        @Override
        public void onCompleted() {
            // Results are applied only to a view that still exists and is resumed. A tab requested
            // through the view's argument overrides the stored one, and the title is then set for
            // the chosen position.
            if (view != null && view.isResumed()) {
                view.showData();
                ActivityDashboardTab tab = getTab();
                if (tab != null) {
                    lastTab = view.getPositionFor(tab);
                }
                view.setActiveTab(lastTab);
                updateTitle(lastTab);
            }
        }

        /**
         * Turns the view's tab argument into a tab. A grid request when there is no grid, an
         * unknown value or an empty argument all give null, and the stored tab is used instead.
         */
        private ActivityDashboardTab getTab() {
            String tabArg = view.getTabArg();
            if (!TextUtils.isEmpty(tabArg)) {
                switch (tabArg) {
                    case "sys_activitydashboard_scheduler":
                        if (view.withScheduler()) {
                            return ActivityDashboardTab.SCHEDULER;
                        }
                        // without a scheduler the tracker tab is opened instead
                        return ActivityDashboardTab.TRACKER;
                    case "sys_activitydashboard_grid_view":
                        if (view.withGrid()) {
                            return ActivityDashboardTab.GRID;
                        }
                        return null;
                    case "sys_activitydashboard_activity_tracker":
                        return ActivityDashboardTab.TRACKER;
                    case "sys_activitydashboard_notifications":
                        return ActivityDashboardTab.NOTIFICATIONS;
                }
            }

            return null;
        }

        @Override
        public void onInterrupted(final StatusException statusException) {
            if (!NetworkHelper.isSessionError(statusException)) {
                toastProvider.showError(statusException.getMessage());
            }
        }
    }

    /**
     * Fetches the grid view's headers from the server, syncs instances for those headers,
     * refreshes the grid titles, and finally reopens the view. When no grid is configured the
     * background step does nothing, and the view is still reopened.
     */
    final class SyncGridTask extends ProgressTaskDialog {

        public SyncGridTask() {
            super(l10n.getStringFor(R.string.progress_please_wait));
        }

        @Override
        protected void doInBackground() throws StatusException {
            if (activityDashboardProvider.gridAvailable()) {
                String host = multiServerProvider.getDefaultHost();
                int coID = activityDashboardProvider.getGridObjectId();
                int viewID = activityDashboardProvider.getGridViewId();

                GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder()
                        .withCOID(coID)
                        .withViewID(viewID)
                        .build();

                List<CustomViewHeader> customViewHeaders = instanceProvider.getViewHeadersFromServer(host, parameters);
                instanceProvider.syncForViewsHeader(host, customViewHeaders, coID);
                updateGridTitles(host, coID, viewID);
            }
        }

        @Override
        public void onCompleted() {
            if (view != null) {
                view.reopen();
            }
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            if (!NetworkHelper.isSessionError(statusException)) {
                toastProvider.showError(statusException.getMessage());
            }
        }
    }

    /**
     * Records that a script called the client back function, and navigates back at once.
     * StopActionTask reads the flag to skip the server action and any navigation that follows,
     * since the screen has already been left.
     */
    private class ClientBackActionClickListener implements JSCustomContext.OnClientBackCalledListener {

        private boolean backClicked;

        ClientBackActionClickListener() {
            backClicked = false;
        }

        @Override
        public void clientBack() {
            log.toInfo("clientBack() called, on Activity Dashboard");
            backClicked = true;
            NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
            navigationManager.navigateBack();
        }

        boolean isBackClicked() {
            return backClicked;
        }
    }

    /**
     * Stops a tracker item and, when a start item is given, starts it afterwards. With a stop
     * action and a last started log instance, the action's client script runs and then its server
     * part. Otherwise the provider stops the item directly. onCompleted then routes by the action
     * result's target.
     */
    class StopActionTask extends ProgressTaskDialog {

        private boolean localScriptResult;
        private CustomActionExecutionResult actionExecuteResult;
        private CustomAction stopAction;
        private JSEnvironment environment;
        private ActivityTrackerItem itemForStop, itemForStart;
        private ClientBackActionClickListener clientBackActionClickListener;

        CustomInstance customInstance;
        CustomObject customObject;
        ArrayList<CField> fields;
        String server;

        public StopActionTask(ActivityTrackerItem itemForStop, ActivityTrackerItem itemForStart) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            // The task's own dialog is turned off. The view's progress dialog, shown in onStarted,
            // is used instead, because the script dialog wrappers check and toggle that dialog.
            doNotUseDialog();
            this.itemForStop = itemForStop;
            this.itemForStart = itemForStart;
            // Each task gets a fresh listener, so a back call made during an earlier stop is never
            // carried over.
            clientBackActionClickListener = new ClientBackActionClickListener();
            server = multiServerProvider.getDefaultHost();
        }

        @Override
        protected void onStarted() {
            view.showProgressDialog();
        }

        @Override
        protected void doInBackground() throws StatusException {
            stopAction = activityDashboardProvider.getLogStopAction();
            // Looks up the last started log instance for the item being stopped. If that instance
            // or the stop action is missing, the direct stop below is used.
            customInstance = activityDashboardProvider.getLastStartedLogsInstance(itemForStop);

            if (stopAction != null && customInstance != null) {
                customObject = activityDashboardProvider.getLogsObject();
                // The fields carry the instance's current values, and both the script environment
                // and the fill parameters are built from them.
                fields = COFieldHelper.makeFilledFields(customObject, customInstance);

                // Must come before makeJSEnvironment, which copies this field into the script
                // context.
                clientBackListener = clientBackActionClickListener;
                environment = makeJSEnvironment(server, customObject, fields, customInstance);
                // An empty script counts as success. Otherwise the compiled function's boolean
                // result decides whether the server part may run.
                localScriptResult = TextUtils.isEmpty(stopAction.script) || environment.compileFunction(stopAction.script, false);
                // The server action runs only when the client script succeeded, the script did not
                // navigate back, and the action is not client only.
                if (localScriptResult && !clientBackActionClickListener.isBackClicked() && !stopAction.clientOnly) {
                    executeServerScript();
                }
            } else {
                activityDashboardProvider.stop(itemForStop);
            }

            // The start runs after either stop path, including when the client script returned
            // false. It is skipped only if an earlier step threw. The item's start time is set to
            // the current device date first.
            if (itemForStart != null) {
                itemForStart.startTime = deviceManager.getCurrentRealDate();
                activityDashboardProvider.start(itemForStart);
            }
        }

        /**
         * Fill parameters are rebuilt from the fields before the server call, so changes the
         * client script made to field values are sent. The callback rebuilds them again once the
         * mobile script has run.
         */
        void executeServerScript() throws StatusException {
            refreshInstanceFillParameters();
            actionExecuteResult = actionExecutorFactory.create(server)
                    .withAction(stopAction)
                    .withInstance(customInstance)
                    .withParentInstance(customInstance.getParentInstance())
                    .withCO(customObject.getId())
                    .withFillParameters(customInstance.getFillParameters())
                    .withOnMobileScriptExecuted(new Runnable() {
                        @Override
                        public void run() {
                            refreshInstanceFillParameters();
                        }
                    })
                    .execute(environment);
        }

        /**
         * Replaces the instance's fill parameters with one entry per field that has a non-null
         * value. For example, five fields with two null values give three parameters.
         */
        private void refreshInstanceFillParameters() {
            ArrayList<CustomFillParameter> parameters = new ArrayList<>(fields.size());
            for (CField field : fields) {
                if (field.getValue() != null) {
                    parameters.add(new CustomFillParameter(field));
                }
            }
            customInstance.setFillParameters(parameters);
        }

        @Override
        public void onCompleted() {
            if (environment != null) {
                environment.release();
            }
            if (view == null) {
                return;
            }
            view.hideProgressDialog();
            if (clientBackActionClickListener.isBackClicked()) {
                return;
            }

            if (actionExecuteResult != null && actionExecuteResult.target != null) {
                if (actionExecuteResult.message != null) {
                    // Any result message is shown before navigation starts.
                    showMessage(actionExecuteResult.message);
                }
                switch (actionExecuteResult.target) {
                    case VIEW:
                        onTargetView();
                        break;
                    case FORM:
                        CustomInstance instanceForRedirect = actionExecuteResult.getInstanceForRedirect();
                        if (instanceForRedirect != null) {
                            // The capacity is only an initial size hint for the bundle.
                            Bundle args = new Bundle(15);
                            args.putString("server", server);
                            args.putSerializable("form_instance", instanceForRedirect);
                            if (actionExecuteResult.viewID != null) {
                                args.putInt("view_id", actionExecuteResult.viewID);
                            }
                            if (actionExecuteResult.field != null) {
                                args.putString("target_field", actionExecuteResult.field);
                            }
                            args.putBoolean("from_actions_presenter", true);
                            args.putString("form_tab", actionExecuteResult.tab);
                            if (actionExecuteResult.readOnly != null) {
                                args.putBoolean("read_only_mode", actionExecuteResult.readOnly);
                            }
                            // Without a view id in the result, the form is opened with view 0.
                            int viewID = 0;
                            if (actionExecuteResult.viewID != null) {
                                viewID = actionExecuteResult.viewID;
                            }
                            CONavigationHelper.navigateToForm(server, actionExecuteResult.coID, instanceForRedirect.getID(), viewID, args);
                        }
                        break;
                    case BACK_TO_FORM:
                        CONavigationHelper.navigateBackToForm();
                        break;
                    case BACK_TO_VIEW:
                        CONavigationHelper.navigateBackToView();
                        break;
                    case BACK:
                        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
                        navigationManager.navigateBack();
                        break;
                    case OBJECT:
                    // Both targets go to the activity dashboard with the same result.
                    case ACTIVITY_TRACKER:
                        CONavigationHelper.navigateToActivityDashboard(server, actionExecuteResult);
                        break;
                    case CORE:
                        CONavigationHelper.navigateToCore(actionExecuteResult);
                        break;
                    default:
                        view.reopen();
                        break;
                }
            } else {
                view.reopen();
            }
        }

        /**
         * The type of the result's view picks the screen: map, second map type, calendar
         * scheduler, or the plain view. A view that cannot be loaded also ends up on the plain
         * view.
         */
        private void onTargetView() {
            CustomView customView = getCustomViewForActionResult();

            if (customView != null && customView.type == CustomViewType.MAP) {
                CONavigationHelper.navigateToMap(server, actionExecuteResult);
            } else if (customView != null && customView.type == CustomViewType.MAP_CO2) {
                CONavigationHelper.navigateToMapCo2(server, actionExecuteResult);
            } else if (customView != null && customView.type == CustomViewType.CALENDAR) {
                CONavigationHelper.navigateToUScheduler(server, actionExecuteResult);
            } else {
                CONavigationHelper.navigateToView(server, actionExecuteResult);
            }
        }

        /**
         * A StatusException during the lookup is logged and gives null, which onTargetView
         * handles.
         */
        private CustomView getCustomViewForActionResult() {

            CustomView customView = null;
            try {
                Integer coID = actionExecuteResult.coID;
                Integer viewID = actionExecuteResult.viewID;
                CustomResourceProvider<CustomView> provider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
                customView = provider.getResource(server, coID, viewID);
            } catch (StatusException e) {
                log.toError(e);
            }
            return customView;
        }

        /**
         * Error and warning messages are always shown. Any other type is shown as info only when
         * the message is not empty.
         */
        private void showMessage(CustomActionResultMessage message) {
            if (message.type == ActionMessageType.ERROR) {
                toastProvider.showError(message.header, message.getContent());
            } else if (message.type == ActionMessageType.WARNING) {
                toastProvider.showWarning(message.header, message.getContent());
            } else if (!message.isEmpty()) {
                toastProvider.showInfo(message.header, message.getContent());
            }
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            log.toError(statusException);

            if (view != null) {
                view.hideProgressDialog();
            }
            if (environment != null) {
                environment.release();
            }
            // status -3 means the device is working offline
            if (statusException.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                toastProvider.showWarning(l10n.getStringFor(R.string.warning_offline_mode));
            } else if (!NetworkHelper.isSessionError(statusException)) {
                toastProvider.showError(statusException.getMessage());
            }
            if (view != null) {
                view.reopen();
            }
        }
    }

    /**
     * Syncs all data related to the dashboard through the provider and reopens the view
     * afterwards, whether the sync succeeds or fails.
     */
    final class SyncTask extends ProgressTaskDialog {

        @Override
        protected void doInBackground() throws StatusException {
            ActivityDashboardHelper.syncAllRelatedData(activityDashboardProvider, false);
        }

        @Override
        public void onCompleted() {
            if (view != null) {
                view.reopen();
            }
        }

        @Override
        public void onInterrupted(final StatusException statusException) {
            // Offline mode gets a warning, session errors get no toast, and every other failure
            // shows its message as an error.
            if (statusException.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                toastProvider.showWarning(l10n.getStringFor(R.string.warning_offline_mode));
            } else if (!NetworkHelper.isSessionError(statusException)) {
                toastProvider.showError(statusException.getMessage());
            }
            if (view != null) {
                view.reopen();
            }
        }
    }
}
