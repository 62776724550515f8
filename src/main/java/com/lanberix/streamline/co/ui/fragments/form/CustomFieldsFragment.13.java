package com.lanberix.streamline.co.ui.fragments.form;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import androidx.collection.SparseArrayCompat;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForFormRelatedItem;
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForFormRelatedItemProvider;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.presenters.CustomActionsOnFormPresenter;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.PermissionAction;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.events.CustomObjectResourceDownloaded;
import com.lanberix.streamline.events.InstancesSyncronizedEvent;
import com.lanberix.streamline.events.NetworkConnectionChangedEvent;
import com.lanberix.streamline.events.SyncRelatedInstancesEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.HandleUrlStrategy;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Form screen for one custom instance. Initial data loads in a background task, and presenter and
 * event-bus wiring happen only after that load succeeds.
 */
public class CustomFieldsFragment extends AboveFragment
        implements LanberixEventSubscriber, CustomFormView,
        BurgerButtonClickListener, ToolbarActionClickListener {

    /**
     * Starts empty so reads before loading finish see no fields. Loading replaces it with the
     * saved fields from the arguments or with a fresh list from the custom object.
     */
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
    protected ArrayList<CField> parentInstanceFields;

    final class ActionBarLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            return customActionsPresenter.onActionBarLongClick();
        }
    }

    protected enum AdjustCustomFormAction {
        FORM_LOAD, FORM_CHANGE, NONE
    }

    protected CustomInstance instance;
    protected String server;
    protected CustomObject object;
    protected CustomView openedView;
    protected JSEnvironment baseJSEnvironment;
    protected HandleUrlStrategy handleUrlStrategy;

    protected JSUserWrapper jsUserWrapper;

    protected List<CustomAction> allCustomActions = Collections.emptyList();

    protected List<CustomPermission> allPermissions = Collections.emptyList();
    protected List<CustomUIRule> allUIRules = Collections.emptyList();

    protected boolean canAttachOffline = true;
    protected String groupId;

    protected HashSet<Integer> modifiedFields;

    protected boolean forceGetInstanceFromDB;

    protected COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
    protected CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
    protected CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    protected CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);

    private final PositionsRepository positionsRepository = DependencyInjector
            .getInstance(RepositoryProvider.class)
            .getPositionsRepository();
    protected LanberixEventBus eventBus;

    protected CustomActionsOnFormPresenter customActionsPresenter;
    protected CustomResourceProvider<CustomAction> actionProvider;
    protected CustomResourceProvider<CustomUIRule> uiRuleProvider;
    protected int lastFieldForShowAttachments;
    protected int lastFieldForScanBarcode;
    protected CustomPermissionProvider permissionProvider;
    protected PreSaveCondition preSaveCondition;
    protected SparseArrayCompat<PrivilegeLevel> privilegeLevels;
    protected PagesStateHolder pagesStateHolder;

    protected View pagesShimmer;

    /**
     * Loads the form without a progress dialog; the pages shimmer is shown instead. A back press
     * cancels the load, which then navigates back.
     */
    class LoadInitialDataTask extends ProgressTaskDialog {

        LoadInitialDataTask() {
            setCancelOnBackButtonPress(true);
            doNotUseDialog();
        }

        @Override
        protected void onStarted() {
            // The task may already be finished, or the fragment detached or being removed, by the
            // time this runs. In those cases the shimmer is left alone.
            if (!isFinished() && isAdded() && !isRemoving()) {
                ViewUtils.setVisible(pagesShimmer, true);
            }
        }

        @Override
        protected void doInBackground() throws StatusException {

            Bundle arguments = getArguments();

            // Rebuilt on every load. Edits saved earlier come back only through the "modifiedIDs"
            // argument below.
            modifiedFields = new HashSet<>(15);

            pagesStateHolder = (PagesStateHolder) arguments.getSerializable("pages_state_holder");
            if (pagesStateHolder == null) {
                pagesStateHolder = new PagesStateHolder();
            }

            preSaveCondition = (PreSaveCondition) arguments.getSerializable("pre_save_condition");
            if (preSaveCondition == null) {
                preSaveCondition = new PreSaveCondition();
            }

            lastFieldForShowAttachments = arguments.getInt("last_field_to_show_attachment");
            lastFieldForScanBarcode = arguments.getInt("last_field_to_scan_barcode");
            server = arguments.getString("server");

            // A missing server fails the whole load, so onInterrupted shows the error and
            // navigates back.
            if (TextUtils.isEmpty(server)) {
                throw new StatusException("Server not specified");
            }

            int coID = arguments.getInt("form_co_id");
            int ciID = arguments.getInt("form_ci_id");
            forceGetInstanceFromDB = arguments.getBoolean("force_get_instance_from_db", false);
            groupId = arguments.getString("group_id");

            try {

                instance = (CustomInstance) arguments.getSerializable("form_instance");

                // An instance passed in the arguments decides the custom object id, overriding
                // "form_co_id".
                if (instance != null) {
                    coID = instance.getCoID();
                }

                // Reload from storage when no instance was passed but a real id was given (-1
                // means none), or when a reload is forced. If storage has no such instance, a new
                // one is created.
                if ((instance == null && ciID != -1) || forceGetInstanceFromDB) {
                    instance = instanceProvider.getInstance(getServer(), coID, ciID);
                    if (instance == null) {
                        createNewCustomInstance(coID, ciID, arguments);
                    }
                } else if (instance == null) {
                    createNewCustomInstance(coID, ciID, arguments);
                }
                // Writes the resolved ids back into the arguments so the fragment reopens the same
                // instance when recreated. The id may differ from "form_ci_id" when a new instance
                // was created.
                arguments.putInt("form_co_id", coID);
                arguments.putInt("form_ci_id", instance.getID());

                if (arguments.containsKey("modifiedIDs")) {
                    HashSet<Integer> ids = (HashSet<Integer>) arguments.getSerializable("modifiedIDs");
                    modifiedFields.addAll(ids);
                    // Called only after modifiedFields holds the restored ids, so the pre-save
                    // condition sees them.
                    preSaveCondition.onFormInitWithModifiedFields(CustomFieldsFragment.this);
                }

                instance.setParentInstance((CustomInstance) arguments.getSerializable("parent_instance"));

                boolean isAttachmentChanged = arguments.getBoolean("attachments_change", false);
                instance.setAttachmentChanged(isAttachmentChanged);
                instance.setOldAttachments((ArrayList<CustomAttachment>) arguments.getSerializable("old_attachments"));
                ArrayList<CustomAttachment> newAttahcments =
                        (ArrayList<CustomAttachment>) arguments.getSerializable("new_attachments");

                // Edited attachments take precedence over the instance's current ones.
                // setNewAttachments gets null when nothing was edited.
                if (newAttahcments != null) {
                    instance.setAttachments(newAttahcments);
                } else {
                    instance.setAttachments((ArrayList<CustomAttachment>) arguments
                            .getSerializable("current_instance_attachments"));
                }
                instance.setNewAttachments(newAttahcments);

                object = coProvider.getCustomBy(coID, server);

                if (object == null) {
                    throw new StatusException("Custom object not found id #" + coID);
                }

                // The same privilege level is cached by custom object id and handed to the script
                // user wrapper.
                PrivilegeLevel privilegeLevel = privilegeProvider.getPrivilegeForCO(server,
                        object.getId());
                privilegeLevels.put(object.getId(), privilegeLevel);

                allCustomActions = Collections.unmodifiableList(
                        actionProvider.getResources(server, object.getId()));

                allPermissions = Collections.unmodifiableList(
                        permissionProvider.getResources(server, object.getId()));

                // UI rules are kept sorted by their order value, so later code can apply them in
                // sequence.
                allUIRules = Collections.unmodifiableList(getCustomUIRules());

                jsUserWrapper = new JSUserWrapper(userProvider.getCurrentUser(getServer()));
                jsUserWrapper.setCurrentUserLocationProvider(
                        new JSUserLocationProvider(positionsRepository));
                jsUserWrapper.setCurrentUserPrivilegeProvider(
                        new JSUserDirectionPrivilegeProvider(privilegeLevel));
                jsUserWrapper.setResourceProvider(streamlineResourceProvider);

                // Needs object to be set, since the view lookup uses its id.
                initOpenedView();

                // Saved field values from the arguments take precedence over a fresh field list,
                // so unsaved edits survive recreation.
                currentInstanceFields =
                        (ArrayList<CField>) arguments.getSerializable("current_instance_fields");
                if (currentInstanceFields == null) {
                    currentInstanceFields = object.makeFieldsList();
                }

                parentInstanceFields = (ArrayList<CField>) arguments
                        .getSerializable("parent_instance_fields");

                handleUrlStrategy.init(DependencyInjector.getInstance(Context.class),
                        getServer(), object);

                // Built from this fragment, so it must come after instance, object, fields and the
                // user wrapper are all set. The offline-attachment permission check below depends
                // on it.
                baseJSEnvironment = JSEnvironmentHelper.makeForCustomFormView(CustomFieldsFragment.this);

                canAttachOffline = permissionProvider.hasPermissionFor(PermissionAction.CREATE_ATTACHMENT_OFFLINE,
                        baseJSEnvironment, getServer(), getCO());

            } catch (StatusException | RuntimeException e) {
                // Runtime failures are rethrown as StatusException, carrying only the message, so
                // onInterrupted handles every load failure the same way.
                log.toError(e);
                throw new StatusException(e.getMessage());
            }
            // Reached only when loading succeeded. A failed load never registers listeners or bus
            // subscriptions.
            customActionsPresenter.onViewCreated(CustomFieldsFragment.this, allCustomActions, allPermissions);
            getMainView().setActionBarLongClickListener(new ActionBarLongClickListener());
            getMainView().setBurgerButtonClickListener(CustomFieldsFragment.this);
            eventBus.listenEvent(CustomFieldsFragment.this, CustomObjectResourceDownloaded.class);
            eventBus.listenEvent(CustomFieldsFragment.this, InstancesSyncronizedEvent.class);
            eventBus.listenEvent(CustomFieldsFragment.this, NetworkConnectionChangedEvent.class);
            eventBus.listenEvent(CustomFieldsFragment.this, SyncRelatedInstancesEvent.class);
            eventBus.listenEvent(CustomFieldsFragment.this, ActionBarMenuCreatedEvent.class);
        }

        /**
         * Sorts the list returned by the provider in place.
         */
        private List<CustomUIRule> getCustomUIRules() {
            List<CustomUIRule> uiRules =
                    uiRuleProvider.getResources(server, object.getId());
            Collections.sort(uiRules, COComparators.uiRulesByOrder());
            return uiRules;
        }

        /**
         * If the view can't be read or doesn't exist, a placeholder view with the requested id and
         * no alias is used, so openedView is never null afterwards.
         */
        private void initOpenedView() {
            int viewID = getArguments().getInt("view_id");
            try {
                openedView = viewProvider.getResource(getServer(), object.getId(), viewID);
            } catch (StatusException ex) {
                // fall back to a placeholder view below
            }
            if (openedView == null) {
                openedView = new CustomView();
                openedView.setId(viewID);
                openedView.alias = null;
            }
        }

        @Override
        public void onCompleted() {
            // Results are dropped if the fragment is no longer attached. Otherwise the pre-save
            // check runs as the next step.
            if (isAdded() && getActivity() != null) {
                showToastIfSyncedWithError();
                new CheckPreSaveBeforeLoadTask().execute();
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            if (isAdded() && getActivity() != null) {
                // Session errors get no toast, but the screen still closes.
                if (!NetworkHelper.isSessionError(e)) {
                    toastProvider.showError(e.getMessage());
                }
                // show message and go back
                navigationManager.navigateBack();
            }
        }

        @Override
        public void onInterrupt() {
            super.onInterrupt();
            log.toInfo("Initial progress dialog interrupted, close fragment");
            // Navigation back is posted with a 500 ms delay instead of running inside the
            // interrupt callback.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigationManager.navigateBack();
                }
            }, 500);
        }
    }

    /**
     * Only the clear button reports a change, passing null and an empty string. Positive and
     * negative clicks do nothing here.
     */
    private static class DateDialogButtonListener implements CustomViewDialogFragment.OnButtonListener {

        private final FieldValueChangedListener valueChangedListener;

        public DateDialogButtonListener(FieldValueChangedListener valueChangedListener) {
            this.valueChangedListener = valueChangedListener;
        }

        @Override
        public void onPositiveClick() {
        }

        @Override
        public void onNegativeClick() {
        }

        @Override
        public void onClearClick() {
            valueChangedListener.onValueChanged(null, "");
        }
    }

    /**
     * Checks, before a related view opens, that it can be shown. The order is: ids, related object
     * exists, object access script, access permission, view exists, view condition script. The
     * first failing check throws with a user-facing message.
     */
    private abstract class CheckRelatedViewAccessTask extends ProgressTaskDialog {
        protected int relatedCoId;
        protected int relatedViewId;

        protected CustomInstance parentInstance;
        protected List<CField> parentInstanceFields;

        public CheckRelatedViewAccessTask(int relatedCoId, int relatedViewId) {
            this(relatedCoId, relatedViewId, null, null);
        }

        public CheckRelatedViewAccessTask(int relatedCoId, int relatedViewId,
                                          CustomInstance instance, List<CField> instanceFields) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.relatedCoId = relatedCoId;
            this.relatedViewId = relatedViewId;
            this.parentInstance = instance;
            this.parentInstanceFields = instanceFields;
        }

        @Override
        protected void doInBackground() throws StatusException {

            // Both ids must be positive; zero or negative ids are rejected before any lookup.
            if (relatedCoId <= 0 || relatedViewId <= 0) {
                throw new StatusException("Reference data is wrong");
            }

            // Lets the provider build the related object first, so the lookup below can find it.
            coProvider.tryToBuildCO(relatedCoId, getServer());
            CustomObject relatedCO = getRelatedCO(relatedCoId, getServer());

            if (relatedCO == null) {
                throw new StatusException(l10n.getStringFor(R.string.co_not_found));
            }

            if (!hasAccessToCO(relatedCO)) {
                throw new StatusException(l10n.getStringFor(R.string.link_forbidden_by_privileges));
            }

            if (!permissionProvider.hasAccessPermission(getServer(), relatedCO)) {
                throw new StatusException(l10n.getStringFor(R.string.link_forbidden_by_privileges));
            }

            CustomView relatedView = getRelatedCustomViewSafe();

            // A missing view triggers one sync of that object's views and a single retry. If it is
            // still missing, hasAccess rejects it.
            if (relatedView == null) {
                viewProvider.syncResource(getServer(), relatedCoId);
                relatedView = getRelatedCustomViewSafe();
            }

            if (!hasAccess(relatedView)) {
                throw new StatusException(l10n.getStringFor(R.string.error_you_have_no_access_to_view));
            }
        }

        /**
         * Any exception is logged and turned into null, so the caller can fall back to syncing.
         */
        private CustomView getRelatedCustomViewSafe() {
            try {
                return viewProvider.getResource(getServer(), relatedCoId, relatedViewId);
            } catch (Exception e) {
                log.toError(e);
            }
            return null;
        }

        private boolean hasAccessToCO(CustomObject customObject) {
            JSEnvironment jsEnvironment = JSEnvironmentHelper.makeForCO(
                    customObject.getServer(), customObject);
            boolean hasAccess = JSEnvironmentHelper.compileScriptSafe(jsEnvironment, customObject.getAccessScript());
            // The environment is released once the access script has run.
            jsEnvironment.release();
            return hasAccess;
        }

        private boolean hasAccess(CustomView relatedView) {
            // A missing view and a view with the "__first" alias are always denied.
            if (relatedView == null || "__first".equals(relatedView.alias)) {
                return false;
            }

            JSEnvironmentBuilderForFormRelatedItem jsEnvironmentBuilder =
                    JSEnvironmentBuilderForFormRelatedItemProvider.getBuilder();
            JSEnvironment jsEnvironment = jsEnvironmentBuilder
                    .build(getServer(), relatedCoId, parentInstance, parentInstanceFields);

            // A view without a condition script, or with an empty one, is denied. Access needs the
            // script to evaluate true.
            return relatedView.conditionScript != null
                    && !relatedView.conditionScript.isEmpty()
                    && JSEnvironmentHelper.compileScriptSafe(jsEnvironment, relatedView.conditionScript);
        }

        /**
         * Failures only show a toast (none for session errors). Unlike the initial load, this does
         * not navigate back.
         */
        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            if (!NetworkHelper.isSessionError(e)) {
                toastProvider.showError(e.getMessage());
            }
        }
    }

}
