package com.lanberix.streamline.co.ui.fragments.grid;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co.ui.uscheduler.USchedulerArgs;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.notification.CONotificationsHelper;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.domain.co_report.ViewContentSwitcher;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentMapper;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.adapter.viewholder.CustomObjectFilterPanelViewHolder;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import com.lanberix.streamline.ui.listener.KeyboardListener;
import com.lanberix.streamline.ui.listener.KeyboardVisibilityListener;
import com.lanberix.streamline.ui.listener.ListViewMultipleScrollListener;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that lists the instances of one custom object through a selected custom view. Setup
 * depends on mode, and the chosen view may either fill this grid or open another screen. The
 * fragment also routes the OCR camera permission result back to its listener.
 */
public class CustomInstancesFragment extends AboveFragment implements
        LanberixEventSubscriber, QuickSearchView, CustomInstancesView, QuickSearchPresenter.SearchProvider,
        EditableView {

    protected EditText searchEdit;

    protected View editableLabel;
    protected View cardSelectedView;
    protected View editableIcon;
    protected TextView selectedViewLabel;
    private KeyboardVisibilityListener keyboardVisibilityListener;

    protected CustomInstancesAdapter adapter;

    private OCRDialog.OCRPermissionsListener ocrPermissionsListener;

    protected int mode;

    protected CustomViewGroup selectedViewGroup;
    protected CustomView selectedCustomView;
    protected List<CustomView> views;
    protected CustomFlexibleItem flexibleItem;
    protected CustomInstance parentInstance;
    protected ArrayList<CField> parentInstanceFields;
    protected CustomObject customObject;
    protected long relatedID;

    /**
     * -1 means no site; notify mode rejects that value.
     */
    protected int siteID = -1;

    /**
     * Stays null unless a fab listener was added; onDestroyView detaches it from
     * multipleScrollListener and clears it.
     */
    private AbsListView.OnScrollListener fabScrollListener = null;
    private final ListViewMultipleScrollListener multipleScrollListener = new ListViewMultipleScrollListener();

    protected GetInstancesProcess getInstancesProcess;

    private boolean canEditCellOnGrid = false;
    protected CustomObjectFilterPanelViewHolder filterDialogViewHolder;

    protected CustomInstancesFragment.GetInstancesForCurrentMode getInstancesTask;
    protected MotionLayout topPanel;

    protected NewInstanceByScrollListener newInstanceByScrollListener;

    protected DeviceManager deviceManager;
    protected ConfigProvider configProvider;
    protected CustomResourceProvider<CustomView> viewProvider;
    protected CustomInstanceProvider instanceProvider;
    protected NotificationManager notificationManager;
    protected ViewContentSwitcher viewContentSwitcher;
    private final PermissionDialogHelper permissionDialogHelper;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the OCR camera request code is handled here; results for any other code are
        // ignored.
        PermissionRequestCode permissionRequestCode = PermissionRequestCode.get(requestCode);
        if (permissionRequestCode == PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA) {
            handleOCRCameraPermissionResult(grantResults);
        }
    }

    /**
     * ocrPermissionsListener must already be set by requestCameraPermissions. An empty
     * grantResults array counts as a denial.
     */
    private void handleOCRCameraPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            ocrPermissionsListener.onPermissionsGranted();
        } else {
            // In the rationale case the dialog re-requests with the same code, so the result comes
            // back here. Denial is reported only if the user declines in the dialog.
            if (PermissionHelper.shouldShowCameraPermissionRationale(this)) {
                permissionDialogHelper.showRequiredPermissionDialog(
                        com.lanberix.streamline.R.string.media_camera_required,
                        () -> PermissionHelper.requestCameraPermission(this, PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA),
                        ocrPermissionsListener::onPermissionsDenied
                );
            } else {
                // No rationale is shown, so the user can only grant the permission in settings,
                // and denial is reported at once.
                permissionDialogHelper.showAllowPermissionInSettingsDialog(com.lanberix.streamline.R.string.media_allow_camera_setting);
                ocrPermissionsListener.onPermissionsDenied();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The search field is still attached at this point, so its keyboard listener can be
        // removed before the view is torn down.
        if (keyboardVisibilityListener != null) KeyboardListener.removeListener(searchEdit, keyboardVisibilityListener);

        // The running load is cancelled first so its results are not delivered to views that are
        // being destroyed.
        cancelGetInstancesRunningTask();
        resetScrollListener();

        if (fabScrollListener != null) {
            multipleScrollListener.removeScrollListener(fabScrollListener);
            fabScrollListener = null;
        }

        // The speed dial belongs to the main view, not to this fragment, so it is closed and
        // hidden to keep it off the next screen.
        FabSpeedDialView fabSpeedDialView = getMainView().getFabSpeedDial();
        if (fabSpeedDialView != null) {
            fabSpeedDialView.close();
            fabSpeedDialView.setVisibility(View.GONE);
        }

        View view = getView();
        if (view != null) {
            view.removeCallbacks(null);
        }

        // Called last because every step above still needs this fragment's views.
        super.onDestroyView();
    }

    private void cancelGetInstancesRunningTask() {
        // getInstancesTask only refers to the most recently started task, and a finished task is
        // left alone.
        if (getInstancesTask != null && getInstancesTask.inProgress) getInstancesTask.cancel(true);
    }

    private void resetScrollListener() {
        if (newInstanceByScrollListener == null) return;

        // Clearing the forbidden flag lets the next list trigger new instances by scrolling again.
        newInstanceByScrollListener.setForbidden(false);
        newInstanceByScrollListener.resetToDefault();
    }

    @Override
    public void requestCameraPermissions(OCRDialog.OCRPermissionsListener ocrPermissionsListener) {
        // The listener is stored first because the result arrives later in
        // onRequestPermissionsResult.
        this.ocrPermissionsListener = ocrPermissionsListener;
        PermissionHelper.requestCameraPermission(
                this,
                PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA
        );
    }

    @Override
    public void invalidateActionbarMenu() {
        getMainView().invalidateActionbarMenu();
    }

    protected void loadAndShowInstances(boolean forceServerSync) {
        loadAndShowInstances(forceServerSync, false);
    }

    protected void loadAndShowInstances(boolean forceServerSync, boolean openSavedGroup) {
        loadAndShowInstances(forceServerSync, openSavedGroup, false);
    }

    /**
     * Each call replaces getInstancesTask with a new task. The scroll listener is reset first so
     * the new list starts from its default state.
     */
    protected void loadAndShowInstances(boolean forceServerSync, boolean openSavedGroup, boolean doNotUseProgress) {
        resetScrollListener();

        getInstancesTask = new GetInstancesForCurrentMode(forceServerSync, openSavedGroup);
        if (doNotUseProgress) {
            getInstancesTask.doNotUseDialog();
        }
        getInstancesTask.execute();
    }

    /**
     * Runs global scripts asynchronously, then filters views in place. Any view removed here is
     * also gone for every later lookup in views.
     */
    private void configureViewsVisibility() {
        log.toTrace("CIF configure views visibility");
        final JSEnvironment jsEnvironment = JSEnvironmentHelper.makeForInstancesView(this);

        GlobalScriptExecutor globalScriptExecutor = GlobalScriptExecutorProvider.getExecutor();
        globalScriptExecutor.executeAsync(JSEnvironmentMapper.toDomain(jsEnvironment));
        // Apply common filter
        CollectionUtils.filter(views, COPredicates.accessibleViewsByCondition(jsEnvironment, false));

        for (CustomView view : views) {
            // A view without a rule keeps the isVisible value it already has.
            if (TextUtils.isEmpty(view.visibilityRule)) {
                log.toTrace(String.format("CIF view %s is without visibility rule, is visible: %s", view.alias, view.isVisible));
                continue;
            }

            String visibilityRuleBakedScript = COBakedJSScriptsFactory.getCustomViewVisibilityScript(jsEnvironment, view.visibilityRule);

            // The rule runs with the current view bound as "view", and the result is read back
            // from view.isVisible.
            jsEnvironment.changeFieldOnRuntime("view", view);
            jsEnvironment.compileScript(visibilityRuleBakedScript);
            log.toTrace(String.format("CIF view %s is visible: %s", view.alias, view.isVisible));
        }
        jsEnvironment.release();
    }

    private void adjustCurrentMode(Bundle arguments) throws StatusException {
        // 8 is notify mode, 9 related mode and 11 flexible mode; every other value, including 10,
        // uses the default setup.
        switch (mode) {
            case 8:
                adjustResourcesForNotifyMode(arguments);
                break;
            case 9:
                adjustResourceForRelatedMode(arguments);
                break;
            case 11:
                adjustResourcesForFlexibleMode(arguments);
                break;
            default:
                adjustResourceForDefaultMode(arguments);
                break;
        }
    }

    protected void adjustResourceForRelatedMode(Bundle arguments) throws StatusException {
        // -1 marks a missing related id. parentInstance and parentInstanceFields must be set
        // before this call.
        relatedID = arguments.getLong("related_id", -1);
        if (parentInstance == null || parentInstanceFields == null || relatedID == -1) {
            throw new StatusException("Related mode must contain additional data: related id, parent instance, parent instance fields");
        }

        int specifiedViewID = arguments.getInt("specified_view");

        CustomView view = CollectionUtils.find(views, COPredicates.viewById(specifiedViewID));

        // A view that is not in the list is loaded from the provider only to check access. A
        // missing or empty condition script counts as no access.
        if (view == null) {
            final int customObjectId = arguments.getInt("view_co_id");

            CustomView requiredView = viewProvider.getResource(getServer(), customObjectId, specifiedViewID);

            if (requiredView == null) throw new StatusException("Specified view can not be found");
            final JSEnvironment jsEnvironment = JSEnvironmentHelper.makeForInstancesView(this);
            if (requiredView.conditionScript == null || requiredView.conditionScript.isEmpty() ||
                    !JSEnvironmentHelper.compileScriptSafe(jsEnvironment, requiredView.conditionScript)) {
                throw new StatusException(l10n.getStringFor(com.lanberix.streamline.R.string.error_you_have_no_access_to_view));
            }
        } else {
            applyAndSaveDefaultView(view);
        }

        // The list is copied so views stays whole. The button gets only views that are visible and
        // not notification views.
        List<CustomView> viewsWithoutNotifications = new ArrayList<>(views);
        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.withoutNotificationViews());
        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.visibleViews());
        adjustCustomViewsButton(viewsWithoutNotifications);

        getInstancesProcess = new GetInstancesInRelatedMode(relatedID);

        // A missing or zero ci_time_updated leaves the sync start unset; only a positive value is
        // passed on.
        long timeUpdated = arguments.getLong("ci_time_updated", 0);
        if (timeUpdated > 0) {
            ((GetInstancesInDefaultMode) getInstancesProcess).setTimeSyncFrom(timeUpdated);
        }
    }

    protected void adjustResourcesForFlexibleMode(Bundle arguments) throws StatusException {
        flexibleItem = (CustomFlexibleItem) arguments.getSerializable("flexible_item");
        if (parentInstance == null || parentInstanceFields == null || flexibleItem == null) {
            throw new StatusException("Flexible mode must contain additional data: flexibleItem, parent instance, parent instance fields");
        }

        int specifiedViewID = arguments.getInt("specified_view");

        CustomView view = CollectionUtils.find(views, COPredicates.viewById(specifiedViewID));

        if (view == null) throw new StatusException("Specified view can not be found");
        else applyAndSaveDefaultView(view);

        List<CustomView> viewsWithoutNotifications = new ArrayList<>(views);
        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.withoutNotificationViews());
        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.visibleViews());
        adjustCustomViewsButton(viewsWithoutNotifications);

        // The flexible item's id takes the place of the related id.
        getInstancesProcess = new GetInstancesInRelatedMode(flexibleItem.getId());

        long timeUpdated = arguments.getLong("ci_time_updated", 0);
        if (timeUpdated > 0) {
            ((GetInstancesInDefaultMode) getInstancesProcess).setTimeSyncFrom(timeUpdated);
        }
    }

    /**
     * Map, calendar and report views open elsewhere or switch content; only other types become
     * this grid's view. replaceScreen affects only the map types. The calendar opens at the
     * current time.
     */
    protected void showView(CustomView view, boolean replaceScreen) throws StatusException {
        log.toTrace(String.format("CIF show view %s", view.alias));
        switch (view.type) {
            case MAP:
                openMap(customObject.getId(), view.getId(), replaceScreen);
                break;
            case MAP_CO2:
                openMapCo2(customObject.getId(), view.getId(), replaceScreen);
                break;
            case CALENDAR: {
                final USchedulerArgs uSchedulerArgs
                        = new USchedulerArgs(getServer(), customObject.getId(), view.getId(), new Date().getTime());
                CONavigationHelper.navigateToUScheduler(uSchedulerArgs);
            } break;
            case CO_REPORT: {
                viewContentSwitcher.switchAsync(view.getId(), customObject.getId(), getServer());
            } break;
            default: {
                applyAndSaveDefaultView(view);
            } break;
        }
    }

    /**
     * Order matters: the layout and filter are refreshed first, then selectedCustomView is set.
     * calculateEditCellOnGrid and the adapter read that value.
     */
    protected void applyAndSaveDefaultView(CustomView view) throws StatusException {
        refreshLayoutAndFilter(view);

        selectedCustomView = view;
        calculateEditCellOnGrid();

        adapter.setEditableItems(canEditCellOnGrid());
        adapter.initHotButtonsBinder();
        filterDialogViewHolder.adjustForCustomView(selectedCustomView);

        // Opened from the main menu means the arguments have no "specified_view" key. A view
        // opened by an explicit id is never saved as the default.
        final boolean isOpenFromMainMenu = getArguments() != null && !getArguments().containsKey("specified_view");

        if (selectedCustomView.type == CustomViewType.CLIENT &&
                mode != 10 &&
                isOpenFromMainMenu)
            configProvider.putInt(getKeyDefaultView(), selectedCustomView.getId());

        // Label updates go through runOnUI so they reach the UI thread from whichever thread calls
        // this method.
        runOnUI(new Runnable() {
            public void run() {
                selectedViewLabel.setText(makeCustomViewTitle(selectedCustomView));
                ViewUtils.setVisible(editableLabel, selectedCustomView.type == CustomViewType.CLIENT &&
                        canEditCellOnGrid());
            }
        });
    }

    protected void showLastSyncTime(long lastSyncTime) {
        String lastSyncTitle = l10n.getStringFor(com.lanberix.streamline.R.string.last_sync);

        // The subtitle is relative to the device's real current date. The newline puts it on its
        // own line.
        String subTitle = Converter.toSubtitleDate(l10n, lastSyncTime, deviceManager.getCurrentRealDate().getTime());

        setActionBarSubTitle(lastSyncTitle + ":\n" + subTitle);
    }

    protected String makeCustomViewTitle(CustomView customView) {
        int customViewId = customView.getId();
        int customObjectId = customObject.getId();
        // get notification count
        int notificationCount = CONotificationsHelper.getRecordsCountForView(notificationManager, customObjectId, customViewId);

        // A view named "Open" with 3 notifications gets "Open (3)"; with 0 it keeps the plain
        // name.
        if (notificationCount > 0) return String.format("%s (%d)", customView.name, notificationCount);
        else return customView.name;
    }

    protected void adjustCustomViewsButton(List<CustomView> views) {
        // Mode 10 never gets a view switcher. In the other modes selectedCustomView must already
        // be set.
        if (mode == 10) return;
        boolean expandable = views.size() > 1 && !isInRelatedMode() && !isInFlexibleMode();

        ViewUtils.setVisible(editableIcon, expandable);

        // With a single map or calendar view there is nothing to switch to, so a tap opens that
        // view instead. The calendar opened this way starts at 0, not at the current time.
        if (views.size() == 1 && selectedCustomView.type == CustomViewType.MAP) {
            cardSelectedView.setOnClickListener(v -> RunOrDisableSearchMode(
                    () -> openMap(customObject.getId(), selectedCustomView.getId(), false)
            ));
        } else if (views.size() == 1 && selectedCustomView.type == CustomViewType.MAP_CO2) {
            cardSelectedView.setOnClickListener(v -> RunOrDisableSearchMode(
                    () -> openMapCo2(customObject.getId(), selectedCustomView.getId(), false)
            ));
        } else if (views.size() == 1 && selectedCustomView.type == CustomViewType.CALENDAR) {
            cardSelectedView.setOnClickListener(v -> RunOrDisableSearchMode(
                    () -> CONavigationHelper.navigateToUScheduler(
                            new USchedulerArgs(getServer(), customObject.getId(), selectedCustomView.getId(), 0L))
            ));
        } else if (expandable) {
            // If no branch matches, any click listener set earlier stays on the card.
            cardSelectedView.setOnClickListener(new SwitchViewClickListener(views));
        }
    }

    private void RunOrDisableSearchMode(Runnable runnable) {
        // The card acts only while the top panel is in the selectedExpanded state. In any other
        // state a tap only turns search mode off.
        boolean isSelectedViewExpanded = topPanel.getCurrentState() == com.lanberix.streamline.R.id.selectedExpanded;
        if (isSelectedViewExpanded) {
            runnable.run();
        } else {
            setSearchMode(false);
        }
    }

    protected void adjustResourcesForNotifyMode(Bundle arguments) throws StatusException {
        siteID = arguments.getInt("site_id", -1);
        if (siteID == -1) {
            throw new StatusException("Notify mode must contain additional data: site id");
        }
        List<CustomView> notificationViews = new ArrayList<>(views);
        CollectionUtils.filter(notificationViews, COPredicates.notificationViews());

        int specifiedViewID = arguments.getInt("specified_view");

        CustomView view = CollectionUtils.find(views, COPredicates.viewById(specifiedViewID));

        if (view == null) {
            throw new StatusException("Specified view can not be found");
        }

        // showView runs before adjustCustomViewsButton so that selectedCustomView is set when the
        // button is configured.
        showView(view, true);

        adjustCustomViewsButton(notificationViews);

        getInstancesProcess = new GetInstancesInDefaultMode();
    }

    protected void adjustResourceForDefaultMode(Bundle arguments) throws StatusException {
        log.toTrace(String.format("CIF adjust resources for default mode, source views size: %s", views.size()));
        List<CustomView> viewsWithoutNotifications = new ArrayList<>(views);
        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.withoutNotificationViews());

        CustomView requiredView = null;
        // -1 means no view was requested. Ids of 0 and above are looked up in views before the
        // visibility filter, so a hidden view can still be chosen this way.
        int specifiedViewId = arguments.getInt("specified_view", -1);

        if (specifiedViewId >= 0) {
            requiredView = CollectionUtils.find(views, COPredicates.viewById(specifiedViewId));
            if (requiredView != null) {
                boolean isViewOnThisScreen = isViewOnThisScreen(requiredView);
                // A view for which isViewOnThisScreen is false is always shown. A view on this
                // screen is shown only when its layout has cells.
                if (!isViewOnThisScreen || withCorrectLayout(requiredView)) {
                    showView(requiredView, true);
                }
                // A view that belongs to another screen is opened there
                if (!isViewOnThisScreen) return;
            }
        }

        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.visibleViews());

        // Fallback when no view was requested, the id was not found, or the requested layout is
        // empty. An empty visible list is an error.
        if (requiredView == null || !withCorrectLayout(requiredView)) {
            if (viewsWithoutNotifications.isEmpty()) {
                log.toError(String.format("CIF views list is empty after filter, initial size: %s", views.size()));
                throw new StatusException("No one view found");
            }

            // The saved default id comes from the config, or -1 when none has been stored.
            int defaultViewID = configProvider.getIntBy(getKeyDefaultView(), -1);

            requiredView = CollectionUtils.find(viewsWithoutNotifications, COPredicates.viewById(defaultViewID));

            // The saved default is dropped if it is missing or if it sits on this screen with an
            // empty layout.
            if (requiredView == null || (isViewOnThisScreen(requiredView) && !withCorrectLayout(requiredView))) {
                requiredView = requireFirstCorrectView(viewsWithoutNotifications);
            }

            showView(requiredView, true);
            // The chosen view opened elsewhere, so this grid is not set up any further.
            if (!isViewOnThisScreen(requiredView)) return;
        }

        log.toTrace(String.format(Locale.US, "CIF filtered views size: %d", viewsWithoutNotifications.size()));
        for (CustomView viewFromList : viewsWithoutNotifications) {
            log.toTrace(String.format("CIF filtered view: %s", viewFromList.alias));
        }

        ViewUtils.setVisible(selectedViewLabel, true);
        adjustCustomViewsButton(viewsWithoutNotifications);

        getInstancesProcess = new GetInstancesInDefaultMode();

        long timeUpdated = arguments.getLong("ci_time_updated", 0);
        if (timeUpdated > 0) {
            ((GetInstancesInDefaultMode) getInstancesProcess).setTimeSyncFrom(timeUpdated);
        }
    }

    /**
     * Prefers the first view on this screen that has cells, then the first view that opens
     * elsewhere. Throws when neither exists, which includes an empty list.
     */
    private CustomView requireFirstCorrectView(List<CustomView> viewsWithoutNotifications) throws StatusException {
        CustomView requiredView;

        requiredView = CollectionUtils.find(viewsWithoutNotifications, new Predicate<CustomView>() {
            @Override
            public boolean evaluate(CustomView object) {
                return isViewOnThisScreen(object) && withCorrectLayout(object);
            }
        });

        if (requiredView != null) {
            return requiredView;
        }

        requiredView = CollectionUtils.find(viewsWithoutNotifications, new Predicate<CustomView>() {
            @Override
            public boolean evaluate(CustomView object) {
                return !isViewOnThisScreen(object);
            }
        });

        if (requiredView == null) {
            throw new StatusException(l10n.getStringFor(com.lanberix.streamline.R.string.error_co_view_empty_layout));
        }

        return requiredView;
    }

    private boolean withCorrectLayout(CustomView view) {
        // A null layout, null cells or an empty cell list all count as unusable.
        return view.layout != null && view.layout.cells != null && !view.layout.cells.isEmpty();
    }

    protected List<CustomInstance> getInstancesFromSelectedGroup() {
        // selectedViewGroup must be set. Its instances are resolved against the current custom
        // object.
        return instanceProvider.getSpecifiedInstances(getServer(), selectedViewGroup.getInstances(), customObject.getId());
    }

}
