/*
 * Builds and drives the action bar for a custom-object map screen and runs the custom actions
 * chosen from it. setView wires the screen, the URL strategy and a script environment, and
 * rebuildActionsMenu fills the menu from server actions plus built-in map actions. A click on an
 * item either calls the map presenter or view directly or starts ExecuteActionTask. That task runs
 * scripts and the server call in the background and then routes the result to a message and a
 * navigation target. The view, presenter and environment fields are shared by the menu code, the
 * listeners and the task, so setView and setPresenter must be called before the menu is built or
 * clicked.
 */
package com.lanberix.streamline.co.presenters;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.delegates.ActionExecutorFactory;
import com.lanberix.streamline.co.delegates.ActionExecutorFactoryImpl;
import com.lanberix.streamline.co.delegates.COMetaTranslator;
import com.lanberix.streamline.co.delegates.COMetaTranslatorImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomActionProvider;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.HandleUrlStrategyProvider;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapView;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.AliasValuePair;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.ActionMessageType;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionIcon;
import com.lanberix.streamline.co_core.action.CustomActionResultMessage;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.co_core.action.CustomActionType;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectMapPresenter;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentMapper;
import com.lanberix.streamline.navigation.HandleUrlStrategy;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.Generation;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomActionsOnMapViewPresenterImpl implements CustomActionsOnMapViewPresenter {

    static final Logger log = LoggerFactory.getLogger(CustomActionsOnMapViewPresenter.class);

    /**
     * Null until setView runs; most methods return early while it is null, because the screen may
     * be detached while tasks or callbacks are still pending.
     */
    CustomObjectMapView mapView;

    /**
     * Script environment for action conditions and action functions, created in setView or lazily
     * by ExecuteActionTask and released when the view is cleared.
     */
    JSEnvironment environment;

    @Dependency(type = CustomInstanceProviderImpl.class)
    CustomInstanceProvider instanceProvider;

    @Dependency(type = COProviderImpl.class)
    COProvider coProvider;

    @Dependency(type = CustomViewProviderImpl.class)
    CustomResourceProvider<CustomView> viewProvider;

    @Dependency(type = CustomActionProvider.class)
    private CustomResourceProvider<CustomAction> actionProvider;

    @Dependency(type = CustomFieldProviderImpl.class)
    CustomFieldProvider fieldProvider;

    @Dependency(type = L10NProviderImpl.class)
    L10NProvider l10n;

    @Dependency(type = ConfigProviderImpl.class)
    ConfigProvider configProvider;

    @Dependency(type = NetworkManagerImpl.class)
    NetworkManager networkManager;

    @Dependency(type = COMetaTranslatorImpl.class)
    COMetaTranslator coMetaTranslator;

    CustomObjectMapPresenter presenter;

    HandleUrlStrategy handleUrlStrategy;

    /**
     * Built-in map actions are fields reused on every rebuild, so their addedToMenu flags are
     * reset in addDefaultMapActions each time; the click handler tells them apart by alias, not by
     * id.
     */
    private final CustomAction MAP_ACTION_UPDATE = new CustomAction(
            -3335,
            "map_action_update",
            "Update",
            CustomActionIcon.SYNC, "true");

    private final CustomAction MAP_ACTION_SAVE_AREA = new CustomAction(
            -3334,
            "map_action_save_area",
            "Save area",
            CustomActionIcon.SAVE, "true");

    private final CustomAction MAP_ACTION_CACHED_AREAS = new CustomAction(
            -3332,
            "map_action_cached_areas",
            "Cached areas",
            CustomActionIcon.MAP_PIN, "true");

    private final CustomAction MAP_ACTION_LEGEND = new CustomAction(
            -3331,
            "map_action_legend",
            "Legend",
            CustomActionIcon.SETTINGS, "true");

    /**
     * Starts as an immutable empty list and is replaced by the provider's list in collectActions
     * before anything is added to it.
     */
    private List<CustomAction> customActions = Collections.emptyList();

    /**
     * Number of action bar slots offered to actions; getFreeMenuItem keeps one back when there are
     * at least this many actions.
     */
    private static final int FREE_MENU_ITEMS_MAXIMUM = 4;

    @Override
    public void setView(CustomObjectMapView mapView) {
        this.mapView = mapView;
        if (mapView != null) {
            mapView.setOnCreateOnViewListener(new OnCreateOnViewListener());
            handleUrlStrategy = HandleUrlStrategyProvider.getHandleUrlStrategy();
            handleUrlStrategy.init(mapView.getActivity(), mapView.getServer(), coProvider.getCustomBy(mapView.getCOIdArg(), mapView.getServer()));
            environment = JSEnvironmentHelper.makeForMapView(mapView, null);
        } else if (environment != null) {
            environment.release();
        }
    }

    @Override
    public void rebuildActionsMenu(Menu menu) {
        menu.clear();
        // The menu is cleared first so that a detached view leaves an empty menu rather than stale
        // items.
        if (mapView == null) return;

        translateSystemActions();

        mapView.getActivity().getMenuInflater().inflate(R.menu.four_items, menu);
        collectActions();
        separateActionBarMenuItems(menu);
        hideDisabledItems(menu);
        showSyncAction();
    }

    /**
     * Translation runs on every rebuild so that built-in names follow the current language before
     * they are copied into titles.
     */
    private void translateSystemActions() {
        coMetaTranslator.translateActionName(MAP_ACTION_UPDATE);
        coMetaTranslator.translateActionName(MAP_ACTION_LEGEND);
        coMetaTranslator.translateActionName(MAP_ACTION_SAVE_AREA);
        coMetaTranslator.translateActionName(MAP_ACTION_CACHED_AREAS);
    }

    private void showSyncAction() {

        if (mapView == null) return;

        mapView.showSyncIcon(R.drawable.ic_sync_white_24dp,
                new SyncClickListener());
    }

    @Override
    public void setPresenter(CustomObjectMapPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onUpdatesAvailable() {

        if (mapView == null) return;

        mapView.showSyncIcon(
                R.drawable.ic_sync_yellow_24dp,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mapView.reopenView();
                    }
                }
        );

        String message = l10n.getStringFor(R.string.co_updates_available);
        String subtitle = l10n.getStringFor(R.string.co_updates_subtitle);
        String actionLabel = l10n.getStringFor(R.string.co_sync_now);

        mapView.showActionToast(message, subtitle, actionLabel, () -> mapView.reopenView());
    }

    @Override
    public void onShowActionbarProgress() {
        if (mapView != null) {
            mapView.hideSyncIcon();
        }
    }

    @Override
    public void onHideActionbarProgress() {
        showSyncAction();
    }

    private void collectActions() {

        // The provider's list is filtered in place and then extended, so it must be a modifiable
        // list.
        customActions = actionProvider.getResources(mapView.getServer(), mapView.getCOIdArg());

        // Keeps only map-button actions, then drops those whose condition script fails in the
        // current environment.
        CollectionUtils.filter(customActions, COPredicates.byActionType(CustomActionType.MAP_BUTTON));

        CollectionUtils.filter(customActions, COPredicates.actionsByCondition(environment));

        addDefaultMapActions();
    }

    /**
     * The update action only has its flag reset and is not added, so it is reachable through the
     * sync icon rather than as a menu entry.
     */
    private void addDefaultMapActions() {

        MAP_ACTION_UPDATE.addedToMenu = false;

        MAP_ACTION_SAVE_AREA.addedToMenu = false;
        customActions.add(MAP_ACTION_SAVE_AREA);

        MAP_ACTION_CACHED_AREAS.addedToMenu = false;
        customActions.add(MAP_ACTION_CACHED_AREAS);

        MAP_ACTION_LEGEND.addedToMenu = false;
        customActions.add(MAP_ACTION_LEGEND);
    }

    /**
     * Each action, in order, takes the next free action bar slot or else goes to the overflow
     * menu. Slotted items show a white icon, a titled icon span and a condensed title, while
     * overflow items show the grey icon.
     */
    private void separateActionBarMenuItems(Menu menu) {

        // Sorting a copy leaves customActions in its original order.
        List<CustomAction> predefinedActions = new ArrayList<>(customActions);

        Collections.sort(predefinedActions, COComparators.actionsByOrder());

        for (CustomAction action : predefinedActions) {
            MenuItem item = getFreeMenuItem(menu, predefinedActions);
            boolean forceHide = (item == null);
            if (item != null) {
                item.setEnabled(true);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                item = menu.add(menuIconWithText(action));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            if (!forceHide) {
                // The condensed title is at most ten characters; for example, an 11-character name
                // such as "Open report" becomes "Open repor".
                int menuShortNameLength = Math.min(action.name.length(), 10);
                SpannableString actionNameSpannableString = new SpannableString(action.name.substring(0, menuShortNameLength));
                item.setTitle(menuIconWithText(action));
                item.setTitleCondensed(actionNameSpannableString);
            }
            if (action.icon != null && !action.icon.isDefault()) {
                item.setIcon(!forceHide
                        ? action.icon.getWhiteIcon()
                        : action.icon.getGreyIcon());
            }
            if (forceHide) {
                item.setIcon(action.icon.getGreyIcon());
            }
            item.setOnMenuItemClickListener(new ActionClickListener(action));
            action.addedToMenu = true;
        }
    }

    /**
     * Returns the first disabled placeholder among the first slots, or null when all are taken.
     * For example, with 6 actions only 3 slots are searched, which leaves room for the overflow
     * entry. With 2 actions up to 4 are searched, but the first two calls already return a slot.
     */
    private MenuItem getFreeMenuItem(Menu menu, List<CustomAction> predefinedActions) {
        int size = predefinedActions.size();
        int freeItemsSize = size >= FREE_MENU_ITEMS_MAXIMUM ? FREE_MENU_ITEMS_MAXIMUM - 1 : FREE_MENU_ITEMS_MAXIMUM;
        for (int i = 0; i < freeItemsSize; i++) {
            // Claimed slots are marked by enabling them in separateActionBarMenuItems, so the
            // enabled flag is what tracks which slots are free.
            MenuItem item = menu.getItem(i);
            if (!item.isEnabled()) {
                return item;
            }
        }
        return null;
    }


    private CharSequence menuIconWithText(CustomAction action) {
        return menuIconWithText(action.icon.getGreyIcon(), getShortName(action));
    }

    private CharSequence menuIconWithText(int resId, String title) {
        // Resolves the drawable from the activity's resources, so it needs an attached view.
        Drawable r = mapView.getActivity().getResources().getDrawable(resId);
        return menuIconWithText(r, title);
    }

    private CharSequence menuIconWithText(Drawable r, String title) {

        // ImageSpan draws the drawable within its bounds, so they are set to the intrinsic size
        // first.
        r.setBounds(0, 0, r.getIntrinsicWidth(), r.getIntrinsicHeight());
        // The four leading spaces leave room for the icon; the span replaces only the first of
        // them with the image.
        SpannableString sb = new SpannableString("    " + title);
        ImageSpan imageSpan = new ImageSpan(r, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Names under 21 characters are kept. Longer ones become their first 20 characters plus a
     * localized ending, so a 25-character name becomes 20 characters and that suffix.
     */
    private String getShortName(CustomAction action) {
        if (action.name == null || action.name.length() < 21) {
            return action.name;
        } else {
            String startNameString = action.name.substring(0, 20);
            return startNameString + l10n.getStringFor(R.string.cut_string_end);
        }
    }

    /**
     * Placeholder slots from the inflated menu that no action claimed stay disabled and are hidden
     * here, so unused slots never appear.
     */
    private void hideDisabledItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (!menu.getItem(i).isEnabled()) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    private class SyncClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            log.toDebug("Sync action clicked on map view");
            presenter.onMenuSyncClick();
        }
    }

    /**
     * Holds the action it was created for, so each menu item routes its own action.
     */
    private class ActionClickListener implements MenuItem.OnMenuItemClickListener {
        CustomAction customAction;

        public ActionClickListener(CustomAction action) {
            customAction = action;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (customAction != null) {
                onCustomActionClick();
            }
            return true;
        }

        /**
         * The aliases of the built-in actions are handled in place without scripts or network
         * calls. Any other alias is a server-defined action and runs in ExecuteActionTask.
         */
        void onCustomActionClick() {
            switch (customAction.alias) {
                case "map_action_update":
                    presenter.onMenuSyncClick();
                    break;

                case "map_action_cached_areas":
                    presenter.onMenuCacheAreasClick();
                    break;

                case "map_action_legend":
                    mapView.toggleLegend();
                    break;

                case "map_action_save_area":
                    mapView.checkZoomLevelAndSaveArea();
                    break;

                default:
                    log.toDebug(String.format("Custom action clicked on map view: %s", customAction.alias));
                    new ExecuteActionTask(customAction).execute();
                    break;
            }
        }


        /**
         * Runs one custom action behind a progress dialog: doInBackground does the script and
         * network work, then onCompleted or onInterrupted reacts on completion.
         */
        class ExecuteActionTask extends ProgressTaskDialog {
            private CustomAction cAction;
            private CustomActionExecutionResult actionExecuteResult;

            public ExecuteActionTask(CustomAction action) {
                super(l10n.getStringFor(R.string.progress_please_wait));
                cAction = action;
            }

            @Override
            protected void doInBackground() throws StatusException {
                // The environment is normally made in setView; it is created here with the action
                // only when that did not happen.
                if (environment == null)
                    environment = JSEnvironmentHelper.makeForMapView(mapView, cAction);

                GlobalScriptExecutor globalExecutor = GlobalScriptExecutorProvider.getExecutor();
                // Global scripts are started asynchronously before the action's own function is
                // compiled into the same environment.
                globalExecutor.executeAsync(JSEnvironmentMapper.toDomain(environment));

                String func = cAction.preparedFuncScript();
                boolean executed = environment.compileFunction(func, true);

                // A function that fails to compile, or an action marked client only, ends here
                // without a server call. The menu is invalidated on the UI thread so it can be
                // rebuilt from the current script state.
                if (!executed || cAction.clientOnly) {
                    mapView.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            mapView.invalidateActionbarMenu();
                        }
                    });
                    return;
                }

                // The executor is built per run for the current server, action, object and view,
                // and runs with the same environment the function was compiled into.
                ActionExecutorFactory factory = DependencyInjector.getInstance(ActionExecutorFactoryImpl.class);
                actionExecuteResult = factory.create(mapView.getServer())
                        .withAction(cAction)
                        .withCO(mapView.getCOIdArg())
                        .withView(mapView.getViewIdArg())
                        .execute(environment);

                if (actionExecuteResult != null) {

                    // For a view target the view headers are fetched from the server while still
                    // in the background, before onCompleted navigates to that view.
                    if (actionExecuteResult.target == CustomActionResultTarget.VIEW) {

                        GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder()
                                .withCOID(actionExecuteResult.coID)
                                .withViewID(actionExecuteResult.viewID)
                                .build();

                        instanceProvider.getViewHeadersFromServer(mapView.getServer(), parameters);
                    }

                }
            }

            @Override
            public void onCompleted() {
                if (actionExecuteResult != null && mapView != null) {
                    if (actionExecuteResult.message != null)
                        showMessage(actionExecuteResult.message);

                    if (actionExecuteResult.target == null) return;
                    switch (actionExecuteResult.target) {
                        case URL:
                            // An empty URL shows a localized error, and a malformed one shows the
                            // parsing error instead of navigating.
                            if (!TextUtils.isEmpty(actionExecuteResult.url)) {
                                try {
                                    handleUrlStrategy.onUrlReceived(actionExecuteResult.url);
                                } catch (URISyntaxException e) {
                                    mapView.showError(e.getMessage());
                                }
                            } else {
                                mapView.showError(l10n.getStringFor(R.string.empty_url));
                            }
                            break;
                        case VIEW:
                            // View targets open map, second map or calendar screens by the view's
                            // type; any other type, or a view that could not be loaded, opens the
                            // generic view fragment.
                            CustomView customView = getCustomViewForActionResult();
                            if (customView != null && customView.type == CustomViewType.MAP) {
                                CONavigationHelper.navigateToMap(mapView.getServer(), actionExecuteResult);
                            } else if (customView != null && customView.type == CustomViewType.MAP_CO2) {
                                CONavigationHelper.navigateToMapCo2(mapView.getServer(), actionExecuteResult);
                            } else if (customView != null && customView.type == CustomViewType.CALENDAR) {
                                CONavigationHelper.navigateToUScheduler(mapView.getServer(), actionExecuteResult);
                            } else
                                mapView.openViewFragment(actionExecuteResult);
                            break;
                        case FORM:
                            // A form target only navigates when the result names an instance to
                            // open.
                            if (actionExecuteResult.getInstanceForRedirect() != null) {
                                mapView.openInstanceDetailsFragment(actionExecuteResult, null);
                            }
                            break;
                        case BACK_TO_FORM:
                            CONavigationHelper.navigateBackToForm();
                            break;
                        case BACK:
                            mapView.navigateBack();
                            break;
                        case CORE:
                            CONavigationHelper.navigateToCore(actionExecuteResult);
                            break;
                        case OBJECT:
                        // Object and activity-tracker targets share the activity dashboard
                        // navigation.
                        case ACTIVITY_TRACKER:
                            CONavigationHelper.navigateToActivityDashboard(mapView.getServer(), actionExecuteResult);
                            break;
                        case MAIN_MENU:
                            CONavigationHelper.navigateToCOMainMenu();
                            break;
                        default:
                            log.toError("Wrong target");
                            break;
                    }
                }
            }

            /**
             * A failed lookup is logged and gives null, which sends onCompleted to the generic
             * view fragment.
             */
            private CustomView getCustomViewForActionResult() {
                CustomView customView;
                try {
                    customView = viewProvider.getResource(mapView.getServer(), actionExecuteResult.coID,
                            actionExecuteResult.viewID);
                } catch (StatusException e) {
                    log.toError(e);
                    customView = null;
                }
                return customView;
            }

            private void showMessage(CustomActionResultMessage message) {
                // Errors and warnings get their own display; any other message type, including a
                // null one, is shown as info.
                if (message.type == ActionMessageType.ERROR) {
                    mapView.showError(message.header, message.getContent());
                } else if (message.type == ActionMessageType.WARNING) {
                    mapView.showWarning(message.header, message.getContent());
                } else {
                    mapView.showInfo(message.header, message.getContent());
                }
            }

            @Override
            public void onInterrupted(StatusException statusException) {
                log.toError(statusException);
                if (mapView == null) return;
                boolean isCommunicationError = statusException.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE;
                if (isCommunicationError) {
                    onConnectionLost();
                } else {
                    mapView.showError(statusException.toString());
                }
            }

            private void onConnectionLost() {
                String message = l10n.getStringFor(R.string.error_co_action_no_inet);
                mapView.showError(String.format("%s %s", message, cAction.name));
            }
        }
    }

    /**
     * Called from the script context when a script asks to create an instance on the map. The
     * generated instance id and the object id are kept in fields so the UI runnable posted
     * afterwards shows the same instance.
     */
    final class OnCreateOnViewListener implements JSCustomContext.OnCreateOnViewListener {

        int ciID;
        int coID;

        @Override
        public void createOnView(List<AliasValuePair> fields, FormMode mode) {

            // A null mode leaves the view's current form mode unchanged.
            if (mode != null)
                mapView.setFormMode(mode);

            ciID = Generation.newCustomInstanceID(configProvider);
            coID = mapView.getCOIdArg();

            // The instance is stored locally before the UI is asked to show it, since
            // showCustomInstance refers to it by these ids.
            createLocalInstanceWithFillParams(fields);
            showCustomInstanceOnUI();
        }

        private void showCustomInstanceOnUI() {
            // Posted to the UI thread because this callback can arrive from script execution off
            // the UI thread.
            mapView.runOnUI(new Runnable() {
                @Override
                public void run() {
                    mapView.animateToPointOverMapForm(mapView.getPickedLocation());
                    mapView.showCustomInstance(coID, ciID);
                }
            });
        }

        private void createLocalInstanceWithFillParams(List<AliasValuePair> fields) {
            List<CustomFillParameter> customFillParameters = getCustomFillParameters(fields, coID);
            // New instances start with status NOT_DEFINED and a zero long value, and their field
            // values come from the script's alias-value pairs.
            CustomInstance ci = new CustomInstance(mapView.getServer(), coID, ciID, 0L, customFillParameters,
                    InstanceStatuses.NOT_DEFINED);

            instanceProvider.createOrUpdateInstanceLocally(ci);
        }

        private List<CustomFillParameter> getCustomFillParameters(List<AliasValuePair> fields, int coID) {
            CustomObject customObject = coProvider.getCustomBy(coID, mapView.getServer());

            // The object definition is looked up so the helper can turn the alias-value pairs into
            // fill parameters for this new instance id.
            return COFieldHelper.makeCustomFillParameters(mapView.getServer(), customObject, fields, ciID);
        }
    }
}
