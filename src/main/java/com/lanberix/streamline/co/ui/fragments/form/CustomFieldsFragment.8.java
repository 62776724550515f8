package com.lanberix.streamline.co.ui.fragments.form;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.gallery.Gallery;
import com.lanberix.gallery.Mode;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.presenters.CustomActionsOnFormPresenter;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.utils.COAttachmentHelper;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_core.form.EmbeddedView;
import com.lanberix.streamline.core.entity.ListViewPosition;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.global_reference.GlobalReferenceDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the fields of a custom object instance as tabbed pages in a ViewPager, one page per form
 * tab, and passes field events to the actions interceptor.
 */
public class CustomFieldsFragment extends AboveFragment implements
        LanberixEventSubscriber, CustomFormView, BurgerButtonClickListener, ToolbarActionClickListener {

    /**
     * Starts empty rather than null.
     */
    @NonNull
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);

    protected CustomObject object;
    protected CustomInstance instance;
    protected CustomForm customForm;
    protected TabLayout tabLayout;
    protected ViewPager viewPager;

    private List<Page> pages;

    protected int lastFieldForShowAttachments;

    private int columnsCount;

    protected CustomActionsOnFormPresenter customActionsPresenter;

    protected JSEnvironment baseJSEnvironment;
    protected CustomPermissionProvider permissionProvider;

    protected FormActionsInterceptor actionsInterceptor = new FormActionsInterceptor(this);

    protected PagesStateHolder pagesStateHolder;

    private RecyclerView.OnScrollListener fabScrollListener;

    /**
     * Builds one CustomFieldsPageFragment per page and keeps tab titles, mandatory-field progress
     * and star marks in step with the page data.
     */
    final class CustomFieldsPagesAdapter extends FragmentStatePagerAdapter {
        private List<CField> allFields;

        List<Page> pages;
        private List<CustomFieldsPageFragment> pageFragments;

        private boolean highlightEmptyMandatoryFields;
        private boolean listItemsExpanded;
        private final int columnsCount;
        private boolean canViewAttachments;

        public CustomFieldsPagesAdapter(List<Page> pages, int columnsCount) {
            super(getChildFragmentManager());
            this.pages = pages;
            this.columnsCount = columnsCount;
            pageFragments = new ArrayList<>(pages.size());
            retrieveAllFields(pages);
        }

        public void setCanViewAttachments(boolean canViewAttachments) {
            this.canViewAttachments = canViewAttachments;
        }

        /**
         * Collects FIELD and REFERENCE_TO_LIST fields in page, section and item order; other item
         * types are left out.
         */
        private void retrieveAllFields(List<Page> pages) {
            allFields = new ArrayList<>(20);
            for (Page p : pages) {
                for (FormListSectionItem sectionItem : p.sectionItems) {
                    List<FormListItem> sectionsItems = sectionItem.getItems();
                    for (FormListItem fi : sectionsItems) {
                        FormListItemType type = fi.getType();
                        if (type == FormListItemType.FIELD) {
                            FormListFieldItem fieldItem = ((FormListFieldItem) fi);
                            allFields.add(fieldItem.field);
                        } else if (type == FormListItemType.REFERENCE_TO_LIST) {
                            FormListRTLItem rtlItem = ((FormListRTLItem) fi);
                            allFields.add(rtlItem.field);
                        }
                    }
                }
            }
        }

        @Override
        public Fragment getItem(int aPosition) {

            Page page = pages.get(aPosition);

            CustomFieldsPageFragment pageFragment =
                    new CustomFieldsPageFragment(page.sectionItems, page.relatedItems,
                            columnsCount, listItemsExpanded);

            pageFragment.setHighlightEmptyMandatoryFields(highlightEmptyMandatoryFields);

            FieldsPageEventsListener eventsListener = new FieldEventsListener(aPosition);
            pageFragment.setEventsListener(eventsListener);
            pageFragment.setInstance(instance);

            pageFragment.setAttachmentsForbidden(!canViewAttachments);
            pageFragment.setFabScrollListener(fabScrollListener);

            // Every created page is remembered so later setters can reach it; update() clears the
            // list before pages are recreated.
            pageFragments.add(pageFragment);
            return pageFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the ViewPager drop and recreate every page on
            // notifyDataSetChanged, so update() always rebuilds pages from the new list instead of
            // reusing old fragments.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        private boolean haveTabOnLeft(int position) {
            return position > 0;
        }

        private boolean haveTabOnRight(int position) {
            return position < pages.size() - 1;
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restored pages are built fresh from the current pages
            // list; per-page scroll positions are kept in pagesStateHolder instead.
            return null;
        }

        public List<CField> getAllFields() {
            return allFields;
        }

        /**
         * The flag is stored as well, so pages created later start with the same expanded state.
         */
        public void setListItemsExpanded(boolean listItemsExpanded) {
            this.listItemsExpanded = listItemsExpanded;
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                pageFragment.setListItemTitleExpanded(listItemsExpanded);
            }
        }

        public boolean areListItemsExpanded() {
            return this.listItemsExpanded;
        }

        public void setReadOnly(boolean readOnly) {
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                pageFragment.setReadOnlyMode(readOnly);
            }
        }

        /**
         * Pages whose fields adapter is not built yet are skipped, as are all pages while this
         * fragment is detached.
         */
        public void updateRelatedItems(List<FormListRelatedItem> relatedItems) {
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                if (pageFragment.fieldsAdapter != null && isAdded()) {
                    pageFragment.fieldsAdapter.updateRelatedItems(relatedItems);
                }
            }
        }

        public void notifyRelatedItemChanged(FormListRelatedItem relatedItem) {
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                if (pageFragment.fieldsAdapter != null && isAdded()) {
                    pageFragment.fieldsAdapter.updateRelatedItem(relatedItem);
                }
            }
        }

        public void notifyPagesDataSetChanged() {
            notifyPageFragments();
            notifyTabLayout();
        }

        private void notifyPageFragments() {
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                if (isAdded()) {
                    pageFragment.notifyDataSetChanged();
                }
            }
        }

        /**
         * Inflates and caches a custom tab view the first time each tab is seen, then refills
         * every tab from its page.
         */
        public void notifyTabLayout() {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                View tabView = tab.getCustomView();
                if (tabView == null) {
                    tabView = LayoutInflater.from(getContext()).inflate(R.layout.custom_form_tab_view, null);
                    TabViewHolder viewHolder = new TabViewHolder();
                    viewHolder.tabTitle = tabView.findViewById(R.id.tabTitle);
                    viewHolder.tabSubTitle = tabView.findViewById(R.id.tabSubTitle);
                    viewHolder.starSign = tabView.findViewById(R.id.starSign);
                    tabView.setTag(viewHolder);
                    tab.setCustomView(tabView);
                }
                fillCurrentTabView(i, tabView, tab.isSelected());
            }
        }

        /**
         * getResources() is only usable while the fragment is attached, so a detached fragment
         * leaves the tab untouched.
         */
        private void fillCurrentTabView(int position, @NonNull View tabView, boolean tabSelected) {

            if (!isAdded()) {
                return;
            }

            // Relies on the tag set in notifyTabLayout, so any custom tab view must carry a
            // TabViewHolder.
            TabViewHolder viewHolder = (TabViewHolder) tabView.getTag();

            int textColor;
            if (tabSelected) {
                textColor = ResourcesCompat.getColor(getResources(), R.color.blue, null);
            } else {
                textColor = ResourcesCompat.getColor(getResources(), R.color.white, null);
            }

            Page tabPage = pages.get(position);
            viewHolder.tabTitle.setText(tabPage.title);
            viewHolder.tabTitle.setTextColor(textColor);

            // Only FIELD items count; reference-to-list items never add to the progress. For
            // example, 3 mandatory fields with 2 filled show "2/3" and the star.
            int mandatoryCount = 0;
            int fieldsFilled = 0;

            for (FormListSectionItem section : tabPage.sectionItems) {
                for (FormListItem item : section.getItems()) {
                    if (item.getType() == FormListItemType.FIELD &&
                            ((FormListFieldItem) item).field.isMandatory()) {
                        mandatoryCount++;
                        if (isOkByMandatoryCheck(((FormListFieldItem) item).field)) {
                            fieldsFilled++;
                        }
                    }
                }
            }

            viewHolder.tabSubTitle.setText(String.format("%d/%d", fieldsFilled, mandatoryCount));
            // The counter shows only when the form enables progress and the page has at least one
            // mandatory field.
            ViewUtils.setVisible(viewHolder.tabSubTitle, customForm.showProgress && mandatoryCount > 0);
            boolean haveUnfilledMandatory = mandatoryCount > 0 &&
                    fieldsFilled < mandatoryCount;

            ViewUtils.setVisible(viewHolder.starSign, haveUnfilledMandatory);

            // The star turns red only while highlighting is on; otherwise it takes the title
            // colour, blue when selected and white when not.
            if (haveUnfilledMandatory && highlightEmptyMandatoryFields) {
                int starColor;
                if (tabSelected) {
                    starColor = ResourcesCompat.getColor(getResources(), R.color.red, null);
                } else {
                    starColor = ResourcesCompat.getColor(getResources(), R.color.red_inactive, null);
                }
                viewHolder.starSign.setTextColor(starColor);
            } else {
                viewHolder.starSign.setTextColor(textColor);
            }
        }

        /**
         * The order matters: old tabs and cached page fragments go first, then the adapter is
         * re-pointed and the ViewPager rebuilt, and only after setupWithViewPager have the new
         * tabs been created for notifyTabLayout to style.
         */
        public void update(List<Page> pages) {
            tabLayout.removeAllTabs();
            pageFragments.clear();
            this.pages = pages;
            retrieveAllFields(pages);
            notifyDataSetChanged();
            tabLayout.setupWithViewPager(viewPager);
            notifyTabLayout();
        }

        void stopSwipeRefreshing() {
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                pageFragment.swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Returns the first page holding an unfilled mandatory field, in page, section and item
         * order; with none found it returns 0, the same as the first page.
         */
        int getFirstTabWithEmptyMandatoryFieldPosition() {

            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);
                for (FormListSectionItem sectionItem : page.sectionItems) {
                    List<FormListItem> items = sectionItem.getItems();
                    for (FormListItem item : items) {
                        if (item.getType() == FormListItemType.FIELD &&
                                ((FormListFieldItem) item).field.isMandatory() &&
                                !isOkByMandatoryCheck(((FormListFieldItem) item).field)) {

                            return i;
                        }
                    }
                }
            }

            return 0;
        }

        /**
         * Pages without an alias never match; an unknown alias falls back to page 0.
         */
        int getPagePosition(String tabAlias) {

            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);

                if (page.alias != null && page.alias.equals(tabAlias)) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Stored for pages created later; existing pages are updated only once their fields
         * adapter exists.
         */
        public void setHighlightEmptyMandatoryFields(boolean highlight) {
            this.highlightEmptyMandatoryFields = highlight;
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                if (pageFragment.fieldsAdapter != null) {
                    pageFragment.fieldsAdapter.setHighlightEmptyMandatoryFields(highlight);
                }
            }
        }
    }

    static final class TabViewHolder {
        TextView tabTitle;
        TextView tabSubTitle;
        TextView starSign;
    }


    final class FieldEventsListener implements FieldsPageEventsListener {

        /**
         * Fixed when getItem creates the page, so saved list positions stay keyed to this page
         * index.
         */
        private int viewPagerPosition;

        public FieldEventsListener(int aViewPagerPosition) {
            this.viewPagerPosition = aViewPagerPosition;
        }

        @Override
        public void onItemClick(FormListItem item) {
            actionsInterceptor.onItemClick(item);
        }

        @Override
        public void onRTLIdClick(int aCoID, int aRtlValue) {
            actionsInterceptor.onRTLIdClick(aCoID, aRtlValue);
        }

        @Override
        public void onEmbeddedViewClick(String aSectionName, EmbeddedView aView) {
            actionsInterceptor.onEmbeddedViewClick(aSectionName, aView);
        }

        @Override
        public void photoActionClicked(FormListFieldItem section) {
            actionsInterceptor.photoActionClicked(section);
        }

        @Override
        public void videoActionClicked(FormListFieldItem section) {
            actionsInterceptor.videoActionClicked(section);
        }

        /**
         * Also records the page currently shown so the same page can be reopened later.
         */
        @Override
        public void saveListPosition(int index, int offset) {
            pagesStateHolder.saveListPosition(viewPagerPosition, index, offset);
            pagesStateHolder.viewPagePosition = viewPager.getCurrentItem();
        }

        @Nullable
        @Override
        public ListViewPosition restoreListPosition() {
            return pagesStateHolder.getListViewPositionForPage(viewPagerPosition);
        }

        @Override
        public void barcodeActionClicked(FormListFieldItem section) {
            actionsInterceptor.barcodeActionClicked(section);
        }

        @Override
        public void fieldCustomActionClicked(CustomAction customAction) {
            log.toInfo(String.format("Custom action clicked on field: %s", customAction.alias));
            actionsInterceptor.fieldCustomActionClicked(customAction);
        }

        @Override
        public void selectOnMapClicked(final FormListFieldItem section) {
            actionsInterceptor.selectOnMapClicked(section);
        }

        @Override
        public void fieldOptionsRadioGroupChanged(FormListFieldItem aSection, int aCheckedId) {
            actionsInterceptor.fieldOptionsRadioGroupChanged(aSection, aCheckedId);
        }

        @Override
        public void onSwipeRefresh() {
            customActionsPresenter.onSwipeRefresh();
        }

        @Override
        public void onKeyboardDoneClicked(@NonNull CField field, @NonNull String text) {
            actionsInterceptor.onKeyboardDoneClicked(field, text);
        }

        @Override
        public void afterTextChanged(CField mainField, String text) {
            actionsInterceptor.afterTextChanged(mainField, text);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus, CField field) {
            actionsInterceptor.onFocusChange(view, hasFocus, field);
        }

        @Override
        public void onAddCommentClick(FormListFieldItem section) {
            actionsInterceptor.onAddCommentClick(section);
        }

        @Override
        public void onClearValueClick(FormListFieldItem fieldItem) {
            CField clickedField = fieldItem.field;
            log.toInfo(String.format("Clear value clicked for %s", clickedField.getAlias()));
            // For a geo-search text field, the field named by its geo search result is emptied
            // too, before the change listener for the clicked field runs.
            if (clickedField.getType() == CFType.TEXT && ((CFText) clickedField).isGeoSearch()) {
                String geoResultTarget = ((CFText) clickedField).getGeoSearchResult();
                if (!TextUtils.isEmpty(geoResultTarget)) {
                    CField fieldToClear = findFieldByAlias(geoResultTarget);
                    if (fieldToClear != null) {
                        fieldToClear.setValue("");
                    }
                }
            }
            // The change is reported with the clicked field's current value as the old value and
            // null as the new value.
            new FieldValueChangedListener(clickedField).onValueChanged(clickedField.getValue(), null);
        }
    }

    /**
     * Gathers the attachments of one field in the background, with the rights the user has, and
     * opens them in the gallery.
     */
    final class ShowFieldAttachmentsTask extends ProgressTaskDialog {

        private Gallery.Builder builder;
        private boolean withMediaSource;
        private CField field;
        private FlexMediaType type;
        private boolean viewOnly;

        public ShowFieldAttachmentsTask(CField field, FlexMediaType type) {
            this.field = field;
            this.type = type;
        }

        @Override
        protected void doInBackground() throws StatusException {

            // Signature mode applies only to text fields marked as signature that are not
            // geo-search fields; it caps the gallery at one item.
            boolean showAsSignature = false;

            if (field.getType() == CFType.TEXT) {
                showAsSignature = ((CFText) field).isSignature() &&
                        !((CFText) field).isGeoSearch();
            }

            // display as view only if the user has no permission to create a new one
            // or attachments are disabled for the field
            viewOnly = !permissionProvider.canCreateAttachment(baseJSEnvironment, getServer(), getCO())
                    || !field.isAttachmentEnabled();

            // Any media type other than PHOTO opens the gallery in video mode.
            Mode mode = (type == FlexMediaType.PHOTO) ? Mode.PHOTO : Mode.VIDEO;
            builder = new Gallery.Builder(getServer(), getActivity(), mode)
                    .asSignature(showAsSignature)
                    .canDelete(permissionProvider.canDeleteAttachment(baseJSEnvironment, getServer(), getCO()))
                    .canCreate(!viewOnly)
                    .canEdit(permissionProvider.canEditAttachment(baseJSEnvironment, getServer(), getCO()))
                    .withItemsLimit(showAsSignature ? 1 : Integer.MAX_VALUE);

            List<CustomAttachment> attachments = instance.getAttachments();

            for (CustomAttachment attachment : attachments) {
                // The null check comes first so an attachment not tied to any field is never
                // compared with the field id; file-field values and files of the other media type
                // are skipped.
                if (attachment.fieldId != null &&
                        attachment.fieldId == field.getId() &&
                        !attachment.asFileFieldValue &&
                        isSuitableType(type, attachment.getFileName())) {
                    withMediaSource = true;
                    builder.addItem(COAttachmentHelper.toGalleryItem(mode, getServer(), attachment));
                }
            }
        }

        @Override
        public void onCompleted() {
            // builder stays null when the background step did not finish, and then nothing is
            // shown.
            if (builder != null) {

                // A warning appears only when nothing exists to view and nothing may be created;
                // if creating is allowed, the empty gallery still opens.
                if (!withMediaSource && viewOnly) {
                    // inform the user that there are no attachments to show if in view only mode and no existing attachments
                    toastProvider.showWarning(l10n.getStringFor(R.string.no_attachments_for_review));
                } else {
                    // Remembers which field opened the gallery before showing it.
                    lastFieldForShowAttachments = field.getId();
                    builder.withFileNamePrefix(getFileNamePrefix(field));
                    builder.show((type == FlexMediaType.PHOTO) ? 204 : 708);
                }
            }
        }

        @Override
        public void onInterrupted(StatusException ex) {
            // Session errors raise no toast here.
            if (!NetworkHelper.isSessionError(ex)) {
                toastProvider.showError(ex.getMessage());
            }
        }
    }

    final static class Page {
        String title;
        String alias;
        List<FormListSectionItem> sectionItems;
        List<FormListItem> relatedItems;

        public Page(String aAlias, String aTitle, List<FormListSectionItem> aSectionItems, List<FormListItem> aRelatedItems) {
            this.alias = aAlias;
            this.title = aTitle;
            this.sectionItems = aSectionItems;
            this.relatedItems = aRelatedItems;
        }

        /**
         * A page counts as empty only when both its section items and related items are null or
         * empty.
         */
        public boolean isEmpty() {
            return CollectionUtils.isNullOrEmpty(sectionItems) && CollectionUtils.isNullOrEmpty(relatedItems);
        }
    }

    private final class CheckGlobalReferenceCOResourceTask extends CheckRelatedViewAccessTask {

        private final CFGlobalReference cfGlobalReference;
        private final CFGlobalReferenceItem referenceItem;

        public CheckGlobalReferenceCOResourceTask(CFGlobalReference cfGlobalReference, CFGlobalReferenceItem referenceItem) {
            super(referenceItem.getCoID(), referenceItem.getViewID());
            this.cfGlobalReference = cfGlobalReference;
            this.referenceItem = referenceItem;
        }

        /**
         * Runs once the access check on the referenced object and view has passed.
         */
        @Override
        public void onCompleted() {
            GlobalReferenceDialogFragment dFragment = new GlobalReferenceDialogFragment(
                    getServer(), cfGlobalReference, referenceItem, object, instance, currentInstanceFields);

            dFragment.setRecordSelectListener(referenceValue -> {
                // The current value is read when a record is picked, not when the dialog opens, so
                // it is the old value reported with the selection.
                Object curVal = cfGlobalReference.getValueBySpecifyType();
                new FieldValueChangedListener(cfGlobalReference).onValueChanged(curVal, referenceValue);
            });

            // The tag includes the field alias, so each global reference field has its own dialog
            // tag.
            dialogProvider.show(dFragment, "dialog_edit_global_ref_" + cfGlobalReference.getAlias());
        }

    }
}
