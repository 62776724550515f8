/*
 * Lets the user pick a record for a global reference field, or clear it, in a full-screen dialog.
 * On the first resume a SyncReferenceVariant task fills the main list with one of two sources. It
 * either converts locally stored instances of the referenced view, or loads pages of variants from
 * the server and falls back to local variants on network errors. A scroll listener then loads
 * further pages. Typing in the search field goes to the quick-search presenter, which calls back
 * into this class as both its view and its search provider, shows results in a second list and
 * swaps scroll listeners between the two lists.
 */
package com.lanberix.streamline.co.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.DownloadOtherItemsListener;
import com.lanberix.streamline.co.delegates.QualifierFilter;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchEditTextChangedListener;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchListScrollListener;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenterImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomAppearancesProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.adapters.CustomFillParameterAdapter;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.data.utils.OrientationUtils;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.listener.ListViewDirectionScrollListener;
import com.lanberix.streamline.ui.listener.ListViewMultipleScrollListener;
import com.lanberix.streamline.ui.utils.DensityConverter;
import com.lanberix.streamline.ui.widget.customtable.CustomTable;
import com.lanberix.streamline.ui.widget.customtable.CustomTableEventsListener;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Plays four roles at once: the dialog itself, the presenter's SearchProvider and QuickSearchView,
 * the click handler for the stop-search button, and the offset provider that
 * QuickSearchListScrollListener uses to page search results.
 */
public class GlobalReferenceDialogFragment extends BaseDialogFragment implements QuickSearchPresenter.SearchProvider, View.OnClickListener, QuickSearchView, QuickSearchListScrollListener.SyncByOffsetProvider {


    /**
     * The field being edited; its current reference value marks the matching row in blue in
     * FoundCustomInstanceAdapter.getView.
     */
    private final CFGlobalReference field;
    protected CustomAppearancesProvider appearancesProvider;
    protected CustomLayout layout;
    protected CustomInstanceProvider instanceProvider;
    /**
     * Attached to the main list through multipleScrollListener; each trigger starts another
     * SyncReferenceVariant that appends the next page.
     */
    protected NewInstanceByScrollListener newInstanceScrollListener;
    protected CustomObject customObject;
    protected CustomObject ownerObject;
    protected CustomInstance ownerInstance;
    protected CFGlobalReferenceItem referenceItem;
    protected CustomView customView;
    protected UserProvider userProvider;
    protected COProvider coProvider;
    protected CustomResourceProvider<CustomView> viewProvider;
    protected QuickSearchPresenter quickSearchPresenter;
    protected View view,
            quickSearch,
            noSearchResults,
            buttonDelete,
            searchProgress,
            searchStop;
    protected EditText searchEdit;
    protected CustomFieldProvider fieldProvider;
    protected ListView listView, quickSearchListView;
    /**
     * customInstanceAdapter backs listView (the paged variants) and quickSearchAdapter backs
     * quickSearchListView (search results); both hold ReferenceValue rows.
     */
    protected FoundCustomInstanceAdapter quickSearchAdapter, customInstanceAdapter;
    /**
     * Paging offset for the main list, shared by every SyncReferenceVariant. It grows by the sync
     * limit after each page and returns to 0 before the server follow-up to a local load.
     */
    protected int currentOffset = 0;
    /**
     * Paging offset for local quick-search pages. getSuitItemsFromCurrentView resets it to 0, and
     * the network fallback in getItemsByOffset continues from whatever value it holds.
     */
    protected int currentSearchOffset = 0;
    /**
     * Keyword of the last page that was actually shown; the no-argument SyncReferenceVariant
     * reuses it for scroll-triggered loads.
     */
    protected String currentKeyword = "";
    /**
     * Ensures the presenter wiring and the first sync happen once per fragment instance, even
     * though onResume runs on every return to the foreground.
     */
    protected boolean syncedAfterResume;
    protected DeviceManager deviceManager;
    protected NetworkManager networkManager;
    protected Appearance appearance;
    protected List<CField> ownerInstanceFields;
    private ListViewMultipleScrollListener multipleScrollListener;
    private QuickSearchListScrollListener quickSearchListScrollListener;
    /**
     * Read only while the view is being built, so showDeleteButton has effect only if called
     * before that.
     */
    private boolean isDeleteBtnVisible = true;
    /**
     * Set by setNeedLoadLocalInstances and copied into the first sync task only; later tasks start
     * with false.
     */
    private boolean needLoadLocalInstances;
    protected CustomResourceProvider<CustomLayout> layoutProvider;
    /**
     * Either set by setQualifierFilter with a condition, or created by the first background sync
     * with an empty condition if still null.
     */
    private QualifierFilter qualifierFilter;

