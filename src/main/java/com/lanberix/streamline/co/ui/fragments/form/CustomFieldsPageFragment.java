/*
 * Shows one page of form fields as a RecyclerView grid and forwards each user action from its rows
 * to a FieldsPageEventsListener. The constructor stores the section and related items.
 * onCreateView builds the grid, its adapter and its decorations. onViewCreated then fills the
 * adapter with createSections and scrolls to the position the listener restores. The display flags
 * (expanded titles, read-only, forbidden attachments) are held here and exposed through
 * FieldsPageView, which the adapter receives as this fragment, and each setter refreshes the
 * adapter if one exists. The listener must be set before onViewCreated, because it is called there
 * without a null check.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.EmbeddedView;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.entity.ListViewPosition;
import com.lanberix.streamline.ui.adapter.decorator.FormSectionCardDecoration;
import com.lanberix.streamline.ui.adapter.decorator.NoLastDividerItemDecoration;

import java.util.List;

public class CustomFieldsPageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, FieldsPageView {

    protected SwipeRefreshLayout swipeRefreshLayout;
    protected FieldsPageEventsListener eventsListener;
    protected CustomFieldsAdapter fieldsAdapter;
    protected RecyclerView recyclerView;
    protected List<FormListSectionItem> sectionItems;
    protected List<FormListItem> relatedItems;
    /**
     * Number of grid spans per row. It also sets the full-width span given to positions where the
     * adapter has no item.
     */
    private final int columnsCount;
    protected boolean listItemTitleExpanded;
    protected boolean attachmentsForbidden = false;
    protected boolean isReadOnlyMode = false;
    protected L10NProvider l10n;
    protected DeviceManager deviceManager;
    protected CustomInstance instance;
    /**
     * Read only when onCreateView creates the adapter, so a value set after the view is built does
     * not reach the current adapter.
     */
    private boolean highlightEmptyMandatoryFields;
    /**
     * Kept so a listener set before the view exists can be attached in onCreateView, and so it can
     * be detached when replaced or when the view is destroyed.
     */
    private RecyclerView.OnScrollListener fabScrollListener;

    public CustomFieldsPageFragment(List<FormListSectionItem> sectionItems,
                                    List<FormListItem> relatedItems,
                                    int columnsCount,
                                    boolean isListItemTitleExpanded
    ) {
        this.sectionItems = sectionItems;
        this.relatedItems = relatedItems;
        this.columnsCount = columnsCount;
        this.listItemTitleExpanded = isListItemTitleExpanded;
        // Both dependencies are resolved at construction, so they are available before any view
        // exists.
        this.l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        this.deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    }

    public void setHighlightEmptyMandatoryFields(boolean value) {
        this.highlightEmptyMandatoryFields = value;
    }

    public void setEventsListener(FieldsPageEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    public void setFabScrollListener(RecyclerView.OnScrollListener fabScrollListener) {
        // Detaches the old listener from the live list first, so replacing it never leaves two
        // listeners attached.
        if (recyclerView != null && this.fabScrollListener != null) {
            recyclerView.removeOnScrollListener(this.fabScrollListener);
        }

        this.fabScrollListener = fabScrollListener;

        // With no view yet, the listener is only stored, and onCreateView attaches it later.
        if (recyclerView != null && fabScrollListener != null) {
            recyclerView.addOnScrollListener(fabScrollListener);
        }
    }

    public void setListItemTitleExpanded(boolean isListItemTitleExpanded) {
        this.listItemTitleExpanded = isListItemTitleExpanded;

        // Rebinds every row so the adapter reads the new flag. Before onCreateView this does
        // nothing, and the flag is picked up when the rows are first bound.
        notifyDataSetChanged();
    }

    public void setReadOnlyMode(boolean readOnlyMode) {
        isReadOnlyMode = readOnlyMode;

        notifyDataSetChanged();
    }

    public void setAttachmentsForbidden(boolean value) {
        attachmentsForbidden = value;

        notifyDataSetChanged();
    }

    public void setInstance(CustomInstance instance) {
        this.instance = instance;
    }

    public void notifyDataSetChanged() {
        if (fieldsAdapter != null) {
            fieldsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_custom_fields_page, null);

        recyclerView = view.findViewById(R.id.listView);
        GridLayoutManager layoutManager = new GridLayoutManager(inflater.getContext(), columnsCount);
        // Each row takes its item's columnSpan. For example, with columnsCount 2, two items with
        // span 1 share a row, and a position with no item fills the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                FormListItem formListItem = fieldsAdapter.getItem(position);

                if (formListItem == null) {
                    return columnsCount;
                }

                return formListItem.columnSpan;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new NoLastDividerItemDecoration(inflater.getContext(), columnsCount));

        // When the list itself takes focus, for example after focus leaves a text field, the soft
        // keyboard is hidden.
        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    deviceManager.hideKeyboard(v);
                }
            }
        });

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Turns off change animations, so rows refreshed by notifyDataSetChanged are rebound in
        // place instead of cross-fading between old and new views.
        itemAnimator.setSupportsChangeAnimations(false);

        recyclerView.setItemAnimator(itemAnimator);

        // The adapter gets this fragment as its FieldsPageView, so row callbacks arrive at the
        // overrides below and are forwarded to eventsListener.
        fieldsAdapter = new CustomFieldsAdapter(view.getContext(), this);
        fieldsAdapter.setHighlightEmptyMandatoryFields(highlightEmptyMandatoryFields);
        recyclerView.setAdapter(fieldsAdapter);

        // Attaches a listener that was set before the view existed. Later changes go through
        // setFabScrollListener.
        RecyclerView.OnScrollListener fabScrollListener = this.fabScrollListener;

        if (fabScrollListener != null) {
            recyclerView.addOnScrollListener(fabScrollListener);
        }

        recyclerView.addItemDecoration(new FormSectionCardDecoration(view.getContext()));

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh starts disabled here. onRefresh only forwards to the listener once the
        // layout is enabled.
        swipeRefreshLayout.setEnabled(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The sections are loaded only after the adapter is attached, and before restoring the
        // position, so that getItemCount reflects the real rows.
        fieldsAdapter.createSections(sectionItems, relatedItems);

        ListViewPosition restoredPosition = eventsListener.restoreListPosition();

        // This cast works because GridLayoutManager extends LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // A top of -1 means no position was saved. A saved index at or past the item count is
        // ignored, so if top is 12 and there are only 10 rows, the list stays at the start.
        if (restoredPosition.top != -1) {
            if (restoredPosition.top >= fieldsAdapter.getItemCount()) {
                return;
            }

            layoutManager.scrollToPosition(restoredPosition.top);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the view's reference is removed; the field keeps the listener so a recreated view
        // attaches it again in onCreateView.
        if (recyclerView != null && fabScrollListener != null) {
            recyclerView.removeOnScrollListener(fabScrollListener);
        }

        // Clearing this makes setFabScrollListener only store its argument until a new view
        // exists.
        recyclerView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        fieldsAdapter.release();

        // After this point, onRefresh skips forwarding because of its null check. The other
        // forwarding methods have no such check and must not run after onDestroy.
        eventsListener = null;
    }

    /**
     * Saves the first visible adapter position as the second argument, with 0 as the first. For
     * example, if rows 5 to 9 are visible, it calls saveListPosition(0, 5). onViewCreated scrolls
     * back to that row when restoreListPosition reports it as top.
     */
    protected void saveListPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int top = layoutManager.findFirstVisibleItemPosition();
        eventsListener.saveListPosition(0, top);
    }

    @Override
    public void onRefresh() {
        if (eventsListener != null) {
            eventsListener.onSwipeRefresh();
        }
    }

    @Override
    public boolean isItemTitleExpanded() {
        return listItemTitleExpanded;
    }

    @Override
    public boolean areAttachmentsForbidden() {
        return attachmentsForbidden;
    }

    @Override
    public void showAddCommentDialog(final FormListFieldItem section) {
        eventsListener.onAddCommentClick(section);
    }

    @Override
    public boolean isReadOnlyMode() {
        return isReadOnlyMode;
    }

    /**
     * Maps the clicked row view to its layout position, records the scroll position, and then
     * forwards the adapter item at that position.
     */
    @Override
    public void onItemClick(View v) {
        int position = recyclerView.getChildLayoutPosition(v);

        saveListPosition();

        eventsListener.onItemClick(fieldsAdapter.getItem(position));
    }

    @Override
    public void onRTLIdClick(int coId, int ciId) {
        eventsListener.onRTLIdClick(coId, ciId);
    }

    @Override
    public void onEmbeddedViewClick(String label, EmbeddedView view) {
        eventsListener.onEmbeddedViewClick(label, view);
    }

    @Override
    public void onKeyboardDoneClicked(CField field, String text) {
        eventsListener.onKeyboardDoneClicked(field, text);
    }

    @Override
    public void afterTextChanged(CField field, String text) {
        eventsListener.afterTextChanged(field, text);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus, CField field) {
        eventsListener.onFocusChange(v, hasFocus, field);
    }

    @Override
    public void onClearValueClick(FormListFieldItem item) {
        eventsListener.onClearValueClick(item);
    }

    @Override
    public void onAddCommentClick(FormListFieldItem item) {
        // Actions that open another screen or dialog save the scroll position first; plain value
        // edits and focus changes do not.
        saveListPosition();

        eventsListener.onAddCommentClick(item);
    }

    @Override
    public void onItemClick(FormListItem item) {
        eventsListener.onItemClick(item);
    }

    @Override
    public void photoActionClicked(FormListFieldItem section) {
        saveListPosition();

        eventsListener.photoActionClicked(section);
    }

    @Override
    public void videoActionClicked(FormListFieldItem section) {
        saveListPosition();

        eventsListener.videoActionClicked(section);
    }

    /**
     * The two-argument form passes values straight through, unlike the no-argument form, which
     * computes them from the layout.
     */
    @Override
    public void saveListPosition(int position, int top) {
        eventsListener.saveListPosition(position, top);
    }

    @Override
    public ListViewPosition restoreListPosition() {
        return eventsListener.restoreListPosition();
    }

    @Override
    public void barcodeActionClicked(FormListFieldItem section) {
        saveListPosition();

        eventsListener.barcodeActionClicked(section);
    }

    @Override
    public void fieldCustomActionClicked(CustomAction customAction) {
        saveListPosition();

        eventsListener.fieldCustomActionClicked(customAction);
    }

    @Override
    public void selectOnMapClicked(FormListFieldItem section) {
        saveListPosition();

        eventsListener.selectOnMapClicked(section);
    }

    @Override
    public void fieldOptionsRadioGroupChanged(FormListFieldItem section, int selectedIndex) {
        eventsListener.fieldOptionsRadioGroupChanged(section, selectedIndex);
    }

    @Override
    public void onSwipeRefresh() {
        eventsListener.onSwipeRefresh();
    }

}
