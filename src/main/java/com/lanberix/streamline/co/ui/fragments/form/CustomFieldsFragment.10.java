package com.lanberix.streamline.co.ui.fragments.form;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import androidx.collection.SparseArrayCompat;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.task.RunnableTask;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForForm;
import com.lanberix.streamline.co.delegates.CustomInstanceSaver;
import com.lanberix.streamline.co.delegates.RelatedInstancesSynchronizer;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenterImpl;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomRelatedItem;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ReferenceToListFormItem;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.UIEvent;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_core.form.FormSnapshot;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomFieldsFragment extends AboveFragment
        implements LanberixEventSubscriber, CustomFormView,
        BurgerButtonClickListener, ToolbarActionClickListener {

    protected String server;
    protected String groupId;

    protected CustomView openedView;

    protected List<CustomPermission> allPermissions = Collections.emptyList();

    protected Handler handler = new Handler();

    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);

    protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
    protected CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
    protected CustomPermissionProvider permissionProvider;
    protected PagesStateHolder pagesStateHolder;
    protected CustomFieldsPagesAdapter pagesAdapter;
    private int columnsCount;
    private List<Page> pages;
    protected PresaveManager preSaveManager;
    protected RelatedInstancesSynchronizer relatedInstancesSynchronizer;
    private List<FormListRelatedItem> visibleRelatedItems;
    protected List<CustomActionsOnViewPresenter> relatedItemActionPresenters;
    protected SparseArrayCompat<List<CustomView>> relatedCustomViews;
    /*
     * Built asynchronously while the form is being built,
     * so it may not be initialized yet.
     */
    protected JSEnvironment baseJSEnvironment;

    protected CustomInstance instance;
    protected CustomInstanceSaver instanceSaver;

    protected CustomForm customForm;

    /**
     * One form page; it counts as empty only when both its sections and related items are null or
     * empty.
     */
    static final class Page {
        String alias;
        String title;
        List<FormListSectionItem> sectionItems;
        List<FormListItem> relatedItems;

        public Page(String alias, String title, List<FormListSectionItem> sectionItems, List<FormListItem> relatedItems) {
            this.alias = alias;
            this.title = title;
            this.sectionItems = sectionItems;
            this.relatedItems = relatedItems;
        }

        public boolean isEmpty() {
            return CollectionUtils.isNullOrEmpty(sectionItems) && CollectionUtils.isNullOrEmpty(relatedItems);
        }
    }

    /**
     * Builds the visible reference-to-list, related and flexible items; any item lacking its CO or
     * view is left out.
     */
    private class InitRelatedItemsRunnableTask extends RunnableTask {

        private void addRTLItems(List<FormListRelatedItem> items) {
            for (ReferenceToListFormItem rtlItem : customForm.referenceToList) {
                if (!rtlItem.visible) {
                    continue;
                }
                final CField rtlField = CollectionUtils.find(currentInstanceFields,
                        object -> rtlItem.fieldID == object.getId());
                // An item is skipped when its field is missing from the current instance, hidden,
                // or the fragment has no activity.
                if (rtlField == null || rtlField.isHide() || CustomFieldsFragment.this.getActivity() == null)
                    continue;
                var relatedItem = new FormListRTLItem(
                        server, rtlItem.id,
                        makeRelatedItemTitle(rtlItem),
                        String.valueOf(rtlItem.count), rtlField);
                relatedItem.columnSpan = columnsCount;

                relatedItem.relatedCO = getRelatedCO(rtlItem.coID, server);

                if (relatedItem.relatedCO == null) {
                    CustomFieldsFragment.this.log.toError(String.format("CO not found for rtl item %s", relatedItem));
                    continue;
                }

                // A fieldID of zero or less means no parent field, so it becomes null; fieldID 7
                // stays 7, fieldID 0 becomes null.
                relatedItem.parentFieldId = rtlItem.fieldID > 0 ? rtlItem.fieldID : null;
                relatedItem.parentFormId = getFormId();

                //init related custom view, keeping already cached views
                List<CustomView> views = relatedCustomViews.get(rtlItem.coID,
                        viewProvider.getResources(server, rtlItem.coID));
                relatedCustomViews.put(rtlItem.coID, views);
                relatedItem.relatedView = CollectionUtils.find(views,
                        COPredicates.viewById(rtlItem.viewID));
                if (relatedItem.relatedView == null) {
                    CustomFieldsFragment.this.log.toError(String.format("View not found for rtl item %s", relatedItem));
                    continue;
                }

                relatedItem.formView = CustomFieldsFragment.this;
                relatedItem.toolbarActionClickListener = CustomFieldsFragment.this;

                // Stays LOADING until syncRelatedInstances in onCompleted updates it.
                relatedItem.syncStatus = CustomRelatedItem.SyncStatus.LOADING;

                CustomActionsOnViewPresenter actionsPresenter =
                        DependencyInjector.getInstance(CustomActionsOnViewPresenterImpl.class);
                // One presenter per item, kept in the list before onViewCreated so it is
                // registered even if menu building fails.
                relatedItemActionPresenters.add(actionsPresenter);
                actionsPresenter.onViewCreated(relatedItem);
                relatedItem.menuBuilder = actionsPresenter.createActionsMenu();

                items.add(relatedItem);
            }
        }

        private void addRelatedItems(List<FormListRelatedItem> items) {
            for (var relatedItemObject : customForm.relatedList) {
                // A related item whose id also exists in the flexible list is left to
                // addFlexibleItems, so it is not shown twice.
                if (!relatedItemObject.visible || customForm.getFlexibleItem(relatedItemObject.id) != null) {
                    continue;
                }
                var relatedItem = new FormListRelatedItem(
                        server, relatedItemObject.id,
                        makeRelatedItemTitle(relatedItemObject),
                        String.valueOf(relatedItemObject.count)
                );
                relatedItem.columnSpan = columnsCount;

                relatedItem.relatedCO = getRelatedCO(relatedItemObject.coID, server);

                if (relatedItem.relatedCO == null) {
                    CustomFieldsFragment.this.log.toError(String.format("CO not found for related item %s", relatedItem));
                    continue;
                }

                relatedItem.parentFieldId = relatedItemObject.fieldID;
                relatedItem.parentFormId = getFormId();

                //init related custom view, keeping already cached views
                List<CustomView> views = relatedCustomViews.get(relatedItemObject.coID,
                        viewProvider.getResources(server, relatedItemObject.coID));
                relatedCustomViews.put(relatedItemObject.coID, views);
                relatedItem.relatedView = CollectionUtils.find(views,
                        COPredicates.viewById(relatedItemObject.viewID));
                // Unlike the other lists, a missing view is skipped without logging.
                if (relatedItem.relatedView == null) {
                    continue;
                }

                relatedItem.formView = CustomFieldsFragment.this;

                relatedItem.syncStatus = relatedItemObject.syncStatus;
                // A detached activity ends the whole loop with break, so the remaining related
                // items are dropped; the reference-to-list and flexible loops skip only the
                // current item instead.
                if (CustomFieldsFragment.this.getActivity() == null) {
                    break;
                }

                var actionsPresenter =
                        DependencyInjector.getInstance(CustomActionsOnViewPresenterImpl.class);
                relatedItemActionPresenters.add(actionsPresenter);
                actionsPresenter.onViewCreated(relatedItem);
                relatedItem.menuBuilder = actionsPresenter.createActionsMenu();
                items.add(relatedItem);
            }
        }

        private void addFlexibleItems(List<FormListRelatedItem> itemsTo) {
            for (var flexibleItemObject : customForm.flexibleList) {
                if (!flexibleItemObject.getVisible() || flexibleItemObject.getId() == null) {
                    continue;
                }
                var flexibleItem = new FormListFlexibleItem(
                        server, flexibleItemObject.getId(),
                        makeFlexibleItemTitle(flexibleItemObject),
                        String.valueOf(flexibleItemObject.getCount())
                );
                flexibleItem.columnSpan = columnsCount;

                if (flexibleItemObject.getTargetModel() == null
                        || flexibleItemObject.getTargetModel().getId() == null)
                    continue;
                int targetCOId = flexibleItemObject.getTargetModel().getId();
                flexibleItem.relatedCO = getRelatedCO(targetCOId, server);

                if (flexibleItem.relatedCO == null) {
                    CustomFieldsFragment.this.log.toError(String.format("CO not found for flexible item %s", flexibleItem));
                    continue;
                }

                flexibleItem.parentFieldId = flexibleItemObject.getCurrentField() != null
                        ? flexibleItemObject.getCurrentField().getId()
                        : null;
                flexibleItem.parentFormId = getFormId();

                //init related custom view, keeping already cached views
                List<CustomView> views = relatedCustomViews.get(targetCOId,
                        viewProvider.getResources(server, targetCOId));
                // Views are cached for the target CO even when the item is then skipped for having
                // no view id.
                relatedCustomViews.put(targetCOId, views);
                if (flexibleItemObject.getViewId() == null)
                    continue;
                flexibleItem.relatedView = CollectionUtils.find(views,
                        COPredicates.viewById(flexibleItemObject.getViewId()));
                if (flexibleItem.relatedView == null) {
                    CustomFieldsFragment.this.log.toError(String.format("View not found for flexible item %s", flexibleItem));
                    continue;
                }

                flexibleItem.formView = CustomFieldsFragment.this;
                flexibleItem.syncStatus = CustomRelatedItem.SyncStatus.LOADING;

                // Without a context no actions menu can be built, so only this item is skipped.
                if (CustomFieldsFragment.this.getContext() == null) {
                    CustomFieldsFragment.this.log.toError(String.format("Context null. Toolbar items can't be created for flexible item %s",
                            flexibleItem));
                    continue;
                }

                CustomActionsOnViewPresenter actionsPresenter
                        = DependencyInjector.getInstance(CustomActionsOnViewPresenterImpl.class);
                relatedItemActionPresenters.add(actionsPresenter);
                actionsPresenter.onViewCreated(flexibleItem);
                flexibleItem.menuBuilder = actionsPresenter.createActionsMenu();

                itemsTo.add(flexibleItem);
            }
        }

        /**
         * The name wins when not empty; otherwise "view [CO name]", or just the view name when the
         * CO is not found.
         */
        String makeFlexibleItemTitle(CustomFlexibleItem item) {
            if (!TextUtils.isEmpty(item.getName())) {
                return item.getName();
            }
            int coId = item.getTargetModel().getId();
            var relatedCustomObject = getRelatedCO(coId, getServer());
            return (relatedCustomObject != null) ? String.format("%s [%s]", item.getViewName(),
                    relatedCustomObject.getName()) : item.getViewName();
        }

        /**
         * Missing parts become empty strings: CO "Orders", field "Customer", view "Open" gives
         * "Orders - Customer [Open]"; with no CO found it gives " - Customer [Open]".
         */
        String makeRelatedItemTitle(ReferenceToListFormItem item) {
            if (!TextUtils.isEmpty(item.name)) {
                return item.name;
            }
            var relatedCustomObject = getRelatedCO(item.coID, getServer());
            String coName = "";
            if (relatedCustomObject != null) {
                coName = relatedCustomObject.getName();
            }
            var rtlCoField = findFieldByID(item.fieldID);
            String coFieldName = "";
            if (rtlCoField != null) {
                coFieldName = rtlCoField.getName();
            }
            return String.format("%s - %s [%s]", coName, coFieldName, item.viewName);
        }

        /**
         * Same rule as for flexible items: the name, else "view [CO name]", else the view name.
         */
        String makeRelatedItemTitle(CustomRelatedItem item) {
            if (!TextUtils.isEmpty(item.name)) {
                return item.name;
            }
            CustomObject customObject = getRelatedCO(item.coID, getServer());
            return (customObject != null) ? String.format("%s [%s]", item.viewName, customObject.getName()) : item.viewName;
        }

        /**
         * The adapter can still be null if pages were not built yet; syncing related instances
         * runs either way.
         */
        @Override
        protected void onCompleted() {
            if (pagesAdapter != null) {
                pagesAdapter.updateRelatedItems(visibleRelatedItems);
            }
            relatedInstancesSynchronizer.syncRelatedInstances(CustomFieldsFragment.this);
        }
    }

    protected enum AdjustCustomFormAction {FORM_LOAD, FORM_CHANGE, NONE}

    /**
     * Builds or rebuilds the form in the background; the progress dialog is turned off in the
     * constructor, and shimmer items may be shown instead.
     */
    class BuildCustomFormTask extends ProgressTaskDialog {
        private AdjustCustomFormAction action;
        private boolean fromSnapshot;
        private boolean useDialogShowingAfterDebounce;
        private CField adjustedField;
        private Pair<Object, String> adjustedFieldOldValue;
        private boolean fieldAttachmentsChanged;
        private List<String> oldAttachments;
        private List<String> newAttachments;
        private List<CustomAction> fieldActions = Collections.emptyList();
        private List<CField> filteredFields = Collections.emptyList();
        FormBuildListener buildListener;
        private boolean canViewAttachments;
        private InstanceWrapperPrepareTask instanceWrapperPrepareTask;

        BuildCustomFormTask(AdjustCustomFormAction action, boolean fromSnapshot) {
            this.action = action;
            this.fromSnapshot = fromSnapshot;
            doNotUseDialog();
        }

        /**
         * Records the changed field and its old value so applyAdjustedField can react to the
         * change.
         */
        void adjustForFiled(CField field, Object oldValue, String oldStringValue) {
            adjustedField = field;
            adjustedFieldOldValue = Pair.create(oldValue, oldStringValue);
        }

        /**
         * Attachment variant: keeps old and new attachment lists and flags the change.
         */
        void adjustForFiled(CField adjustedField,
                            List<String> oldAttachments,
                            List<String> newAttachments) {
            this.adjustedField = adjustedField;
            this.oldAttachments = oldAttachments;
            this.newAttachments = newAttachments;
            fieldAttachmentsChanged = true;
        }

        void useDialogShowingAfterDebounce() {
            this.useDialogShowingAfterDebounce = true;
        }

        @Override
        protected void onStarted() {
            CustomFieldsFragment.this.log.toTrace(String.format("Start build form task %s with action %s", this, action));
            if (action == AdjustCustomFormAction.FORM_CHANGE) {
                // The 1000 ms delay keeps quick rebuilds from flashing placeholders; shimmer shows
                // only if the build is still running, the fragment is still attached and not being
                // removed, and useDialogShowingAfterDebounce was called.
                CustomFieldsFragment.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!BuildCustomFormTask.this.isFinished() && CustomFieldsFragment.this.isAdded()
                                && !CustomFieldsFragment.this.isRemoving()) {
                            CustomFieldsFragment.this.log.toInfo(String.format("Show form progress after 1 sec from build start %s", this));
                            if (useDialogShowingAfterDebounce) {
                                shimmeFieldItems();
                            }
                        }
                    }
                }, 1000);
            }
        }

        /**
         * Field items are swapped in place for shimmer items of the same columnSpan, so the layout
         * keeps its grid; other items, such as section headers, stay as they are. This rewrites
         * the lists inside pages, so pages must already hold a previous build.
         */
        private void shimmeFieldItems() {
            for (var page : pages) {
                for (int i = 0; i < page.sectionItems.size(); i++) {
                    FormListSectionItem section = page.sectionItems.get(i);
                    List<FormListItem> sectioinItems = section.getItems();
                    for (int j = 0; j < sectioinItems.size(); j++) {
                        var sectionItem = sectioinItems.get(j);
                        if (sectionItem instanceof FormListFieldItem) {
                            var shimmerItem = new FormListShimmerItem();
                            shimmerItem.columnSpan = sectionItem.columnSpan;
                            sectioinItems.set(j, shimmerItem);
                        }
                    }
                }
            }
            pagesAdapter.update(pages);
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Order matters: the saver is created before the JS builder because the builder takes
            // it, and the built environment is then handed back to the saver.
            instanceWrapperPrepareTask = new InstanceWrapperPrepareTask(CustomFieldsFragment.this,
                    instance, currentInstanceFields);
            //init working objects
            instanceSaver = new CustomInstanceSaver(getServer(), getCO(), instance,
                    openedView.getId(), groupId, currentInstanceFields);
            instanceSaver.setParentFieldId(getParentFieldId());
            instanceSaver.setFormId(getFormId());
            instanceSaver.setExecBy(getExecBy());
            //the environment is built even when fromSnapshot is true
            JSEnvironmentBuilderForForm builder =
                    DependencyInjector.getInstance(JSEnvironmentBuilderForForm.class);
            builder.setInstanceSaver(instanceSaver);
            baseJSEnvironment = builder.build(CustomFieldsFragment.this);
            instanceSaver.setEnvironment(baseJSEnvironment);
            instanceSaver.setPermissions(allPermissions);
            if (action == AdjustCustomFormAction.FORM_LOAD) {
                //apply dynamic parameters
                instanceWrapperPrepareTask.applyDynamicParameters();

                prepareForm();
                //apply values from the saved snapshot
                boolean userChosenRestoreFromSnapshot = fromSnapshot
                        || CustomFieldsFragment.this.getArguments().getBoolean("is_restored_from_snapshot", false);
                if (userChosenRestoreFromSnapshot
                        && preSaveManager.isFormSnapshotExist(CustomFieldsFragment.this)) {
                    FormSnapshot snapshot = preSaveManager.restoreSnapshot(CustomFieldsFragment.this);
                    snapshot.applyFor(currentInstanceFields);
                    snapshot.applyFor(instance);
                    if (snapshot.pagesStateHolder != null) {
                        pagesStateHolder = snapshot.pagesStateHolder;
                    }
                    // Setting the argument makes every later FORM_LOAD build of this fragment
                    // restore the snapshot again, even when the constructor flag is false.
                    CustomFieldsFragment.this.getArguments().putBoolean("is_restored_from_snapshot", true);
                } else { //if no snapshot was restored
                    // The default script runs only for a new instance not opened through an
                    // action, and only when no snapshot was restored.
                    if (isNewInstance() && !isCameByAction()) //if new instance
                        instanceWrapperPrepareTask.applyDefaultScript(baseJSEnvironment);
                    if (!isInstanceContainsAttachments()) { //if the instance has no attachments yet
                        fillInstanceAttachmentsFromDB();
                    }
                    if (isNewInstance()) { //if new instance
                        var parentItemType = CustomFieldsFragment.this.getArguments().getString("parent_form_list_item_type");
                        // The argument is compared with the lower-cased enum name, so it must be
                        // stored in lower case.
                        if (FormListItemType.FLEXIBLE_LIST.name().toLowerCase().equals(parentItemType)) {
                            setTargetFieldValuesFromCurrentField();
                        } else if (ConfigHelper.getCoEngine(configProvider) < 2.0) {
                            fillReferencesWithParentInstance();
                        }
                    }
                    // Dependent fields are locked only on the non-snapshot path; restored values
                    // keep the lock state the snapshot holds.
                    instanceWrapperPrepareTask.lockEmptyDependentFields();
                }

                applyRelatedChanges(CustomFieldsFragment.this.getArguments());
                // applyRelatedChanges can leave customForm null; the rest of the build is then
                // skipped, including makePages, so pages keeps its previous value.
                if (customForm == null)
                    return;

                //refresh form wrapper of the environment builder
                builder.refreshFormWrapper();
                //apply read only mode from arguments
                if (CustomFieldsFragment.this.getArguments().containsKey("read_only_mode")) {
                    customForm.readOnly = CustomFieldsFragment.this.getArguments().getBoolean("read_only_mode");
                }
                fillDependentFromList();
            }

            // Only the constructor flag skips the state scripts; a snapshot restored through the
            // "is_restored_from_snapshot" argument still has them run.
            if (!fromSnapshot) {
                //execute event script for each field
                instanceWrapperPrepareTask.applyStateScripts(baseJSEnvironment);
            }
            applyAdjustedField();
            applyAdjustedForm();

            // NONE runs neither ON_CHANGE nor ON_LOAD rules.
            if (action == AdjustCustomFormAction.FORM_CHANGE) {
                //execute ui rules if any (form change)
                executeUIRuleFor(baseJSEnvironment, UIEvent.ON_CHANGE);
            }
            if (action == AdjustCustomFormAction.FORM_LOAD) {
                //execute ui rules if any (form load)
                executeUIRuleFor(baseJSEnvironment, UIEvent.ON_LOAD);
            }
            //apply fill parameters at last
            refreshInstanceFillParameters(action);
            fillRTLitemsCountFromFields();
            // lastMod is stamped before saving so the snapshot carries the build time.
            if (needSaveSnapshot(action)) {
                instance.setLastMod(deviceManager.getCurrentRealDate());
                saveSnapshot();
            }
            canViewAttachments = permissionProvider
                    .canViewAttachment(baseJSEnvironment, allPermissions);
            // Visibility is updated before makePages so pages contain only visible related items.
            updateRelatedItemsVisibility();
            pages = makePages();
        }
    }
}