    /**
     * Resolves the referenced custom object, its selected view, the view's appearance and layout
     * for the given server. The body reads coProvider, viewProvider, appearancesProvider,
     * layoutProvider and quickSearchPresenter, which are only assigned in injectDependencies, so
     * those must already be set when it runs. A view missing from local storage raises a
     * StatusException carrying the localized no-local-data warning.
     */
    public GlobalReferenceDialogFragment(String server,
                                         CFGlobalReference field,
                                         CFGlobalReferenceItem referenceItem,
                                         CustomInstance ownerInstance,
                                         CustomObject ownerObject,
                                         List<CField> fields) throws StatusException {
        super(GlobalReferenceDialogFragment.class);
        this.field = field;
        this.referenceItem = referenceItem;
        this.ownerInstance = ownerInstance;
        this.ownerObject = ownerObject;
        this.ownerInstanceFields = fields;
        this.customObject = coProvider.getCustomBy(referenceItem.getCoID(), server);
        CustomView selectedCustomView = viewProvider.getResource(server, referenceItem.getCoID(), referenceItem.getViewID());
        // Rows are rendered from the view's layout and appearance, so without a stored view the
        // dialog cannot be built at all.
        if (selectedCustomView == null) {
            throw new StatusException(l10n.getStringFor(R.string.co_warning_no_local_data));
        }
        this.customView = selectedCustomView;
        this.appearance = this.appearancesProvider.getResource(server, referenceItem.getCoID(), customView.appearance);
        this.layout = this.customView.layout;
        // The layout is refreshed from the database here because every row drawn by the adapters
        // applies it.
        this.layoutProvider.refreshFromDB(layout);
        this.newInstanceScrollListener = new NewInstanceByScrollListener();
        // From here on the presenter calls findInstancesByQueryOnServer, getItemsByOffset and the
        // other provider methods on this instance.
        quickSearchPresenter.setSearchProvider(this);
    }

    @Override
    public boolean needToShowKeyBoard() {
        return false;
    }

    @Override
    public View getFocusedView() {
        return getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Combined with the MATCH_PARENT window size set in onStart, this gives a full-screen
        // dialog without an action bar.
        this.setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(1);
        // A transparent window background lets the side padding from updateHorizontalPadding show
        // through in portrait.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.dialog_transparent_background);

        return getContentView();
    }

