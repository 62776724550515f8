package com.lanberix.streamline.co.ui.fragments.form;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFormProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.AliasIdPair;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomRelatedItem;
import com.lanberix.streamline.co_core.ReferenceToListFormItem;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper;
import com.lanberix.streamline.core.entity.ActivityResultHolder;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.ViewUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomFieldsFragment extends AboveFragment implements LanberixEventSubscriber,
        CustomFormView, BurgerButtonClickListener, ToolbarActionClickListener {

    protected JSEnvironment baseJSEnvironment;
    protected CustomForm customForm;
    protected CustomObject object;
    protected CustomInstance instance;
    protected ArrayList<CField> parentInstanceFields;
    /**
     * Starts empty so lookups made before the first build find nothing instead of failing.
     */
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
    private int columnsCount;
    private List<Page> pages;

    protected CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    protected CustomFormProvider formProvider;
    protected CustomFieldProvider fieldProvider;

    protected ActivityResultHolder activityResultHolder;
    protected String server;

    protected CustomFieldsPagesAdapter pagesAdapter;
    protected ViewPager viewPager;

    protected PageSelectedListener pageSelectedListener;

    protected TabLayout tabLayout;
    protected View pagesContainer, pagesShimmer;
    protected PagesStateHolder pagesStateHolder;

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
         * A page counts as empty only when both lists are null or empty.
         */
        public boolean isEmpty() {
            return CollectionUtils.isNullOrEmpty(sectionItems) && CollectionUtils.isNullOrEmpty(relatedItems);
        }
    }

    class BuildCustomFormTask extends ProgressTaskDialog {

        private AdjustCustomFormAction action;
        FormBuildListener buildListener;
        private boolean canViewAttachments;
        private CField adjustedField;
        private Pair<Object, String> adjustedFieldOldValue;
        private List<String> oldAttachments;
        private List<String> newAttachments;
        private boolean fieldAttachmentsChanged;

        /**
         * A null attachment list counts as no attachments, the same as an empty one.
         */
        private boolean isInstanceContainsAttachments() {
            return instance != null && instance.getAttachments() != null && !instance.getAttachments().isEmpty();
        }

        private void fillInstanceAttachmentsFromDB() {
            List<CustomAttachment> attachments =
                    instanceProvider.getAttachments(instance.getServer(), instance.getCoID(), instance.getCiID());
            instance.setAttachments((ArrayList<CustomAttachment>) attachments);
        }

        /**
         * Visibility is only recomputed for instances already saved to the database. Otherwise
         * items keep their current flags. An empty condition script means visible.
         */
        private void updateRelatedItemsVisibility() {
            if (!instanceProvider.isSavedToDB(server, instance.getCoID(), instance.getCiID())) {
                return;
            }

            if (!customForm.relatedList.isEmpty()) {
                for (CustomRelatedItem item : customForm.relatedList) {
                    String script = item.conditionScript;
                    item.visible = TextUtils.isEmpty(script) || baseJSEnvironment.compileScript(script);
                }
            }
            if (!customForm.referenceToList.isEmpty()) {
                for (ReferenceToListFormItem item : customForm.referenceToList) {
                    String script = item.conditionScript;
                    item.visible = TextUtils.isEmpty(script) || baseJSEnvironment.compileScript(script);
                }
            }
            if (!customForm.flexibleList.isEmpty()) {
                for (CustomFlexibleItem item : customForm.flexibleList) {
                    String script = item.getCondition();
                    item.setVisible(TextUtils.isEmpty(script) || baseJSEnvironment.compileScript(script));
                }
            }
        }

        /**
         * A positive form_id selects that form. A missing ID, zero or negative value falls back to
         * the first form the JS environment allows. The result may be null, which onCompleted
         * handles.
         */
        void prepareForm() throws StatusException {
            int formID = -1;
            if (getArguments() != null) {
                formID = getArguments().getInt("form_id", -1);
            }
            int coID = object.getId();
            if (formID > 0) {
                customForm = (CustomForm) formProvider.getResource(getServer(), coID, formID);
            } else {
                customForm = formProvider.getFirstAllowedForm(getServer(), baseJSEnvironment, coID);
            }
        }

        /**
         * Dependency IDs with no matching field in this form are skipped, so the full list can be
         * shorter than the ID list. Fields without dependencies keep whatever full list they had.
         */
        void fillDependentFromList() {
            for (CField field : currentInstanceFields) {
                if (!field.getDependentFrom().isEmpty()) {
                    List<CField> dependentFrom = new ArrayList<>(field.getDependentFrom().size());
                    for (int id : field.getDependentFrom()) {
                        CField fieldsByID = findFieldByID(id);
                        if (fieldsByID != null) {
                            dependentFrom.add(fieldsByID);
                        }
                    }
                    field.setDependentFromFullList(dependentFrom);
                }
            }
        }

        /**
         * Linear search that returns the first field with the ID, or null.
         */
        CField findFieldByID(int id) {
            for (CField field : currentInstanceFields) {
                if (field.getId() == id) {
                    return field;
                }
            }
            return null;
        }

        /**
         * Copies value, initial value and default value from the parent's source field into this
         * instance's target field. It does nothing when there is no parent, no flexible item
         * argument, or either field ID is missing.
         */
        void setTargetFieldValuesFromCurrentField() {
            CustomInstance parentInstance = instance.getParentInstance();
            if (parentInstance == null) {
                return;
            }
            CustomFlexibleItem flexibleItem = getFlexibleItemArg();
            if (flexibleItem == null) {
                return;
            }
            AliasIdPair targetFieldPair = flexibleItem.getTargetField();
            if (targetFieldPair == null || targetFieldPair.getId() == null) {
                return;
            }
            AliasIdPair currentFieldPair = flexibleItem.getCurrentField();
            if (currentFieldPair == null || currentFieldPair.getId() == null) {
                return;
            }
            CField targetField = CollectionUtils.find(currentInstanceFields, field -> targetFieldPair.getId() == field.getId());
            CField currentField = CollectionUtils.find(parentInstanceFields, field -> currentFieldPair.getId() == field.getId());
            targetField.setValue(currentField.getValue());
            targetField.setInitialValue(currentField.getInitialValue());
            targetField.setDefaultValue(currentField.getDefaultValue());
        }

        /**
         * Returns null when there are no arguments or the stored value is not a
         * CustomFlexibleItem.
         */
        private CustomFlexibleItem getFlexibleItemArg() {
            Bundle arguments = getArguments();
            if (arguments == null) {
                return null;
            }
            Serializable flexibleItemArg = arguments.getSerializable("flexible_item");
            if (!(flexibleItemArg instanceof CustomFlexibleItem)) {
                return null;
            }
            return (CustomFlexibleItem) flexibleItemArg;
        }

        /**
         * Reference fields that point at the parent's object type are preset to the parent
         * instance. A failed lookup is logged, leaves that field as it was, and does not stop the
         * remaining fields.
         */
        void fillReferencesWithParentInstance() {
            CustomInstance parentInstance = instance.getParentInstance();
            if (parentInstance == null) {
                return;
            }

            for (CField field : currentInstanceFields) {
                if (field.getType() == CFType.REFERENCE) {
                    CFReference reference = ((CFReference) field);
                    if (reference.getCoID() == parentInstance.getCoID()) {
                        try {
                            ReferenceValue value = fieldProvider.getReferenceDetails(
                                    getServer(), object, instance, reference, parentInstance.getID());
                            COFieldHelper.setNewValue(reference, value);
                        } catch (StatusException e) {
                            log.toError(e);
                        }
                    }
                }
            }
        }

        void applyAdjustedField() {
            if (adjustedField != null) {
                JSCustomFieldWrapper wrapper = new JSCustomFieldWrapper(getServer(), adjustedField);
                wrapper.setAttachmentChanged(fieldAttachmentsChanged);
                baseJSEnvironment.changeFieldOnRuntime("field", wrapper);
                // Only the attachments changed, so the field's value is unchanged and old and new
                // are both set to the current value string.
                if (fieldAttachmentsChanged) {
                    String valueAsPartOfString = adjustedField.getValueAsPartOfString();
                    defineJSOldValue(valueAsPartOfString);
                    defineJSNewValue(valueAsPartOfString);
                } else {
                    defineJSOldValue(adjustedFieldOldValue != null ? adjustedFieldOldValue.second : null);
                    defineJSNewValue(adjustedField.getValueAsPartOfString());
                }
            }
            // Runs even without an adjusted field, so scripts always get both attachment lists
            // when attachments changed.
            if (fieldAttachmentsChanged) {
                String script = COBakedJSScriptsFactory.prepareScriptForAttachmentsValue("oldAttachmentValue", oldAttachments);
                baseJSEnvironment.compileScript(script);
                script = COBakedJSScriptsFactory.prepareScriptForAttachmentsValue("newAttachmentValue", newAttachments);
                baseJSEnvironment.compileScript(script);
            }
        }

        /**
         * Instance-level counterpart of the attachment step in applyAdjustedField. It publishes
         * the instance's old and new attachment lists to the script environment.
         */
        void applyAdjustedForm() {
            if (instance.isAttachmentChanged()) {
                String script = COBakedJSScriptsFactory.prepareScriptForAttachmentsValue(
                        "oldAttachmentValue", instance.getOldAttachments());
                baseJSEnvironment.compileScript(script);
                script = COBakedJSScriptsFactory.prepareScriptForAttachmentsValue(
                        "newAttachmentValue", instance.getNewAttachments());
                baseJSEnvironment.compileScript(script);
            }
        }

        /**
         * The count is the length of the field's int array value. For example, {4, 9, 12} gives 3,
         * and a null value gives 0. Items with no matching field keep their previous count.
         */
        void fillRTLitemsCountFromFields() {
            for (ReferenceToListFormItem rtlItem : customForm.referenceToList) {
                for (CField field : currentInstanceFields) {
                    if (field.getId() == rtlItem.fieldID) {
                        Object valueBySpecifyType = field.getValueBySpecifyType();
                        if (valueBySpecifyType == null) {
                            rtlItem.count = 0;
                            break;
                        }
                        rtlItem.count = ((int[]) valueBySpecifyType).length;
                        break;
                    }
                }
            }
        }

        @Override
        public void onCompleted() {
            log.toTrace(String.format("On completed build form task %s", this));
            // The task finishes asynchronously, so the fragment may already be detached.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            // No form could be resolved, so the user is told and the screen closes instead of
            // showing an empty form.
            if (customForm == null) {
                toastProvider.showError(l10n.getStringFor(R.string.co_warning_no_form));
                closeFragment(false);
                return;
            }

            updateTitle();

            showPages(pages);

            ViewUtils.setVisible(tabLayout, needShowPagerTabStrip(pages));
            pagesAdapter.setReadOnly(customForm.readOnly);
            if (action == AdjustCustomFormAction.FORM_LOAD) {
                invalidateActionbarMenu();

                // Only positive sync times are shown.
                if (instance.getLastSyncTime() > 0) {
                    showLastSyncTime(instance.getLastSyncTime());
                }

                boolean needOpenAttachments = getArguments() != null && getArguments().getBoolean("key_attachments_opened");
                if (needOpenAttachments) {
                    openInstanceAttachments();
                }

                // An activity result that arrived before the form was built is handled once here
                // and then dropped.
                if (activityResultHolder != null) {
                    handleActivityResult(activityResultHolder.requestCode, activityResultHolder.resultCode, activityResultHolder.data);
                    activityResultHolder = null;
                }
            }
            // Attachment changes found at load trigger one FORM_CHANGE rebuild so scripts see the
            // attachment old and new values. That rebuild cannot chain again, because the flag is
            // then cleared.
            if (action == AdjustCustomFormAction.FORM_LOAD && instance.isAttachmentChanged()) {
                new BuildCustomFormTask(AdjustCustomFormAction.FORM_CHANGE, false).execute();
            } else {
                instance.setAttachmentChanged(false);
            }

            if (buildListener != null) {
                buildListener.onCompleted(true);
            }

            if (action == AdjustCustomFormAction.FORM_LOAD) {
                runOnLoadCompletedCallbackIfExists(baseJSEnvironment);
            }

            // Each one-shot argument is removed after use so a later completion, such as the
            // FORM_CHANGE rebuild, does not repeat it. A pending action takes precedence over a
            // target field click.
            if (getArguments().containsKey("run_action_on_load")) {
                CustomAction action = (CustomAction) getArguments().getSerializable("run_action_on_load");
                getArguments().remove("run_action_on_load");
                runFieldCustomAction(action);
            } else if (getArguments().containsKey("target_field")) {
                String field = getArguments().getString("target_field");
                getArguments().remove("target_field");
                forceFieldClick(field);
            }

            if (getArguments().containsKey("externally_modified_field_dynamic")) {
                CustomFillParameter modifiedField = (CustomFillParameter) getArguments().getSerializable("externally_modified_field_dynamic");
                getArguments().remove("externally_modified_field_dynamic");
                CField field = findFieldByID(modifiedField.getId());
                if (field != null) {
                    // The external value is replayed through the normal change listener, with the
                    // field's current value as the old one. It is skipped when the form has no
                    // field with that ID.
                    new FieldValueChangedListener(field).onValueChanged(field.getValue(), modifiedField.getValue());
                }
            }
        }

        private void forceFieldClick(String alias) {
            for (Page page : pages) {
                for (FormListSectionItem sectionItem : page.sectionItems) {
                    for (FormListItem listItem : sectionItem.getItems()) {
                        if (listItem.getType() == FormListItemType.FIELD && ((FormListFieldItem) listItem).field.getAlias().equals(alias)) {
                            onFieldItemClick((FormListFieldItem) listItem);
                            // This break leaves only the item loop. A field with the same alias in
                            // a later section or page is clicked as well.
                            break;
                        }
                    }
                }
            }
        }

        private void showPages(List<Page> pages) {
            // Empty pages are dropped before the adapter sees them. The shimmer, container and
            // offscreen limit below all read this same list.
            CollectionUtils.filter(pages, (Predicate<Page>) page -> !page.isEmpty());
            if (pagesAdapter == null) {
                pagesAdapter = new CustomFieldsPagesAdapter(pages, columnsCount);
            } else {
                pagesAdapter.update(pages);
            }
            pagesAdapter.setCanViewAttachments(canViewAttachments);

            ViewUtils.setVisible(pagesShimmer, pages.isEmpty());
            ViewUtils.setVisible(pagesContainer, !pages.isEmpty());

            // The adapter and starting page are set only on the first build. Later rebuilds keep
            // the page the user is on.
            if (viewPager.getAdapter() == null) {
                viewPager.setAdapter(pagesAdapter);
                viewPager.setCurrentItem(getFirstPagePosition());
            }

            pagesAdapter.notifyPagesDataSetChanged();

            if (pageSelectedListener != null) {
                pageSelectedListener.onPageSelected(viewPager.getCurrentItem());
            }

            // Keeps every page alive so field views are not rebuilt when swiping. With zero pages,
            // ViewPager falls back to its minimum limit of 1.
            viewPager.setOffscreenPageLimit(pages.size());
        }

        /**
         * On first load, a non-empty form_tab argument picks the starting tab. Otherwise the
         * position saved in pagesStateHolder is used.
         */
        private int getFirstPagePosition() {
            if (action == AdjustCustomFormAction.FORM_LOAD) {
                String tabAlias = getArguments().getString("form_tab");
                if (!TextUtils.isEmpty(tabAlias)) {
                    return pagesAdapter.getPagePosition(tabAlias);
                }
            }
            return pagesStateHolder.viewPagePosition;
        }

        /**
         * A name containing "{{" is a display format filled from field values. An empty name falls
         * back to the object's singular name.
         */
        private void updateTitle() {
            if (!TextUtils.isEmpty(customForm.name)) {
                if (!customForm.name.contains("{{")) {
                    setActionBarTitle(customForm.name);
                } else {
                    setActionBarTitle(parseTitle(customForm.name));
                }
            } else {
                setActionBarTitle(object.getSingular());
            }
        }

        /**
         * Values are collected in the order the aliases appear in the name. A field with no value
         * contributes "".
         */
        private String parseTitle(String name) {
            List<String> aliases = fieldProvider.findAliasesInDisplayFormat(name);
            ArrayList<String> values = new ArrayList<>(aliases.size());
            for (String alias : aliases) {
                values.add(COFieldHelper.getVisualValueByAlias(instance, object.getCopyCustomFieldBy(alias), ""));
            }
            String javaFormatString = Converter.displayFormatToJavaFormatString(name);
            values.trimToSize();
            return String.format(javaFormatString, values.toArray());
        }

        /**
         * Tabs are shown for two or more pages, or for a single page that has a title. One
         * untitled page hides them.
         */
        private boolean needShowPagerTabStrip(List<Page> pages) {
            return pages.size() > 1 || (pages.size() > 0 && !TextUtils.isEmpty(pages.get(0).title));
        }
    }

}
