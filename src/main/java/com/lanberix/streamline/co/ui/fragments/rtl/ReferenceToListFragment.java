/*
 * Shows the entries of one reference-to-list field of a parent instance and lets the user check or
 * uncheck them, then writes the checked ids back into the parent form's fill parameters.
 * LoadInitialDataTask reads the Bundle arguments and loads the CustomObject, CustomView and
 * appearance. It takes the first page of values from the server when online, or from the local
 * database otherwise, and sets each value's checked flag from the parent field's current value.
 * allAvailableItems is the shared state: the base adapter shows all of it in EDIT mode or only its
 * checked entries in VIEW mode, quick-search toggles are copied back into it, and SaveTask reads
 * it to build the saved value. Scrolling pages in more values through LoadMoreItemsListener and
 * AppendRTLValuesTask, while QuickSearchPresenter drives search through the SearchProvider and
 * QuickSearchView callbacks and swaps listView between the two adapters.
 */
package com.lanberix.streamline.co.ui.fragments.rtl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.DownloadOtherItemsListener;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.delegates.EditOnViewSynchronizer;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenterImpl;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchEditTextChangedListener;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchListScrollListener;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenterImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomActionProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.HandleUrlStrategyProvider;
import com.lanberix.streamline.co.ui.JSConfirmDialog;
import com.lanberix.streamline.co.ui.JSPromptDialog;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.ReferenceInstanceView;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonScriptExecutor;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonScriptExecutorDefault;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.ScriptExecutorView;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ReferenceToListFormItem;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionViewMode;
import com.lanberix.streamline.co_core.action.CustomActionViewType;
import com.lanberix.streamline.co_core.ext.LayoutSortOrder;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.wrapper.JSSystem;
import com.lanberix.streamline.core.controller.CallLogProvider;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.CallLogProviderImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.core.json.parameters.custom.ExecByType;
import com.lanberix.streamline.core.json.parameters.custom.GetRTLParameters;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.Order;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.entity.RecordsRange;
import com.lanberix.streamline.domain.entity.ValueCondition;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.events.EditOnViewEvent;
import com.lanberix.streamline.events.NetworkConnectionChangedEvent;
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper;
import com.lanberix.streamline.js.wrapper.JSPromptWrapper;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.HandleUrlStrategy;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.entity.Connection;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.Generation;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReferenceToListFragment extends AboveFragment implements View.OnClickListener, QuickSearchView, QuickSearchPresenter.SearchProvider, QuickSearchListScrollListener.SyncByOffsetProvider, EditableView, ReferenceToListAdapter.EventsListener, LanberixEventSubscriber, ReferenceInstanceView {

    /**
     * Bundle keys that the background tasks read from getArguments(); saveState copies each of
     * them, and KEY_RTL_ITEM holds the ReferenceToListFormItem that the loading, paging and save
     * paths depend on.
     */
    public static final String KEY_RTL_ITEM = "rtl_item";
    public static final String KEY_FORM_ID = "form_id";
    public static final String KEY_SERVER = "server";
    public static final String KEY_CO_ID = "co_id";
    public static final String KEY_CI_ID = "ci_id";
    public static final String KEY_DYNAMIC = "dynamic";
    public static final String KEY_MODIFIED_FIELDS = "modified_ids";
    public static final String KEY_INSTANCE = "instance";
    public static final String KEY_INSTANCE_FIELDS = "instance_fields";
    public static final String KEY_RTL_MODE = "rtl_mode";
    public static final String KEY_READ_ONLY = "read_only";
    protected static final Logger log = LoggerFactory.getLogger(ReferenceToListFragment.class);
    /**
     * Set only by findSelectedItems, when the parent's field list contains the field id of the RTL
     * item; SaveTask reads its default value and getRelatedField returns it, so it stays null when
     * no such field was passed in.
     */
    protected CFReferenceToList rtlField;
    /**
     * adapter backs the normal list and searchAdapter backs quick-search results; listView shows
     * one of them at a time, and ItemClickListener decides how to handle a click by checking which
     * one is set.
     */
    protected ReferenceToListAdapter adapter, searchAdapter;
    protected CustomObject customObject;
    protected CustomView customView;
    /**
     * Every value loaded so far, together with its checked flag, from the initial load, appended
     * pages and search toggles; rebuildBaseAdapter, SaveTask and the duplicate checks all read
     * this list.
     */
    protected List<ReferenceToListValue> allAvailableItems;
    protected ListView listView;
    protected TextView viewName;
    protected View syncFooterView, editableMarker;
    protected String server;
    protected LoadMoreItemsListener loadMoreItemsListener;
    protected QuickSearchListScrollListener quickSearchListScrollListener;
    View searchProgress;
    private View noSearchResults, searchStop;
    private EditText searchEdit;
    private boolean canEditCellOnGrid = false;
    /**
     * Replaced in LoadInitialDataTask.onCompleted with the mode passed under KEY_RTL_MODE, or VIEW
     * when none was passed.
     */
    protected ReferenceToListMode mode = ReferenceToListMode.VIEW;
    /**
     * Ids from the parent field's current value, read once by findSelectedItems; until then it is
     * the immutable empty list, which SaveTask copies and never adds to.
     */
    protected List<Integer> selectedItems = Collections.emptyList();
    /**
     * Becomes true when the device is offline at load time or a server page fails; after that,
     * paging reads local rows, and a later ONLINE event triggers a warning.
     */
    private boolean loadFromDb = false;
    /**
     * Counts every local row examined by getNextLocalRTLValues, including rows skipped as
     * duplicates or filtered out, so the next call resumes right after the last row read.
     */
    private int currentLoadFromDBOffset = 0;
    /**
     * Offset of the next server page; the initial load sets it to the sync limit and each append
     * adds the limit again, for example 50, then 100, then 150.
     */
    private int currentLoadFromServerOffset = 0;

    /**
     * When an external listener is set, showProgressDialog and hideProgressDialog hand off to it
     * instead of showing progressDialogFragment.
     */
    private ProgressTaskDialogListener taskProgressDialogListener;
    private ProgressDialogFragment progressDialogFragment;

    protected CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
    protected COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
    protected CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
    protected CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    protected CustomResourceProvider<CustomLayout> layoutProvider = DependencyInjector.getInstance(CustomLayoutProvider.class);
    protected CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
    protected PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
    protected CustomResourceProvider<CustomAction> actionProvider = DependencyInjector.getInstance(CustomActionProvider.class);
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
    protected NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
    protected CustomAppearancesProvider appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl.class);
    protected QuickSearchPresenter quickSearchPresenter = DependencyInjector.getInstance(QuickSearchPresenterImpl.class);
    protected LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
    protected CallLogProvider callLogProvider = DependencyInjector.getInstance(CallLogProviderImpl.class);
    protected JSSystem.Creator jsSystemCreator = DependencyInjector.getInstance(JSSystem.Creator.class);
    protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    protected CustomActionsOnViewPresenter customActionsPresenter = DependencyInjector.getInstance(CustomActionsOnViewPresenterImpl.class);

    private final PermissionDialogHelper permissionDialogHelper = new PermissionDialogHelper();
    private OCRDialog.OCRPermissionsListener ocrPermissionsListener;
    private final HandleUrlStrategy handleUrlStrategy = HandleUrlStrategyProvider.getHandleUrlStrategy();
    /**
     * Read lazily from KEY_INSTANCE by getParentInstance and then cached.
     */
    private CustomInstance parentInstance;
    private boolean isViewEditing;
    /**
     * Created on first request by getEditOnViewSynchronizer; onDetach flushes its queue only after
     * the object and view have loaded.
     */
    private EditOnViewSynchronizer editOnViewSynchronizer;

    /**
     * Resume point for getNextRTLInstances when scanning local rows for quick search;
     * getSuitItemsFromCurrentView resets it to 0 at the start of each search.
     */
    private int currentSearchOffset;

    public ReferenceToListFragment() {
        super(ReferenceToListFragment.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request code used for the JS environment is handled; results for any
        // other code are ignored.
        PermissionRequestCode permissionRequestCode = PermissionRequestCode.get(requestCode);
        if (permissionRequestCode == PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA) {
            handleOCRCameraPermissionResult(grantResults);
        }
    }

    /**
     * An empty grantResults array counts as a denial, as when the request was cancelled; on a
     * denial the listener is told either right away or after the rationale dialog's negative
     * choice.
     */
    private void handleOCRCameraPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            ocrPermissionsListener.onPermissionsGranted();
        } else {
            // When Android still allows a rationale, the dialog offers to request again with the
            // same code, which leads back into this handler. Otherwise the system will not prompt
            // again, so the user is sent to settings and the listener gets the denial at once.
            if (PermissionHelper.shouldShowCameraPermissionRationale(this)) {
                permissionDialogHelper.showRequiredPermissionDialog(
                        R.string.media_camera_required,
                        () -> PermissionHelper.requestCameraPermission(this, PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA),
                        ocrPermissionsListener::onPermissionsDenied
                );
            } else {
                permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_camera_setting);
                ocrPermissionsListener.onPermissionsDenied();
            }
        }
    }

    @Override
    public String getTitle() {
        // Returns an empty title because onCompleted sets the action bar title to the object's
        // plural name once the data has loaded.
        return "";
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.reference_to_list;
    }

    /**
     * Action aliases come from the RTL action bar menu: "rtl_edit" switches the list into checking
     * mode, "rtl_new" opens a form for a new instance, and "rtl_done" saves the checked ids and
     * navigates back once SaveTask completes.
     */
    @Override
    public void onRtlActionClick(String alias) {
        if ("rtl_edit".equals(alias)) {
            log.toInfo("Action clicked : edit");
            updateMode(ReferenceToListMode.EDIT);
        } else if ("rtl_new".equals(alias)) {
            log.toInfo("Action clicked : create");
            openNewInstanceForm();
        } else if ("rtl_done".equals(alias)) {
            log.toInfo("Action clicked : save");
            new SaveTask().execute();
        }
    }

    @Override
    public boolean isRtlInEditMode() {
        return mode == ReferenceToListMode.EDIT;
    }

    /**
     * Returns without doing anything when there are no arguments. Otherwise it takes a fresh
     * instance id from Generation and opens the form for the RTL item's object and view.
     */
    protected void openNewInstanceForm() {
        if (getArguments() == null) {
            return;
        }
        ReferenceToListFormItem rtlItem = (ReferenceToListFormItem) getArguments().getSerializable(KEY_RTL_ITEM);
        int ciID = Generation.newCustomInstanceID(configProvider);
        openNewInstanceForm(rtlItem.coID, ciID, rtlItem.viewID);
    }

    /**
     * Passes the form everything it needs to come back to the parent: the return object and
     * instance ids, the RTL field id and display format, the dynamic fill parameters, the modified
     * field ids and the parent instance with its fields. The form-specific ids are added even when
     * arguments are missing.
     */
    protected void openNewInstanceForm(int coID, int ciID, int viewID) {
        Bundle args = new Bundle(12);
        Bundle arguments = getArguments();
        if (arguments != null) {
            args.putString(KEY_SERVER, arguments.getString(KEY_SERVER));
            args.putInt("return_to_co_id", arguments.getInt(KEY_CO_ID));
            args.putInt("return_to_ci_id", arguments.getInt(KEY_CI_ID));
            ArrayList<CustomFillParameter> parameters = (ArrayList<CustomFillParameter>) arguments.getSerializable(KEY_DYNAMIC);
            ReferenceToListFormItem rtlItem = (ReferenceToListFormItem) arguments.getSerializable(KEY_RTL_ITEM);
            args.putInt("rtl_field_id", rtlItem.fieldID);
            args.putString("rtl_field_display_format", rtlItem.displayFormat);
            args.putSerializable("rtl_instance_dynamic", parameters);
            args.putSerializable("rtl_instance_modified_fields", arguments.getSerializable(KEY_MODIFIED_FIELDS));
            args.putSerializable("parent_instance", arguments.getSerializable(KEY_INSTANCE));
            args.putSerializable("parent_instance_fields", arguments.getSerializable(KEY_INSTANCE_FIELDS));
        }
        args.putInt("form_co_id", coID);
        args.putInt("form_ci_id", ciID);
        args.putInt("view_id", viewID);

        NavigationPage navigationPage = new NavigationPage.Builder().setArguments(args).buildForClass(CustomFieldsFragment.class);
        // navigateInstead replaces this fragment rather than stacking the form above it.
        navigationManager.navigateInstead(navigationPage, false);
    }

    /**
     * Stops any running search first so the presenter resets its state, and puts the base adapter
     * back on the list if search results were showing. It then rebuilds the rows and refreshes the
     * action bar menu so it matches the new mode.
     */
    protected void updateMode(ReferenceToListMode mode) {
        this.mode = mode;
        quickSearchPresenter.onSearchStopClick();
        ListAdapter adapter = listView.getAdapter();
        if (adapter != this.adapter) {
            listView.setAdapter(this.adapter);
        }
        rebuildBaseAdapter();
        getMainView().invalidateActionbarMenu();
    }

    /**
     * Fills the base adapter from allAvailableItems according to mode. For example, if the list
     * holds A (checked), B and C (checked), VIEW shows A and C, and EDIT shows all three in the
     * order COComparators.rtlCheckedFirst() produces.
     */
    void rebuildBaseAdapter() {
        adapter.setMode(mode);
        adapter.clear();
        switch (mode) {
            case VIEW:
                for (ReferenceToListValue rtlValue : allAvailableItems) {
                    if (rtlValue.checked) {
                        adapter.add(rtlValue);
                    }
                }
                break;
            case EDIT:
                // The sort reorders allAvailableItems in place, so that order persists and later
                // appended values go after it.
                Collections.sort(allAvailableItems, COComparators.rtlCheckedFirst());
                adapter.addAll(allAvailableItems);
                break;
        }
        // Resets the paging listener each time the list is rebuilt, before the adapter redraws.
        loadMoreItemsListener.resetToDefault();
        adapter.notifyDataSetChanged();
        // Tells the presenter that the base list has been refilled.
        quickSearchPresenter.onCustomViewFilledWithInstances();
    }

    @Override
    protected void saveState(Bundle outState) {
        // Copies the launch arguments and the current mode; int keys that are missing are stored
        // as -1, and nothing is written when the fragment has no arguments.
        if (getArguments() != null) {
            outState.putString(KEY_SERVER, getArguments().getString(KEY_SERVER));
            outState.putInt(KEY_CO_ID, getArguments().getInt(KEY_CO_ID, -1));
            outState.putInt(KEY_CI_ID, getArguments().getInt(KEY_CI_ID, -1));
            outState.putSerializable(KEY_RTL_ITEM, getArguments().getSerializable(KEY_RTL_ITEM));
            outState.putInt(KEY_FORM_ID, getArguments().getInt(KEY_FORM_ID, -1));
            outState.putSerializable(KEY_DYNAMIC, getArguments().getSerializable(KEY_DYNAMIC));
            outState.putSerializable(KEY_MODIFIED_FIELDS, getArguments().getSerializable(KEY_MODIFIED_FIELDS));
            outState.putSerializable(KEY_INSTANCE, getArguments().getSerializable(KEY_INSTANCE));
            outState.putSerializable(KEY_INSTANCE_FIELDS, getArguments().getSerializable(KEY_INSTANCE_FIELDS));
            outState.putBoolean(KEY_READ_ONLY, getArguments().getBoolean(KEY_READ_ONLY, false));
            // Saves the mode under the same key that LoadInitialDataTask.onCompleted reads when
            // choosing the initial mode.
            outState.putSerializable(KEY_RTL_MODE, mode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.reference_to_list_fragment, null);
        noSearchResults = view.findViewById(R.id.noSearchResults);
        searchEdit = (EditText) view.findViewById(R.id.searchEdit);
        // Every text change goes to the presenter, which decides when to search and calls back
        // through the QuickSearchView methods.
        searchEdit.addTextChangedListener(new QuickSearchEditTextChangedListener(quickSearchPresenter, log));
        searchProgress = view.findViewById(R.id.searchProgress);
        searchStop = view.findViewById(R.id.searchStop);
        searchStop.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.listView);
        viewName = (TextView) view.findViewById(R.id.viewName);
        editableMarker = view.findViewById(R.id.editableMarker);
        syncFooterView = view.findViewById(R.id.pleaseWait);
        // Both adapters report events to this fragment. searchAdapter starts in EDIT mode, but
        // showLocalSearchResults copies the base adapter's mode into it before it is shown.
        adapter = new ReferenceToListAdapter(getActivity(), this);
        searchAdapter = new ReferenceToListAdapter(getActivity(), this);
        searchAdapter.setMode(ReferenceToListMode.EDIT);
        listView.setAdapter(adapter);
        // The paging listener is created here but attached to the list only in onCompleted when
        // online, or later through enableDefaultScrollListener.
        loadMoreItemsListener = new LoadMoreItemsListener();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        // The presenter gets its provider and view before loading starts, because the load's
        // onCompleted calls into it through updateMode.
        quickSearchPresenter.setSearchProvider(this);
        quickSearchPresenter.setView(this);
        searchEdit.setHint(quickSearchPresenter.getSearchEditHint());
        new LoadInitialDataTask().execute();
    }

    /**
     * Detaches both presenters and clears the search view, flushes pending edit syncs only if the
     * object and view were loaded, and stops event delivery.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        quickSearchPresenter.onViewDetach();
        quickSearchPresenter.setView(null);
        customActionsPresenter.onViewDetach();
        if (customObject != null && customView != null && editOnViewSynchronizer != null) {
            editOnViewSynchronizer.forceSyncQueue();
        }
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void onClick(View v) {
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
    public boolean canEditCellOnGrid() {
        return canEditCellOnGrid;
    }

    /**
     * Runs once during the initial load; the result controls editable cells, the editable marker
     * and whether action interceptors see loaded values.
     */
    private void calculateEditCellOnGrid() {
        // customView is still null when the load finds no view, because this runs before that null
        // check, so the result is false in that case.
        if (customView == null) {
            canEditCellOnGrid = false;
        } else if (ConfigHelper.isCo1()) {
            canEditCellOnGrid = customView.editable;
        } else {
            // A null or empty cell edit condition disables editing. Otherwise the script is
            // evaluated in a JS environment built for this server and object, and the environment
            // is released right after.
            if (customView.cellEditCondition == null || customView.cellEditCondition.isEmpty()) {
                canEditCellOnGrid = false;
            } else {
                JSEnvironment jsEnvironment = JSEnvironmentHelper.makeForCO(server, customObject);
                canEditCellOnGrid = JSEnvironmentHelper.compileScriptSafe(jsEnvironment, customView.cellEditCondition);
                jsEnvironment.release();
            }
        }
    }

    @Override
    public void setViewIsEditing(boolean isEditing) {
        isViewEditing = isEditing;
    }

    @Override
    public boolean isViewEditing() {
        return isViewEditing;
    }

    @Override
    public CustomObject getCustomObject() {
        return customObject;
    }

    @Override
    public CustomView getSelectedCustomView() {
        return customView;
    }

    @Override
    public String getGroupId() {
        return null;
    }

    @Override
    public CustomInstance getParentInstance() {
        // Reads KEY_INSTANCE only once; later calls return the cached value even if the arguments
        // change.
        if (parentInstance == null) {
            if (getArguments() != null) {
                parentInstance = (CustomInstance) getArguments().getSerializable(KEY_INSTANCE);
            }
        }
        return parentInstance;
    }

    @Override
    public ArrayList<CField> getParentInstanceFields() {
        // Returns a new empty list rather than the fields passed under KEY_INSTANCE_FIELDS.
        return new ArrayList<>(0);
    }

    @Override
    public void showActionsDialog(List<ListDialogFragment.ListItem> items, ListDialogFragment.Style style, ListDialogFragment.ListItemClickListener listener) {
        //no support
    }

    @Override
    public void reopenView() {
        //no support
    }

    @Override
    public void trySyncInstancesWithServer(boolean doNotUseProgress) {
        //no support
    }

    @Override
    public String getEnteredSearchQuery() {
        return searchEdit.getText().toString();
    }

    @Override
    public void hideNoSearchResultsMessage() {
        ViewUtils.setVisible(noSearchResults, false);
    }

    /**
     * Puts the base adapter back when search ends; its contents are unchanged.
     */
    @Override
    public void showLastInstancesForView() {
        listView.setAdapter(adapter);
    }

    @Override
    public void showLocalSearchResults(final List<? extends QuickSearchItem> items) {
        // The update is posted to the view's queue and is dropped if the view is already gone.
        final View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (listView.getAdapter() != searchAdapter) {
                        // Copies the base adapter's mode so search results follow the same VIEW or
                        // EDIT rules.
                        searchAdapter.setMode(adapter.mode); // sync modes.
                        listView.setAdapter(searchAdapter);
                    }
                    // Clears the adapter first so each local search result set replaces the
                    // previous one; server pages are appended later through appendSearchResults
                    // directly.
                    searchAdapter.clear();
                    appendSearchResults(items);
                }
            });
        }
    }

    @Override
    public void showSearchProgress() {
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setVisible(searchProgress, true);
                }
            });
        }
    }

    @Override
    public void showError(String message) {
        toastProvider.showError(message);
    }

    @Override
    public void showError(String title, String error) {
        toastProvider.showError(title, error);
    }

    @Override
    public void showWarning(String message) {
        toastProvider.showWarning(message);
    }

    @Override
    public void showWarning(String title, String warning) {
        toastProvider.showWarning(title, warning);
    }

    @Override
    public void showInfo(String info) {
        toastProvider.showInfo(info);
    }

    @Override
    public void showInfo(String title, String message) {
        toastProvider.showInfo(title, message);
    }

    @Override
    public void showActionToast(String message, String subtitle, String actionLabel, Runnable onAction) {
        toastProvider.showActionToast(message, subtitle, actionLabel, onAction);
    }

    @Override
    public void openInstanceDetailsFragment(int coID, int ciID, Bundle args) {
        //no support
    }

    @Override
    public void openInstanceDetailsFragment(int coID, int ciID, Bundle args, int viewID, boolean readOnly, boolean forceLoadInstanceFromDB) {
        //No support
    }

    @Override
    public void openInstanceDetailsFragment(CustomActionExecutionResult actionResult, Bundle args) {
        //no support
    }

    @Override
    public boolean isInRelatedMode() {
        //master-details mode: forbidden.
        return false;
    }

    @Override
    public void openViewFragment(CustomActionExecutionResult result) {
        //no support
    }

    @Override
    public void showSyncIcon(int resId, View.OnClickListener listener) {
        //empty implementation
    }

    @Override
    public void reopenViewAndSyncInstances() {
        NavigationPage page = new NavigationPage.Builder().setArguments(getArguments()).buildForClass(ReferenceToListFragment.class);
        navigationManager.navigateInstead(page, false);
    }

    @Override
    public CustomView getCustomView() {
        return customView;
    }

    @Override
    public void appendSearchResults(List<? extends QuickSearchItem> items) {
        // Each item is cast to CustomInstance and wrapped in a new ReferenceToListValue, whose
        // checked flag is copied from the entry in allAvailableItems with the same id. In VIEW
        // mode only checked values are shown: if the results hold ids 5 and 7 and only 5 is
        // checked, one row is added.
        List<ReferenceToListValue> rtlValues = new ArrayList<>(items.size());
        for (QuickSearchItem quickSearchItem : items) {
            ReferenceToListValue item = new ReferenceToListValue((CustomInstance) quickSearchItem);
            ReferenceToListValue current = CollectionUtils.find(allAvailableItems, COPredicates.rtlById(item.getID()));
            if (current != null) {
                item.checked = current.checked;
            }
            if (searchAdapter.mode == ReferenceToListMode.EDIT || item.checked) {
                searchAdapter.add(item);
            }
            rtlValues.add(item);
        }
        // The interceptor receives every converted value, including ones hidden in VIEW mode.
        if (canEditCellOnGrid()) {
            searchAdapter.getActionsInterceptor().onLoadPortion(rtlValues);
        }
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public int getShowingSynchronizedInstancesCount() {
        // Counts only the rows in the search adapter, which is what the presenter treats as shown.
        return searchAdapter.getCount();
    }

    @Override
    public void showNoSearchResultsMessage() {
        ViewUtils.setVisible(noSearchResults, true);
    }

    /**
     * Returns an empty list when there are no arguments. It converts the base adapter's rows using
     * the RTL item's object id and adds nothing when that item is missing.
     */
    @Override
    public List<CustomInstance> getAllItemsFromCurrentView() {
        if (getArguments() == null) {
            return Collections.emptyList();
        }
        ReferenceToListFormItem rtlItem = (ReferenceToListFormItem) getArguments().getSerializable(KEY_RTL_ITEM);
        List<CustomInstance> result = new ArrayList<>(adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            ReferenceToListValue rtlValue = (ReferenceToListValue) adapter.getItem(i);
            if (rtlItem != null) {
                result.add(rtlValue.toCustomInstance(server, rtlItem.coID));
            }
        }
        return result;
    }

    @Override
    public List<? extends QuickSearchItem> getSuitItemsFromCurrentView() {
        // Starts a fresh local scan for up to one sync limit of matches; a StatusException is
        // logged and gives an empty result.
        final int limit = instanceProvider.getInstancesSyncLimit();
        currentSearchOffset = 0;
        try {
            List<CustomInstance> instances = getNextRTLInstances(limit);
            return new ArrayList<>(instances);
        } catch (StatusException e) {
            log.toError(e);
            return new ArrayList<>(0);
        }
    }

    /**
     * Reads local instances one at a time starting at currentSearchOffset, with the layout's sort
     * applied when needSort allows it. It stops after collecting limit matches or when the
     * provider returns null. The offset advances for every row read, including rows rejected by
     * the view filter.
     */
    private List<CustomInstance> getNextRTLInstances(int limit) throws StatusException {
        List<CustomInstance> instances = new ArrayList<>(limit);
        List<ValueCondition> conditions = new ArrayList<>(1);
        if (needSort()) {
            // The Order condition uses the sort field, sorts ascending when the direction is A_Z,
            // and compares numerically when isNumber reports a numeric field type.
            conditions.add(new Order(customView.layout.contentSort.field.getId(), customView.layout.contentSort.direction == LayoutSortOrder.A_Z, isNumber(customView.layout.contentSort.field.getId())));
        }
        while (instances.size() < limit) {
            CustomInstance instance = instanceProvider.getInstance(server, customObject.getId(), conditions, RecordParts.Companion.getDYNAMICS(), currentSearchOffset);
            if (instance == null) {
                // no more local instances
                break;
            }
            currentSearchOffset++;
            // A view with no filter, or a filter with an empty condition, accepts every instance;
            // otherwise CustomFilterHelper decides.
            if (customView.filter == null) {
                instances.add(instance);
            } else if (TextUtils.isEmpty(customView.filter.condition) || CustomFilterHelper.matchesFilter(server, customObject, customView.filter, instance)) {
                instances.add(instance);
            }
        }
        // The keyword is applied only after the limit is reached, so the result can be smaller
        // than limit. For example, with a limit of 20, 35 rows might be scanned to find 20 filter
        // matches, of which 4 contain the keyword; the method returns 4 and the offset ends at 35.
        final String keyword = getEnteredSearchQuery();
        if (!TextUtils.isEmpty(keyword)) {
            CollectionUtils.filter(instances, COPredicates.containsKeyword(customObject, keyword, customView.layout));
        }
        return instances;
    }

    @Override
    public void enableSearchScrollListener(String query) {
        // Creates a new listener for each query, with this fragment as both its view and its
        // offset provider, replacing the paging listener.
        quickSearchListScrollListener = new QuickSearchListScrollListener(this, query, this);
        listView.setOnScrollListener(quickSearchListScrollListener);
    }

    @Override
    public void enableDefaultScrollListener() {
        // Restores paging by scroll after search ends.
        listView.setOnScrollListener(loadMoreItemsListener);
    }

    @Override
    public void showListSyncFooter() {
        syncFooterView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideListSyncFooter() {
        syncFooterView.setVisibility(View.GONE);
    }

    @Override
    public void postDelayed(Runnable runnable, long delay) {
        // Dropped when the view is already gone.
        View view = getView();
        if (view != null) {
            view.postDelayed(runnable, delay);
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
        // Converts the rows of whichever adapter the list currently shows, base or search, using
        // the loaded object's id.
        List<CustomInstance> result = new ArrayList<>(listView.getAdapter().getCount());
        int coID = getCustomObject().getId();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            ReferenceToListValue value = (ReferenceToListValue) listView.getAdapter().getItem(i);
            CustomInstance instance = value.toCustomInstance(server, coID);
            result.add(instance);
        }
        return result;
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
        return server;
    }

    /**
     * Removes any scroll listener, paging included, until one of the enable methods sets one
     * again.
     */
    @Override
    public void disableAppendByScroll() {
        listView.setOnScrollListener(null);
    }

    @Override
    public void onDatePickFromAction(Date date) {
        //empty implementation
    }

    @Override
    public void navigateBack() {
        //empty implementation
    }

    @Override
    public boolean isProgressDialogShowing() {
        // Reports true whenever an external listener is set, even if it is not currently showing
        // anything.
        return taskProgressDialogListener != null || (progressDialogFragment != null && progressDialogFragment.isAdded());
    }

    @Override
    public void showProgressDialog() {
        // Runs on the UI thread. With an external listener set it delegates; otherwise it shows at
        // most one non-cancelable dialog, with a one-day threshold and a tag made unique by the
        // dialog's hash code.
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (taskProgressDialogListener != null) {
                    taskProgressDialogListener.showTaskProgressDialog();
                } else {
                    if (isProgressDialogShowing()) {
                        return;
                    }
                    progressDialogFragment = new ProgressDialogFragment();
                    progressDialogFragment.setTitle("");
                    progressDialogFragment.setMessage(l10n.getStringFor(R.string.progress_please_wait));
                    progressDialogFragment.setCancelable(false);
                    progressDialogFragment.setThresholdInMillis(TimeUnit.DAYS.toMillis(1));
                    String tag = "View_progress_" + progressDialogFragment.hashCode();
                    dialogProvider.show(progressDialogFragment, tag);
                }
            }
        });
    }

    @Override
    public void hideProgressDialog() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                // The listener is used only when this fragment has no dialog of its own. Otherwise
                // its own dialog is hidden and the reference is cleared, so the next show creates
                // a new one.
                if (taskProgressDialogListener != null && progressDialogFragment == null) {
                    taskProgressDialogListener.hideTaskProgressDialog();
                } else {
                    if (progressDialogFragment == null) {
                        return;
                    }
                    dialogProvider.hide(progressDialogFragment);
                    progressDialogFragment = null;
                }
            }
        });
    }

    @Override
    public CustomActionViewMode getActionViewMode() {
        // Marks actions as running in RTL mode with a grid view type, which action handling reads
        // from this view.
        CustomActionViewMode actionViewMode = new CustomActionViewMode();
        actionViewMode.setRtl(true);
        return actionViewMode;
    }

    @Override
    public CustomActionViewType getActionViewType() {
        CustomActionViewType viewType = new CustomActionViewType();
        viewType.setGrid(true);
        return viewType;
    }

    @Override
    public Integer getParentFieldId() {
        // Returns null when there are no arguments or no RTL item.
        ReferenceToListFormItem item = null;
        if (getArguments() != null) {
            item = (ReferenceToListFormItem) getArguments().getSerializable(KEY_RTL_ITEM);
        }
        return item != null ? item.fieldID : null;
    }

    @Override
    public Integer getParentFormId() {
        // Returns -1 without arguments. With arguments that lack KEY_FORM_ID, Bundle.getInt gives
        // 0 here, whereas getFormId gives -1.
        return getArguments() == null ? -1 : getArguments().getInt(KEY_FORM_ID);
    }

    @Override
    public ExecBy getExecBy() {
        // Identifies the caller as an RTL opened from the parent form, using the same values as
        // the ExecBy built for hot buttons.
        return new ExecBy(ExecByType.RTL, getParentFormId(), "form");
    }


    @Override
    public void setProgressTaskDialogListener(ProgressTaskDialogListener listener) {
        taskProgressDialogListener = listener;
    }

    @Override
    public void requestCameraPermissions(OCRDialog.OCRPermissionsListener listener) {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public void invalidateActionbarMenu() {
        getMainView().invalidateActionbarMenu();
    }

    @Override
    public EditOnViewSynchronizer getEditOnViewSynchronizer() {
        // Created on first use so that isSyncing and onDetach can tell whether any edit sync was
        // ever started.
        if (editOnViewSynchronizer == null) {
            editOnViewSynchronizer = new EditOnViewSynchronizer(this);
        }
        return editOnViewSynchronizer;
    }

    @Override
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the value again from local storage and swaps it into the base adapter. It needs
     * arguments, and a StatusException is only logged, leaving the old row in place.
     */
    public void reloadItem(int ciID) {
        ReferenceToListFormItem rtlItem = (ReferenceToListFormItem) getArguments().getSerializable(KEY_RTL_ITEM);
        if (rtlItem == null) {
            return;
        }
        try {
            ReferenceToListValue updatedItem = fieldProvider.getReferenceToListLocally(server, rtlItem.coID, ciID, rtlItem.viewID);
            adapter.updateItem(updatedItem);
        } catch (StatusException e) {
            log.toError(e);
        }
    }

    public void lockRecord(int ciId) {
        adapter.lockRecord(ciId);
    }

    public void unlockRecord(int ciId) {
        adapter.unlockRecord(ciId);
    }

    @Override
    public void onEditForbiddenFor(CustomFillParameterHolder holder) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public List<CustomInstance> findInstancesByQueryOnServer(int coID, int viewID, int offset, String query) throws StatusException {
        // Builds the same request as the initial load, adding the offset and the typed query. It
        // converts the results using the given object id and drops any instance the list already
        // shows, so a page can return fewer than the limit.
        GetRTLParameters parameters = new GetRTLParameters();
        ReferenceToListFormItem rtlItem = (ReferenceToListFormItem) getArguments().getSerializable(KEY_RTL_ITEM);
        parameters.object = getArguments().getInt(KEY_CO_ID);
        parameters.instance = getArguments().getInt(KEY_CI_ID);
        if (rtlItem != null) {
            parameters.field = rtlItem.fieldID;
        }
        parameters.dynamic = (ArrayList<CustomFillParameter>) getArguments().getSerializable(KEY_DYNAMIC);
        parameters.form = getFormId();
        parameters.limit = instanceProvider.getInstancesSyncLimit();
        parameters.offset = offset;
        parameters.input = query;
        List<ReferenceToListValue> items = fieldProvider.getRTLFromServer(server, parameters);
        List<CustomInstance> instances = new ArrayList<>(items.size());
        for (ReferenceToListValue item : items) {
            instances.add(item.toCustomInstance(server, coID));
        }
        List<CustomInstance> currentlyShown = getShowingItems();
        CollectionUtils.filter(instances, COPredicates.notInList(server, currentlyShown, coID));
        return instances;
    }

    @Override
    public List<? extends QuickSearchItem> getItemsByOffset(String query, int offset) throws StatusException {
        // Server search pages use the loaded object and view; the offset comes from the search
        // scroll listener.
        int coID = getCustomObject().getId();
        return findInstancesByQueryOnServer(coID, customView.getId(), offset, query);
    }

    @Override
    public int getItemsSyncLimit() {
        return instanceProvider.getInstancesSyncLimit();
    }

    @Override
    public void onOpenClick(int position) {
        // Opens the row at this position in the base adapter through OpenInstanceTask, which
        // ensures a local copy exists before the form opens.
        final ReferenceToListValue rtlValue = (ReferenceToListValue) adapter.getItem(position);
        new OpenInstanceTask(rtlValue).execute();
    }

    @Override
    public boolean isSyncing(int id) {
        // Returns false until the synchronizer has been created.
        return editOnViewSynchronizer != null && editOnViewSynchronizer.isSyncing(id);
    }

    @Override
    public String getStringFor(int resId) {
        return l10n.getStringFor(resId);
    }

    @Override
    public Class getSubscriberClass() {
        return ReferenceToListFragment.class;
    }

    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        // Events are matched on their exact class, so subclasses of these events are ignored.
        if (lanberixEvent.getClass() == ActionBarMenuCreatedEvent.class) {
            onActionBarMenuCreated((ActionBarMenuCreatedEvent) lanberixEvent);
        } else if (lanberixEvent.getClass() == EditOnViewEvent.class) {
            onEditOnViewEvent((EditOnViewEvent) lanberixEvent);
        } else if (lanberixEvent.getClass() == NetworkConnectionChangedEvent.class) {
            onNetworkConnectionChanged((NetworkConnectionChangedEvent) lanberixEvent);
        }
    }

    private void onActionBarMenuCreated(ActionBarMenuCreatedEvent event) {
        // Ignores menu events that arrive after the fragment is detached or while it is being
        // removed.
        if (isStillVisible() && !isRemoving()) {
            customActionsPresenter.onCreateActionbarMenu(event.getMenu());
        }
    }

    private void onEditOnViewEvent(EditOnViewEvent event) {
        // Refreshes only for edits to the same server and object; the adapter check covers events
        // that arrive before the view was created.
        if (!event.server.equals(getServer()) || adapter == null || event.coID != customObject.getId()) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    private void onNetworkConnectionChanged(NetworkConnectionChangedEvent event) {
        // Warns only when the list was filled from local data, meaning the user may need to sync
        // the view to see server data.
        if (event.connection == Connection.ONLINE && loadFromDb) {
            showWarning(l10n.getStringFor(R.string.co_warning_need_sync_view_for_online_data));
        }
    }

    /**
     * Runs doInBackground with a loading dialog. A StatusException ends the load and goes to
     * onInterrupted; otherwise onCompleted configures the UI on the main thread.
     */
    final class LoadInitialDataTask extends ProgressTaskDialog {

        LoadInitialDataTask() {
            super(l10n.getStringFor(R.string.progress_loading));
        }

        @Override
        protected void doInBackground() throws StatusException {
            // The server is assigned first because every provider call below takes it.
            server = getArguments().getString(KEY_SERVER);

            ReferenceToListFormItem rtlItem = (ReferenceToListFormItem) getArguments().getSerializable(KEY_RTL_ITEM);
            // Without an RTL item nothing can be loaded, so the load fails with the no-local-data
            // message.
            if (rtlItem == null) {
                throw new StatusException(l10n.getStringFor(R.string.co_warning_no_local_data));
            }
            ArrayList<CustomFillParameter> dynamic = (ArrayList<CustomFillParameter>) getArguments().getSerializable(KEY_DYNAMIC);

            // Building the object first ensures that getCustomBy can return it from local storage.
            coProvider.tryToBuildCO(rtlItem.coID, server);
            customObject = coProvider.getCustomBy(rtlItem.coID, server);
            customView = viewProvider.getResource(server, rtlItem.coID, rtlItem.viewID);
            // Runs before the null check below; calculateEditCellOnGrid handles a null view by
            // disabling cell editing.
            calculateEditCellOnGrid();
            if (customView == null) {
                throw new StatusException(l10n.getStringFor(R.string.co_warning_no_local_data));
            }
            int appearanceID = customView.appearance;
            Appearance appearance = null;
            // A missing appearance is only logged, and both adapters then receive null.
            try {
                appearance = appearancesProvider.getResource(getServer(), customObject.getId(), appearanceID);
            } catch (StatusException e) {
                log.toError(e);
            }
            // Refreshes the layout from the database so that sorting and name building use the
            // stored layout.
            layoutProvider.refreshFromDB(customView.layout);
            allAvailableItems = new ArrayList<>();
            // Reads the selected ids before any values are fetched, since both the online and
            // offline paths depend on selectedItems.
            findSelectedItems(rtlItem);
            if (networkManager.isInternetAvailable()) {
                // Takes the first server page, then adds selected values missing from it, read
                // from local storage and synced when online. For example, if the page holds ids 1
                // to 20 and the selection is {3, 45}, only 45 is added.
                allAvailableItems.addAll(getItemsOnline(rtlItem, dynamic));
                if (!selectedItems.isEmpty()) {
                    addUniqueItems(allAvailableItems, getSelectedRTLValues());
                }
            } else {
                // Offline, a load with no selection starts with a single local value and more
                // arrive by scrolling; a load with a selection shows only the selected values
                // found locally. If nothing local is found, the load fails.
                loadFromDb = true;
                List<ReferenceToListValue> local;
                if (selectedItems.isEmpty()) {
                    local = getNextLocalRTLValues(1);
                } else {
                    // take selected items from local db.
                    local = getSelectedRTLValues();
                }
                if (local.isEmpty()) {
                    throw new StatusException(l10n.getStringFor(R.string.co_warning_no_local_data));
                } else {
                    allAvailableItems.addAll(local);
                }
            }

            for (ReferenceToListValue rtlValue : allAvailableItems) {
                // Sets every loaded value's checked flag from the parent's selection, which is the
                // single source of the initial checks.
                rtlValue.checked = selectedItems.contains(rtlValue.id);
            }

            // A single hot-button executor is shared by both adapters, bound to this object, view,
            // RTL field, form id and an RTL ExecBy.
            ScriptExecutorView scriptExecutorView = new ScriptExecutorViewWrapper(ReferenceToListFragment.this, handleUrlStrategy);
            HotButtonScriptExecutor hotButtonScriptExecutor = new HotButtonScriptExecutorDefault(
                    actionProvider,
                    userProvider,
                    positionsRepository,
                    streamlineResourceProvider,
                    coProvider,
                    instanceProvider,
                    toastProvider,
                    callLogProvider,
                    fieldProvider,
                    eventBus,
                    networkManager,
                    deviceManager,
                    l10n,
                    jsSystemCreator,
                    navigationManager,
                    viewProvider,
                    configProvider,
                    scriptExecutorView,
                    customObject,
                    customView,
                    null,
                    ReferenceToListFragment.this
            );
            hotButtonScriptExecutor.setParentFieldId(rtlItem.fieldID);
            hotButtonScriptExecutor.setForm(getFormId());
            ExecBy execBy = new ExecBy(ExecByType.RTL, getFormId(), "form");
            hotButtonScriptExecutor.setExecBy(execBy);

            adapter.setCustomObject(customObject);
            adapter.setServer(server);
            // Each adapter gets its own interceptor. Loaded values go to it only when cells are
            // editable, and the search adapter's interceptor also receives the initial values.
            adapter.setActionsInterceptor(new EditableViewActionsInterceptor(ReferenceToListFragment.this));
            if (canEditCellOnGrid()) {
                adapter.getActionsInterceptor().onLoadPortion(allAvailableItems);
            }
            adapter.setEditableItems(canEditCellOnGrid());
            adapter.setCustomView(customView);
            adapter.setAppearance(appearance);
            // Only the base adapter splits rows into synchronized sections.
            adapter.setDivideBySynchronizedSections(true);
            adapter.setHotButtonScriptExecutor(hotButtonScriptExecutor);
            adapter.initHotButtonsBinder();

            searchAdapter.setCustomObject(customObject);
            searchAdapter.setCustomView(customView);
            searchAdapter.setAppearance(appearance);
            searchAdapter.setServer(server);
            searchAdapter.setActionsInterceptor(new EditableViewActionsInterceptor(ReferenceToListFragment.this));
            if (canEditCellOnGrid()) {
                searchAdapter.getActionsInterceptor().onLoadPortion(allAvailableItems);
            }
            searchAdapter.setEditableItems(canEditCellOnGrid());
            searchAdapter.setHotButtonScriptExecutor(hotButtonScriptExecutor);
            searchAdapter.initHotButtonsBinder();
        }

        /**
         * Adds values whose id is not yet in allItems, keeping their order and skipping duplicates
         * within additionalItems too.
         */
        private void addUniqueItems(List<ReferenceToListValue> allItems, List<ReferenceToListValue> additionalItems) {
            HashSet<Integer> uniqueIds = new HashSet<>();
            for (ReferenceToListValue item : allItems) {
                uniqueIds.add(item.getID());
            }
            for (ReferenceToListValue additionalItem : additionalItems) {
                if (!uniqueIds.contains(additionalItem.getID())) {
                    allItems.add(additionalItem);
                    uniqueIds.add(additionalItem.getID());
                }
            }
        }

        /**
         * Looks for the RTL field among the parent fields passed under KEY_INSTANCE_FIELDS.
         * Without that list, or without a match, selectedItems stays empty and rtlField stays
         * null. The first match supplies both, and a null value gives an empty selection.
         */
        void findSelectedItems(ReferenceToListFormItem rtlItem) {
            ArrayList<CField> args = (ArrayList<CField>) getArguments().getSerializable(KEY_INSTANCE_FIELDS);
            if (args == null) {
                return;
            }
            for (CField field : args) {
                if (field.getId() == rtlItem.fieldID) {
                    rtlField = (CFReferenceToList) field;
                    int[] value = (int[]) rtlField.getValueBySpecifyType();
                    selectedItems = value == null ? Collections.<Integer>emptyList() : new ArrayList<Integer>(value.length);
                    if (value != null) {
                        for (int id : value) {
                            selectedItems.add(id);
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Requests the first server page with the sync limit and no offset. It sets
         * currentLoadFromServerOffset to the limit, so with a limit of 50 the next append asks for
         * offset 50.
         */
        private List<ReferenceToListValue> getItemsOnline(ReferenceToListFormItem rtlItem, ArrayList<CustomFillParameter> dynamic) throws StatusException {
            GetRTLParameters parameters = new GetRTLParameters();
            parameters.object = getArguments().getInt(KEY_CO_ID);
            parameters.instance = getArguments().getInt(KEY_CI_ID);
            parameters.field = rtlItem.fieldID;
            parameters.dynamic = dynamic;
            parameters.form = getFormId();
            parameters.limit = instanceProvider.getInstancesSyncLimit();
            currentLoadFromServerOffset = parameters.limit;
            return fieldProvider.getRTLFromServer(server, parameters);
        }

        @Override
        public void onCompleted() {
            // Runs on the main thread after a successful load: it fills the title, view name and
            // editable marker, then subscribes to the three events that onEvent handles.
            getMainView().setActionBarTitle(customObject.getPlural());
            viewName.setText(customView.name);
            ViewUtils.setVisible(editableMarker, canEditCellOnGrid());
            eventBus.listenEvent(ReferenceToListFragment.this, EditOnViewEvent.class);
            eventBus.listenEvent(ReferenceToListFragment.this, NetworkConnectionChangedEvent.class);
            eventBus.listenEvent(ReferenceToListFragment.this, ActionBarMenuCreatedEvent.class);
            customActionsPresenter.onViewCreated(ReferenceToListFragment.this);

            ReferenceToListMode mode = (ReferenceToListMode) getArguments().getSerializable(KEY_RTL_MODE);
            // updateMode builds the first visible rows; without a saved mode the list opens in
            // VIEW mode.
            updateMode(mode == null ? ReferenceToListMode.VIEW : mode);

            // Paging by scroll is attached only when online; offline, the list stays at what the
            // load returned until search or the network state changes it.
            if (networkManager.isInternetAvailable()) {
                listView.setOnScrollListener(loadMoreItemsListener);
            }
            listView.setOnItemClickListener(new ItemClickListener());
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            // Session errors are not shown as a toast; any other load failure shows its message.
            if (!NetworkHelper.isSessionError(statusException)) {
                toastProvider.showError(statusException.getMessage());
            }
        }
    }

    final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks are routed according to which adapter is on the list, so the same position
            // can mean a different row after search results replace the base list.
            if (listView.getAdapter() == adapter) {
                onItemClick(position);
            } else if (listView.getAdapter() == searchAdapter) {
                onQuickSearchItemClick(position);
            }
        }

        /**
         * In EDIT mode the click toggles the checked flag on the same object held in
         * allAvailableItems, since the base adapter is filled from that list. In other modes it
         * opens the instance form.
         */
        void onItemClick(int position) {
            final ReferenceToListValue rtlValue = (ReferenceToListValue) adapter.getItem(position);
            switch (mode) {
                case EDIT:
                    rtlValue.checked = !rtlValue.checked;
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    CONavigationHelper.navigateToForm(server, customObject.getId(), rtlValue.id);
                    break;
            }
        }

        /**
         * In VIEW mode the click opens the form. In EDIT mode it toggles the search copy, copies
         * the new flag to the entry in allAvailableItems with the same id (or adds the copy when
         * none exists), and rebuilds the base list so the change shows after search ends.
         */
        void onQuickSearchItemClick(int position) {
            final ReferenceToListValue item = (ReferenceToListValue) searchAdapter.getItem(position);
            if (searchAdapter.mode == ReferenceToListMode.VIEW) {
                CONavigationHelper.navigateToForm(server, customObject.getId(), item.id);
            } else {
                item.checked = !item.checked;
                searchAdapter.notifyDataSetChanged();
                ReferenceToListValue current = CollectionUtils.find(allAvailableItems, new Predicate<ReferenceToListValue>() {
                    @Override
                    public boolean evaluate(ReferenceToListValue obj) {
                        return obj.getID() == item.getID();
                    }
                });
                if (current == null) {
                    allAvailableItems.add(item);
                } else {
                    current.checked = item.checked;
                }
                rebuildBaseAdapter();
            }
        }
    }

    /**
     * The footer and the RTL item are set up on the UI thread before the fetch. The next page is
     * loaded in the background, and onPostExecute merges it into allAvailableItems and the base
     * adapter on the UI thread.
     */
    class AppendRTLValuesTask extends AsyncTask<Void, Void, List<ReferenceToListValue>> {
        ReferenceToListFormItem rtlItem;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ViewUtils.setVisible(syncFooterView, true);
            // Read here because onPostExecute needs the RTL item's object id to convert values for
            // the presenter.
            rtlItem = (ReferenceToListFormItem) getArguments().getSerializable(KEY_RTL_ITEM);
        }

        @Override
        protected List<ReferenceToListValue> doInBackground(Void... params) {
            List<ReferenceToListValue> items = getNextItemsForAppend();
            for (ReferenceToListValue rtlValue : items) {
                // Checked flags come from the parent's original selection, not from toggles made
                // since loading.
                rtlValue.checked = selectedItems.contains(rtlValue.id);
            }
            if (canEditCellOnGrid()) {
                adapter.getActionsInterceptor().onLoadPortion(items);
            }
            return items;
        }

        private List<ReferenceToListValue> getNextItemsForAppend() {
            try {
                // Once in local mode, each append reads a single local value; otherwise it
                // requests the next server page. A StatusException gives an empty page.
                if (loadFromDb) {
                    return getNextLocalRTLValues(1);
                } else {
                    return getItemsOnline();
                }

            } catch (StatusException e) {
                log.toError(e);
                return Collections.emptyList();
            }
        }

        private List<ReferenceToListValue> getItemsOnline() throws StatusException {
            ArrayList<CustomFillParameter> dynamic = (ArrayList<CustomFillParameter>) getArguments().getSerializable(KEY_DYNAMIC);
            ReferenceToListFormItem rtlItem = (ReferenceToListFormItem) getArguments().getSerializable(KEY_RTL_ITEM);
            GetRTLParameters parameters = new GetRTLParameters();
            parameters.object = getArguments().getInt(KEY_CO_ID);
            parameters.instance = getArguments().getInt(KEY_CI_ID);
            parameters.field = rtlItem.fieldID;
            parameters.dynamic = dynamic;
            parameters.form = getFormId();
            parameters.limit = instanceProvider.getInstancesSyncLimit();
            // The offset here comes from earlier pages, not from search.
            parameters.offset = currentLoadFromServerOffset;
            List<ReferenceToListValue> items;
            try {
                items = fieldProvider.getRTLFromServer(server, parameters);
                removeAlreadyPresentItems(new LinkedList<>(items));
                boolean atLeastOneCanBeAddedToAdapter = false;

                // Checks whether at least one fetched value would show in the current mode and is
                // not already in the adapter: any value in EDIT mode, or only selected values in
                // VIEW mode.
                for (ReferenceToListValue rtlValue : items) {
                    if ((mode == ReferenceToListMode.EDIT || selectedItems.contains(rtlValue.id)) && ((adapter.getItems().size() == 0) || !adapter.getItems().contains(rtlValue))) {
                        atLeastOneCanBeAddedToAdapter = true;
                        break;
                    }
                }
                // Paging continues only when a full page arrived and something in it can be shown.
                // The offset grows by the limit either way; for example, 50 values with none
                // showable in VIEW mode stops further loads.
                boolean receivedEnoughItems = items.size() >= instanceProvider.getInstancesSyncLimit();
                currentLoadFromServerOffset += instanceProvider.getInstancesSyncLimit();
                loadMoreItemsListener.setMoreInstancesExist(receivedEnoughItems && atLeastOneCanBeAddedToAdapter);

                return items;

            } catch (StatusException e) {
                // A server failure switches this fragment to local paging for the rest of its life
                // and returns one local value for this append.
                log.toError(e);
                loadFromDb = true;
                items = getNextLocalRTLValues(1);
                return items;
            }
        }

        @Override
        protected void onPostExecute(List<ReferenceToListValue> items) {
            // Values not yet in allAvailableItems are added to it, and the adapter shows those the
            // mode allows. Every fetched value also goes to the presenter, so an active search can
            // include it.
            ViewUtils.setVisible(syncFooterView, false);
            List<CustomInstance> forQuickSearch = new ArrayList<>(items.size());
            for (ReferenceToListValue rtlValue : items) {
                if (!allAvailableItems.contains(rtlValue)) {
                    allAvailableItems.add(rtlValue);
                }
                if ((mode == ReferenceToListMode.EDIT || rtlValue.checked) && (!adapter.getItems().contains(rtlValue))) {
                    adapter.add(rtlValue);
                }
                forQuickSearch.add(rtlValue.toCustomInstance(server, rtlItem.coID));
            }
            // Lets the paging listener start another load once this page has been merged.
            loadMoreItemsListener.setProcessWork(false);
            quickSearchPresenter.onNewItemsAppendedToView(forQuickSearch.toArray(new QuickSearchItem[forQuickSearch.size()]));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Never blocks loading; each request to sync more items starts a new AppendRTLValuesTask.
     */
    final class LoadMoreItemsListener extends DownloadOtherItemsListener {

        @Override
        protected boolean isForbidden() {
            return false;
        }

        @Override
        protected void syncOtherItems() {
            new AppendRTLValuesTask().execute();
        }
    }

    final class PromptWrapper implements JSPromptWrapper {
        @Override
        public String prompt(String question, String answer) {
            // Shows a prompt with the question and a prefilled answer, and returns what the
            // dialog's show returns as the prompt result.
            JSPromptDialog dialog = new JSPromptDialog(getActivity());
            dialog.setQuestion(question);
            dialog.setAnswer(answer);
            return dialog.show();
        }
    }

    final class ConfirmWrapper implements JSConfirmWrapper {
        @Override
        public Boolean confirm(String msg) {
            // Shows a confirm dialog titled "Confirm" and returns its result as the boolean
            // answer.
            JSConfirmDialog dialog = new JSConfirmDialog(getActivity());
            dialog.setTitle("Confirm");
            dialog.setMessage(msg);
            return dialog.show();
        }
    }

    /**
     * Reads local rows from currentLoadFromDBOffset with the same sort and filter rules as the
     * quick-search scan, and also skips ids already in allAvailableItems. For example, starting at
     * offset 10, if rows 10 and 11 are present, 12 fails the filter and 13 passes, it returns [13]
     * and the offset becomes 14.
     */
    private List<ReferenceToListValue> getNextLocalRTLValues(final int limit) throws StatusException {
        List<CustomInstance> instances = new ArrayList<>(limit);
        List<ValueCondition> conditions = new ArrayList<>(1);
        if (needSort()) {
            conditions.add(new Order(customView.layout.contentSort.field.getId(), customView.layout.contentSort.direction == LayoutSortOrder.A_Z, isNumber(customView.layout.contentSort.field.getId())));
        }
        while (instances.size() < limit) {
            CustomInstance instance = instanceProvider.getInstance(server, customObject.getId(), conditions, RecordParts.Companion.getDYNAMICS(), currentLoadFromDBOffset);
            if (instance == null) {
                // Running out of local rows tells the paging listener that no more instances
                // exist.
                loadMoreItemsListener.setMoreInstancesExist(false);
                break;
            }
            currentLoadFromDBOffset++;
            if (isAlreadyPresent(instance)) {
                continue;
            } else {
                if (customView.filter == null) {
                    instances.add(instance);
                } else if (TextUtils.isEmpty(customView.filter.condition) || CustomFilterHelper.matchesFilter(server, customObject, customView.filter, instance)) {
                    instances.add(instance);
                }
                continue;
            }
        }
        List<ReferenceToListValue> result = new ArrayList<>(instances.size());
        for (CustomInstance instance : instances) {
            result.add(new ReferenceToListValue(instance));
        }
        return result;
    }

    /**
     * Compares by id against allAvailableItems and builds a new id set on every call.
     */
    private boolean isAlreadyPresent(CustomInstance instance) {
        HashSet<Integer> instanceIds = new HashSet<>();
        for (ReferenceToListValue refInstance : allAvailableItems) {
            instanceIds.add(refInstance.getID());
        }

        return instanceIds.contains(instance.getID());
    }

    /**
     * Returns an empty list when nothing is selected. Otherwise it reads the selected ids from
     * local storage; when online and some are missing, it syncs those ids and reads again. For
     * example, with selection {3, 8, 9} and only 3 stored, it syncs 8 and 9 before the second
     * read.
     */
    private List<ReferenceToListValue> getSelectedRTLValues() {
        // take selected items from local db.
        if (selectedItems.isEmpty()) {
            return Collections.emptyList();
        }
        List<ValueCondition> conditions = new ArrayList<>(1);
        conditions.add(new RecordsRange(0, selectedItems));
        List<CustomInstance> instances = instanceProvider.getAllInstancesByConditions(server, customObject.getId(), conditions, RecordParts.Companion.getDYNAMICS());
        if (networkManager.isInternetAvailable() && instances.size() < selectedItems.size()) {
            syncMissingItems(instances);
            instances = instanceProvider.getAllInstancesByConditions(server, customObject.getId(), conditions, RecordParts.Companion.getDYNAMICS());
        }
        List<ReferenceToListValue> result = new ArrayList<>(instances.size());
        for (CustomInstance instance : instances) {
            result.add(new ReferenceToListValue(instance));
        }
        return result;
    }

    private void syncMissingItems(List<CustomInstance> instances) {
        try {
            List<Integer> missingItems = getMissingItems(instances, selectedItems);
            // A failed sync is only logged, and the caller's second read returns whatever is
            // stored locally.
            instanceProvider.syncInstancesFor(server, missingItems, customObject.getId());

        } catch (StatusException e) {
            log.toError(e);
        }
    }

    /**
     * Returns the selected ids with no loaded instance, in the order of the selection.
     */
    private List<Integer> getMissingItems(List<CustomInstance> instances, List<Integer> selectedItems) {
        List<Integer> missingItems = new ArrayList<>();
        HashSet<Integer> instanceIds = new HashSet<>();
        for (CustomInstance instance : instances) {
            instanceIds.add(instance.getID());
        }
        for (Integer itemId : selectedItems) {
            if (!instanceIds.contains(itemId)) {
                missingItems.add(itemId);
            }
        }
        return missingItems;
    }

    /**
     * Builds the new field value from the original selection and the current checked flags, stores
     * it in the fill parameter for the RTL field, and marks the field modified. onCompleted then
     * navigates back to the parent form with those arguments.
     */
    final class SaveTask extends ProgressTaskDialog {

        public SaveTask() {
            super(l10n.getStringFor(R.string.progress_saving));
        }

        @Override
        protected void doInBackground() {
            ReferenceToListFormItem rtlItem = (ReferenceToListFormItem) getArguments().getSerializable(KEY_RTL_ITEM);
            ArrayList<Integer> value = new ArrayList<>(selectedItems);
            // rtlField must have been found by findSelectedItems; its default value holds the
            // parent's RTL values with display text.
            List<ReferenceToListValue> defaultValueAsRTL = rtlField.getDefaultValueAsRTL();
            ArrayList<ReferenceToListValue> defaultValue = (defaultValueAsRTL == null) ? new ArrayList<ReferenceToListValue>()
                    : new ArrayList<>(defaultValueAsRTL);

            // Removes entries whose loaded value is unchecked and keeps ids that were never
            // loaded. For example, with selection {3, 45}, where 3 is loaded but unchecked and 45
            // was never loaded, the value becomes {45} before addSelected runs.
            removeUnselected(value);
            removeUnselected(defaultValue);
            addSelected(value, defaultValue, rtlItem);
            ArrayList<CustomFillParameter> parameters = (ArrayList<CustomFillParameter>) getArguments().getSerializable(KEY_DYNAMIC);
            // Without dynamic parameters nothing is written, but onCompleted still navigates back.
            if (parameters == null) {
                return;
            }

            // getDynamicPosition appends a parameter when none matches, so the index is not
            // negative in practice.
            int index = getDynamicPosition(rtlItem, parameters);
            if (index < 0) {
                return;
            }

            CustomFillParameter parameter = parameters.get(index);
            parameter.setValue(value);
            // The default value becomes the JSON of the kept RTL values, or an empty string when
            // none remain; the parameter id is set in case a new parameter was created.
            parameter.setDefaultValue(defaultValue.isEmpty() ? "" : Converter.toJSON(defaultValue));
            parameter.id = rtlItem.fieldID;
            // The modified set is updated in place and put back into the arguments, which
            // onCompleted then forwards.
            HashSet<Integer> modifiedFields = (HashSet<Integer>) getArguments().getSerializable(KEY_MODIFIED_FIELDS);
            if (modifiedFields != null) {
                modifiedFields.add(rtlItem.fieldID);
                getArguments().putSerializable(KEY_MODIFIED_FIELDS, modifiedFields);
            }
        }

        /**
         * Keeps an id unless some loaded value with that id is unchecked.
         */
        private void removeUnselected(ArrayList<Integer> value) {
            CollectionUtils.filter(value, new Predicate<Integer>() {
                @Override
                public boolean evaluate(Integer obj) {
                    for (ReferenceToListValue rtlValue : allAvailableItems) {
                        if ((rtlValue.getID() == obj) && !rtlValue.checked) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * Applies the same rule to the default RTL values, matching them by id.
         */
        private void removeUnselected(List<ReferenceToListValue> defaultValue) {
            CollectionUtils.filter(defaultValue, new Predicate<ReferenceToListValue>() {
                @Override
                public boolean evaluate(ReferenceToListValue obj) {
                    for (ReferenceToListValue rtlValue : allAvailableItems) {
                        if ((rtlValue.getID() == obj.getID()) && !rtlValue.checked) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * Appends each checked value not already present, in allAvailableItems order. Values
         * without display text get a name built from the object, layout and the field's display
         * format, so the parent can show them.
         */
        private void addSelected(List<Integer> value, List<ReferenceToListValue> defaultValue, ReferenceToListFormItem rtlItem) {
            for (ReferenceToListValue rtlValue : allAvailableItems) {
                if (rtlValue.checked && !value.contains(rtlValue.getID())) {
                    value.add(rtlValue.getID());

                    if (TextUtils.isEmpty(rtlValue.visualValue)) {
                        rtlValue.visualValue = fieldProvider.makeInstanceName(customObject, customView.layout, rtlValue, rtlItem.displayFormat);
                    }
                    defaultValue.add(rtlValue);
                }
            }
        }

        /**
         * Returns the index of the parameter whose id matches the RTL field. If none matches, it
         * appends a new empty parameter and returns that index, and the caller then sets its id.
         */
        private int getDynamicPosition(ReferenceToListFormItem rtlItem, ArrayList<CustomFillParameter> parameters) {
            CustomFillParameter stored;

            int index = -1;
            for (CustomFillParameter parameter : parameters) {
                stored = parameter;
                if (stored.id == rtlItem.fieldID) {
                    index = parameters.indexOf(stored);
                    break;
                }
            }
            if (index == -1) {
                CustomFillParameter parameter = new CustomFillParameter();
                parameters.add(parameter);
                index = parameters.indexOf(parameter);
            }
            return index;
        }

        @Override
        public void onCompleted() {
            // Hands the updated parameters and modified ids back to the parent; need_restore is
            // set to true for the screen being returned to.
            Bundle args = new Bundle(3);
            args.putSerializable("ci_fill_parameters",
                    getArguments().getSerializable(KEY_DYNAMIC));
            args.putSerializable("modifiedIDs",
                    getArguments().getSerializable(KEY_MODIFIED_FIELDS));
            args.putBoolean("need_restore", true);
            navigationManager.navigateBack(args);
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            if (!NetworkHelper.isSessionError(statusException)) {
                toastProvider.showError(statusException.getMessage());
            }
        }
    }

    /**
     * Sorting applies only when the layout has a sort with a direction and a field whose id is
     * positive.
     */
    private boolean needSort() {
        CustomLayout layout = customView.layout;
        return layout != null && layout.contentSort != null && layout.contentSort.direction != null
                && layout.contentSort.field != null && layout.contentSort.field.getId() > 0;
    }

    /**
     * Autonumber, float, integer and primary key fields count as numeric; a field missing from the
     * object counts as non-numeric.
     */
    private boolean isNumber(int fieldID) {
        CField field = customObject.getCopyCustomFieldBy(fieldID);
        if (field == null) {
            return false;
        }
        return field.getType() == CFType.AUTONUMBER ||
                field.getType() == CFType.FLOAT ||
                field.getType() == CFType.INTEGER ||
                field.getType() == CFType.PRIMARY_KEY;
    }

    @Override
    public CField getRelatedField() {
        // Null until findSelectedItems finds the field among the parent's fields.
        return rtlField;
    }

    private int getFormId() {
        // Returns -1 both without arguments and when KEY_FORM_ID is absent.
        if (getArguments() == null) {
            return -1;
        }
        return getArguments().getInt(KEY_FORM_ID, -1);
    }

    /**
     * Sets each value's checked flag from selectedItems and removes from the given list any value
     * that allAvailableItems already contains.
     */
    private void removeAlreadyPresentItems(List<ReferenceToListValue> items) {
        ReferenceToListValue currentItem;
        for (Iterator<ReferenceToListValue> iterator = items.iterator(); iterator.hasNext(); ) {
            currentItem = iterator.next();
            currentItem.checked = selectedItems.contains(currentItem.id);
            if (allAvailableItems.contains(currentItem)) {
                iterator.remove();
            }
        }
    }

    /**
     * Ensures the instance is stored locally before its form is opened. A StatusException from the
     * sync skips navigation and shows the error unless it is a session error.
     */
    private class OpenInstanceTask extends ProgressTaskDialog {

        private ReferenceToListValue rtlValue;

        public OpenInstanceTask(ReferenceToListValue rtlValue) {
            this.rtlValue = rtlValue;
        }

        @Override
        protected void doInBackground() throws StatusException {
            int coID = customObject.getId();
            int ciID = rtlValue.id;

            // Syncs from the server only when the instance is not yet saved to the local database.
            if (!instanceProvider.isSavedToDB(getServer(), coID, ciID)) {
                instanceProvider.syncAndUpdateInstance(getServer(), ciID, coID);
            }
        }

        @Override
        public void onCompleted() {
            Bundle args = new Bundle(4);
            args.putString("server", getServer());
            args.putInt("form_co_id", customObject.getId());
            args.putInt("form_ci_id", rtlValue.id);
            args.putInt("view_id", customView.getId());

            NavigationPage navigationPage = new NavigationPage.Builder().setArguments(args).buildForClass(CustomFieldsFragment.class);
            // navigateTo stacks the form above this list, unlike the new-instance path, which
            // replaces it.
            navigationManager.navigateTo(navigationPage, false);
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            if (!NetworkHelper.isSessionError(statusException)) {
                toastProvider.showError(statusException.getMessage());
            }
        }
    }
}