    /**
     * Builds and wires the whole content view. It has to complete before onResume, which reads
     * searchEdit, and before any sync task, which touches the lists, the adapters and quickSearch.
     */
    private View getContentView() {
        view = getActivity().getLayoutInflater().inflate(R.layout.reference_dialog, null);

        boolean isLandscape = OrientationUtils.INSTANCE.isLandscape(requireActivity());

        // view is assigned just above, and this call depends on that because it sets padding on
        // view.
        updateHorizontalPadding(isLandscape);

        quickSearch = view.findViewById(R.id.quickSearch);

        noSearchResults = view.findViewById(R.id.noSearchResults);
        searchEdit = view.findViewById(R.id.searchEdit);
        // Each edit of the search text goes to the presenter, which decides whether and how to
        // search.
        searchEdit.addTextChangedListener(new QuickSearchEditTextChangedListener(quickSearchPresenter, log));
        searchProgress = view.findViewById(R.id.searchProgress);
        searchStop = view.findViewById(R.id.searchStop);
        searchStop.setOnClickListener(this);

        customInstanceAdapter = new FoundCustomInstanceAdapter(getActivity());
        listView = view.findViewById(R.id.listView);
        quickSearchListView = view.findViewById(R.id.quickSearchListView);
        // Both lists use the same listener class; it picks the adapter by checking which list is
        // visible, not by the parent argument.
        listView.setOnItemClickListener(new ItemClickListener());
        quickSearchListView.setOnItemClickListener(new ItemClickListener());
        quickSearchAdapter = new FoundCustomInstanceAdapter(getActivity());
        quickSearchListView.setAdapter(quickSearchAdapter);
        listView.setAdapter(customInstanceAdapter);

        quickSearchListScrollListener = new QuickSearchListScrollListener(this, this);
        multipleScrollListener = new ListViewMultipleScrollListener();
        // multipleScrollListener forwards scroll events to several listeners. The keyboard hider
        // stays for the dialog's lifetime, while either newInstanceScrollListener or
        // quickSearchListScrollListener is swapped in depending on the mode.
        multipleScrollListener.addScrollListener(new HideKeyboardOnScrollDownListener());

        TextView title = ViewUtils.getTextView(view, R.id.title);
        title.setMovementMethod(new ScrollingMovementMethod());
        // Example: a field named "Owner" referencing an object named "Clients" gives "Owner:
        // Clients"; with an empty field name the title is just "Clients".
        String titleText = TextUtils.isEmpty(field.getName()) ? "" : field.getName() + ": ";
        titleText += this.customObject.getName();
        title.setText(titleText);

        TextView subTitle = ViewUtils.getTextView(view, R.id.sub_title);
        subTitle.setMovementMethod(new ScrollingMovementMethod());
        subTitle.setText(l10n.getStringFor(R.string.click_record_to_select));
        ViewUtils.setVisible(subTitle, true);

        buttonDelete = view.findViewById(R.id.buttonDelete);
        // Passing null reports a cleared reference to the listener.
        buttonDelete.setOnClickListener(v -> dismissWithValue(null));
        ViewUtils.setVisible(buttonDelete, isDeleteBtnVisible);

        ImageView buttonClose = ViewUtils.getImageView(view, R.id.btn_close);
        ViewUtils.setVisible(buttonClose, true);
        // Closing goes through interrupt rather than dismissWithValue, so the selection listener
        // is not called.
        buttonClose.setOnClickListener(v -> interrupt());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window size is set once the dialog exists, stretching it to the whole screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Dismisses first, then reports the value; null means the reference was cleared. Without a
     * registered listener the dialog just closes.
     */
    protected void dismissWithValue(ReferenceValue value) {
        dismiss();
        if (this.onInstanceClickListener != null) {
            this.onInstanceClickListener.onCustomInstanceSelected(value);
        }
    }


    public void setInstanceClickListener(OnInstanceClickListener listener) {
        onInstanceClickListener = listener;
    }

    protected OnInstanceClickListener onInstanceClickListener;

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the presenter's view so its callbacks stop reaching a fragment that is no longer
        // attached.
        quickSearchPresenter.onViewDetach();
        quickSearchPresenter.setView(null);
    }

