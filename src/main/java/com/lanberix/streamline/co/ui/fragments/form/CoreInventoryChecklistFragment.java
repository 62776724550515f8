/*
 * Shows a checklist built from a JSON structure and a JSON array of saved values, and records
 * edits as a list of FlexDynamic entries. setData parses both strings, and onViewCreated then
 * builds the first list from the parsed content, so setData must run before the view is created.
 * Tapping a SET row pushes it onto foldersStack and rebuilds the list for that level. Back, the
 * done footer and the navigation panel pop folders and restore the saved scroll offset. Each
 * edited value passes through setNewValue into the dynamics list, which close serializes back into
 * the data object before releasing its latch.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.FlexObjectProvider;
import com.lanberix.streamline.core.controller.ModeProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.FlexObjectProviderImpl;
import com.lanberix.streamline.core.controller.provider.ModeProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.helper.TemplateHelper;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexNumeric;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.FlexVariant;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectRowViewDecorator;
import com.lanberix.streamline.ui.adapter.viewholder.CheckListItemViewHolder;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogButtonsType;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.ui.fragments.AdapterViewPosition;
import com.lanberix.streamline.ui.fragments.EventFolder;
import com.lanberix.streamline.ui.fragments.FlexAttributeEditorFragment;
import com.lanberix.streamline.ui.widget.FlexObjectSwipeListView;
import com.lanberix.streamline.ui.widget.NavigationPanel;
import com.lanberix.streamline.utils.Converter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CoreInventoryChecklistFragment extends FlexAttributeEditorFragment {

    protected NavigationPanel navigationPanel;
    /**
     * Built in code in onCreateView rather than inflated, then added to the listViewContainer
     * frame.
     */
    protected FlexObjectSwipeListView swipeListView;
    /**
     * Inflated once by getListFooter and reused each time the footer is added again.
     */
    protected View doneFooterView;
    /**
     * Replaced by a new FlexObjectRowViewDecorator on every rebuild, and null until the first
     * updateScreen(true).
     */
    protected ArrayAdapter<? extends FlexBase> adapter;

    /**
     * Reset to false on every adapter rebuild, so a newly shown level starts with collapsed
     * titles.
     */
    protected boolean titlesExpanded;
    @Dependency(type = CompilationProviderImpl.class)
    protected CompilationProvider compilationProvider;
    @Dependency(type = ModeProviderImpl.class)
    protected ModeProvider modeProvider;
    @Dependency(type = EventProviderImpl.class)
    protected EventProvider eventProvider;
    @Dependency(type = FlexObjectProviderImpl.class)
    protected FlexObjectProvider flexObjectProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;
    @Dependency
    protected NavigationManager navigationManager;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    private CoreInventoryChecklistData data;
    /**
     * Top-level objects of the parsed template; folders hold their own children and are reached
     * through foldersStack.
     */
    private List<FlexBase> content;
    /**
     * Pending values keyed by id; addFlexDynamic replaces any entry with the same id, and close
     * turns the list back into JSON.
     */
    private List<FlexDynamic> dynamics;
    /**
     * Path of open folders from the root; the last element is the level on screen, and an empty
     * stack means the root level.
     */
    protected LinkedList<EventFolder> foldersStack = new LinkedList<>();
    /**
     * Set by onFlexValueChanged and read at the root by onBackButtonPressed to decide whether to
     * ask before leaving.
     */
    private boolean haveChanges;
    private EventsListener eventsListener;

    public CoreInventoryChecklistFragment() {
        super(CoreInventoryChecklistFragment.class);
    }

    /**
     * With saveChanges false, data.values keeps the string that setData parsed. The latch is
     * counted down in both cases, so whatever waits on it is released even when changes are
     * dropped.
     */
    public void close(boolean saveChanges) {
        if(saveChanges) {
            data.values = Converter.toJSON(dynamics);
        }
        data.latch.countDown();
    }

    /**
     * Creates the swipe list in code and adds it to the inflated layout. The list has no adapter
     * until onViewCreated calls updateScreen(true).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.core_inventory_checklist_fragment, container, false);

        navigationPanel = (NavigationPanel) view.findViewById(R.id.navigationPanel);
        navigationPanel.setItemClickListener(new NavigationPanelItemClickListener());

        swipeListView = new FlexObjectSwipeListView(getActivity(), R.id.back, R.id.front);
        swipeListView.setSelector(R.color.transparent);
        // Any open swiped row closes when the list scrolls, so an open row never drifts away with
        // its buttons showing.
        swipeListView.setSwipeCloseAllItemsWhenMoveList(true);
        swipeListView.setSwipeMode(3);
        swipeListView.setOffsetLeft(getActivity().getResources().getDimensionPixelSize(R.dimen.dp80));
        swipeListView.setOffsetRight(getActivity().getResources().getDimensionPixelSize(R.dimen.dp12));
        swipeListView.setSwipeOpenOnLongPress(true);

        ((FrameLayout) view.findViewById(R.id.listViewContainer)).addView(swipeListView);
        return view;
    }


    /**
     * Parses the structure and values and keeps the data object for close. Values are first
     * cleared from items that don't display their last value, then restored from the saved entries
     * for items that do.
     */
    public void setData(CoreInventoryChecklistData data) {
        this.data = data;

        // The structure holds only the objects array, so it is wrapped into a template document
        Template template = Converter.fromJSON(Template.class,
                String.format("{\"id\":0,\"hash\":\"\",\"type\":\"template\",\"objects\": %s}", data.structure));
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList because
        // cancelDynamic removes entries and addFlexDynamic adds them.
        dynamics = new ArrayList<>(Arrays.asList(Converter.fromJSON(FlexDynamic[].class,data.values)));
        content = template.getContent();
        // Runs before the restore loop, so only saved values of displayLastValue items survive on
        // screen.
        clearItemsWithoutDLV(content);
        for(FlexDynamic parameter: dynamics) {
            // A failure is logged and skipped for that one parameter, so a single unreadable value
            // doesn't stop the remaining ones.
            try {
                FlexBase flexBase = findFlexBaseById(content, parameter.getId());
                // Folders and items without displayLastValue keep no saved value, although their
                // entry stays in dynamics.
                if (flexBase != null && flexBase.getType() != FlexType.SET && flexBase.displayLastValue()){
                    FlexValue flexValue = (FlexValue) flexBase;
                    flexValue.setValue(TemplateHelper.getValueByType(parameter.getValue(), flexValue));
                }
            }catch (Exception e){
                log.toError(e);
            }
        }
    }

    /**
     * Walks folders recursively and sets each non-folder item without displayLastValue to null.
     * Every non-SET item is cast to FlexValue.
     */
    public void clearItemsWithoutDLV(List<FlexBase> items) {
        for (FlexBase item : items) {
            if (item.getType() == FlexType.SET) {
                clearItemsWithoutDLV(((FlexFolder) item).getContent());
            } else {
                if(!item.displayLastValue()) {
                    ((FlexValue) item).setValue(null);
                }
            }
        }
    }

    /**
     * Depth-first search that checks each item's own id before descending into it when it is a
     * folder, so the first match in list order wins. Returns null when nothing matches at any
     * depth.
     */
    protected FlexBase findFlexBaseById(List<FlexBase> source, String searchedId) {
        for (FlexBase flexBase : source) {
            if (flexBase.getId().equals(searchedId)) {
                return flexBase;
            }
            if (flexBase.getType() == FlexType.SET) {
                FlexBase flexBaseFromFolder = findFlexBaseById(((FlexFolder) flexBase).getContent(),
                        searchedId);
                if (flexBaseFromFolder != null) {
                    return flexBaseFromFolder;
                }
            }
        }
        return null;
    }
    /**
     * Must be set before back is pressed at the root level, where both branches call the listener.
     */
    public void setEventsListener(EventsListener listener){
        eventsListener = listener;
    }
    @Override
    protected boolean forbidUpdateTitlesOnActivityCreated() {
        return true;
    }
    @Override
    public String getTitle() {
        return "";
    }
    /**
     * Flips the title mode, passes it to the adapter and applies it to the row views that are
     * attached now, then swaps the menu icon. The cast holds because createRowAdapter is the only
     * source of adapters here.
     */
    public void onExpandCollapseClick() {
        log.toInfo("Expand btn clicked");
        titlesExpanded = !titlesExpanded;

        ((FlexObjectRowViewDecorator) adapter).setExpandedTitles(titlesExpanded);

        // getChildCount counts only the rows currently attached to the list, not every adapter
        // item.
        int rowCount = swipeListView.getChildCount();
        for (int i = 0; i < rowCount; i++) {
            View v = swipeListView.getChildAt(i);
            CheckListItemViewHolder holder = (CheckListItemViewHolder) v.getTag();
            if (holder != null) holder.expandTitle(titlesExpanded);
        }

        setUpExpandIcon();
    }
    /**
     * Returns quietly when the menu or the expand item is not present yet, so it can be called
     * before the menu is built.
     */
    protected void setUpExpandIcon() {
        Menu menu = getMainView().getMenu();
        if (menu == null) return;
        MenuItem item = menu.findItem(R.id.core_inv_expand);
        if (item == null) return;

        if (titlesExpanded) {
            item.setIcon(R.drawable.ic_arrow_compress_white_24dp);
        } else {
            item.setIcon(R.drawable.ic_arrow_expand_white_24dp);
        }
    }

    /**
     * Builds the first adapter from the data given to setData.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateScreen(true);
    }

    @Override
    protected void onFlexAttributeChanged(FlexBase object, FlexAttributeType attributeType, Object value) {

    }

    /**
     * Inside a folder, pops one level and restores the scroll offset saved when that folder was
     * entered. At the root, it either asks for confirmation when there are changes or reports a
     * plain exit. Every branch returns false.
     */
    @Override
    public boolean onBackButtonPressed() {
        if (foldersStack.isEmpty()) {
            if(haveChanges) {
                SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                        .setTitle(l10n.getStringFor(R.string.attention))
                        .setVisualValue(l10n.getStringFor(R.string.inv_checklist_before_exit))
                        .setCancelable(true)
                        .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                        .makePositiveButton(l10n.getStringFor(R.string.yes))
                        .setButtonsType(DialogButtonsType.TEXT)
                        .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                            @Override
                            public void onPositiveClick() {
                                eventsListener.onBackWithLostChangesConfirmed();
                            }

                            @Override
                            public void onNegativeClick() {
                            }

                            @Override
                            public void onClearClick() {

                            }
                        })
                        .build();
                // Nothing else happens until the user answers, and a negative answer leaves the
                // screen as it is.
                dialogProvider.show(dialog, "inv_checklist_before_exit");
                return false;
            }
            eventsListener.onBackWithoutChanges();
            return false;
        } else {
            // The folder's stored position belongs to its parent level, captured just before the
            // folder was opened.
            EventFolder folder = foldersStack.removeLast();
            updateScreen(true, folder.adapterViewPosition);
        }
        return false;
    }
    @Override
    protected ArrayAdapter<? extends FlexBase> getViewAdapter() {
        return adapter;
    }
    /**
     * Looks only at the level on screen, without descending into folders, and casts the match to
     * FlexValue. Returns null when the id isn't on this level.
     */
    @Override
    protected FlexValue getObjectByID(String id) {
        List<FlexBase> currentObjects;
        if (foldersStack.isEmpty()) {
            currentObjects = this.content;
        } else {
            currentObjects = foldersStack.getLast().flexFolder.getContent();
        }
        for (FlexBase currentObject : currentObjects) {
            if (currentObject.getId().equals(id)) {
                return (FlexValue) currentObject;
            }
        }
        return null;
    }

    /**
     * Any value change, including clearing a value, marks the screen as changed for the back
     * confirmation.
     */
    @Override
    protected void onFlexValueChanged(FlexValue flexValue, Object newValue, boolean changeFromEmpty) {
        haveChanges = true;
        setNewValue(flexValue, newValue);
    }
    /**
     * Only the barcode button is handled; any other view id is ignored after the click is logged.
     */
    final class QuickActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int positionForView = swipeListView.getPositionForView(v);
            FlexBase flexObject = (FlexBase) getViewAdapter().getItem(positionForView);
            log.toInfo(String.format("Quick action clicked for %s", flexObject.getName()));
            switch (v.getId()) {
                case R.id.buttonBarcode:
                    log.toInfo("'Barcode' ctx btn clicked");
                    requestPermissionAndShowBarcodeScreen((FlexValue) flexObject);
                    break;
            }
        }
    }
    /**
     * Depth-first search through the variants and their sub-variants for the item whose integer
     * variant id matches. It returns that item's string id, and an empty result makes the search
     * continue with the next sibling.
     */
    protected String findVariantId(List<? extends VariantDialogFragment.VariantGroup.VariantItem> itemList, int searchedId) {
        for (VariantDialogFragment.VariantGroup.VariantItem item : itemList) {
            int variantId = item.getVariantId();
            if (variantId == searchedId) {
                return ((FlexVariant.VariantItemValue) item).getId();
            } else if (!item.getSubVariants().isEmpty()) {
                String targetId = findVariantId(item.getSubVariants(), searchedId);
                if (!targetId.isEmpty()) {
                    return targetId;
                }
            }
        }
        return "";
    }
    @Override
    public void updateScreen() {
        updateScreen(false);
    }
    public void updateScreen(boolean updateAdapter) {
        updateScreen(updateAdapter, null);
    }
    /**
     * When updateAdapter is false, only the base class refresh runs on the existing adapter. When
     * it is true, the list, footer, breadcrumb and expand icon are rebuilt for the level on top of
     * foldersStack.
     */
    public void updateScreen(boolean updateAdapter, AdapterViewPosition adapterViewPosition) {
        if (updateAdapter) {
            titlesExpanded = false;
            List<FlexBase> currentGroupForShow = makeNewListFlexObject();

            final ArrayAdapter<? extends FlexBase> adapter = makeNewAdapterBySetting(currentGroupForShow);
            this.adapter = adapter;
            this.swipeListView.setAdapter(adapter);
            // A null position, as when a folder is entered, leaves the new list at its top.
            if (adapterViewPosition != null) {
                swipeListView.setSelectionFromTop(adapterViewPosition.firstVisiblePosition, adapterViewPosition.top);
            }
            updateVisualPath();

            setUpExpandIcon();
        }
        super.updateScreen();
    }
    /**
     * Returns a new list so the adapter never holds content or a folder's own list. The trace line
     * always logs the root item count, even inside a folder.
     */
    List<FlexBase> makeNewListFlexObject() {
        List<FlexBase> currentGroupForShow = new ArrayList<>();
        log.toTrace(String.format("Current event has %d items", this.content.size()));

        if (foldersStack.isEmpty()) {
            currentGroupForShow.addAll(this.content);
        } else {
            EventFolder eventFolder = foldersStack.getLast();
            currentGroupForShow.addAll(eventFolder.flexFolder.getContent());
        }

        return currentGroupForShow;
    }
    /**
     * Both skip flags are always false here. The footer is updated at this point, before the
     * adapter is attached.
     */
    private ArrayAdapter<? extends FlexBase> makeNewAdapterBySetting(List<FlexBase> filteredList) {
        boolean showSkip = false;
        boolean showNa = false;
        CheckListItemViewHolder.SkipAvailability skipAvailability = new CheckListItemViewHolder.SkipAvailability(showSkip, showNa);

        ArrayAdapter<? extends FlexBase> adapter = createRowAdapter(skipAvailability, filteredList);

        showListView();
        return adapter;
    }
    /**
     * Rows use the barcode-only view type. Taps, long presses and row buttons go to the listeners
     * below.
     */
    private FlexObjectRowViewDecorator createRowAdapter(CheckListItemViewHolder.SkipAvailability skipAvailability, List<FlexBase> filteredList) {
        FlexObjectRowViewDecorator adapter = new FlexObjectRowViewDecorator(getActivity(), filteredList);
        adapter.setItemClickListener(new ItemClickListener());
        adapter.setContextClickListener(new QuickActionClickListener());
        adapter.setSkipAvailability(skipAvailability);
        adapter.setItemLongClickListener(new ItemLongClickListener());
        adapter.setViewType(FlexObjectRowViewDecorator.ViewType.ONLY_BARCODE_ATTR);
        return adapter;
    }
    /**
     * A folder row opens that folder unless it carries the NA attribute, in which case only a
     * warning is shown. Any other row opens the value dialog.
     */
    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int positionForView = swipeListView.getPositionForView(view);

            FlexBase flexBase = (FlexBase) swipeListView.getAdapter().getItem(positionForView);
            log.toInfo(String.format("List item clicked, id: %s name: %s", flexBase.getId(), flexBase.getName()));

            if (flexBase.getType() == FlexType.SET) {
                if(flexBase.hasAttribute(FlexAttributeType.NA)) {
                    String message = l10n.getStringFor(R.string.event_folder_na_warning);
                    toastProvider.showWarning(message);
                    return;
                }
                // The current scroll offset is stored with the folder so going back can return to
                // this spot.
                foldersStack.add(new EventFolder((FlexFolder) flexBase, getCurrentAdapterViewPosition()));
                updateScreen(true);
            } else {
                showFlexValueDialog((FlexValue) flexBase);
            }
        }

        /**
         * Captures the first visible index and its pixel offset below the list padding, in the
         * form setSelectionFromTop expects. For example, a first child with top 40 and padding 16
         * gives an offset of 24. With no child attached the offset is 0.
         */
        private AdapterViewPosition getCurrentAdapterViewPosition() {
            int position = swipeListView.getFirstVisiblePosition();

            View view = swipeListView.getChildAt(0);
            int top = 0;

            if (view != null) {
                top = view.getTop() - swipeListView.getPaddingTop();
            }

            return new AdapterViewPosition(position, top);
        }
    }

    /**
     * Returning true consumes the long press so no click follows it.
     */
    private class ItemLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            int position = swipeListView.getPositionForView(v);
            swipeListView.openAnimate(position);
            return true;
        }
    }

    /**
     * The done footer appears only inside a folder. It is removed at the root and added only when
     * no footer is present, so it is never attached twice.
     */
    protected void showListView() {
        boolean noNeedDoneFooter = foldersStack.isEmpty();
        if (noNeedDoneFooter && swipeListView.getFooterViewsCount() > 0) {
            swipeListView.removeFooterView(doneFooterView);
        } else if (swipeListView.getFooterViewsCount() == 0 && foldersStack.size() > 0) {
            swipeListView.addFooterView(getListFooter());
        }
    }

    protected View getListFooter() {
        if (doneFooterView == null) {
            doneFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.checklist_footer, null);
            doneFooterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The footer behaves like back and goes up one folder.
                    onBackButtonPressed();
                }
            });
        }
        return doneFooterView;
    }

    /**
     * The panel receives the live stack, so its items follow the folder path.
     */
    void updateVisualPath() {
        navigationPanel.setItems(foldersStack);
    }
    /**
     * Null clears the value for any type. An ENUM gets the string id of the chosen variant. A
     * NUMERIC goes through the range checks, and any other type stores the value unchanged.
     */
    protected void setNewValue(FlexValue flexValue, Object newValue) {
        if (newValue == null) {
            flexValue.setValue(null);
        } else if (flexValue.getType() == FlexType.ENUM) {
            FlexVariant flexVariant = (FlexVariant) flexValue;
            // newValue must be an Integer variant id here. When it matches no variant, the empty
            // result is stored.
            String id = findVariantId(flexVariant.getVariants(), (Integer) newValue);
            flexValue.setValue(id);
        } else if (flexValue.getType() == FlexType.NUMERIC) {
            // This may only open a dialog, so the numeric value can still be unset when
            // onFlexBaseChanged runs just below.
            new NumericCorrectValueHandler((FlexNumeric) flexValue, newValue).checkAtpValue();
        } else {
            flexValue.setValue(newValue);
        }

        onFlexBaseChanged(flexValue);
    }
    /**
     * Turns the object into a FlexDynamic. It is kept in dynamics while the object reports it is
     * changing, and removed otherwise. The screen is then refreshed without rebuilding the
     * adapter.
     */
    protected void onFlexBaseChanged(FlexBase flexBase) {
        FlexDynamic dynamicParameter = FlexBase.morphing(flexBase);
        String pathToDynamicID = dynamicParameter.getId();
        dynamicParameter.setId(pathToDynamicID);

        if (flexBase.isChanging()) {
            addFlexDynamic(dynamicParameter);
        } else {
            cancelDynamic(dynamicParameter.getId());
        }

        updateScreen();
    }

    /**
     * Removes only the first entry with the given id and stops. Nothing happens when no entry
     * matches.
     */
    public void cancelDynamic(String fullId) {
        for (Iterator<FlexDynamic> iterator = dynamics.iterator(); iterator.hasNext(); ) {
            FlexDynamic nextFlexDynamic = iterator.next();

            if (nextFlexDynamic.getId().equals(fullId)) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Removing before adding keeps a single entry per id for entries added here. The newest entry
     * ends up last.
     */
    public void addFlexDynamic(FlexDynamic flexDynamic) {
        cancelDynamic(flexDynamic.getId());
        dynamics.add(flexDynamic);
    }

    /**
     * Joins the open folder ids in stack order, each followed by a dot. Folders a then b give
     * "a.b.", and the root gives an empty string.
     */
    protected String getPathToCurrentFlexObjects() {
        final StringBuilder stringBuilder = new StringBuilder();
        for (EventFolder folder : foldersStack) {
            stringBuilder.append(folder.flexFolder.getId() + ".");
        }
        return stringBuilder.toString();
    }
    /**
     * Stores a numeric value only after it passes an optional ATP range check and then the field's
     * minimum and maximum. Either check can stop to ask the user through a dialog.
     */
    protected class NumericCorrectValueHandler {
        FlexNumeric numeric;
        Object value;

        NumericCorrectValueHandler(FlexNumeric numeric, Object value) {
            this.numeric = numeric;
            this.value = value;
        }

        /**
         * Outside the ATP range, the value moves on to the minimum and maximum check only after a
         * positive answer. A negative answer drops the value.
         */
        void checkAtpValue() {
            if (numeric.hasATPValue()) {
                boolean atpEql = isValueInsideRange(numeric.getATPMin(), numeric.getATPMax());
                if (!atpEql) {
                    BaseDialogFragment dialog = DialogFragmentBuilderFactory.create()
                            .setTitle(l10n.getStringFor(R.string.event_atp_exceed))
                            .setCancelable(true)
                            .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                            .makePositiveButton(l10n.getStringFor(R.string.ok))
                            .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                                @Override
                                public void onPositiveClick() {
                                    checkExceedRangeValue();
                                }

                                @Override
                                public void onNegativeClick() {
                                }

                                @Override
                                public void onClearClick() {

                                }
                            })
                            .build();

                    dialogProvider.show(dialog, "dialog_atp_warning");
                } else {
                    checkExceedRangeValue();
                }
            } else {
                checkExceedRangeValue();
            }
        }

        /**
         * Both paths record the change through onFlexBaseChanged once the value is set. An
         * out-of-range value is stored only when the dialog reports a value change.
         */
        void checkExceedRangeValue() {
            // This call converts value again. Whatever it holds then, a BigDecimal or a
            // BigInteger, is what gets stored.
            boolean rangeEql = isValueInsideRange(numeric.minimum, numeric.maximum);

            if (!rangeEql) {
                BaseDialogFragment dialog = DialogFragmentBuilderFactory
                        .create(SimpleDialogFragment.DialogType.TEXT)
                        .setTitle(l10n.getStringFor(R.string.error_numeric_exceed_range))
                        .setCancelable(true)
                        .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                        .makePositiveButton(l10n.getStringFor(R.string.ok))
                        .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                            @Override
                            public void onValueChanged(Object oldValue, Object newValue) {
                                numeric.setValue(value);
                                onFlexBaseChanged(numeric);
                            }
                        })
                        .build();
                dialogProvider.show(dialog, "dialog_fix_reason_exceed_range");
            } else {
                // An in-range value removes any comment attribute that is not immutable.
                numeric.setValue(value);

                if (numeric.hasAttribute(FlexAttributeType.COMMENT) &&
                        !numeric.getAttributeByType(FlexAttributeType.COMMENT).isImmutable()) {
                    numeric.deleteAttribute(FlexAttributeType.COMMENT);
                }

                onFlexBaseChanged(numeric);
            }
        }

        /**
         * Replaces value with a BigDecimal for float-point fields or a BigInteger otherwise, and
         * checks min ≤ value ≤ max, both ends inclusive. Integer bounds are truncated toward zero,
         * so min 1.9 and max 10.7 accept 1 through 10, and 12 returns false.
         */
        boolean isValueInsideRange(double minimum, double maximum) {
            boolean isInsideRange;
            if (numeric.isFloatPoint) {
                // The value is parsed from its text. Text that is not a number makes the
                // BigDecimal constructor throw NumberFormatException.
                value = new BigDecimal(value.toString());
                boolean compareFrom = ((BigDecimal) value).compareTo(new BigDecimal(minimum)) >= 0;
                if (compareFrom) {
                    isInsideRange = ((BigDecimal) value).compareTo(new BigDecimal(maximum)) <= 0;
                } else {
                    isInsideRange = false;
                }
            } else {
                // Text with a fraction, such as "3.5", makes the BigInteger constructor throw
                // NumberFormatException.
                value = new BigInteger(value.toString());
                boolean compareFrom = ((BigInteger) value).compareTo(new BigDecimal(minimum).toBigInteger()) >= 0;
                if (compareFrom) {
                    isInsideRange = ((BigInteger) value).compareTo(new BigDecimal(maximum).toBigInteger()) <= 0;
                } else {
                    isInsideRange = false;
                }
            }
            return isInsideRange;
        }
    }
    /**
     * Called when leaving from the root level, either after the user confirms losing changes or
     * directly when nothing changed.
     */
    public interface EventsListener{
        void onBackWithLostChangesConfirmed();
        void onBackWithoutChanges();
    }
    /**
     * Pops folders from the top down to index position, inclusive, and restores the position
     * stored in the last one popped. With stack indices 0 to 2 and position 1, folders 2 and 1 are
     * removed and folder 0 is shown. Position must be below the stack size, or nothing is popped
     * and topEventFolder stays null.
     */
    final class NavigationPanelItemClickListener implements NavigationPanel.ItemClickListener {
        @Override
        public void onItemClick(int position) {
            log.toInfo(String.format("Visual path item clicked, position: %d", position));

            EventFolder topEventFolder = null;

            for (int i = foldersStack.size() - 1; i >= position; i--) {
                topEventFolder = foldersStack.removeLast();
            }

            updateScreen(true, topEventFolder.adapterViewPosition);
        }
    }
}
