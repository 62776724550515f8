package com.lanberix.streamline.co.ui.fragments.form;
import android.os.Bundle;
import android.text.TextUtils;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.task.RunnableTask;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForForm;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomRelatedItem;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.reference.ReferenceDialogFragment;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldsFragment extends AboveFragment implements
        LanberixEventSubscriber, CustomFormView, BurgerButtonClickListener, ToolbarActionClickListener {
    /**
     * Resolves which custom objects a global reference field may point to, then either opens the
     * single target directly or lets the user pick one from a list.
     */
    private final class OpenGlobalReferenceDialogTask extends ProgressTaskDialog {
        private final String fieldDisplayName;
        private final CFGlobalReference field;
        private final boolean readOnly;
        private final ArrayList<CFGlobalReferenceItem> references;

        public OpenGlobalReferenceDialogTask(String fieldDisplayName, CFGlobalReference field, boolean readOnly) {
            this.fieldDisplayName = fieldDisplayName;
            this.field = field;
            this.readOnly = readOnly;
            // When the field has configured targets their list is used as is; otherwise a fresh
            // list is filled in the background, so the field's own list is never appended to.
            if (field.getReferences() == null || field.getReferences().size() == 0) {
                references = new ArrayList<>();
            } else {
                references = field.getReferences();
            }
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Discovery runs only when the field had no configured targets.
            if (references.size() <= 0) {
                List<CustomObject> localCOList = coProvider.getLocalCOList(server);
                // With no local custom objects there is nothing to offer, so the task fails with
                // the config error instead of ending with an empty list.
                if (localCOList.isEmpty()) {
                    throw new StatusException("Wrong global reference field config");
                }
                JSEnvironment environment = JSEnvironmentHelper.makeTinyEnvironment(server);
                for (CustomObject customObject : localCOList) {
                    // The user's privilege for this custom object must be set before the hidden
                    // check and view scripts run, since they read the current user from the same
                    // environment.
                    setPrivilegeLevel(environment, customObject);
                    if (coProvider.isCOHidden(customObject, environment, server)) continue;
                    List<CustomView> views = viewProvider.getResources(getServer(), customObject.getId());
                    if (views.isEmpty()) continue;
                    // Take the first client view whose condition and visibility scripts pass
                    for (CustomView view : views) {
                        // Only client views with a non-empty condition script qualify, and the
                        // break adds at most one item per custom object.
                        if (view.type == CustomViewType.CLIENT
                                && view.conditionScript != null
                                && !view.conditionScript.isEmpty()
                                && JSEnvironmentHelper.compileScriptSafe(environment, view.conditionScript)
                                && JSEnvironmentHelper.compileScriptSafe(environment, view.visibilityRule)) {
                            references.add(new CFGlobalReferenceItem(customObject.getId(), view.getId()));
                            break;
                        }
                    }
                }
                environment.release();
            }
        }

        /**
         * Points the environment's current user at the privilege level for the given custom
         * object; does nothing if the user wrapper cannot be read.
         */
        private void setPrivilegeLevel(JSEnvironment environment, CustomObject customObject) {
            PrivilegeLevel privilegeForCO = privilegeProvider.getPrivilegeForCO(server, customObject.getId());
            JSUserWrapper userWrapper = getJSUserWrapper(environment);
            if (userWrapper != null) {
                userWrapper.setCurrentUserPrivilegeProvider(
                        new JSUserDirectionPrivilegeProvider(privilegeForCO));
            }
        }

        /**
         * Reads ctx.currentUser out of the script runtime. The AtomicReference is exposed under
         * the name the script writes to, so the two names must stay equal. Any failure is logged
         * and yields null.
         */
        private JSUserWrapper getJSUserWrapper(JSEnvironment environment) {
            try {
                AtomicReference<JSUserWrapper> result = new AtomicReference<>();
                environment.changeFieldOnRuntime("getJSUserWrapperResult", result);
                environment.compileScript("getJSUserWrapperResult.set(ctx.currentUser);");
                return result.get();
            } catch (Exception e) {
                CustomFieldsFragment.this.log.toError(e);
            }
            return null;
        }

        @Override
        public void onCompleted() {
            // No targets is shown as a config error rather than an empty picker.
            if (references == null || references.size() == 0) {
                CustomFieldsFragment.this.showError("Wrong global reference field config");
            } else if (references.size() == 1) {
                CFGlobalReferenceItem referenceItem = CollectionUtils.find(references, obj
                        -> obj.getCoID() == references.get(0).getCoID());
                // The chosen item takes the field's id before the access check.
                referenceItem.setId(field.getId());
                new CheckGlobalReferenceCOResourceTask(field, referenceItem).execute();
            } else {
                final ListDialogFragment dialog = new ListDialogFragment();
                dialog.showToolbar(true);
                dialog.setListener(new ListDialogFragment.ListItemClickListener() {
                    @Override
                    public void onListItemClick(int id) {
                        // The list rows are keyed by custom object id, so the clicked id matches
                        // getCoID.
                        CFGlobalReferenceItem referenceItem = CollectionUtils.find(references,
                                obj -> obj.getCoID() == id);
                        referenceItem.setId(field.getId());
                        new CheckGlobalReferenceCOResourceTask(field, referenceItem).execute();
                    }

                    @Override
                    public void onDeleteClick() {
                        // Delete clears the field by passing null as the new value.
                        Object curVal = field.getValueBySpecifyType();
                        new FieldValueChangedListener(field).onValueChanged(curVal, null);
                    }
                });
                // Targets whose custom object is not found locally get no row, so the picker can
                // show fewer rows than there are targets.
                for (CFGlobalReferenceItem reference : references) {
                    CustomObject co = coProvider.getCustomBy(reference.getCoID(), getServer());
                    if (co != null) {
                        dialog.addListItem(co.getId(), co.getName());
                    }
                }
                dialog.setTitle(fieldDisplayName);
                dialog.setSubTitle(CustomFieldsFragment.this.l10n.getStringFor(R.string.click_model_to_see_records));
                dialogProvider.show(dialog, "select_co_for_global_reference_field_tag");
            }
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            CustomFieldsFragment.this.log.toError(statusException);
            // Session errors are only logged, not shown as a toast.
            if (!NetworkHelper.isSessionError(statusException)) {
                CustomFieldsFragment.this.toastProvider.showError(statusException.getMessage());
            }
        }
    }

    /**
     * Applies a user edit to one field through the form's native callback, then updates dependent
     * fields, the modified set and the form layout.
     */
    class FieldValueChangedListener implements SimpleDialogFragment.OnValueChangedListener {
        CField field;
        Object fieldOldValue;
        String fieldOldValueString;
        FormBuildListener buildListener;

        FieldValueChangedListener(CField field) {
            this.field = field;
            // Snapshot taken when the listener is built; it is what the form rebuild compares
            // against, and it can differ from the oldValue passed to onValueChanged.
            fieldOldValue = field.getValueBySpecifyType();
            fieldOldValueString = field.getValueAsPartOfString();
        }

        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
            getFieldChangedTaskExecutor().execute(new OnValueChangedRunnable(oldValue, newValue));
        }

        /**
         * Clears every field listed as dependent, following their own dependents recursively, so
         * dependencies must not form a cycle.
         */
        void clearDependentFields(CField field) {
            for (int id : field.getDependentFields()) {
                clearDependentField(pagesAdapter.getAllFields(), id);
            }
        }

        /**
         * Only the first field with a matching id is cleared.
         */
        void clearDependentField(List<CField> allFields, int id) {
            for (CField dependentField : allFields) {
                if (dependentField.getId() == id) {
                    COFieldHelper.setNewValue(dependentField, "");
                    if (!dependentField.getDependentFields().isEmpty())
                        clearDependentFields(dependentField);
                    break;
                }
            }
        }

        private class OnValueChangedRunnable extends RunnableTask {
            private final Object oldValue;
            private final Object newValue;

            public OnValueChangedRunnable(Object oldValue, Object newValue) {
                this.oldValue = oldValue;
                this.newValue = newValue;
            }

            @Override
            protected void execute() throws Exception {
                CustomFieldsFragment.this.log.toTrace(String.format("On value changed for %s from %s to %s",
                        field.getAlias(), oldValue, newValue));
                // Field changes made by the callback are tracked only between these start and stop
                // calls.
                startListenFieldsManualChanges();
                // The clone keeps the pre-edit value so the callback sees both the old and the new
                // state, and so a rejected change can be restored.
                CField fieldWithCurrentValue = field.clone();
                COFieldHelper.setNewValue(field, newValue);
                JSEnvironmentBuilderForForm environmentBuilder = DependencyInjector.getInstance(JSEnvironmentBuilderForForm.class);
                boolean result = environmentBuilder.executeNativeCallback(field, fieldWithCurrentValue);
                stopListenFieldsManualChanges();
                if (!result) {
                    // The native callback rejected the change, restore the previous value
                    Object currentValue = fieldWithCurrentValue.getValueBySpecifyType();
                    COFieldHelper.setNewValue(field, currentValue);
                    throw new RuntimeException(
                            "Rollback value changing for " + field.getAlias() + " from " + oldValue + " to " + newValue);
                }
            }

            @Override
            protected void onCompleted() {
                field.clearInputData();
                if (!field.getDependentFields().isEmpty()) {
                    clearDependentFields(field);
                    // Dependents are cleared on every change, and locked only when the new value
                    // is null or an empty string.
                    lockDependentFields(pagesAdapter.getAllFields(), field, newValue == null || newValue.toString().length() == 0);
                }
                // A field edited back to its initial value leaves the modified set, so the set
                // only holds real differences.
                if (Objects.equals(field.getValue(), field.getInitialValue())) {
                    modifiedFields.remove(field.getId());
                } else {
                    modifiedFields.add(field.getId());
                }
                preSaveCondition.onFieldValueChangedByUser();
                // Rebuilds the form as a change, not a load, adjusted for this field against the
                // value captured when the listener was built.
                BuildCustomFormTask buildCustomFormTask = new BuildCustomFormTask(AdjustCustomFormAction.FORM_CHANGE, false);
                buildCustomFormTask.adjustForFiled(field, fieldOldValue, fieldOldValueString);
                buildCustomFormTask.buildListener = buildListener;
                buildCustomFormTask.useDialogShowingAfterDebounce();
                buildCustomFormTask.execute();
            }

            @Override
            protected void onInterrupted(Exception exception) {
                CustomFieldsFragment.this.log.toTrace(exception.getMessage());
            }
        }
    }

    protected CustomObject object;
    protected CustomInstance instance;
    protected CustomForm customForm;
    protected String server;
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
    protected COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
    protected CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
    protected CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
    protected PreSaveCondition preSaveCondition;
    protected HashSet<Integer> modifiedFields;
    private List<Page> pages;
    protected CustomFieldsPagesAdapter pagesAdapter;
    private List<FormListRelatedItem> visibleRelatedItems;

    /**
     * Builds the related, reference and flexible list items once and gives each page its own copy
     * of that list.
     */
    private class InitRelatedItemsRunnableTask extends RunnableTask {
        private final List<Page> pages;

        public InitRelatedItemsRunnableTask(List<Page> pages, Runnable onFinish) {
            super(onFinish);
            this.pages = pages;
        }

        @Override
        protected void execute() {
            visibleRelatedItems = createRelatedListItems();
            for (Page page : pages) {
                // A separate list per page, so changing one page's list does not change another's.
                // The items themselves are shared.
                page.relatedItems = new ArrayList<>(visibleRelatedItems);
            }
        }

        private List<FormListRelatedItem> createRelatedListItems() {
            final List<FormListRelatedItem> items = new ArrayList<>();
            // Reference and related lists need the fragment attached to an activity; flexible
            // items do not.
            if (!customForm.referenceToList.isEmpty() && getActivity() != null) {
                addRTLItems(items);
            }
            if (!customForm.relatedList.isEmpty() && getActivity() != null) {
                addRelatedItems(items);
            }
            if (!customForm.flexibleList.isEmpty()) {
                addFlexibleItems(items);
            }
            return items;
        }
    }

    protected enum AdjustCustomFormAction {
        FORM_LOAD,
        FORM_CHANGE,
        NONE
    }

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

        /**
         * A page is empty only when both its sections and its related items are null or empty.
         */
        public boolean isEmpty() {
            return CollectionUtils.isNullOrEmpty(sectionItems) &&
                    CollectionUtils.isNullOrEmpty(relatedItems);
        }
    }

    /**
     * Opens the instance list for a related list item after checking that the item exists and is
     * accessible.
     */
    private final class OpenRelatedItemTask extends CheckRelatedViewAccessTask {
        private final FormListRelatedItem item;
        private final long relatedId;
        private final int parentFieldId;

        OpenRelatedItemTask(FormListRelatedItem item) {
            super(item.relatedCO.getId(), item.relatedView.getId(), item.getParentInstance(), item.getParentInstanceFields());
            this.item = item;
            this.relatedId = item.id;
            // -1 stands for no parent field.
            this.parentFieldId = item.parentFieldId != null ? item.parentFieldId : -1;
        }

        @Override
        protected void doInBackground() throws StatusException {
            CustomRelatedItem relatedItem = customForm.findRelatedItem(item.id);
            if (relatedItem == null) {
                throw new StatusException("CustomRelatedItem form item not found");
            }
            // The no-access check runs before the inherited view access check.
            if (item.syncStatus == CustomRelatedItem.SyncStatus.NO_ACCESS) {
                throw new StatusException(
                        CustomFieldsFragment.this.l10n.getStringFor(R.string.error_you_have_no_access_to_view));
            }
            super.doInBackground();
        }

        @Override
        public void onCompleted() {
            // Capacity 9 matches the nine entries put below.
            Bundle args = new Bundle(9);
            args.putString("server", getServer());
            args.putInt("mode", 9);
            args.putInt("view_co_id", relatedCoId);
            args.putLong("related_id", relatedId);
            args.putInt("parent_field_id", parentFieldId);
            args.putInt("parent_form_id", customForm.getId());
            args.putSerializable("parent_instance", instance);
            // A copy, so later edits to this form's field list do not reach the opened page.
            args.putSerializable("parent_instance_fields", new ArrayList<>(currentInstanceFields));
            args.putInt("specified_view", relatedViewId);
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(CustomInstancesFragment.class);
            CustomFieldsFragment.this.navigationManager.navigateTo(navigationPage, false);
        }
    }

    /**
     * Opens the instance list for a flexible item after checking that the item exists and that its
     * view is accessible.
     */
    private final class OpenFlexibleItemTask extends CheckRelatedViewAccessTask {
        private final FormListFlexibleItem item;
        private CustomFlexibleItem flexibleItem;

        OpenFlexibleItemTask(FormListFlexibleItem item) {
            super(item.relatedCO.getId(), item.relatedView.getId(), item.getParentInstance(), item.getParentInstanceFields());
            this.item = item;
        }

        @Override
        protected void doInBackground() throws StatusException {
            flexibleItem = customForm.getFlexibleItem(item.id);
            if (flexibleItem == null) {
                throw new StatusException("CustomFlexibleItem form item not found");
            }
            super.doInBackground();
        }

        @Override
        public void onCompleted() {
            // Capacity 7 matches the seven entries put below.
            Bundle args = new Bundle(7);
            args.putString("server", getServer());
            args.putInt("mode", 11);
            args.putInt("view_co_id", relatedCoId);
            args.putSerializable("flexible_item", flexibleItem);
            args.putSerializable("parent_instance", instance);
            args.putSerializable("parent_instance_fields", new ArrayList<>(currentInstanceFields));
            args.putInt("specified_view", relatedViewId);
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(CustomInstancesFragment.class);
            CustomFieldsFragment.this.navigationManager.navigateTo(navigationPage, false);
        }
    }

    /**
     * After the view access check, opens the record picker for a reference field and applies the
     * selected record as the new value.
     */
    private final class CheckReferenceCOResourceTask extends CheckRelatedViewAccessTask {
        private final CFReference cfReference;

        public CheckReferenceCOResourceTask(CFReference cfReference) {
            super(cfReference.getCoID(), cfReference.getViewID());
            this.cfReference = cfReference;
        }

        @Override
        public void onCompleted() {
            ReferenceDialogFragment referenceDialog = new ReferenceDialogFragment(
                    getServer(),
                    cfReference,
                    object,
                    instance,
                    currentInstanceFields);
            referenceDialog.setRecordSelectListener(selectedValue -> {
                try {
                    // The stored value is a record id kept as text: empty means no current value,
                    // and text that does not parse is caught below and shown as a toast.
                    Integer curVal = TextUtils.isEmpty(cfReference.getValue()) ? null :
                            Integer.parseInt(cfReference.getValue());
                    new FieldValueChangedListener(cfReference).onValueChanged(curVal, selectedValue);
                } catch (Exception e) {
                    CustomFieldsFragment.this.log.toError(e);
                    CustomFieldsFragment.this.toastProvider.showError(e.getMessage());
                }
            });
            dialogProvider.show(referenceDialog, "dialog_edit_ref_" + cfReference.getAlias());
        }
    }

    /**
     * Adapts a yes/no list dialog to a field value change. Row id 0 maps to true, every other row
     * to false, and delete to null.
     */
    class BooleanChangeValueListenerBridge implements ListDialogFragment.ListItemClickListener {
        protected FieldValueChangedListener valueChangedListener;
        protected Object lastValue;

        BooleanChangeValueListenerBridge(CField field) {
            this.valueChangedListener = new FieldValueChangedListener(field);
            // The old value is captured when the bridge is built and reused for every click.
            this.lastValue = field.getValue();
        }

        @Override
        public void onListItemClick(int id) {
            valueChangedListener.onValueChanged(lastValue, id == 0);
        }

        @Override
        public void onDeleteClick() {
            this.valueChangedListener.onValueChanged(lastValue, null);
        }
    }
}