    @Override
    protected void injectDependencies() {
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
        layoutProvider = DependencyInjector.getInstance(CustomLayoutProvider.class);
        instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl.class);
        quickSearchPresenter = DependencyInjector.getInstance(QuickSearchPresenterImpl.class);
        userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
    }

    /**
     * Ends the dialog with the tapped row's ReferenceValue.
     */
    class ItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // showLastInstancesForView and showLocalSearchResults keep one list visible at a time,
            // so a visible listView means the tap came from the main list.
            ReferenceValue selected = listView.getVisibility() == View.VISIBLE ?
                    customInstanceAdapter.getReferenceByPosition(position) :
                    quickSearchAdapter.getReferenceByPosition(position);
            dismissWithValue(selected);
        }
    }

    public interface OnInstanceClickListener {
        void onCustomInstanceSelected(ReferenceValue value);
    }

    @Override
    public void onResume() {
        // On the first resume only, attaches this view to the presenter, takes its search hint,
        // and starts the initial sync. That sync uses the current keyword, appends its results and
        // shows error toasts.
        super.onResume();
        if (!syncedAfterResume) {
            syncedAfterResume = true;
            quickSearchPresenter.setView(this);
            searchEdit.setHint(quickSearchPresenter.getSearchEditHint());
            SyncReferenceVariant syncReferenceVariant = new SyncReferenceVariant(this.currentKeyword,
                    true,
                    true);
            syncReferenceVariant.needLoadLocalInstances = this.needLoadLocalInstances;
            syncReferenceVariant.execute();
        }
    }

    /**
     * Loads one page of reference variants off the UI thread and merges it into
     * customInstanceAdapter on the UI thread. Offsets, the keyword and the scroll listeners are
     * shared with the fragment, so tasks run one after another: scrolling is disabled while a page
     * loads.
     */
    class SyncReferenceVariant extends AsyncTask<Void, Void, List<ReferenceValue>> {

        private String keyword;
        private boolean appendResult;
        private boolean showErrorToasts;
        boolean needLoadLocalInstances;
        /**
         * Captured when the task is created; it both advances currentOffset and decides whether a
         * server page was the last.
         */
        private int limit = getItemsSyncLimit();
        /**
         * Non-network failures are stored here so onPostExecute can show them on the UI thread.
         */
        private StatusException exception;

        SyncReferenceVariant(String keyword, boolean appendResult, boolean showErrorToasts) {
            this.keyword = keyword;
            this.appendResult = appendResult;
            this.showErrorToasts = showErrorToasts;
        }

        /**
         * Used for scroll-triggered loads and the server follow-up: last shown keyword, append
         * mode, no error toasts.
         */
        SyncReferenceVariant() {
            this(currentKeyword, true, false);
        }

        @Override
        protected void onPreExecute() {
            // Removing the scroll listener while loading stops scrolling from starting overlapping
            // pages; onPostExecute installs it again.
            listView.setOnScrollListener(null);
        }

        @Override
        protected List<ReferenceValue> doInBackground(Void... params) {
            if (GlobalReferenceDialogFragment.this.qualifierFilter == null) {
                // The default filter has an empty condition; a filter built earlier by
                // setQualifierFilter is kept.
                GlobalReferenceDialogFragment.this.qualifierFilter = new QualifierFilter(getServer(), ownerObject, ownerInstance, ownerInstanceFields, getCustomObject(), "");
            }
            int viewId = GlobalReferenceDialogFragment.this.customView.getId();
            CustomViewHeader customViewHeader = getLocalCustomViewHeader(viewId);
            boolean hasLocalViewHeader = customViewHeader != null;
            // The local-first path stays on only if the caller asked for it, internet is reported
            // available, a local header for the view exists and at least one of its instances is
            // stored locally; otherwise the server path runs.
            this.needLoadLocalInstances = this.needLoadLocalInstances
                    && networkManager.isInternetAvailable()
                    && hasLocalViewHeader
                    && hasLocalInstancesForView(customViewHeader);
            log.toTrace(String.format(Locale.US, "Has local custom view header %d : %b", viewId, hasLocalViewHeader));
            try {
                if (needLoadLocalInstances) {
                    return getLocalInstancesForView();
                } else {
                    // Asks the server for the page that starts at currentOffset, filtered by this
                    // task's keyword.
                    List<ReferenceValue> resultFromServer = fieldProvider.getVariantsForReferenceOnServer(getServer(), ownerInstance, referenceItem, keyword, currentOffset);
                    currentOffset = currentOffset + limit;
                    // A full page suggests more may follow. With a limit of 50, a page of 50 keeps
                    // scroll loading on, while a page of 30 turns it off.
                    newInstanceScrollListener.setMoreInstancesExist(resultFromServer.size() < limit ? false : true);
                    for (ReferenceValue ref : resultFromServer) {
                        // Rows without a positive object id get the referenced object's id, so
                        // later conversion to CustomInstance targets the right object.
                        if (ref.coId == null || ref.coId <= 0) {
                            ref.coId = referenceItem.getCoID();
                        }
                    }
                    return resultFromServer;
                }
            } catch (StatusException e) {
                log.toError(e);
                // Network errors fall back to locally stored variants; any other error is kept for
                // display and yields an empty page.
                if (NetworkHelper.isNetworkError(e)) {
                    return getReferenceVariants();
                } else {

                    this.exception = e;
                    return Collections.emptyList();
                }
            }
        }

        /**
         * Returns true at the first group instance found in local storage; groups with null or
         * empty instance lists are skipped.
         */
        private boolean hasLocalInstancesForView(CustomViewHeader header) {
            for (CustomViewGroup vg : header.groups) {
                List<CustomInstance> groupInstances = vg.getInstances();
                if (groupInstances != null && !groupInstances.isEmpty()) {
                    for (CustomInstance ci : groupInstances) {
                        if (hasLocalInstance(ci.getID())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * A StatusException while reading the header is treated the same as having no local
         * header.
         */
        private CustomViewHeader getLocalCustomViewHeader(int viewId) {
            try {
                return instanceProvider.getCustomViewHeader(getServer(), viewId);
            } catch (StatusException e) {
                return null;
            }
        }

        private boolean hasLocalInstance(int ciID) {
            return instanceProvider.getInstance(getServer(), customObject.getId(), ciID) != null;
        }

        /**
         * Converts every local instance accepted by the qualifier filter into a ReferenceValue
         * named by the reference item's display format. The search keyword and the offset play no
         * part here.
         */
        private List<ReferenceValue> getLocalInstancesForView() throws StatusException {
            List<CustomInstance> localInstances = getAllLocalInstances();
            List<ReferenceValue> result = new ArrayList<>(localInstances.size());
            for (CustomInstance instance : localInstances) {
                boolean isQualifierSuit = qualifierFilter.matchesQualifier(instance);
                if (isQualifierSuit) {
                    String name = fieldProvider.makeInstanceName(customObject, layout, instance, referenceItem.getDisplayFormat());
                    result.add(new ReferenceValue(instance, name));
                }
            }
            return result;
        }

        /**
         * Gathers the instances listed across all groups of the reference item's view, adding each
         * once, and then loads the full stored instances for them. A missing header or any
         * StatusException gives an empty list.
         */
        private List<CustomInstance> getAllLocalInstances() {
            try {
                CustomViewHeader viewHeader = instanceProvider.getCustomViewHeader(getServer(), referenceItem.getViewID());
                if (viewHeader == null) {
                    return new ArrayList<>();
                }
                List<CustomInstance> ids = new ArrayList<>();
                for (CustomViewGroup vg : viewHeader.groups) {
                    if (vg.getInstances() == null) {
                        continue;
                    }
                    for (CustomInstance ci : vg.getInstances()) {
                        // Server, instance id and object id are stamped on each entry before the
                        // duplicate check and before being handed to getSpecifiedInstances.
                        ci.setIDs(getServer(), ci.getID(), getCustomObject().getId());
                        if (!ids.contains(ci)) {
                            ids.add(ci);
                        }
                    }
                }
                return instanceProvider.getSpecifiedInstances(getServer(), ids, getCustomObject().getId());
            } catch (StatusException e) {
                log.toError(e);
                return new ArrayList<>();
            }
        }

        /**
         * Offline page: local variants for the text currently typed in the search field, filtered
         * by the qualifier, starting at currentOffset. A successful read always reports that more
         * exist, so scrolling keeps asking until a read fails.
         */
        private List<ReferenceValue> getReferenceVariants() {
            try {
                List<ReferenceValue> morePosts = fieldProvider.getVariantsForReferenceLocally(getServer(), referenceItem, getEnteredSearchQuery(), qualifierFilter, currentOffset);
                currentOffset = currentOffset + limit;
                newInstanceScrollListener.setMoreInstancesExist(true);
                return morePosts;
            } catch (StatusException ex) {
                log.toError(ex);
                newInstanceScrollListener.setMoreInstancesExist(false);
                return Collections.emptyList();
            }
        }

        @Override
        protected void onPostExecute(List<ReferenceValue> listReferences) {
            // Results are dropped if the fragment was removed while the task ran, since the views
            // below may no longer be usable.
            if (!isAdded()) {
                return;
            }

            quickSearch.setVisibility(View.VISIBLE);

            // A stored error is shown once and cleared. With toasts off, a failed page falls
            // through to the branch below as an empty result.
            if (exception != null && showErrorToasts) {
                toastProvider.showError(exception.getMessage());
                exception = null;
            } else {
                // The no-variants warning appears only when this page, the list and the prospect
                // of further pages are all empty.
                if (listReferences.isEmpty() && customInstanceAdapter.isEmpty() && !newInstanceScrollListener.hasAnyMoreInstances()) {
                    toastProvider.showWarning(l10n.getStringFor(R.string.ci_no_variants_found));
                } else {

                    // Every task created in this class passes true for appendResult, so rows
                    // accumulate across pages.
                    if (!appendResult) {
                        customInstanceAdapter.clear();
                        currentOffset = 0;
                    }
                    for (ReferenceValue reference : listReferences) {
                        // Rows already in the adapter, by ReferenceValue equality, are skipped, so
                        // a server page that overlaps the local rows adds nothing twice.
                        if (!customInstanceAdapter.getItems().contains(reference)) {
                            customInstanceAdapter.add(reference);
                        }
                    }
                    customInstanceAdapter.notifyDataSetChanged();
                    // The keyword is recorded only when rows were actually merged, so later scroll
                    // loads keep using the last successful one.
                    currentKeyword = keyword;
                }
            }

            newInstanceScrollListener.setProcessWork(this.needLoadLocalInstances);

            // After a local-first load, a server sync starts again from offset 0. That follow-up
            // task has needLoadLocalInstances false, so the chain ends after one server page.
            if (this.needLoadLocalInstances) {
                // to sync instances from server
                currentOffset = 0;
                SyncReferenceVariant syncReferenceVariant = new SyncReferenceVariant();
                syncReferenceVariant.execute();
            }

            // Puts back the main-list scroll handling that onPreExecute removed, replacing any
            // quick-search paging listener.
            multipleScrollListener.removeScrollListener(quickSearchListScrollListener);
            multipleScrollListener.addScrollListener(newInstanceScrollListener);
            listView.setOnScrollListener(multipleScrollListener);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Padding is recomputed from the new orientation because the dialog handles rotation
        // itself here.
        updateHorizontalPadding(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void updateHorizontalPadding(boolean isLandscape) {
        int horizontalTransparentPadding = getHorizontalTransparentPadding(isLandscape);
        view.setPadding(horizontalTransparentPadding, 0, horizontalTransparentPadding, 0);
    }

    /**
     * Portrait gets 10 dp of transparent margin on each side; landscape gets none.
     */
    private int getHorizontalTransparentPadding(boolean isLandscape) {
        int paddingDp = isLandscape ? 0 : 10;
        return DensityConverter.dp(requireContext(), paddingDp);
    }

    /**
     * Takes effect only if called before the content view is built, where the flag is read.
     */
    public void showDeleteButton(boolean show) {
        isDeleteBtnVisible = show;
    }

    /**
     * Only the first sync after resume reads this flag.
     */
    public void setNeedLoadLocalInstances(boolean need) {
        this.needLoadLocalInstances = need;
    }

    /**
     * Replaces the default filter with one using the given condition. It needs customObject for
     * getServer, so it can only be called after construction.
     */
    public void setQualifierFilter(String condition) {
        this.qualifierFilter = new QualifierFilter(getServer(), ownerObject, ownerInstance, ownerInstanceFields, getCustomObject(), condition);
    }

    @Override
    public List<CustomInstance> findInstancesByQueryOnServer(int coId, int viewId, int offset, String query) throws StatusException {
        List<ReferenceValue> variants = fieldProvider.getVariantsForReferenceOnServer(getServer(), ownerInstance, referenceItem, query, offset);
        List<CustomInstance> referencedInstances = new ArrayList<>(variants.size());
        for (ReferenceValue rv : variants) {
            referencedInstances.add(rv.toCustomInstance(getServer(), coId));
        }
        return referencedInstances;


    }

    /**
     * Renders each ReferenceValue row as a CustomTable using the dialog's object, view, layout and
     * appearance. It has no table events, no action interceptor, no selected group and never
     * reports syncing.
     */
    class FoundCustomInstanceAdapter extends CustomFillParameterAdapter {
        protected FoundCustomInstanceAdapter(Context context) {
            super(context);
        }


        @Override
        protected CustomTableEventsListener makeCustomTableEventsListener(CustomFillParameterHolder customFillParameterHolder) {
            return null;
        }

        ReferenceValue getReferenceByPosition(int pos) {
            // Valid because both adapters are only ever filled with ReferenceValue rows.
            return (ReferenceValue) getItem(pos);
        }

        @Override
        public CustomObject getCurrentCustomObject() {
            return customObject;
        }

        @Override
        protected CustomView getSelectedCustomView() {
            return customView;
        }

        @Override
        protected String getSelectedViewGroupId() {
            return null;
        }

        @Override
        protected String getServer() {
            return GlobalReferenceDialogFragment.this.getServer();
        }

        @Override
        public EditableViewActionsInterceptor getActionsInterceptor() {
            return null;
        }

        @Override
        public boolean isSyncing(int coID) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // New rows are created by makeCustomTable; recycled rows are reused as they are.
                convertView = makeCustomTable(); // this is CustomTable
            }

            CustomTable table = (CustomTable) convertView;
            // A recycled table may still carry the previous row's styles, so they are reset before
            // the new row's parameters are applied.
            table.resetStyles();
            CustomFillParameterHolder holder = getItem(position);
            applyDynamicParameters(layout, table, holder);

            // White is set on every bind so a recycled row that was highlighted does not stay
            // blue.
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.white));

            if (appearance != null) {
                applyAppearance(appearance, layout, table, holder);
            }

            ReferenceValue value = field.getReferenceValue();
            // The row whose id matches the field's current reference value is marked blue.
            if (value != null && value.id == holder.getID()) {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.blue));
            }

            return convertView;
        }

        @Override
        protected boolean needExtendOnEmptyCells() {
            return GlobalReferenceDialogFragment.this.customObject.isSystem();
        }
    }


    @Override
    public void onClick(View v) {
        // searchStop is the only view that registers this class as its click listener.
        switch (v.getId()) {
            case R.id.searchStop:
                quickSearchPresenter.onSearchStopClick();
                break;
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

    @Override
    public CustomObject getCustomObject() {
        return customObject;
    }

    @Override
    public String getEnteredSearchQuery() {
        return searchEdit.getText().toString();
    }

    @Override
    public void hideNoSearchResultsMessage() {
        ViewUtils.setVisible(noSearchResults, false);
    }

    @Override
    public void showLastInstancesForView() {
        ViewUtils.setVisible(quickSearchListView, false);
        ViewUtils.setVisible(listView, true);
    }

    @Override
    public void showLocalSearchResults(final List<? extends QuickSearchItem> items) {
        if (quickSearchListView != null && isAdded()) {
            quickSearchListView.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setVisible(listView, false);
                    ViewUtils.setVisible(quickSearchListView, true);
                    quickSearchAdapter.clear();
                    appendSearchResults(items);
                }
            });
        }
    }


    @Override
    public void showSearchProgress() {
        // Posted to the UI thread, and only while the fragment is attached.
        if (listView != null && isAdded()) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setVisible(searchProgress, true);
                }
            });
        }
    }


    @Override
    public void showError(String errorText) {
        toastProvider.showError(errorText);
    }

    @Override
    public void showWarning(String message) {
        toastProvider.showWarning(message);
    }


    @Override
    public CustomView getCustomView() {
        return customView;
    }


    @Override
    public void appendSearchResults(List<? extends QuickSearchItem> results) {

        for (QuickSearchItem result : results) {
            CustomInstance instance = (CustomInstance) result;
            String name = fieldProvider.makeInstanceName(customObject, layout, instance, referenceItem.getDisplayFormat());
            ReferenceValue referenceValue = new ReferenceValue(instance, name);
            quickSearchAdapter.add(referenceValue);
        }
        quickSearchAdapter.notifyDataSetChanged();

    }

    @Override
    public int getShowingSynchronizedInstancesCount() {
        // Counts the rows currently in the search list.
        return quickSearchAdapter.getCount();
    }

    @Override
    public void showNoSearchResultsMessage() {
        ViewUtils.setVisible(noSearchResults, true);
    }

    @Override
    public List<CustomInstance> getAllItemsFromCurrentView() {
        if (customInstanceAdapter.isEmpty()) {
            return new ArrayList<>(0);
        }
        ArrayList<CustomInstance> instances = new ArrayList<>(customInstanceAdapter.getCount());
        for (int i = 0; i < customInstanceAdapter.getCount(); i++) {
            ReferenceValue referenceValue = (ReferenceValue) customInstanceAdapter.getItem(i);
            instances.add(referenceValue.toCustomInstance(getServer(), customObject.getId()));
        }
        return instances;
    }

    @Override
    public List<? extends QuickSearchItem> getSuitItemsFromCurrentView() {
        int limit = instanceProvider.getInstancesSyncLimit();
        List<QuickSearchItem> loadedItems = new ArrayList<>(limit);
        currentSearchOffset = 0;
        int coId = getCustomObject().getId();
        while (loadedItems.size() < limit && stillAddedAndLoggedIn()) {
            try {

                List<ReferenceValue> pageOfValues = fieldProvider.getVariantsForReferenceLocally(getServer(), referenceItem, getEnteredSearchQuery(), qualifierFilter, currentSearchOffset);
                for (ReferenceValue ref : pageOfValues) {
                    CustomInstance customInstance = ref.toCustomInstance(getServer(), coId);
                    loadedItems.add(customInstance);
                }
                currentSearchOffset += limit;
            } catch (StatusException e) {
                log.toError(e);
                return loadedItems;
            }
        }
        return loadedItems;
    }

    /**
     * Stops the paging loops once the fragment is gone or the user is logging out or no longer
     * approved.
     */
    private boolean stillAddedAndLoggedIn() {
        return isAdded() && userProvider.hasApprovedLoggedUser() && !userProvider.isLogoutInProgress();
    }

    @Override
    public void enableSearchScrollListener(String query) {
        quickSearchListScrollListener.setQuery(query);
        quickSearchListScrollListener.setForbidden(false);
        multipleScrollListener.removeScrollListener(newInstanceScrollListener);
        multipleScrollListener.addScrollListener(quickSearchListScrollListener);
        quickSearchListView.setOnScrollListener(multipleScrollListener);
        listView.setOnScrollListener(null);

    }

    @Override
    public void enableDefaultScrollListener() {
        multipleScrollListener.removeScrollListener(quickSearchListScrollListener);
        multipleScrollListener.addScrollListener(newInstanceScrollListener);
        quickSearchListView.setOnScrollListener(null);
        listView.setOnScrollListener(multipleScrollListener);
    }


    @Override
    public void showListSyncFooter() {

    }

    @Override
    public void hideListSyncFooter() {

    }


    @Override
    public void postDelayed(Runnable runnable, long delay) {
        if (listView != null && isAdded()) {
            listView.postDelayed(runnable, delay);
        }
    }


    @Override
    public boolean isStillVisible() {
        return isAdded();
    }


    @Override
    public void forbidSearchScrollListener() {
        if (quickSearchListScrollListener != null) {
            quickSearchListScrollListener.setForbidden(true);
        }
    }

    @Override
    public List<CustomInstance> getShowingItems() {
        List<CustomInstance> items = new ArrayList<>(listView.getAdapter().getCount());
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            ReferenceValue value = (ReferenceValue) listView.getAdapter().getItem(i);
            CustomInstance instance = value.toCustomInstance(getServer(), customObject.getId());
            items.add(instance);
        }
        return items;
    }

    @Override
    public boolean isNoSearchResultsVisible() {

        return noSearchResults.getVisibility() == View.VISIBLE;
    }

    @Override
    public List<String> getFieldsForQuickSearch() {
        return null;
    }


    @Override
    public String getServer() {
        return customObject.getServer();
    }

    @Override
    public void disableAppendByScroll() {
        multipleScrollListener.removeScrollListener(newInstanceScrollListener);
        multipleScrollListener.removeScrollListener(quickSearchListScrollListener);
        quickSearchListView.setOnScrollListener(multipleScrollListener);
        listView.setOnScrollListener(multipleScrollListener);
    }

    @Override
    public List<CustomInstance> getItemsByOffset(String query, int offset) throws StatusException {
        try {
            return findInstancesByQueryOnServer(customObject.getId(), customView.getId(), offset, query);
        } catch (StatusException e) {
            log.toError(e);
            if (NetworkHelper.isNetworkError(e)) {
                int limit = instanceProvider.getInstancesSyncLimit();
                List<CustomInstance> loadedItems = new ArrayList<>(limit);
                int coId = getCustomObject().getId();
                while (loadedItems.size() < limit && stillAddedAndLoggedIn()) {
                    try {
                        List<ReferenceValue> pageOfValues = fieldProvider.getVariantsForReferenceLocally(getServer(), referenceItem, getEnteredSearchQuery(), qualifierFilter, currentSearchOffset);
                        for (ReferenceValue ref : pageOfValues) {
                            CustomInstance customInstance = ref.toCustomInstance(getServer(), coId);
                            loadedItems.add(customInstance);
                        }
                        currentSearchOffset += limit;
                    } catch (StatusException e1) {
                        return loadedItems;
                    }
                }
                return loadedItems;
            } else {
                throw e;
            }
        }
    }

    @Override
    public int getItemsSyncLimit() {
        return instanceProvider.getInstancesSyncLimit();
    }

    /**
     * Each time it decides more rows are needed, it starts a no-argument SyncReferenceVariant that
     * appends the next page.
     */
    class NewInstanceByScrollListener extends DownloadOtherItemsListener {


        @Override
        protected boolean isForbidden() {
            // Never forbidden: overlap is avoided instead by SyncReferenceVariant removing the
            // scroll listener while a page loads.
            return false;
        }

        @Override
        protected void syncOtherItems() {
            SyncReferenceVariant syncReferenceVariant = new SyncReferenceVariant();
            syncReferenceVariant.execute();
        }
    }


    /**
     * Hides the keyboard when the user scrolls a list downward.
     */
    final class HideKeyboardOnScrollDownListener extends ListViewDirectionScrollListener {

        @Override
        public void onDownScrolling() {
            deviceManager.hideKeyboard(searchEdit);
        }
    }


}
