package com.lanberix.streamline.co.ui.fragments.grid;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.delegates.EditOnViewSynchronizer;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenterImpl;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchEditTextChangedListener;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchListScrollListener;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenterImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomActionProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomFilterProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.providers.OfflineCORelationProvider;
import com.lanberix.streamline.co.providers.OfflineCORelationProviderImpl;
import com.lanberix.streamline.co.providers.SubmittedCustomInstancesManager;
import com.lanberix.streamline.co.ui.HandleUrlStrategyProvider;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.wrapper.JSSystem;
import com.lanberix.streamline.core.controller.CallLogProvider;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.ConnectionAnalyzer;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.CallLogProviderImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.entity.InstanceFragmentStateHolder;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.data.utils.OrientationUtils;
import com.lanberix.streamline.domain.co_report.ViewContentSwitcher;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.manager.GridCacheManager;
import com.lanberix.streamline.manager.GridCacheManagerImpl;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.HandleUrlStrategy;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.net.ConnectionAnalyzerImpl;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.adapter.viewholder.CustomObjectFilterPanelViewHolder;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import com.lanberix.streamline.ui.listener.KeyboardListener;
import com.lanberix.streamline.ui.listener.KeyboardVisibilityListener;
import com.lanberix.streamline.ui.listener.ListViewDirectionScrollListener;
import com.lanberix.streamline.ui.listener.ListViewMultipleScrollListener;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the instances of one custom object. It covers view and group selection,
 * quick search, loading more rows on scroll, and editing on the grid. Most setup happens in
 * onViewCreated and InitTask, not in the constructor.
 */
