package com.lanberix.streamline.co.ui.fragments.form;
import android.text.TextUtils;
import android.view.Gravity;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionType;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.ColumnField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_core.form.CustomFormColumn;
import com.lanberix.streamline.co_core.form.CustomFormTab;
import com.lanberix.streamline.co_core.form.EmbeddedView;
import com.lanberix.streamline.co_core.form.EmbeddedViewType;
import com.lanberix.streamline.co_core.form.FieldStyle;
import com.lanberix.streamline.co_core.form.FormAppearance;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class CustomFieldsFragment extends AboveFragment implements LanberixEventSubscriber,
        CustomFormView, BurgerButtonClickListener, ToolbarActionClickListener {

    // Server
    protected String server;

    // Instance
    protected CustomInstance instance;

    // Fields
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);

    // Form
    protected CustomForm customForm;

    protected COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);

    protected List<CustomAction> allCustomActions = Collections.emptyList();

    private List<Page> pages;

    protected JSEnvironment baseJSEnvironment;

    protected CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);

    private int columnsCount;

    protected List<CustomActionsOnViewPresenter> relatedItemActionPresenters;

    private List<FormListRelatedItem> visibleRelatedItems;

    /**
     * One tab of the built form: header and field items per section, plus the related-list items
     * shown under them.
     */
    static final class Page {
        public Page(String alias,
                    String title,
                    List<FormListSectionItem> sectionItems,
                    List<FormListItem> relatedItems) {
            this.alias = alias;
            this.title = title;
            this.sectionItems = sectionItems;
            this.relatedItems = relatedItems;
        }

        String alias;
        String title;
        List<FormListSectionItem> sectionItems;
        List<FormListItem> relatedItems;

        /**
         * Null lists count as empty, so a page with neither sections nor related items reports
         * empty.
         */
        public boolean isEmpty() {
            return CollectionUtils.isNullOrEmpty(sectionItems) && CollectionUtils.isNullOrEmpty(relatedItems);
        }
    }


    /**
     * Builds the form pages off the main thread on the progress-task executor, then reports
     * failures through onInterrupted.
     */
    class BuildCustomFormTask extends ProgressTaskDialog {

        @Override
        protected Executor getExecutor() {
            return getProgressTasksExecutor();
        }

        /**
         * Rebuilds every page from scratch. The presenters from the previous build are detached
         * and dropped first, so they do not stay attached to views that are about to be replaced.
         */
        private List<Page> makePages() {

            for (CustomActionsOnViewPresenter relatedItemActionPresenter : relatedItemActionPresenters) {
                relatedItemActionPresenter.onViewDetach();
            }

            relatedItemActionPresenters.clear();

            List<Page> result;

            // These two must be assigned before any item is built, because makeFormListItems and
            // makeSinglePageListItems read them through addCustomActionsIfPresented and the alias
            // lookup.
            filteredFields = getFilteredFields();
            fieldActions = getFieldRelatedActions();

            ArrayList<CustomFormTab> tabs = customForm.tabs;
            // A form with null or empty tabs still gets one page, under the alias "_single",
            // holding every filtered field in order.
            int tabsCount = (tabs != null && !tabs.isEmpty()) ? tabs.size() : 1;
            result = new ArrayList<>(tabsCount);

            if (tabs != null && !tabs.isEmpty()) {
                for (CustomFormTab tab : tabs) {
                    String tabTitle = (tab.title == null) ? "" : tab.title;
                    List<FormSection> sections = makeFormListItemsFromColumns(tab);
                    List<FormListItem> relatedItems = addPrevRelatedOrLoadingProgress();
                    Page page = createPage(tab.alias, tabTitle, sections, relatedItems);
                    result.add(page);
                }
            } else {
                List<FormListItem> listItems = makeSinglePageListItems();
                List<FormSection> sections = new ArrayList<FormSection>(1) {{
                    add(new FormSection(listItems));
                }};
                List<FormListItem> relatedItems = addPrevRelatedOrLoadingProgress();
                Page page = createPage("_single", "", sections, relatedItems);
                result.add(page);
            }

            // The related lists are computed only when the form declares some. Otherwise pages
            // keep whatever addPrevRelatedOrLoadingProgress put there.
            if (needCalculateRelatedItems()) {
                calculateRelatedItemsAndUpdate(result);
            }

            return result;
        }

        private Page createPage(String alias,
                                String title,
                                List<FormSection> sections,
                                List<FormListItem> relatedItems) {
            List<FormListSectionItem> sectionItems = createSectionItems(sections);
            return new Page(alias, title, sectionItems, relatedItems);
        }

        private List<FormListSectionItem> createSectionItems(List<FormSection> sections) {
            List<FormListSectionItem> sectionItems = CollectionUtils.map(sections, section -> {
                List<FormListItem> listItems;

                // Multi-column layout applies only when the grid has more than one column and the
                // section has subcolumns. Otherwise items are simply stacked.
                if (columnsCount == 1 || section.isSingleColumn()) {
                    listItems = createSingleColumnSectionItems(section);
                } else {
                    listItems = createSectionItemWithStubs(section);
                }
                HeaderAppearance appearance = parseAppearance(section.getAppearance());
                return new FormListSectionItem(section.getTitle(),
                        appearance,
                        section.getEmbeddedView(),
                        listItems);
            });
            // Items above are built column by column. This reorders them into the row-by-row order
            // that a grid fills.
            transformColumnsOrder(sectionItems);
            return sectionItems;
        }

        /**
         * When section has header fields, and one-column design format,
         * we should to place section main items at beginning and then put all headers with related columns
         */
        private List<FormListItem> createSingleColumnSectionItems(FormSection section) {
            List<FormListItem> listItems = new ArrayList<>(section.getAllItems().size());
            listItems.addAll(section.getItems());
            for (FormColumn column : section.getColumns()) {
                if (!TextUtils.isEmpty(column.getTitle())) {
                    FormListItem captionItem = createCaptionItem(column.getTitle(),
                            column.getEmbeddedView(),
                            column.getAppearance());
                    listItems.add(captionItem);
                }
                listItems.addAll(column.getItems());
            }

            CollectionUtils.forEach(section.getItems(),
                    listItem -> listItem.columnSpan = columnsCount);

            return listItems;
        }

        private List<FormListItem> createSectionItemWithStubs(FormSection section) {
            List<FormColumn> columns = addStubColumns(section);
            List<FormListItem> listItems = addStubItems(columns);
            return listItems;
        }

        private List<FormColumn> addStubColumns(FormSection section) {
            List<FormColumn> columns = new ArrayList<>();
            // add main items into single column
            if (!section.getItems().isEmpty()) {
                columns.add(new FormColumn(section.getItems()));
            }
            columns.addAll(section.getColumns());
            // This pads the column count up to the next multiple of columnsCount. For example, 5
            // columns with columnsCount 3 gets 1 stub. When the count is already a multiple, a
            // full row of empty columns is appended; it adds no items, because its max count is
            // zero.
            int stubColumnsCount = columnsCount - columns.size() % columnsCount;
            for (int i = 0; i < stubColumnsCount; i++) {
                columns.add(new FormColumn());
            }
            return columns;
        }

        /**
         * Columns are taken in groups of columnsCount. Inside a group each column is padded with
         * stub items up to the tallest one, so all columns in the group have equal height. For
         * example, counts 4 and 2 give the second column 2 stubs.
         */
        private List<FormListItem> addStubItems(List<FormColumn> columns) {
            List<FormListItem> listItems = new ArrayList<>();
            for (int i = 0; i < columns.size(); i += columnsCount) {
                // The sublist is never empty, since i < size, so findMaxCount can read index 0.
                List<FormColumn> columnsRow = columns.subList(i, Math.min(columnsCount + i, columns.size()));
                int maxColumn = findMaxCount(columnsRow);
                for (FormColumn column : columnsRow) {
                    if (!TextUtils.isEmpty(column.getTitle())) {
                        FormListItem captionItem = createCaptionItem(column.getTitle(),
                                column.getEmbeddedView(),
                                column.getAppearance());
                        listItems.add(captionItem);
                    }
                    listItems.addAll(column.getItems());
                    List<FormListItem> stubs = createColumnStubs(maxColumn - getColumnListItemCount(column));
                    listItems.addAll(stubs);
                }
            }
            return listItems;
        }

        private FormListItem createCaptionItem(String title,
                                               EmbeddedView embeddedView,
                                               FormAppearance formAppearance) {
            FormListCaptionItem item = new FormListCaptionItem();
            item.title = title;
            item.embeddedView = embeddedView;
            item.appearance = parseAppearance(formAppearance);
            return item;
        }

        /**
         * Returns null when no specific field style is set. Each colour or alignment is applied
         * only when its string is non-empty.
         */
        private HeaderAppearance parseAppearance(FormAppearance formAppearance) {
            if (formAppearance != null &&
                    formAppearance.specifiedFieldStyle != null) {
                HeaderAppearance appearance = new HeaderAppearance();
                FieldStyle fieldStyle = formAppearance.specifiedFieldStyle;
                if (!TextUtils.isEmpty(fieldStyle.bgColor)) {
                    appearance.setBgColor(ColorUtils.parseColor(fieldStyle.bgColor));
                }
                if (!TextUtils.isEmpty(fieldStyle.color)) {
                    appearance.setTextColor(ColorUtils.parseColor(fieldStyle.color));
                }
                if (!TextUtils.isEmpty(fieldStyle.align)) {
                    appearance.setTextGravity(getGravity(fieldStyle.align));
                }
                return appearance;
            }

            return null;
        }

        /**
         * Matching is case-sensitive. Any other value yields null gravity. Callers must not pass
         * null, because a switch on a null String throws.
         */
        private Integer getGravity(String alignment) {
            switch (alignment) {
                case "center":
                    return Gravity.CENTER_HORIZONTAL;
                case "left":
                    return Gravity.START;
                case "right":
                    return Gravity.END;
                default:
                    return null;
            }
        }

        /**
         * Expects a non-empty list. A column's count includes one for its title caption.
         */
        private int findMaxCount(List<FormColumn> columns) {
            int max = getColumnListItemCount(columns.get(0));
            for (int i = 1; i < columns.size(); i++) {
                int count = getColumnListItemCount(columns.get(i));
                if (count > max) {
                    max = count;
                }
            }
            return max;
        }

        private int getColumnListItemCount(FormColumn column) {
            return column.getItemsCount() + (TextUtils.isEmpty(column.getTitle()) ? 0 : 1);
        }

        private List<FormListItem> createColumnStubs(int count) {
            List<FormListItem> stubs = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                FormListItem stub = new FormListStubItem();
                stubs.add(stub);
            }
            return stubs;
        }

        /**
         * Requires columnsCount >= 1, since getReorderedIndex divides by it.
         */
        private void transformColumnsOrder(List<FormListSectionItem> sectionItems) {
            for (FormListSectionItem sectionItem : sectionItems) {
                List<FormListItem> listItems = sectionItem.getItems();
                List<FormListItem> orderedByColumns = new ArrayList<>(listItems.size());

                for (int i = 0; i < listItems.size(); i++) {
                    int reorderedIndex = getReorderedIndex(i, listItems.size(), columnsCount);
                    FormListItem reorderedItem = listItems.get(reorderedIndex);
                    orderedByColumns.add(reorderedItem);
                }

                sectionItem.getItems().clear();
                sectionItem.getItems().addAll(orderedByColumns);
            }
        }

        /**
         * Converts horizontal traversal index to vertical traversal index.
         * <p>
         * Suppose that originIndx#0 stands for Row#1, Column#1 position
         */
        private int getReorderedIndex(
                int originIndex,
                int itemsCount,
                int columnsCount) {
            // rowsCount is the ceiling of itemsCount / columnsCount. When the last row is partial,
            // the columns past lastRowCount are one item shorter, hence the subtraction. For
            // example, with 7 items and 3 columns, the columns hold 3, 2 and 2 items, and
            // positions 0..6 read sources 0, 3, 5, 1, 4, 6, 2.
            int lastRowCount = itemsCount % columnsCount;
            int rowsCount = (itemsCount / columnsCount) + (int) Math.signum(lastRowCount);
            int column = originIndex % columnsCount;
            int row = originIndex / columnsCount;
            return column * rowsCount + row - (lastRowCount > 0 ? Math.max(0, column - lastRowCount) : 0);
        }

        /**
         * Related items that were already shown are reused on every page instead of a progress
         * item. A full-width progress item is added only when nothing was shown yet and related
         * lists exist.
         */
        private List<FormListItem> addPrevRelatedOrLoadingProgress() {
            boolean hasPrevRelatedItems = !visibleRelatedItems.isEmpty();
            List<FormListItem> items = new ArrayList<>();
            if (hasPrevRelatedItems) {
                items.addAll(visibleRelatedItems);
            } else if (needCalculateRelatedItems()) {
                FormListItem item = new FormListProgressItem();
                item.columnSpan = columnsCount;
                items.add(item);
            }

            return items;
        }

        /**
         * The three lists must be non-null; only emptiness is checked.
         */
        private boolean needCalculateRelatedItems() {
            return !customForm.referenceToList.isEmpty()
                    || !customForm.relatedList.isEmpty()
                    || !customForm.flexibleList.isEmpty();
        }

        private List<FormSection> makeFormListItemsFromColumns(CustomFormTab tab) {
            List<FormSection> formSectionItems = new ArrayList<>(tab.columns.size());
            for (CustomFormColumn section : tab.columns) {
                final FormSection sectionItem = makeSection(section);
                if (sectionItem != null) {
                    formSectionItems.add(sectionItem);
                }
            }

            return formSectionItems;
        }

        /**
         * A column may have an embedded view and a set of fields.
         * A fieldsColumn can be empty (e.g. contain only an embedded view) or filled
         * (contain only an set of fields)
         *
         * @param section CustomFormColumn
         * @return section instance, or null when it has nothing to show
         */
        private FormSection makeSection(CustomFormColumn section) {
            String sectionTitle = TextUtils.isEmpty(section.title) ? null : section.title;
            EmbeddedView embeddedView = isSupportedEmbeddedView(section.embeddedView) ? section.embeddedView : null;
            // A section that shows only an embedded view still gets a default title, so the view
            // has a caption.
            if (embeddedView != null && sectionTitle == null) {
                sectionTitle = CustomFieldsFragment.this.getString(R.string.co_default_section_title);
            }

            List<FormListItem> items = makeFormListItems(sectionTitle, section);
            List<FormColumn> columns = makeFormListColumns(section.subcolumns);

            // Sections with no supported view, no fields and no subcolumns are dropped by the
            // caller.
            if (embeddedView == null && items.isEmpty() && columns.isEmpty()) {
                return null;
            }

            return new FormSection(sectionTitle, section.formAppearance, embeddedView, items, columns);
        }

        private List<FormColumn> makeFormListColumns(List<CustomFormColumn> sectionColumns) {
            List<FormColumn> columns = new ArrayList<>();

            for (CustomFormColumn column : sectionColumns) {
                String title = TextUtils.isEmpty(column.title) ? null : column.title;
                List<FormListItem> items = makeFormListItems(title, column);

                EmbeddedView embeddedView = isSupportedEmbeddedView(column.embeddedView) ? column.embeddedView : null;
                // Subcolumns with neither a visible field nor a supported view are skipped
                // entirely.
                if (items.isEmpty() && embeddedView == null) {
                    continue;
                }

                if (embeddedView != null && title == null) {
                    title = CustomFieldsFragment.this.getString(R.string.co_default_section_title);
                }
                columns.add(new FormColumn(title, column.formAppearance, embeddedView, items));
            }

            return columns;
        }

        private FormListItem createCaptionItem(String title) {
            FormListCaptionItem item = new FormListCaptionItem();
            item.title = title;
            return item;
        }

        private List<FormListItem> makeFormListItems(String sectionTitle, CustomFormColumn column) {
            List<FormListItem> columnFieldItems = new ArrayList<>(column.fields.size());

            for (ColumnField columnField : column.fields) {
                // A caption entry becomes a header carrying the section title only when the column
                // is visible.
                if (columnField.isCaption() && column.visible) {
                    FormListItem captionItem = createCaptionItem(sectionTitle);
                    columnFieldItems.add(captionItem);
                    continue;
                }

                // Lookup is by alias among filteredFields, so hidden fields and fields unknown to
                // the instance are skipped. The first match wins.
                CField field = CollectionUtils.find(filteredFields,
                        customField -> customField.getAlias().equals(columnField.alias));

                if (field == null) {
                    continue;
                }

                FormListFieldItem fieldItem = new FormListFieldItem(field);
                addCustomActionsIfPresented(fieldItem);
                // set custom info
                fieldItem.setFieldDisplay(columnField.display);
                fieldItem.setPlaceholder(columnField.placeholder);
                fieldItem.rows = columnField.rows;
                fieldItem.isRelatedCOHidden = isRelatedCOHidden(field);
                fieldItem.hideTitle = !column.showLabels;
                fieldItem.spacesCount = columnField.spacesCount;
                fieldItem.commentsCount = instance.getCommentsCount(field.getId());
                fieldItem.photoAttachmentsCount = instance.getPhotoAttachmentsCount(field.getId());
                fieldItem.videoAttachmentsCount = instance.getVideoAttachmentsCount(field.getId());

                columnFieldItems.add(fieldItem);
            }

            return columnFieldItems;
        }

        private boolean isSupportedEmbeddedView(EmbeddedView embeddedView) {
            return embeddedView != null && (isPageEmbeddedView(embeddedView) || isMapEmbeddedView(embeddedView));
        }

        private boolean isPageEmbeddedView(EmbeddedView embeddedView) {

            if (embeddedView.getType() != EmbeddedViewType.PAGE) {
                return false;
            }

            return !TextUtils.isEmpty(embeddedView.getLink());
        }

        private boolean isMapEmbeddedView(EmbeddedView embeddedView) {
            final EmbeddedViewType embeddedViewType = embeddedView.getType();

            if (embeddedViewType != EmbeddedViewType.CURRENT_MODEL
                    && embeddedViewType != EmbeddedViewType.REFERENCED_MODEL
                    && embeddedViewType != EmbeddedViewType.ANY_MODEL) {
                return false;
            }

            // The view lookup may fail. Any exception is logged and the view is treated as
            // unsupported, so a bad reference does not abort the form build.
            int coId = embeddedView.getModelIdOrDefault();
            int viewId = embeddedView.getViewIdOrDefault();

            try {
                CustomView view = viewProvider.getResource(server, coId, viewId);
                return view != null && view.type == CustomViewType.MAP_CO2;
            } catch (Exception e) {
                CustomFieldsFragment.this.log.toError(String.format("isMapEmbeddedView error: %s", e.getMessage()));
                return false;
            }
        }

        private List<CustomAction> fieldActions = Collections.emptyList();

        private void addCustomActionsIfPresented(FormListFieldItem section) {
            for (CustomAction fieldAction : fieldActions) {
                if (isFieldAction(fieldAction, section.field)) {
                    section.addCustomAction(fieldAction);
                }
            }
        }

        /**
         * A non-empty fieldRelated alias decides alone. Only when it is empty does the id-based
         * matching apply.
         */
        private boolean isFieldAction(CustomAction customAction, CField field) {
            return TextUtils.isEmpty(customAction.getFieldRelated()) ?
                    isCO1FieldAction(customAction, field) :
                    customAction.getFieldRelated().equals(field.getAlias());
        }

        private boolean isCO1FieldAction(CustomAction customAction, CField field) {
            if (customAction == null) {
                return false;
            }

            // The link counts from either side: the field lists the action id, or the action lists
            // the field id.
            if (field.getActionIds() != null && field.getActionIds().contains(customAction.getId())) {
                return true;
            }

            return customAction.fieldIds != null && customAction.fieldIds.contains(field.getId());
        }

        private List<CustomAction> getFieldRelatedActions() {
            // The actions are copied first, because the filters below change the list in place and
            // must not touch allCustomActions.
            List<CustomAction> result = new ArrayList<>(allCustomActions);
            CollectionUtils.filter(result, COPredicates.byActionType(CustomActionType.FIELD_RELATED));
            CollectionUtils.filter(result, COPredicates.actionsByCondition(baseJSEnvironment));
            return result;
        }

        private List<CField> filteredFields = Collections.emptyList();

        private List<FormListItem> makeSinglePageListItems() {
            List<FormListItem> formListItems = new ArrayList<>(filteredFields.size());

            for (CField field : filteredFields) {
                FormListFieldItem fieldItem = new FormListFieldItem(field);

                addCustomActionsIfPresented(fieldItem);

                int fieldId = fieldItem.field.getId();
                fieldItem.isRelatedCOHidden = isRelatedCOHidden(field);
                fieldItem.commentsCount = instance.getCommentsCount(fieldId);
                fieldItem.photoAttachmentsCount = instance.getPhotoAttachmentsCount(fieldId);
                fieldItem.videoAttachmentsCount = instance.getVideoAttachmentsCount(fieldId);
                // On the single page each field spans all columns.
                fieldItem.spacesCount = columnsCount;

                formListItems.add(fieldItem);
            }

            return formListItems;
        }

        private boolean isRelatedCOHidden(CField field) {
            if (field.getType() != CFType.REFERENCE_TO_LIST) {
                return false;
            }
            return isRTLCOHidden((CFReferenceToList) field);
        }

        private boolean isRTLCOHidden(CFReferenceToList cfRTL) {
            CustomObject customObject = coProvider.getCustomBy(cfRTL.getCoID(), server);
            // A referenced object that cannot be found counts as hidden. If its script environment
            // cannot be created, it counts as visible.
            if (customObject == null) {
                return true;
            }

            JSEnvironment jsEnvironment = createEnvironment(customObject, server);
            if (jsEnvironment == null) {
                return false;
            }

            boolean isHidden = coProvider.isCOHidden(customObject, jsEnvironment, server);

            // The environment is released right after the check, since it is created per field.
            jsEnvironment.release();

            return isHidden;
        }

        private JSEnvironment createEnvironment(CustomObject customObject, String server) {
            try {
                return JSEnvironmentHelper.makeForCO(server, customObject);
            } catch (Exception e) {
                CustomFieldsFragment.this.log.toError(e);
                return null;
            }
        }

        List<CField> getFilteredFields() {
            // A copy is passed, so makeFilledForm and the in-place hidden-field filter leave
            // currentInstanceFields unchanged.
            List<CField> fields = customForm.makeFilledForm(new ArrayList<>(currentInstanceFields));
            CollectionUtils.filter(fields, COPredicates.notHiddenFields());
            return fields;
        }

        @Override
        public void onInterrupted(final StatusException exception) {
            CustomFieldsFragment.this.log.toError(exception);
            (CustomFieldsFragment.this.toastProvider != null ? CustomFieldsFragment.this.toastProvider : DependencyInjector.getInstance(ToastProviderImpl.class))
                    .showError("Some problem appeared while custom form was adjusting");

            closeFragment(false);
        }

        private void runOnLoadCompletedCallbackIfExists(JSEnvironment environment) {
            // The typeof guard lets forms without formLoadCompleted run this without a script
            // error.
            final String script = "if(typeof formLoadCompleted === 'function') formLoadCompleted();";
            environment.compileScript(script);
        }
    }

}
