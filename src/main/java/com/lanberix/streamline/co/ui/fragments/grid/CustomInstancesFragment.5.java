package com.lanberix.streamline.co.ui.fragments.grid;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchListScrollListener;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;
import com.lanberix.streamline.co_core.ext.LayoutSortOrder;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.entity.Order;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.entity.ValueCondition;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.listener.ListViewMultipleScrollListener;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CustomInstancesFragment extends AboveFragment
    implements LanberixEventSubscriber,
        QuickSearchView,
        CustomInstancesView,
        QuickSearchPresenter.SearchProvider,
        EditableView {

    protected CustomInstancesAdapter adapter;
    protected CustomObject customObject;
    protected NewInstanceByScrollListener newInstanceByScrollListener;
    protected QuickSearchListScrollListener quickSearchListScrollListener;
    protected ListView listView;
    protected View syncFooterView;
    // Groups
    protected GroupViewAdapter groupViewAdapter;

    // View Types
    protected CustomView selectedCustomView;
    protected CustomViewGroup selectedViewGroup;

    // Content
    protected GetInstancesForCurrentMode getInstancesTask;
    protected SyncInstancesByScrollStrategy scrollStrategy;
    protected GetInstancesProcess getInstancesProcess;

    //in relation mode
    protected CustomInstance parentInstance;
    protected long relatedID;
    protected ArrayList<CField> parentInstanceFields;
    private CField parentInstanceField;

    protected int mode;

    protected CustomFlexibleItem flexibleItem;

    // Quick Search Views
    protected EditText searchEdit;
    protected MotionLayout topPanel;
    protected View searchStop;
    protected View searchProgress;
    protected View noSearchResults;

    protected CustomInstanceProvider instanceProvider;

    /**
     * False until the cell edit rule has been evaluated for the selected view.
     */
    private boolean canEditCellOnGrid = false;
    private final ListViewMultipleScrollListener multipleScrollListener =
            new ListViewMultipleScrollListener();

    protected QuickSearchPresenter quickSearchPresenter;
    protected String server;
    private boolean isViewEditing;
    private EditableViewActionsInterceptor interceptor;

    interface GetInstancesProcess {

        boolean hasLocalInstances();

        void loadLocalInstances() throws StatusException;

        void syncWithServer() throws StatusException;

        boolean localViewHeaderReliable();

        void onCustomViewHeaderSynced(CustomViewHeader customViewHeader);

        SyncInstancesByScrollStrategy getSyncByScrollStrategy();
    }

    /**
     * BASE pages with newInstanceByScrollListener, and QUICK_SEARCH pages with
     * quickSearchListScrollListener.
     */
    enum AdapterMode {
        BASE,
        QUICK_SEARCH
    }

    @Override
    public List<String> getFieldsForQuickSearch() {
        // Returns null when the layout has no cells. It returns an empty list when the cells hold
        // no field with a non-empty alias.
        CustomLayout customLayout = selectedCustomView.layout;
        if (customLayout == null || customLayout.cells == null || customLayout.cells.isEmpty()) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        for (LayoutCell cell : customLayout.cells) {
            if (cell.type == LayoutCellVisibilityType.FIELD && cell.getField() != null) {
                if (!cell.getField().getAlias().isEmpty()) {
                    fields.add(cell.getField().getAlias());
                }
            }
        }
        return fields;
    }

    @Override
    public void showNoSearchResultsMessage() {
        ViewUtils.setVisible(noSearchResults, true);
    }

    /**
     * An instance can appear in several groups, so duplicates are dropped. The ids are set before
     * the contains check, so the check sees them.
     */
    @Override
    public List<CustomInstance> getAllItemsFromCurrentView() {
        List<CustomInstance> allInstances = new ArrayList<>(30);
        for (CustomViewGroup customViewGroup : selectedCustomView.groups) {
            List<CustomInstance> instances = customViewGroup.getInstances();
            for (CustomInstance instance : instances) {
                instance.setIDs(getServer(), instance.getID(), customObject.getId());
                if (!allInstances.contains(instance)) {
                    allInstances.add(instance);
                }
            }
        }
        return instanceProvider.getSpecifiedInstances(
                getServer(), allInstances, customObject.getId());
    }

    /**
     * Resetting the quick-search offset to 0 makes a new query start from the first database row.
     * On error the failure is logged and an empty list is returned.
     */
    @Override
    public List<? extends QuickSearchItem> getSuitItemsFromCurrentView() {
        try {
            if (quickSearchListScrollListener != null) {
                quickSearchListScrollListener.setLoadFromDbOffset(0);
            }
            return getNextFilteredLocalInstances(getEnteredSearchQuery());
        } catch (StatusException e) {
            log.toError(e);
        }
        return Collections.emptyList();
    }

    @Override
    public void enableSearchScrollListener(String query) {
        enableQuickSearchScrollListener(query);
    }

    /**
     * Only one paging listener is registered at a time, so search paging and normal paging never
     * both load rows.
     */
    private void enableQuickSearchScrollListener(String query) {
        quickSearchListScrollListener.setQuery(query);
        quickSearchListScrollListener.setForbidden(false);
        multipleScrollListener.removeScrollListener(newInstanceByScrollListener);
        multipleScrollListener.addScrollListener(quickSearchListScrollListener);
    }

    @Override
    public void enableDefaultScrollListener() {
        // The group list does not page, so normal paging is re-enabled only when the group adapter
        // is not shown.
        if (listView.getAdapter() != groupViewAdapter) {
            enableNewInstanceByScrollListener();
        }
    }

    private void enableNewInstanceByScrollListener() {
        multipleScrollListener.removeScrollListener(quickSearchListScrollListener);
        multipleScrollListener.addScrollListener(newInstanceByScrollListener);
    }

    @Override
    public void showListSyncFooter() {
        ViewUtils.setVisible(syncFooterView, true);
    }

    @Override
    public void hideListSyncFooter() {
        ViewUtils.setVisible(syncFooterView, false);
    }

    /**
     * The runnable is dropped when the fragment has no view.
     */
    @Override
    public void postDelayed(Runnable runnable, long delay) {
        View view = getView();
        if (view != null) {
            view.postDelayed(runnable, delay);
        }
    }

    @Override
    public boolean isStillVisible() {
        return isAdded() && getActivity() != null;
    }

    @Override
    public void forbidSearchScrollListener() {
        if (quickSearchListScrollListener != null) {
            quickSearchListScrollListener.setForbidden(true);
        }
    }

    @Override
    public void showWarning(String text) {
        toastProvider.showWarning(text);
    }

    @Override
    public void showWarning(String title, String text) {
        toastProvider.showWarning(title, text);
    }

    @Override
    public void showInfo(String text) {
        toastProvider.showInfo(text);
    }

    @Override
    public void showInfo(String text, String subtitle) {
        toastProvider.showInfo(text, subtitle);
    }

    @Override
    public void showActionToast(String title, String message, String action, Runnable runnable) {
        toastProvider.showActionToast(title, message, action, runnable);
    }

    /**
     * Running loads are cancelled before the adapter is cleared. A time of -1 sets the
     * default-mode process to sync from the beginning.
     */
    protected void clearStateBeforeSync() {
        for (CustomViewGroup group : selectedCustomView.groups) {
            group.setInstances(Collections.emptyList());
        }
        if (getInstancesProcess instanceof GetInstancesInDefaultMode) {
            ((GetInstancesInDefaultMode) getInstancesProcess).setTimeSyncFrom(-1);
        }
        cancelLoadInstancesTasks();
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    private void cancelLoadInstancesTasks() {
        if (getInstancesTask != null && getInstancesTask.isInProgress()) {
            getInstancesTask.cancel(true);
        }
        if (scrollStrategy != null && scrollStrategy.isInProgress()) {
            scrollStrategy.cancel(true);
        }
    }

    @Override
    public void clearSearchEdit() {
        searchEdit.setText("");
    }

    @Override
    public void hideSearchProgress() {
        ViewUtils.setVisible(searchProgress, false);
    }

    @Override
    public void hideSearchStopButton() {
        ViewUtils.setVisible(searchStop, false);
    }

    @Override
    public void showSearchStopButton() {
        ViewUtils.setVisible(searchStop, true);
    }

    public void setSearchMode(boolean isSearchMode) {
        if (isSearchMode) {
            topPanel.transitionToEnd();
        } else {
            topPanel.transitionToStart();
        }
    }

    /**
     * Shrinks the hint font so the whole hint fits on one line. For example, with text size 40px,
     * 300px free and a hint 400px wide, the size becomes 40 * 300 / 400 = 30px. It returns early
     * when the view has no width yet.
     */
    private void adjustSearchHintSize() {
        CharSequence hint = searchEdit.getHint();
        if (hint == null) {
            return;
        }
        String hintText = hint.toString();
        // Resetting the hint to plain text drops any size span set earlier, so the hint goes back
        // to the normal size when it fits.
        searchEdit.setHint(hintText);
        float availableWidth = searchEdit.getWidth() - searchEdit.getPaddingLeft() - searchEdit
                .getPaddingRight();
        if (availableWidth <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(searchEdit.getPaint());
        float textWidth = paint.measureText(hintText);
        if (textWidth <= availableWidth) {
            return;
        }
        // The cast to int truncates, which can only make the hint slightly smaller.
        float needTextSize = searchEdit.getTextSize() * availableWidth / textWidth;
        SpannableString ssb = new SpannableString(hintText);
        ssb.setSpan(
                new AbsoluteSizeSpan((int) needTextSize),
                0,
                hintText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchEdit.setHint(ssb);
    }

    @Override
    public List<CustomInstance> findInstancesByQueryOnServer(
            int coId, int viewId, int offset, String query) throws StatusException {
        if (isInRelatedMode()) {
            // A parent with a negative ID gets an empty result and no server query is made.
            if (parentInstance.getID() < 0) {
                return new ArrayList<>(0);
            }

            Object groupId = null;
            if (selectedViewGroup != null) {
                groupId = selectedViewGroup.id;
            }
            return instanceProvider.getServerInstancesByQueryInRelatedMode(
                    getServer(), relatedID, parentInstance.getCoID(), customObject.getId(),
                    parentInstance.getID(), groupId, offset, query);
        }
        return instanceProvider.getServerInstancesByQuery(getServer(), coId, viewId, offset, query);
    }

    @Override
    public boolean canEditCellOnGrid() {
        return canEditCellOnGrid;
    }

    /**
     * A new JS environment is built for each evaluation and released right after it.
     */
    private void calculateEditCellOnGrid() {
        JSEnvironment env = JSEnvironmentHelper.makeForCO(server, customObject);
        canEditCellOnGrid = calculateEditCellOnGrid(selectedCustomView, env);
        env.release();
    }

    /**
     * Checked in this order: a null view is not editable; under CO1 the view's editable flag
     * decides; otherwise the cell edit script decides, and a missing or empty script means not
     * editable.
     */
    private boolean calculateEditCellOnGrid(CustomView customView, JSEnvironment env) {
        if (customView == null) {
            return false;
        }
        if (ConfigHelper.isCo1()) {
            return customView.editable;
        }
        if (customView.cellEditCondition == null || customView.cellEditCondition.isEmpty()) {
            return false;
        }
        return JSEnvironmentHelper.compileScriptSafe(env, customView.cellEditCondition);
    }

    @Override
    public void setViewIsEditing(boolean value) {
        isViewEditing = value;
    }

    @Override
    public boolean isViewEditing() {
        return isViewEditing;
    }

    /**
     * Created on first use and reused afterwards.
     */
    EditableViewActionsInterceptor getActionsInterceptorInstance() {
        if (interceptor == null) {
            interceptor = new EditableViewActionsInterceptor(this);
        }
        return interceptor;
    }

    /**
     * View conditions from the arguments apply only to the view whose id equals "specified_view".
     * With the default of -1, a view gets them only if its own id is -1.
     */
    String getConditions(int viewId) {
        String conditions = getArguments().getString("view_conditions", null);
        int specifiedView = getArguments().getInt("specified_view", -1);
        return viewId == specifiedView ? conditions : null;
    }

    /**
     * These overloads default the query to empty and the limit to the provider's sync limit.
     */
    private List<CustomInstance> getNextFilteredLocalInstances() throws StatusException {
        return getNextFilteredLocalInstances("", instanceProvider.getInstancesSyncLimit());
    }

    private List<CustomInstance> getNextFilteredLocalInstances(String query) throws StatusException {
        return getNextFilteredLocalInstances(query, instanceProvider.getInstancesSyncLimit());
    }

    private List<CustomInstance> getNextFilteredLocalInstances(int limit) throws StatusException {
        return getNextFilteredLocalInstances("", limit);
    }

    /**
     * Reads candidates one row at a time from the local database, starting at the saved offset of
     * the current scroll listener, until limit matches are collected. For example, with limit 20
     * and offset 40, if 7 of the rows read are rejected, the loop ends at offset 67 and that value
     * is saved for the next page. Returns an empty list if the fragment is detached, the user is
     * logged out, or the adapter mode changed.
     */
    private List<CustomInstance> getNextFilteredLocalInstances(
            String query, int limit) throws StatusException {
        log.toTrace(String.format(
                "CIF start get next filtered local instances by query, limit '%s'", limit));
        List<CustomInstance> result = new ArrayList<>(limit);
        List<CustomInstance> showingItems = getShowingItems();
        CustomFilter filter = selectedCustomView.filter;
        long loadFromDbOffset = getCurrentScrollLoadFromDBOffset();
        AdapterMode adapterMode = adapter.mode;
        // stop as soon as the adapter mode changes or the fragment is gone
        while (result.size() < limit && stillAddedAndLoggedIn() && adapterMode == adapter.mode) {
            CustomInstance instance = getNextLocalInstance((int) loadFromDbOffset);
            if (instance == null) {
                log.toTrace("CIF no more records by current scroll");
                // Once the database has no row at this offset, the active listener is told no more
                // rows exist. The partial result is returned without saving the offset.
                setNoMoreInstancesByCurrentScroll();
                return result;
            }
            // Login state is checked again because the fragment can be detached while a row is
            // being read. Rows already shown are skipped, and the view filter applies only when it
            // has a non-empty condition.
            if (stillAddedAndLoggedIn()
                    && !showingItems.contains(instance)
                    && isRelatedToParent(instance)
                    && (filter == null || filter.condition == null || filter.condition.isEmpty()
                        || CustomFilterHelper.matchesFilter(getServer(), customObject, filter, instance))
                    && quickSearchPresenter.matches(instance, query)) {
                // With no selected group, every row that passed the checks above is kept.
                if (selectedViewGroup == null || instanceMatchesGroup(instance, selectedViewGroup)) {
                    log.toTrace(String.format(Locale.US,
                            "Records list, append by scroll %d, dbOffset is %d",
                            instance.getID(), loadFromDbOffset));
                    result.add(instance);
                }
            }
            // The offset advances for every row read, matched or not, so the next page resumes
            // after the last row examined, not after the last row shown.
            loadFromDbOffset++;
        }
        // A result collected for one adapter mode is not handed to the other mode, and the saved
        // offset is left unchanged.
        if (adapterMode != adapter.mode) {
            log.toTrace("CIF adapter mode changed, return empty list as next filtered instances");
            return Collections.emptyList();
        }
        if (!stillAddedAndLoggedIn()) {
            return Collections.emptyList();
        }
        log.toDebug(String.format(Locale.US,
                "Got %d next local instances from db by query, current offset for loading from db is %d",
                result.size(), loadFromDbOffset));
        saveCurrentScrollLoadFromDBOffset(loadFromDbOffset);
        return result;
    }

    private boolean stillAddedAndLoggedIn() {
        return isAdded() && userProvider.hasApprovedLoggedUser() && !userProvider.isLogoutInProgress();
    }

    private CustomInstance getNextLocalInstance(int offset) throws StatusException {
        // mode 11 reads instances of the flexible item
        if (mode == 11) {
            List<CustomInstance> instances = getFlexibleLocalInstances(1, offset);
            if (instances.isEmpty()) {
                return null;
            }
            return instances.get(0);
        }
        return instanceProvider.getInstance(
                getServer(), customObject.getId(), getOrderConditions(), new RecordParts(), offset);
    }

    private List<CustomInstance> getFlexibleLocalInstances(int limit, int offset) {
        initParentField(flexibleItem.getCurrentField().getId());
        if (parentInstanceField == null) {
            log.toDebug(String.format("hasLocalInstances field with id = %d coId = %d not found",
                    flexibleItem.getCurrentField().getId(), flexibleItem.getCoId()));
            return Collections.emptyList();
        }
        return instanceProvider.getFlexibleInstances(server, parentInstanceField, flexibleItem,
                RecordParts.Companion.getDYNAMICS(), limit, offset);
    }

    /**
     * The parent field is looked up only once and then cached, so later calls with another id keep
     * the first field. If no field matches, it stays null and the search runs again on the next
     * call.
     */
    private void initParentField(int id) {
        if (parentInstanceField != null) {
            return;
        }
        for (CField field : parentInstanceFields) {
            if (field.getId() == id) {
                parentInstanceField = field;
                return;
            }
        }
    }

    /**
     * Each adapter mode keeps its own database offset. The offset is 0 when that mode's listener
     * does not exist.
     */
    private long getCurrentScrollLoadFromDBOffset() {
        if (adapter.mode == AdapterMode.BASE && newInstanceByScrollListener != null) {
            return newInstanceByScrollListener.getLoadFromDbOffset();
        }
        if (adapter.mode == AdapterMode.QUICK_SEARCH && quickSearchListScrollListener != null) {
            return quickSearchListScrollListener.getLoadFromDbOffset();
        }
        return 0;
    }

    private void saveCurrentScrollLoadFromDBOffset(long offset) {
        if (adapter.mode == AdapterMode.BASE && newInstanceByScrollListener != null) {
            newInstanceByScrollListener.setLoadFromDbOffset(offset);
            return;
        }
        if (adapter.mode == AdapterMode.QUICK_SEARCH && quickSearchListScrollListener != null) {
            quickSearchListScrollListener.setLoadFromDbOffset(offset);
        }
    }

    private void setNoMoreInstancesByCurrentScroll() {
        if (adapter.mode == AdapterMode.BASE && newInstanceByScrollListener != null) {
            newInstanceByScrollListener.setMoreInstancesExist(false);
            return;
        }
        if (adapter.mode == AdapterMode.QUICK_SEARCH && quickSearchListScrollListener != null) {
            quickSearchListScrollListener.setMoreInstancesExist(false);
        }
    }

    private boolean instanceMatchesGroup(CustomInstance instance, CustomViewGroup group) {
        // A layout with groupBy of 0 or less is not grouped, so every instance belongs to the
        // group.
        if (selectedCustomView.layout == null || selectedCustomView.layout.groupBy <= 0) {
            return true;
        }
        Predicate<CustomFillParameter> predicate =
                COPredicates.dynamicById(selectedCustomView.layout.groupBy);
        CustomFillParameter param = CollectionUtils.find(instance.getFillParameters(), predicate);
        // An instance without the group-by parameter, or with an empty value for it, never
        // matches, not even a group with a null id.
        if (param == null || TextUtils.isEmpty(param.getValue())) {
            return false;
        }
        // A group with a null id accepts any non-empty value. For example, group id 5.0 matches
        // the value "5" once the trailing ".0" is dropped.
        if (group.id == null || group.id.equals(param.getValue())) {
            return true;
        }
        // compare ignoring a trailing ".0" of numeric values
        return group.id.toString().replaceFirst("\\.0$", "")
                .equals(param.getValue().replaceFirst("\\.0$", ""));
    }

    /**
     * The list is empty when the view has no usable sort. Otherwise it holds one Order, ascending
     * for A_Z, flagged numeric for numeric field types.
     */
    private List<ValueCondition> getOrderConditions() {
        List<ValueCondition> conditions = new ArrayList<>(1);
        if (needSort()) {
            int sortingFieldId = selectedCustomView.layout.getLayoutSortingFieldID();
            conditions.add(new Order(sortingFieldId,
                    selectedCustomView.layout.filterCondition.sortCondition.direction == LayoutSortOrder.A_Z,
                    isNumber(selectedCustomView.layout.getLayoutSortingFieldID())));
        }
        return conditions;
    }

    private boolean needSort() {
        return selectedCustomView != null
                && selectedCustomView.layout != null
                && selectedCustomView.layout.contentSort != null
                && selectedCustomView.layout.contentSort.direction != null
                && selectedCustomView.layout.contentSort.field != null
                && selectedCustomView.layout.contentSort.field.getId() > 0;
    }

    /**
     * A field that cannot be found is treated as non-numeric.
     */
    private boolean isNumber(int fieldId) {
        CField field = customObject.getCopyCustomFieldBy(fieldId);
        if (field == null) {
            return false;
        }
        return field.getType() == CFType.AUTONUMBER
                || field.getType() == CFType.FLOAT
                || field.getType() == CFType.INTEGER
                || field.getType() == CFType.PRIMARY_KEY;
    }

    /**
     * Outside related mode every instance passes.
     */
    protected boolean isRelatedToParent(CustomInstance instance) {
        return !isInRelatedMode() || COFieldHelper.hasRelation(customObject, instance,
                parentInstance.getCiID(), parentInstance.getCoID(), getParentFieldId());
    }

    /**
     * Map, calendar and report views are not listed on this screen.
     */
    boolean isViewOnThisScreen(CustomView view) {
        return view.type != CustomViewType.MAP
                && view.type != CustomViewType.MAP_CO2
                && view.type != CustomViewType.CALENDAR
                && view.type != CustomViewType.CO_REPORT;
    }
}