public class CustomInstancesFragment extends AboveFragment
		implements LanberixEventSubscriber, QuickSearchView, CustomInstancesView, QuickSearchPresenter.SearchProvider, EditableView {

	public static final String KEY_SPECIFIED_VIEW = "specified_view";
	protected static final String KEY_LAST_SPECIFIED_VIEW = "specified_view_for_co_#";
	public static final String KEY_SERVER = "server";
	public static final String KEY_CO_ID = "view_co_id";
	public static final String KEY_CI_ID = "view_ci_id";
	public static final String KEY_CONDITIONS = "view_conditions";
	public static final String KEY_SITE_ID = "site_id";
	public static final String KEY_FORCE_LOAD_FROM_SERVER = "force_sync_from_server";
	public static final String KEY_NOTIFICATION_CO_ID = "notification_co_id";
	public static final String KEY_NOTIFICATION_VIEW_ID = "notification_view_id";
	public static final String KEY_RELATED_ID = "related_id";
	public static final String KEY_PARENT_FORM_ID = "parent_form_id";
	public static final String KEY_PARENT_FIELD_ID = "parent_field_id";
	public static final String KEY_PARENT_INSTANCE = "parent_instance";
	public static final String KEY_PARENT_INSTANCE_FIELDS = "parent_instance_fields";
	public static final String KEY_MODE = "mode";
	public static final String KEY_FLEXIBLE_ITEM = "flexible_item";
	public static final String KEY_GROUPS_STATE_HOLDER = "key_groups_state_holder";

	/**
	 * Values for KEY_MODE. onViewCreated falls back to MODE_DEFAULT when the argument is missing.
	 */
	public static final int MODE_DEFAULT = 7;
	public static final int MODE_NOTIFY = 8;
	public static final int MODE_RELATED_LIST = 9;
	public static final int MODE_ACTIVITY_DASHBOARD = 10;
	public static final int MODE_FLEXIBLE_LIST = 11;
	/**
	 * Index value for a lookup that found nothing.
	 */
	public static final int NOT_FOUND_INDEX = -1;

	// Forwards text changes to the quick search listener only while the fragment is visible and a view is selected
	private class TextWatcherWrapper implements TextWatcher {
		QuickSearchEditTextChangedListener listener;

		TextWatcherWrapper(QuickSearchEditTextChangedListener listener) {
			this.listener = listener;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (canWork()) {
				listener.beforeTextChanged(s, start, count, after);
			}
		}

		boolean canWork() {
			// Text changes are dropped while the fragment is not visible or no view is selected
			// yet. This includes edits made while the layout is still being set up.
			return isStillVisible() && selectedCustomView != null;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (canWork()) {
				listener.onTextChanged(s, start, before, count);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (canWork()) {
				listener.afterTextChanged(s);
			}
		}
	}

	private class SearchStopClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			log.toInfo("Quick search stop clicked");
			setSearchMode(false);
			quickSearchPresenter.onSearchStopClick();
		}
	}

	final class HideKeyboardOnScrollDownListener extends ListViewDirectionScrollListener {

		@Override
		public void onDownScrolling() {
			// Scrolling down the list closes the soft keyboard opened by the search field.
			deviceManager.hideKeyboard(searchEdit);
		}
	}
	class SwitchGroupClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			ListDialogFragment listDialogFragment = new ListDialogFragment();
			listDialogFragment.setListener(new ListDialogFragment.ListItemClickListener(){

				@Override
				public void onListItemClick(int itemId) {
					// selectedCustomView is read when the item is clicked, not when the dialog was
					// opened.
					for (CustomViewGroup viewGroup : selectedCustomView.groups) {
						// itemId is the hashCode of the group name, as registered below, and the
						// loop does not stop at the first match. Both places must build ids the
						// same way or clicks will not resolve.
						if (viewGroup.name.hashCode() == itemId) {
							openGroupView(viewGroup, false);
						}
					}
				}

				@Override
				public void onDeleteClick() {}
			});
			// Each dialog item's id is its name's hashCode, so onListItemClick can find the group
			// again by name.
			for (CustomViewGroup viewGroup : selectedCustomView.groups) {
				listDialogFragment.addListItem(viewGroup.name.hashCode(), viewGroup.name);
			}
			dialogProvider.show(listDialogFragment, "select_group_view_dialog");
		}
	}

	/**
	 * Loading steps for the current mode: local instances, server sync, scroll-driven paging, and
	 * whether the locally stored view header can be used.
	 */
	interface GetInstancesProcess {
		SyncInstancesByScrollStrategy getSyncByScrollStrategy();

		boolean hasLocalInstances();

		void loadLocalInstances() throws StatusException;

		boolean localViewHeaderReliable();

		void onCustomViewHeaderSynced(CustomViewHeader viewHeader);

		void syncWithServer() throws StatusException;
	}

	private CField parentInstanceField;
	private ProgressDialogFragment progressDialogFragment;
	private ProgressTaskDialogListener taskProgressDialogListener;
	private KeyboardVisibilityListener keyboardVisibilityListener;
	private OCRDialog.OCRPermissionsListener ocrPermissionsListener;
	private EditableViewActionsInterceptor interceptor;
	private EditOnViewSynchronizer editOnViewSynchronizer;
	private boolean isViewEditing;
	/**
	 * Grid cell editing is off unless enabled later.
	 */
	private boolean canEditCellOnGrid = false;

	/*
	* Visualisation
	* */
	protected TextView selectedViewLabel;
	protected GroupViewAdapter groupViewAdapter;

	/*
	 * Listeners
	 *  */
	private AbsListView.OnScrollListener fabScrollListener;
	protected ViewHandlerListener viewHandlerListener = new ViewHandlerListener();
	protected QuickSearchListScrollListener quickSearchListScrollListener;

	/*
	 * Fields
	 * */
	protected CustomView selectedCustomView;
	protected List<CustomView> views;
	protected String server;
	protected long relatedID;
	protected CustomObject customObject;
	protected CustomFlexibleItem flexibleItem;
	/**
	 * Starts false, so loading does not begin from the database unless this is switched on.
	 */
	private boolean loadFromDb = false;
	protected int mode;
	protected SparseArrayCompat<Appearance> appearances;
	/**
	 * Sparse int-keyed flags; 5 is only the initial capacity, and it grows as keys are added.
	 */
	private SparseArrayCompat<Boolean> firstPageIsSynced = new SparseArrayCompat<>(5);
	/**
	 * Bound to the main looper, so posted work runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	protected InstanceFragmentStateHolder groupsStateHolder;
	protected CustomViewGroup selectedViewGroup;
	protected ArrayList<CField> parentInstanceFields;
	protected CustomInstance parentInstance;

    protected CustomObjectFilterPanelViewHolder filterDialogViewHolder;

	protected GetInstancesForCurrentMode getInstancesTask;
	protected NewInstanceByScrollListener newInstanceByScrollListener;
	protected SyncInstancesByScrollStrategy scrollStrategy;
	protected GetInstancesProcess getInstancesProcess;

	/*
	 * Views
	 * */
	protected SwipeRefreshLayout swipeRefreshLayout;
	protected MotionLayout topPanel;
	protected ListView listView;
	protected CustomInstancesAdapter adapter;
	protected EditText searchEdit;
	protected View cardSelectedView;
	protected View cardSearch;
	protected View syncFooterView;
	protected View noSearchResults;
	protected View searchStop;
	protected View searchProgress;
	protected View groupNameTitle;
	protected View editableLabel;
	protected View editableIcon;
	protected View pageContainer;
	protected View pageShimmer;

    /*
     * Dependencies
     */
	protected COProvider coProvider;
	protected DeviceManager deviceManager;
	protected ConfigProvider configProvider;
	protected CustomResourceProvider<CustomView> viewProvider;
	protected CustomResourceProvider<CustomLayout> layoutProvider;
	protected CustomResourceProvider<CustomFilter> filterProvider;
	protected CustomInstanceProvider instanceProvider;
	protected SubmittedCustomInstancesManager submittedInstancesManager;
	protected CustomObjectPrivilegeProvider privilegeProvider;
	protected StreamlineResourceProvider resourceProvider;
	protected PositionsRepository positionsRepository;
	protected NavigationManager navigationManager;
	protected NotificationManager notificationManager;
	protected NetworkManager networkManager;
	protected ConnectionAnalyzer connectionAnalyzer;
	protected LanberixEventBus eventBus;
	protected CustomActionsOnViewPresenter customActionsPresenter;
	protected QuickSearchPresenter quickSearchPresenter;

	protected CustomAppearancesProvider appearancesProvider;
	protected OfflineCORelationProvider relationProvider;
	protected CallLogProvider callLogProvider;
	protected CustomFieldProvider fieldProvider;
	protected CustomResourceProvider<CustomAction> actionProvider;
	protected ViewContentSwitcher viewContentSwitcher;
	protected JSSystem.Creator jsSystemCreator;

	private final PermissionDialogHelper permissionDialogHelper;

	protected HandleUrlStrategy handleUrlStrategy;
	protected GridCacheManager gridCacheManager;

	/**
	 * -1 until a site id is provided.
	 */
	protected int siteID = -1;

    public CustomInstancesFragment(){
		super(CustomInstancesFragment.class);
		multipleScrollListener.addScrollListener(new HideKeyboardOnScrollDownListener());
		quickSearchListScrollListener = new QuickSearchListScrollListener(this, new SyncByOffsetProvider());
		newInstanceByScrollListener = new NewInstanceByScrollListener();
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
		configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
		viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
		layoutProvider = DependencyInjector.getInstance(CustomLayoutProvider.class);
		filterProvider = DependencyInjector.getInstance(CustomFilterProvider.class);
		instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		// The same implementation class is fetched for both the instance provider and the
		// submitted-instances manager.
		submittedInstancesManager = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
		resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
		positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
		navigationManager = DependencyInjector.getInstance(NavigationManager.class);
		notificationManager = DependencyInjector.getInstance(NotificationManager.class);
		networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
		connectionAnalyzer = DependencyInjector.getInstance(ConnectionAnalyzerImpl.class);
		eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
		customActionsPresenter = DependencyInjector.getInstance(CustomActionsOnViewPresenterImpl.class);
		quickSearchPresenter = DependencyInjector.getInstance(QuickSearchPresenterImpl.class);
		appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl.class);
		relationProvider = DependencyInjector.getInstance(OfflineCORelationProviderImpl.class);
        callLogProvider = DependencyInjector.getInstance(CallLogProviderImpl.class);
		fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
		actionProvider = DependencyInjector.getInstance(CustomActionProvider.class);

		viewContentSwitcher = DependencyInjector.getInstance(UseCaseProvider.class).getViewContentSwitcher();
		jsSystemCreator = DependencyInjector.getInstance(JSSystem.Creator.class);
		permissionDialogHelper = new PermissionDialogHelper();
		// Obtained from a static provider rather than from DependencyInjector.
		handleUrlStrategy = HandleUrlStrategyProvider.getHandleUrlStrategy();
		gridCacheManager = DependencyInjector.getInstance(GridCacheManagerImpl.class);
	}

	@Override
	public String getTitle() {
		// Empty until the custom object has been loaded.
		return customObject == null ? "" : customObject.getPlural();
	}

	@Override
	public int getActionBarMenuID() {
		return R.menu.empty;
	}

	@Override
	protected boolean forbidUpdateTitlesOnActivityCreated() {
		// In activity-dashboard mode the base class must not reset titles when the activity is
		// created.
		return mode == MODE_ACTIVITY_DASHBOARD;
	}

	/**
	 * Declared below the constructor but still ready before the constructor body runs, since all
	 * instance field initializers run first. The constructor adds the keyboard-hiding listener
	 * here, and onViewCreated may add the FAB listener.
	 */
	private final ListViewMultipleScrollListener multipleScrollListener = new ListViewMultipleScrollListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout_* attributes from XML are not applied
		// here; the fragment framework attaches the returned view.
		View contentView = inflater.inflate(R.layout.custom_instances_screen, null);

		pageShimmer = contentView.findViewById(R.id.shimmer_layout);
		pageContainer = contentView.findViewById(R.id.page_layout);

		topPanel = contentView.findViewById(R.id.topPanel);
		topPanel.setTransitionListener(new TopPanelTransitionListener());

		cardSelectedView = contentView.findViewById(R.id.cardSelectedView);

		swipeRefreshLayout = contentView.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.grey_light);
		// Pull-to-refresh starts disabled.
		swipeRefreshLayout.setEnabled(false);

		listView = contentView.findViewById(R.id.listView);
		// ListView keeps only one OnScrollListener, so every scroll reaction goes through this
		// multiplexer. Setting another listener directly on the list would drop them all.
		listView.setOnScrollListener(multipleScrollListener);


		// The instance adapter is created here, but the list starts on the group adapter.
		adapter = new CustomInstancesAdapter(contentView.getContext());
		groupViewAdapter = new GroupViewAdapter(contentView.getContext());

		listView.setAdapter(groupViewAdapter);

		cardSearch = contentView.findViewById(R.id.cardSearch);
		cardSearch.setOnClickListener(v -> setSearchMode(true));
		selectedViewLabel = ViewUtils.getTextView(contentView, R.id.btnShowView);
		editableLabel = contentView.findViewById(R.id.editableLabel);
		editableIcon = contentView.findViewById(R.id.editableIcon);
		searchEdit = (EditText) contentView.findViewById(R.id.searchEdit);

		// The initial action bar state comes from orientation and search focus. The keyboard
		// listener in onViewCreated keeps it updated afterwards.
		boolean isLandscape = OrientationUtils.INSTANCE.isLandscape(requireActivity());
		boolean isSearchItemsVisible = searchEdit.isFocused();
		updateActionBarVisibility(isLandscape, isSearchItemsVisible);

		ViewUtils.setupTypeface(requireActivity(), searchEdit, "fonts/italic.ttf");
		QuickSearchEditTextChangedListener listener = new QuickSearchEditTextChangedListener(quickSearchPresenter, log);
		// Wrapped so the presenter only sees edits while canWork() holds.
		searchEdit.addTextChangedListener(new TextWatcherWrapper(listener));
		searchProgress = contentView.findViewById(R.id.searchProgress);
		searchStop = contentView.findViewById(R.id.searchStop);
		searchStop.setOnClickListener(new SearchStopClickListener());
		noSearchResults = contentView.findViewById(R.id.noSearchResults);

		listView.setOnItemClickListener(viewHandlerListener);
		listView.setOnItemLongClickListener(viewHandlerListener);
		groupNameTitle = contentView.findViewById(R.id.groupName);
		// The arrow icon inside the group title is always hidden here.
		groupNameTitle.findViewById(R.id.iconArrowRight).setVisibility(View.GONE);
		groupNameTitle.setOnClickListener(new SwitchGroupClickListener());

		return contentView;
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The FAB may be absent. In that case no FAB scroll listener is added and
		// fabScrollListener stays null.
		FabSpeedDialView fabSpeedDial = getMainView().getFabSpeedDial();
		if(fabSpeedDial != null) {
			fabScrollListener = new FabScrollListener(fabSpeedDial);
			multipleScrollListener.addScrollListener(fabScrollListener);
		}

		// When the keyboard opens or closes, the action bar is re-evaluated for the current
		// orientation.
		keyboardVisibilityListener = isOpen -> {
			boolean isLandscape = OrientationUtils.INSTANCE.isLandscape(requireActivity());
			updateActionBarVisibility(isLandscape, isOpen);
		};

		KeyboardListener.addListener(searchEdit, keyboardVisibilityListener);

		// Arguments are required. A fragment created without a bundle fails on the next line with
		// a NullPointerException.
		final Bundle bundle = getArguments();

		mode = bundle.getInt(KEY_MODE, MODE_DEFAULT);

		syncFooterView = view.findViewById(R.id.pleaseWait);

		// Both values are null when the caller did not pass them; the list cast is unchecked.
		parentInstance = (CustomInstance) bundle.getSerializable(KEY_PARENT_INSTANCE);
		parentInstanceFields = (ArrayList<CField>) bundle.getSerializable(KEY_PARENT_INSTANCE_FIELDS);
		// Everything else, such as the custom object, views and first load, depends on this task;
		// fields it sets are not ready when onViewCreated returns.
		new InitTask(bundle, view).execute();
	}
}
