package com.lanberix.streamline.co.ui.fragments.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.collection.SparseArrayCompat;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.utils.apache.Action;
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
import com.lanberix.streamline.co.providers.entities.OfflineCORelation;
import com.lanberix.streamline.co.ui.GridEventsListener;
import com.lanberix.streamline.co.ui.HandleUrlStrategyProvider;
import com.lanberix.streamline.co.ui.adapters.CustomFillParameterAdapter;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapFragment;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co.ui.fragments.form.FormListItemType;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButton;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonScriptExecutor;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonScriptExecutorDefault;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonsMenuView;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsBinder;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsBinderDefault;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsBinderNull;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsStorage;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsStorageDefault;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co.ui.uscheduler.USchedulerArgs;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomRelatedDynamicCount;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionViewMode;
import com.lanberix.streamline.co_core.action.CustomActionViewType;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;
import com.lanberix.streamline.co_core.ext.LayoutSortOrder;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.notification.CONotificationsHelper;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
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
import com.lanberix.streamline.core.entity.ListViewPosition;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.core.json.parameters.custom.ExecByType;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.data.utils.OrientationUtils;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.domain.co_report.ViewContentSwitcher;
import com.lanberix.streamline.domain.entity.Order;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.entity.ValueCondition;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.events.CONotificationEvent;
import com.lanberix.streamline.events.CustomInstanceOfflineEditSyncEvent;
import com.lanberix.streamline.events.CustomObjectResourceDownloaded;
import com.lanberix.streamline.events.CustomViewHeaderSyncedEvent;
import com.lanberix.streamline.events.EditOnViewEvent;
import com.lanberix.streamline.events.NetworkConnectionChangedEvent;
import com.lanberix.streamline.events.NewInstancesForViewDownloadedEvent;
import com.lanberix.streamline.js.JSEnvironmentMapper;
import com.lanberix.streamline.manager.GridCacheManager;
import com.lanberix.streamline.manager.GridCacheManagerImpl;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.HandleUrlStrategy;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.ConnectionAnalyzerImpl;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.entity.Connection;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.adapter.viewholder.CustomObjectFilterPanelViewHolder;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.TypedProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.switch_view.SwitchViewDialogFragment;
import com.lanberix.streamline.ui.dialog.switch_view.ViewItem;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import com.lanberix.streamline.ui.fragments.geojsonview.GeoJsonViewFragment;
import com.lanberix.streamline.ui.listener.KeyboardListener;
import com.lanberix.streamline.ui.listener.KeyboardVisibilityListener;
import com.lanberix.streamline.ui.listener.ListViewDirectionScrollListener;
import com.lanberix.streamline.ui.listener.ListViewMultipleScrollListener;
import com.lanberix.streamline.ui.widget.customtable.CustomTable;
import com.lanberix.streamline.ui.widget.customtable.CustomTableEventsListener;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.ViewUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Registered as an event-bus subscriber and handed to the quick search and custom action
 * presenters as their view and search provider, so many public methods here are callbacks from
 * those collaborators rather than entry points of this screen.
 */
public class CustomInstancesFragment extends AboveFragment
		implements LanberixEventSubscriber, QuickSearchView, CustomInstancesView, QuickSearchPresenter.SearchProvider, EditableView {

	/**
	 * Argument and saved-state keys. Much of the code below reads and writes the bundles with the
	 * literal strings instead of these constants, so changing a value here alone leaves those
	 * readers on the old key.
	 */
	public static final String KEY_SPECIFIED_VIEW = "specified_view";
	/**
	 * Prefix of the config key for the remembered default view; getKeyDefaultView appends the
	 * object id with its own literal, so object 12 gives "specified_view_for_co_#12".
	 */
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
	 * Screen modes read from KEY_MODE, which falls back to MODE_DEFAULT. adjustCurrentMode treats
	 * MODE_ACTIVITY_DASHBOARD like the default mode, while other methods test it to skip title
	 * updates, the view switch button, saving the default view and the floating action menu.
	 */
	public static final int MODE_DEFAULT = 7;
	public static final int MODE_NOTIFY = 8;
	public static final int MODE_RELATED_LIST = 9;
	public static final int MODE_ACTIVITY_DASHBOARD = 10;
	public static final int MODE_FLEXIBLE_LIST = 11;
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

		/**
		 * selectedCustomView stays null until a view is applied, so keystrokes made while the
		 * screen is still loading, or after the fragment has left its activity, never reach the
		 * presenter.
		 */
		boolean canWork() {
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

	/**
	 * Collapses the top panel back to the selected-view state before telling the presenter that
	 * the search was stopped.
	 */
	private class SearchStopClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			log.toInfo("Quick search stop clicked");
			setSearchMode(false);
			quickSearchPresenter.onSearchStopClick();
		}
	}

	/**
	 * Added once in the constructor, so it stays on multipleScrollListener for the fragment's
	 * whole lifetime, unlike the two paging listeners that are swapped in and out.
	 */
	final class HideKeyboardOnScrollDownListener extends ListViewDirectionScrollListener {

		@Override
		public void onDownScrolling() {
			deviceManager.hideKeyboard(searchEdit);
		}
	}
	/**
	 * Lists the selected view's groups in a dialog, using each group name's hash code as the item
	 * id; the click handler hashes the names again to find which group to open, so the ids carry
	 * no meaning beyond this dialog.
	 */
	class SwitchGroupClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			ListDialogFragment listDialogFragment = new ListDialogFragment();
			listDialogFragment.setListener(new ListDialogFragment.ListItemClickListener(){

				@Override
				public void onListItemClick(int itemId) {
					for (CustomViewGroup viewGroup : selectedCustomView.groups) {
						if (viewGroup.name.hashCode() == itemId) {
							openGroupView(viewGroup, false);
						}
					}
				}

				@Override
				public void onDeleteClick() {}
			});
			for (CustomViewGroup viewGroup : selectedCustomView.groups) {
				listDialogFragment.addListItem(viewGroup.name.hashCode(), viewGroup.name);
			}
			dialogProvider.show(listDialogFragment, "select_group_view_dialog");
		}
	}

	/**
	 * Per-mode strategy for filling the selected view. GetInstancesForCurrentMode asks
	 * hasLocalInstances and localViewHeaderReliable, then calls loadLocalInstances or
	 * syncWithServer; getSyncByScrollStrategy supplies a fresh task for every later page, and
	 * onCustomViewHeaderSynced receives headers synced elsewhere in the app.
	 */
	interface GetInstancesProcess {
		SyncInstancesByScrollStrategy getSyncByScrollStrategy();

		boolean hasLocalInstances();

		void loadLocalInstances() throws StatusException;

		boolean localViewHeaderReliable();

		void onCustomViewHeaderSynced(CustomViewHeader viewHeader);

		void syncWithServer() throws StatusException;
	}

	/**
	 * Field of the parent record that holds the flexible item, found once by initParentField and
	 * then kept for the fragment's life; only MODE_FLEXIBLE_LIST reads it.
	 */
	private CField parentInstanceField;
	private ProgressDialogFragment progressDialogFragment;
	/**
	 * When set, show and hide requests go to this listener instead of the fragment's own
	 * ProgressDialogFragment.
	 */
	private ProgressTaskDialogListener taskProgressDialogListener;
	private KeyboardVisibilityListener keyboardVisibilityListener;
	private OCRDialog.OCRPermissionsListener ocrPermissionsListener;
	private EditableViewActionsInterceptor interceptor;
	private EditOnViewSynchronizer editOnViewSynchronizer;
	private boolean isViewEditing;
	/**
	 * Recomputed by calculateEditCellOnGrid whenever a view is applied or its groups are refilled;
	 * it switches rows between opening the form on tap and editing cells in place with an open
	 * button.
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
	/**
	 * One instance serves as item click and long click listener for the list and as click listener
	 * for the filter panel built in InitTask.
	 */
	protected ViewHandlerListener viewHandlerListener = new ViewHandlerListener();
	/**
	 * Paging listener used while quick search results are shown; it is swapped with
	 * newInstanceByScrollListener on multipleScrollListener so that only one of them pages at a
	 * time.
	 */
	protected QuickSearchListScrollListener quickSearchListScrollListener;

	/*
	 * Fields
	 * */
	protected CustomView selectedCustomView;
	/**
	 * Views of the object after filtering by support and access. The list is filtered in place,
	 * and fillCustomViewsWithGroups replaces the groups of these same objects, so
	 * selectedCustomView ends up pointing at an entry of this list.
	 */
	protected List<CustomView> views;
	protected String server;
	/**
	 * Relation id for MODE_RELATED_LIST, -1 when the argument is missing; it is saved in state and
	 * passed to related-mode server queries.
	 */
	protected long relatedID;
	protected CustomObject customObject;
	protected CustomFlexibleItem flexibleItem;
	/**
	 * Set back to false when each GetInstancesForCurrentMode starts and switched to true by the
	 * scroll strategy once the network is gone; while true, later pages and search pages come from
	 * the local store instead of the server.
	 */
	private boolean loadFromDb = false;
	protected int mode;
	/**
	 * Appearances keyed by the appearance id each view refers to, so views sharing an appearance
	 * share one entry.
	 */
	protected SparseArrayCompat<Appearance> appearances;
	/**
	 * View ids whose first page was synced from the server in this fragment, so switching back to
	 * a view under a forced sync does not sync it a second time.
	 */
	private SparseArrayCompat<Boolean> firstPageIsSynced = new SparseArrayCompat<>(5);
	/**
	 * Main-thread handler for posts made from background work and for the submitted-row fade; all
	 * of its callbacks are removed in onDetach.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Runnables passed to postDelayed, kept so onDestroyView can remove them from the root view
	 * before it goes.
	 */
	private final List<Runnable> postedRunnables = new ArrayList<>();
	private SwipeRefreshListener swipeRefreshListener;
	/**
	 * Saved list position of each group plus the name of the last opened group; restored from the
	 * arguments in InitTask and written back in saveState.
	 */
	protected InstanceFragmentStateHolder groupsStateHolder;
	/**
	 * Group whose records the list shows; null while the list shows the groups themselves through
	 * groupViewAdapter.
	 */
	protected CustomViewGroup selectedViewGroup;
	protected ArrayList<CField> parentInstanceFields;
	protected CustomInstance parentInstance;

    protected CustomObjectFilterPanelViewHolder filterDialogViewHolder;

	/**
	 * Last started initial load, kept so events and cancellation can ask whether it is still
	 * running.
	 */
	protected GetInstancesForCurrentMode getInstancesTask;
	protected NewInstanceByScrollListener newInstanceByScrollListener;
	/**
	 * Last started scroll page task; starting a new page cancels a running one first.
	 */
	protected SyncInstancesByScrollStrategy scrollStrategy;
	/**
	 * Set by the adjust methods for each mode; it stays null when the chosen view opens on another
	 * screen.
	 */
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
	 * -1 means no site; only notify mode sets a real id, which getSiteIDs passes to server
	 * queries.
	 */
	protected int siteID = -1;

    /**
     * Resolves all collaborators up front, before any view exists; instanceProvider and
     * submittedInstancesManager come from the same provider class. multipleScrollListener is
     * declared further down with an initializer, but Java runs every field initializer before this
     * body, so it is already set when the keyboard listener is added.
     */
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
		handleUrlStrategy = HandleUrlStrategyProvider.getHandleUrlStrategy();
		gridCacheManager = DependencyInjector.getInstance(GridCacheManagerImpl.class);
	}

	/**
	 * Empty until InitTask has loaded the object, then its plural name.
	 */
	@Override
	public String getTitle() {
		return customObject == null ? "" : customObject.getPlural();
	}

	@Override
	public int getActionBarMenuID() {
		return R.menu.empty;
	}

	/**
	 * The dashboard host keeps its own titles, so they are not updated when the activity is
	 * created.
	 */
	@Override
	protected boolean forbidUpdateTitlesOnActivityCreated() {
		return mode == MODE_ACTIVITY_DASHBOARD;
	}

	private final ListViewMultipleScrollListener multipleScrollListener = new ListViewMultipleScrollListener();

	/**
	 * Builds and wires the views only; data loading starts in onViewCreated. The list starts on
	 * groupViewAdapter, the record adapter is attached only when a group opens or records arrive,
	 * and pull-to-refresh stays disabled until InitTask completes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.custom_instances_screen, null);

		pageShimmer = contentView.findViewById(R.id.shimmer_layout);
		pageContainer = contentView.findViewById(R.id.page_layout);

		topPanel = contentView.findViewById(R.id.topPanel);
		topPanel.setTransitionListener(new TopPanelTransitionListener());

		cardSelectedView = contentView.findViewById(R.id.cardSelectedView);

		swipeRefreshLayout = contentView.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.grey_light);
		swipeRefreshLayout.setEnabled(false);

		listView = contentView.findViewById(R.id.listView);
		listView.setOnScrollListener(multipleScrollListener);


		adapter = new CustomInstancesAdapter(contentView.getContext());
		groupViewAdapter = new GroupViewAdapter(contentView.getContext());

		listView.setAdapter(groupViewAdapter);

		cardSearch = contentView.findViewById(R.id.cardSearch);
		// Tapping the search card expands the top panel into search; TopPanelTransitionListener
		// then shows the field and the keyboard.
		cardSearch.setOnClickListener(v -> setSearchMode(true));
		selectedViewLabel = ViewUtils.getTextView(contentView, R.id.btnShowView);
		editableLabel = contentView.findViewById(R.id.editableLabel);
		editableIcon = contentView.findViewById(R.id.editableIcon);
		searchEdit = (EditText) contentView.findViewById(R.id.searchEdit);

		// The action bar is hidden only in landscape while the search field has focus, the same
		// rule the keyboard listener and onConfigurationChanged apply later.
		boolean isLandscape = OrientationUtils.INSTANCE.isLandscape(requireActivity());
		boolean isSearchItemsVisible = searchEdit.isFocused();
		updateActionBarVisibility(isLandscape, isSearchItemsVisible);

		ViewUtils.setupTypeface(requireActivity(), searchEdit, "fonts/italic.ttf");
		QuickSearchEditTextChangedListener listener = new QuickSearchEditTextChangedListener(quickSearchPresenter, log);
		// Wrapped so text changes are ignored until a view is selected and after the fragment
		// leaves its activity.
		searchEdit.addTextChangedListener(new TextWatcherWrapper(listener));
		searchProgress = contentView.findViewById(R.id.searchProgress);
		searchStop = contentView.findViewById(R.id.searchStop);
		searchStop.setOnClickListener(new SearchStopClickListener());
		noSearchResults = contentView.findViewById(R.id.noSearchResults);

		listView.setOnItemClickListener(viewHandlerListener);
		listView.setOnItemLongClickListener(viewHandlerListener);
		groupNameTitle = contentView.findViewById(R.id.groupName);
		// The group header reuses the group row layout, whose right arrow is hidden here.
		groupNameTitle.findViewById(R.id.iconArrowRight).setVisibility(View.GONE);
		groupNameTitle.setOnClickListener(new SwitchGroupClickListener());

		return contentView;
	}

	/**
	 * Requires arguments: the mode and parent data are read from them before InitTask starts. The
	 * floating button scroll listener is added only when the host has a floating button.
	 */
	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FabSpeedDialView fabSpeedDial = getMainView().getFabSpeedDial();
		if(fabSpeedDial != null) {
			fabScrollListener = new FabScrollListener(fabSpeedDial);
			multipleScrollListener.addScrollListener(fabScrollListener);
		}

		keyboardVisibilityListener = isOpen -> {
			boolean isLandscape = OrientationUtils.INSTANCE.isLandscape(requireActivity());
			updateActionBarVisibility(isLandscape, isOpen);
		};

		KeyboardListener.addListener(searchEdit, keyboardVisibilityListener);

		final Bundle bundle = getArguments();

		mode = bundle.getInt(KEY_MODE, MODE_DEFAULT);

		syncFooterView = view.findViewById(R.id.pleaseWait);

		parentInstance = (CustomInstance) bundle.getSerializable(KEY_PARENT_INSTANCE);
		parentInstanceFields = (ArrayList<CField>) bundle.getSerializable(KEY_PARENT_INSTANCE_FIELDS);
		// Loads the object and views off the main thread; the rest of the setup continues in
		// InitTask.onCompleted.
		new InitTask(bundle, view).execute();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request made for OCR is handled; any other request code is ignored.
        PermissionRequestCode permissionRequestCode = PermissionRequestCode.get(requestCode);
        if (permissionRequestCode == PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA) {
            handleOCRCameraPermissionResult(grantResults);
        }
    }

    /**
     * requestCameraPermissions must have stored the listener first. A denial that still allows a
     * rationale shows a dialog that can ask again or report denial; otherwise a dialog points to
     * the system settings and denial is reported at once.
     */
    private void handleOCRCameraPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            ocrPermissionsListener.onPermissionsGranted();
        } else {
            if (PermissionHelper.shouldShowCameraPermissionRationale(this)) {
                permissionDialogHelper.showRequiredPermissionDialog(
                        com.lanberix.streamline.R.string.media_camera_required,
                        () -> PermissionHelper.requestCameraPermission(this, PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA),
                        ocrPermissionsListener::onPermissionsDenied
                );
            } else {
                permissionDialogHelper.showAllowPermissionInSettingsDialog(com.lanberix.streamline.R.string.media_allow_camera_setting);
                ocrPermissionsListener.onPermissionsDenied();
            }
        }
    }

    /**
     * Stops loading and paging before the view goes: cancels the running initial load, resets the
     * paging listener, detaches the floating button listener and hides the button, removes posted
     * runnables and shuts the refresh executor, all before the superclass call.
     */
    @Override
    public void onDestroyView() {
        if (keyboardVisibilityListener != null) KeyboardListener.removeListener(searchEdit, keyboardVisibilityListener);

        cancelGetInstancesRunningTask();
        resetScrollListener();

        if (fabScrollListener != null) {
            multipleScrollListener.removeScrollListener(fabScrollListener);
            fabScrollListener = null;
        }

        FabSpeedDialView fabSpeedDialView = getMainView().getFabSpeedDial();
        if (fabSpeedDialView != null) {
            fabSpeedDialView.close();
            fabSpeedDialView.setVisibility(View.GONE);
        }

        View view = getView();
        if (view != null) {
            for (Runnable runnable : postedRunnables) {
                view.removeCallbacks(runnable);
            }
        }
        postedRunnables.clear();

        // shutdown lets an already queued refresh finish; its main-thread step checks isAdded
        // before touching the presenters.
        if (swipeRefreshListener != null) {
            swipeRefreshListener.executor.shutdown();
        }

        super.onDestroyView();
    }

    private void cancelGetInstancesRunningTask() {
        // Cancels only while inProgress is true; a finished task is left alone.
        if (getInstancesTask != null && getInstancesTask.inProgress) getInstancesTask.cancel(true);
    }

    /**
     * Lets paging run again and returns the listener to its default state before a new load
     * starts.
     */
    private void resetScrollListener() {
        if (newInstanceByScrollListener == null) return;

        newInstanceByScrollListener.setForbidden(false);
        newInstanceByScrollListener.resetToDefault();
    }

    @Override
    public void requestCameraPermissions(OCRDialog.OCRPermissionsListener ocrPermissionsListener) {
        this.ocrPermissionsListener = ocrPermissionsListener;
        PermissionHelper.requestCameraPermission(
                this,
                PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA
        );
    }

    @Override
    public void invalidateActionbarMenu() {
        getMainView().invalidateActionbarMenu();
    }

    protected void loadAndShowInstances(boolean forceServerSync) {
        loadAndShowInstances(forceServerSync, false);
    }

    /**
     * openSavedGroup reopens the group the user last had open, together with its saved list
     * position.
     */
    protected void loadAndShowInstances(boolean forceServerSync, boolean openSavedGroup) {
        loadAndShowInstances(forceServerSync, openSavedGroup, false);
    }

    /**
     * Each call starts a new GetInstancesForCurrentMode and stores it in getInstancesTask;
     * doNotUseProgress asks it not to show its progress dialog.
     */
    protected void loadAndShowInstances(boolean forceServerSync, boolean openSavedGroup, boolean doNotUseProgress) {
        resetScrollListener();

        getInstancesTask = new GetInstancesForCurrentMode(forceServerSync, openSavedGroup);
        if (doNotUseProgress) {
            getInstancesTask.doNotUseDialog();
        }
        getInstancesTask.execute();
    }

    /**
     * Runs in InitTask's background step. Starts the global scripts asynchronously, drops views
     * whose access condition fails, then runs each remaining view's visibility rule and logs the
     * view's isVisible afterwards; views without a rule are left as they are.
     */
    private void configureViewsVisibility() {
        log.toTrace("CIF configure views visibility");
        final JSEnvironment jsEnvironment = JSEnvironmentHelper.makeForInstancesView(this);

        GlobalScriptExecutor globalScriptExecutor = GlobalScriptExecutorProvider.getExecutor();
        globalScriptExecutor.executeAsync(JSEnvironmentMapper.toDomain(jsEnvironment));
        // Apply common filter
        CollectionUtils.filter(views, COPredicates.accessibleViewsByCondition(jsEnvironment, false));

        for (CustomView view : views) {
            if (TextUtils.isEmpty(view.visibilityRule)) {
                log.toTrace(String.format("CIF view %s is without visibility rule, is visible: %s", view.alias, view.isVisible));
                continue;
            }

            String visibilityRuleBakedScript = COBakedJSScriptsFactory.getCustomViewVisibilityScript(jsEnvironment, view.visibilityRule);

            // One environment serves every view, so the "view" binding is replaced before each
            // script and the environment is released once after the loop.
            jsEnvironment.changeFieldOnRuntime("view", view);
            jsEnvironment.compileScript(visibilityRuleBakedScript);
            log.toTrace(String.format("CIF view %s is visible: %s", view.alias, view.isVisible));
        }
        jsEnvironment.release();
    }

    /**
     * MODE_DEFAULT, MODE_ACTIVITY_DASHBOARD and any unknown mode take the default branch. Each
     * branch picks and shows a view and sets getInstancesProcess, or throws StatusException, which
     * InitTask turns into an error toast followed by closing the screen.
     */
    private void adjustCurrentMode(Bundle arguments) throws StatusException {
        switch (mode) {
            case MODE_NOTIFY:
                adjustResourcesForNotifyMode(arguments);
                break;
            case MODE_RELATED_LIST:
                adjustResourceForRelatedMode(arguments);
                break;
            case MODE_FLEXIBLE_LIST:
                adjustResourcesForFlexibleMode(arguments);
                break;
            default:
                adjustResourceForDefaultMode(arguments);
                break;
        }
    }

    /**
     * Needs the parent record, its fields and a related id, else it throws. The specified view may
     * be missing from views after access filtering; it is then fetched directly and allowed only
     * when its condition script exists and compileScriptSafe returns true for it, otherwise an
     * access error is thrown.
     */
    protected void adjustResourceForRelatedMode(Bundle arguments) throws StatusException {
        relatedID = arguments.getLong("related_id", -1);
        if (parentInstance == null || parentInstanceFields == null || relatedID == -1) {
            throw new StatusException("Related mode must contain additional data: related id, parent instance, parent instance fields");
        }

        int specifiedViewID = arguments.getInt("specified_view");

        CustomView view = CollectionUtils.find(views, COPredicates.viewById(specifiedViewID));

        if (view == null) {
            final int customObjectId = arguments.getInt("view_co_id");

            CustomView requiredView = viewProvider.getResource(getServer(), customObjectId, specifiedViewID);

            if (requiredView == null) throw new StatusException("Specified view can not be found");
            final JSEnvironment jsEnvironment = JSEnvironmentHelper.makeForInstancesView(this);
            if (requiredView.conditionScript == null || requiredView.conditionScript.isEmpty() ||
                    !JSEnvironmentHelper.compileScriptSafe(jsEnvironment, requiredView.conditionScript)) {
                throw new StatusException(l10n.getStringFor(com.lanberix.streamline.R.string.error_you_have_no_access_to_view));
            }
        } else {
            applyAndSaveDefaultView(view);
        }

        // The switch button offers the visible views that are not notification views.
        List<CustomView> viewsWithoutNotifications = new ArrayList<>(views);
        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.withoutNotificationViews());
        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.visibleViews());
        adjustCustomViewsButton(viewsWithoutNotifications);

        // The related process reads headers from the parent's related parameters instead of stored
        // per-view headers.
        getInstancesProcess = new GetInstancesInRelatedMode(relatedID);

        long timeUpdated = arguments.getLong("ci_time_updated", 0);
        // The cast holds because GetInstancesInRelatedMode extends GetInstancesInDefaultMode.
        if (timeUpdated > 0) {
            ((GetInstancesInDefaultMode) getInstancesProcess).setTimeSyncFrom(timeUpdated);
        }
    }

    /**
     * Same checks as related mode but with a flexible item instead of a related id; the specified
     * view must be among the accessible views or loading fails.
     */
    protected void adjustResourcesForFlexibleMode(Bundle arguments) throws StatusException {
        flexibleItem = (CustomFlexibleItem) arguments.getSerializable("flexible_item");
        if (parentInstance == null || parentInstanceFields == null || flexibleItem == null) {
            throw new StatusException("Flexible mode must contain additional data: flexibleItem, parent instance, parent instance fields");
        }

        int specifiedViewID = arguments.getInt("specified_view");

        CustomView view = CollectionUtils.find(views, COPredicates.viewById(specifiedViewID));

        if (view == null) throw new StatusException("Specified view can not be found");
        else applyAndSaveDefaultView(view);

        List<CustomView> viewsWithoutNotifications = new ArrayList<>(views);
        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.withoutNotificationViews());
        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.visibleViews());
        adjustCustomViewsButton(viewsWithoutNotifications);

        // The flexible item's id serves as the related id, so the related process and its scroll
        // strategy work unchanged for flexible lists.
        getInstancesProcess = new GetInstancesInRelatedMode(flexibleItem.getId());

        long timeUpdated = arguments.getLong("ci_time_updated", 0);
        if (timeUpdated > 0) {
            ((GetInstancesInDefaultMode) getInstancesProcess).setTimeSyncFrom(timeUpdated);
        }
    }

    /**
     * Map, second map, calendar and report views open elsewhere; replaceScreen only matters to the
     * two map types, which replace this screen when it is true. Every other type is applied here
     * as the grid's view.
     */
    protected void showView(CustomView view, boolean replaceScreen) throws StatusException {
        log.toTrace(String.format("CIF show view %s", view.alias));
        switch (view.type) {
            case MAP:
                openMap(customObject.getId(), view.getId(), replaceScreen);
                break;
            case MAP_CO2:
                openMapCo2(customObject.getId(), view.getId(), replaceScreen);
                break;
            case CALENDAR: {
                // The calendar is opened at the current time.
                final USchedulerArgs uSchedulerArgs
                        = new USchedulerArgs(getServer(), customObject.getId(), view.getId(), new Date().getTime());
                CONavigationHelper.navigateToUScheduler(uSchedulerArgs);
            } break;
            case CO_REPORT: {
                viewContentSwitcher.switchAsync(view.getId(), customObject.getId(), getServer());
            } break;
            default: {
                applyAndSaveDefaultView(view);
            } break;
        }
    }

    /**
     * Reloads layout and filter from the database first, so a view with an empty layout throws
     * before any state changes. filterDialogViewHolder must already exist, which is why InitTask
     * creates it before choosing the view.
     */
    protected void applyAndSaveDefaultView(CustomView view) throws StatusException {
        refreshLayoutAndFilter(view);

        selectedCustomView = view;
        calculateEditCellOnGrid();

        adapter.setEditableItems(canEditCellOnGrid());
        adapter.initHotButtonsBinder();
        filterDialogViewHolder.adjustForCustomView(selectedCustomView);

        // A screen opened without a specified view came from the main menu; only then, for client
        // views outside the dashboard, is the choice stored as the default for the next visit.
        final boolean isOpenFromMainMenu = getArguments() != null && !getArguments().containsKey("specified_view");

        if (selectedCustomView.type == CustomViewType.CLIENT &&
                mode != MODE_ACTIVITY_DASHBOARD &&
                isOpenFromMainMenu)
            configProvider.putInt(getKeyDefaultView(), selectedCustomView.getId());

        // The label and the editable badge are updated through runOnUI, whichever thread applied
        // the view.
        runOnUI(new Runnable() {
            public void run() {
                selectedViewLabel.setText(makeCustomViewTitle(selectedCustomView));
                ViewUtils.setVisible(editableLabel, selectedCustomView.type == CustomViewType.CLIENT &&
                        canEditCellOnGrid());
            }
        });
    }

    /**
     * Sets the action bar subtitle to the last sync label followed by a colon and, on a second
     * line, the sync time converted against the device's real current date.
     */
    protected void showLastSyncTime(long lastSyncTime) {
        String lastSyncTitle = l10n.getStringFor(com.lanberix.streamline.R.string.last_sync);

        String subTitle = Converter.toSubtitleDate(l10n, lastSyncTime, deviceManager.getCurrentRealDate().getTime());

        setActionBarSubTitle(lastSyncTitle + ":\n" + subTitle);
    }

    /**
     * Appends the notification count in brackets, so a view named Tasks with 3 notified records
     * gives "Tasks (3)"; a count of zero leaves the plain name.
     */
    protected String makeCustomViewTitle(CustomView customView) {
        int customViewId = customView.getId();
        int customObjectId = customObject.getId();
        // get notification count
        int notificationCount = CONotificationsHelper.getRecordsCountForView(notificationManager, customObjectId, customViewId);

        if (notificationCount > 0) return String.format("%s (%d)", customView.name, notificationCount);
        else return customView.name;
    }

    /**
     * Configures the selected-view card. With several views, outside related and flexible mode, it
     * opens the switch dialog and shows the expand icon. A single map, second map or calendar view
     * instead opens that screen on tap; in any other case the card keeps whatever listener it had.
     */
    protected void adjustCustomViewsButton(List<CustomView> views) {
        if (mode == MODE_ACTIVITY_DASHBOARD) return;
        boolean expandable = views.size() > 1 && !isInRelatedMode() && !isInFlexibleMode();

        ViewUtils.setVisible(editableIcon, expandable);

        if (views.size() == 1 && selectedCustomView.type == CustomViewType.MAP) {
            cardSelectedView.setOnClickListener(v -> RunOrDisableSearchMode(
                    () -> openMap(customObject.getId(), selectedCustomView.getId(), false)
            ));
        } else if (views.size() == 1 && selectedCustomView.type == CustomViewType.MAP_CO2) {
            cardSelectedView.setOnClickListener(v -> RunOrDisableSearchMode(
                    () -> openMapCo2(customObject.getId(), selectedCustomView.getId(), false)
            ));
        } else if (views.size() == 1 && selectedCustomView.type == CustomViewType.CALENDAR) {
            cardSelectedView.setOnClickListener(v -> RunOrDisableSearchMode(
                    () -> CONavigationHelper.navigateToUScheduler(
                            new USchedulerArgs(getServer(), customObject.getId(), selectedCustomView.getId(), 0L))
            ));
        } else if (expandable) {
            cardSelectedView.setOnClickListener(new SwitchViewClickListener(views));
        }
    }

    /**
     * Used by the single-view card: the target screen opens only when the panel shows the selected
     * view; while search is expanded the tap just collapses search.
     */
    private void RunOrDisableSearchMode(Runnable runnable) {
        boolean isSelectedViewExpanded = topPanel.getCurrentState() == com.lanberix.streamline.R.id.selectedExpanded;
        if (isSelectedViewExpanded) {
            runnable.run();
        } else {
            setSearchMode(false);
        }
    }

    /**
     * Needs a site id. The specified view must exist, the switch button offers only notification
     * views, and later server queries are limited to this site through getSiteIDs.
     */
    protected void adjustResourcesForNotifyMode(Bundle arguments) throws StatusException {
        siteID = arguments.getInt("site_id", -1);
        if (siteID == -1) {
            throw new StatusException("Notify mode must contain additional data: site id");
        }
        List<CustomView> notificationViews = new ArrayList<>(views);
        CollectionUtils.filter(notificationViews, COPredicates.notificationViews());

        int specifiedViewID = arguments.getInt("specified_view");

        CustomView view = CollectionUtils.find(views, COPredicates.viewById(specifiedViewID));

        if (view == null) {
            throw new StatusException("Specified view can not be found");
        }

        showView(view, true);

        adjustCustomViewsButton(notificationViews);

        getInstancesProcess = new GetInstancesInDefaultMode();
    }

    /**
     * Picks the view to show. A usable specified view wins, and one that opens another screen ends
     * setup here. Otherwise the remembered default is tried, then requireFirstCorrectView. E.g. a
     * specified map view navigates away and returns, while a specified grid with no layout cells
     * is ignored and the default takes its place.
     */
    protected void adjustResourceForDefaultMode(Bundle arguments) throws StatusException {
        log.toTrace(String.format("CIF adjust resources for default mode, source views size: %s", views.size()));
        List<CustomView> viewsWithoutNotifications = new ArrayList<>(views);
        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.withoutNotificationViews());

        CustomView requiredView = null;
        int specifiedViewId = arguments.getInt("specified_view", -1);

        if (specifiedViewId >= 0) {
            requiredView = CollectionUtils.find(views, COPredicates.viewById(specifiedViewId));
            if (requiredView != null) {
                boolean isViewOnThisScreen = isViewOnThisScreen(requiredView);
                // A grid view is shown only when its layout has cells; views shown elsewhere need
                // no layout.
                if (!isViewOnThisScreen || withCorrectLayout(requiredView)) {
                    showView(requiredView, true);
                }
                // A view that belongs to another screen is opened there
                if (!isViewOnThisScreen) return;
            }
        }

        CollectionUtils.filter(viewsWithoutNotifications, COPredicates.visibleViews());

        // Reached when no usable specified view was found; the earlier showView already covered
        // the other case.
        if (requiredView == null || !withCorrectLayout(requiredView)) {
            if (viewsWithoutNotifications.isEmpty()) {
                log.toError(String.format("CIF views list is empty after filter, initial size: %s", views.size()));
                throw new StatusException("No one view found");
            }

            int defaultViewID = configProvider.getIntBy(getKeyDefaultView(), -1);

            requiredView = CollectionUtils.find(viewsWithoutNotifications, COPredicates.viewById(defaultViewID));

            // A remembered view that is a grid without cells, or one no longer visible, is
            // replaced by the first usable view.
            if (requiredView == null || (isViewOnThisScreen(requiredView) && !withCorrectLayout(requiredView))) {
                requiredView = requireFirstCorrectView(viewsWithoutNotifications);
            }

            showView(requiredView, true);
            // A fallback that opens another screen also stops setup here, leaving
            // getInstancesProcess unset.
            if (!isViewOnThisScreen(requiredView)) return;
        }

        log.toTrace(String.format(Locale.US, "CIF filtered views size: %d", viewsWithoutNotifications.size()));
        for (CustomView viewFromList : viewsWithoutNotifications) {
            log.toTrace(String.format("CIF filtered view: %s", viewFromList.alias));
        }

        ViewUtils.setVisible(selectedViewLabel, true);
        adjustCustomViewsButton(viewsWithoutNotifications);

        getInstancesProcess = new GetInstancesInDefaultMode();

        long timeUpdated = arguments.getLong("ci_time_updated", 0);
        if (timeUpdated > 0) {
            ((GetInstancesInDefaultMode) getInstancesProcess).setTimeSyncFrom(timeUpdated);
        }
    }

    /**
     * Prefers the first grid view with layout cells; failing that, the first view that opens
     * another screen, which needs no layout; with neither it throws the empty layout error.
     */
    private CustomView requireFirstCorrectView(List<CustomView> viewsWithoutNotifications) throws StatusException {
        CustomView requiredView;

        requiredView = CollectionUtils.find(viewsWithoutNotifications, new Predicate<CustomView>() {
            @Override
            public boolean evaluate(CustomView object) {
                return isViewOnThisScreen(object) && withCorrectLayout(object);
            }
        });

        if (requiredView != null) {
            return requiredView;
        }

        requiredView = CollectionUtils.find(viewsWithoutNotifications, new Predicate<CustomView>() {
            @Override
            public boolean evaluate(CustomView object) {
                return !isViewOnThisScreen(object);
            }
        });

        if (requiredView == null) {
            throw new StatusException(l10n.getStringFor(com.lanberix.streamline.R.string.error_co_view_empty_layout));
        }

        return requiredView;
    }

    /**
     * A layout counts only when it has at least one cell.
     */
    private boolean withCorrectLayout(CustomView view) {
        return view.layout != null && view.layout.cells != null && !view.layout.cells.isEmpty();
    }

    /**
     * Loads the stored records listed by the selected group, so a group must be selected.
     */
    protected List<CustomInstance> getInstancesFromSelectedGroup() {
        return instanceProvider.getSpecifiedInstances(getServer(), selectedViewGroup.getInstances(), customObject.getId());
    }

    enum AdapterMode {
        BASE,
        QUICK_SEARCH
    }

    /**
     * Per-object config key under which the remembered default view id is stored.
     */
    protected String getKeyDefaultView() {
        return "specified_view_for_co_#" + customObject.getId();
    }

    /**
     * Runs in InitTask's background step. Throws when the object is missing or has no fields,
     * keeps supported views only, loads one appearance per view, and subscribes to action bar menu
     * events before the other subscriptions made on completion.
     */
    protected void adjustBaseFragmentResources(Bundle args) throws StatusException {
        log.toTrace("CIF adjust base resources");
        int customObjectID = args.getInt("view_co_id");
        server = args.getString("server");

        customObject = coProvider.getCustomBy(customObjectID, getServer());
        if(customObject == null) {
            throw new StatusException("Custom object not found");
        }
        if(customObject.getFieldsSize() == 0) {
            throw new StatusException("Custom object has no fields");
        }
        views = viewProvider.getResources(getServer(), customObjectID);
        CollectionUtils.filter(views, COPredicates.supportedViews());
        log.toTrace(String.format(Locale.US, "CIF got %d views initially", views.size()));

        appearances = new SparseArrayCompat<>(views.size());
        for (CustomView customView : views) {
            appearances.put(customView.appearance, appearancesProvider.getResource(server, customObjectID, customView.appearance));
        }

        eventBus.listenEvent(this, ActionBarMenuCreatedEvent.class);
    }

    /**
     * The null check comes before the database refresh and the cell check after it, because the
     * refresh can leave the layout without cells. The layout's custom filter is reset each time a
     * view is applied.
     */
    protected void refreshLayoutAndFilter(CustomView view) throws StatusException {
        if(view.layout == null) {
            throw new StatusException(l10n.getStringFor(com.lanberix.streamline.R.string.error_co_view_empty_layout));
        }
        layoutProvider.refreshFromDB(view.layout);
        filterProvider.refreshFromDB(view.filter);
        view.layout.resetCustomFilter();
        if(!withCorrectLayout(view)) {
            throw new StatusException(l10n.getStringFor(com.lanberix.streamline.R.string.error_co_view_empty_layout));
        }
    }

    protected void closeFragment() {
        navigationManager.navigateBack();
    }

    /**
     * Writes nothing until both the object and the view are known. The keys match those InitTask
     * and the adjust methods read, so a restored fragment reopens the same view, mode, parent
     * data, site and group positions.
     */
    @Override
    public void saveState(Bundle outsState) {
        final boolean stateNotInitialized = customObject == null || selectedCustomView == null;
        if (stateNotInitialized) {
            return;
        }
        outsState.putInt("view_co_id", customObject.getId());
        outsState.putInt("mode", mode);
        outsState.putInt("specified_view", selectedCustomView.getId());

        Integer fieldID = getParentFieldId();
        if (fieldID != null) {
            outsState.putInt("parent_field_id", fieldID);
        }

        Integer formID = getParentFormId();
        if (formID != null) {
            outsState.putInt("parent_form_id", formID);
        }
        outsState.putSerializable("parent_instance", parentInstance);
        outsState.putSerializable("parent_instance_fields", parentInstanceFields);

        outsState.putLong("related_id", relatedID);
        outsState.putSerializable("flexible_item", flexibleItem);
        outsState.putInt("site_id", siteID);
        outsState.putString("server", server);
        outsState.putSerializable("key_groups_state_holder", groupsStateHolder);
        super.saveState(outsState);
    }

    /**
     * Returns false to keep this screen and true to let navigation go back. Refusal by the editing
     * interceptor or by the search presenter keeps the screen.
     */
    @Override
    public boolean onBackButtonPressed() {
        if (selectedCustomView == null || customObject == null) {
            return true;
        }
        if (interceptor != null && !interceptor.onBackButtonPressed()) {
            return false;
        }
        if(!quickSearchPresenter.onBackButtonPressed()) {
            return false;
        }

        // In a grouped view with several groups, back first returns from an opened group to the
        // group list.
        if (selectedViewGroup != null && selectedCustomView.layout.isGrouped && selectedCustomView.groups.size() > 1) {
            selectedViewGroup = null;
            adjustHeaderView(false, null);
            listView.setAdapter(groupViewAdapter);
            getMainView().invalidateActionbarMenu();

            return false;
        }
        // Leaving the view clears its notifications and refreshes the menu's notification badges.
        CONotificationsHelper.removeByView(notificationManager, customObject.getId(), selectedCustomView.getId());
        mainMenuPresenter.refreshNotifications();

        return true;
    }

    /**
     * Cancels both load tasks, detaches the presenters and leaves the event bus before clearing
     * the subtitle. Pending grid edits are pushed with forceSyncQueue, and all handler callbacks,
     * including the delayed submitted-row fade, are dropped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        cancelLoadInstancesTasks();
        customActionsPresenter.onViewDetach();
        quickSearchPresenter.onViewDetach();
        quickSearchPresenter.setView(null);
        eventBus.unregister(this);

        if(customObject != null && selectedCustomView != null && needRemoveNotificationOnDetach()) {
            CONotificationsHelper.removeByView(notificationManager, customObject.getId(), selectedCustomView.getId());
        }

        setActionBarSubTitle("");
        getMainView().hideActionBarSubTitleIcon();
        setActionBarSubTitleClickListener(null);

        if(selectedCustomView != null && editOnViewSynchronizer != null) {
            editOnViewSynchronizer.forceSyncQueue();
        }

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the notification target once and removes it from the arguments, so any later call
     * returns true. E.g. arguments naming object 3, view 7 while the screen shows object 3, view 7
     * give false, which keeps those notifications.
     */
    private boolean needRemoveNotificationOnDetach() {
        if(getArguments() == null) {
            return true;
        }
        int notificationArgCoId = getArguments().getInt("notification_co_id", -1);
        int notificationArgViewId = getArguments().getInt("notification_view_id", -1);

        getArguments().remove("notification_co_id");
        getArguments().remove("notification_view_id");
        return notificationArgCoId != customObject.getId() || notificationArgViewId != selectedCustomView.getId();
    }

    /**
     * Switches the list to the group's records. The base database offset returns to 0 and paging
     * is forbidden until the refresh task's completion lifts the ban through trySyncSecondPage.
     */
    public void openGroupView(CustomViewGroup viewGroup, boolean hasSavedPosition) {
        selectedViewGroup = viewGroup;
        newInstanceByScrollListener.setLoadFromDbOffset(0L);
        log.toInfo(String.format("Open group %s of view %s", viewGroup.name, selectedCustomView.name));
        boolean groupTitleVisibility = selectedCustomView.layout.isGrouped;
        adjustHeaderView(groupTitleVisibility, viewGroup);
        newInstanceByScrollListener.setForbidden(true);
        newInstanceByScrollListener.setMoreInstancesExist(true);
        enableNewInstanceByScrollListener();
        adapter.setEditableItems(canEditCellOnGrid());
        setViewIsEditing(false);
        listView.setAdapter(adapter);
        adapter.refreshInstancesFromSelectedGroup();
        scrollToLastSavedPosition(hasSavedPosition);
        getMainView().invalidateActionbarMenu();
    }

    /**
     * The last submitted record has priority: the list keeps its current top offset and moves that
     * record to the first row. When there is none, or it is not in the adapter, the group's saved
     * position is tried.
     */
    private void scrollToLastSavedPosition(boolean reopenPrevious) {
        CustomInstance lastSavedInstance = submittedInstancesManager.getLastSubmittedInstance(getServer());
        if(lastSavedInstance == null) {
            tryRestoreLastSavedPosition(reopenPrevious);
            return;
        }
        int top;
        if(listView.getChildAt(0) == null) {
            top = 0;
        } else {
            // Pixel offset of the first child from the top padding, negative when that child is
            // partly scrolled out.
            top = (listView.getChildAt(0).getTop() - listView.getPaddingTop());
        }
        int itemPosition = adapter.getPosition(lastSavedInstance);
        log.toDebug(String.format("Last submitted record position '%d'", itemPosition));

        if(itemPosition == -1) {
            tryRestoreLastSavedPosition(reopenPrevious);
        } else {
            listView.setSelectionFromTop(itemPosition, top);
        }
    }

    /**
     * Applies only when reopening; a saved index at or past the list's count is ignored.
     */
    private void tryRestoreLastSavedPosition(boolean reopenPrevious) {
        if(reopenPrevious) {
            ListViewPosition position = groupsStateHolder.getListViewPositionForGroup(selectedViewGroup.name);
            if(position.index < listView.getCount()) {
                listView.setSelectionFromTop(position.index, position.top);
            }
        }
    }

    /**
     * The count text is left blank for groups whose count is 0 or less.
     */
    private void adjustHeaderView(boolean canShow, CustomViewGroup viewGroup) {
        ViewUtils.setVisible(groupNameTitle, canShow);
        if (canShow) {
            TextView textTitle = (TextView) groupNameTitle.findViewById(com.lanberix.streamline.R.id.title);
            textTitle.setText(viewGroup.name);
            TextView textCount = (TextView) groupNameTitle.findViewById(com.lanberix.streamline.R.id.count);
            String count = "";
            if (viewGroup.count > 0) {
                count += viewGroup.count;
            }
            textCount.setText(count);
        }
    }

    /**
     * Used to drop list items published for a view that is no longer selected.
     */
    private boolean isListItemFromSelectedView(ListItem item) {
        return selectedCustomView != null && selectedCustomView.getId() == item.getViewId();
    }

    /**
     * Appends the given instances, reloaded from the local store, to the selected group and the quick search
     * results, and runs the adapter action for those that pass the current view filters.
     */
    private void addToView(final List<CustomInstance> instances, final Action<CustomInstance> adapterAction) {
        for (CustomInstance appendItem : instances) {
            // Each record is reloaded from the local store by its id before use.
            final CustomInstance appendInstance = instanceProvider.getInstance(server, customObject.getId(), appendItem.getCiID());
            if(canEditCellOnGrid()) {
                getActionsInterceptorInstance().onLoadPortion(Collections.singletonList(appendInstance));
            }
            // Every record joins the group and the search index, including those the checks below
            // keep out of the adapter.
            selectedViewGroup.appendCustomInstance(appendInstance);
            quickSearchPresenter.onNewItemsAppendedToView(new QuickSearchItem[]{appendInstance});
            if(canAddInstanceToView(appendInstance)) {
                adapterAction.run(appendInstance);
            }
        }
    }

    /**
     * Gates for the adapter only: not deleted offline, a layout with cells, any site filter set in
     * the panel, and in search mode a match with the entered query.
     */
    private boolean canAddInstanceToView(CustomInstance customInstance) {
        if(!COPredicates.notDeletedOffline().evaluate(customInstance)) {
            return false;
        }
        if(selectedCustomView.layout == null || selectedCustomView.layout.cells == null ||
                selectedCustomView.layout.cells.isEmpty()) {
            return false;
        }

        if(filterDialogViewHolder.hasFilterByAnySite()) {
            Predicate<CustomInstance> containsSitePredicate = COPredicates.containsSite(getServer(),
                    customObject, filterDialogViewHolder.getConfigurationProxy(), resourceProvider);
            if(!containsSitePredicate.evaluate(customInstance)) {
                return false;
            }
        }
        return adapter.mode != AdapterMode.QUICK_SEARCH ||
                quickSearchPresenter.matches(customInstance, getEnteredSearchQuery());
    }

    /**
     * Logs record ids in list order, e.g. "Current records list is [4, 9, 12]".
     */
    private void printCurrentRecordsListToLog(List<CustomInstance> currentRecordsList) {
        StringBuilder builder = new StringBuilder("Current records list is [");
        for(int i = 0; i < currentRecordsList.size(); i++) {
            CustomInstance customInstance = currentRecordsList.get(i);
            builder.append(customInstance.getID());
            if(i < currentRecordsList.size() - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        log.toInfo(builder.toString());
    }

    /**
     * Decides whether to fetch the next page straight away, then always lifts the paging ban. With
     * a sync limit of 50: a first page of 50 syncs; 30 syncs when the view is unreliable or
     * grouped; 30 in a reliable ungrouped view does not; 60 never does.
     */
    private void trySyncSecondPage(int firstPageRequestedSize) {
        int actualSyncSize = instanceProvider.getInstancesSyncLimit();
        if(firstPageRequestedSize <= actualSyncSize && (!selectedCustomView.isReliable()
                || firstPageRequestedSize == actualSyncSize || selectedCustomView.layout.isGrouped)) {
            newInstanceByScrollListener.syncOtherItems();
        }
        newInstanceByScrollListener.setForbidden(false);
    }

    @Override
    public void openViewFragment(CustomActionExecutionResult executionResult) {
        CONavigationHelper.navigateToView(getServer(), executionResult);
    }

    @Override
    public void showSyncIcon(int icon, View.OnClickListener listener) {
        getMainView().showActionBarSubTitleIcon(icon, listener);
    }

    /**
     * The flag stays in the argument bundle that reopenView reuses, so the new fragment's InitTask
     * loads from the server.
     */
    @Override
    public void reopenViewAndSyncInstances() {
        getArguments().putBoolean("force_sync_from_server", true);
        reopenView();
    }

    @Override
    public String getServer() {
        return server;
    }

    /**
     * Removes both paging listeners, so scrolling loads nothing more until one of them is enabled
     * again.
     */
    @Override
    public void disableAppendByScroll() {
        multipleScrollListener.removeScrollListener(quickSearchListScrollListener);
        multipleScrollListener.removeScrollListener(newInstanceByScrollListener);
    }

    @Override
    public EditOnViewSynchronizer getEditOnViewSynchronizer() {
        // Created on first request; onDetach and isSyncing use it only once it exists.
        if(editOnViewSynchronizer == null) {
            editOnViewSynchronizer = new EditOnViewSynchronizer(this);
        }
        return editOnViewSynchronizer;
    }

    @Override
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Refreshes one row from the store; a record that is not stored leaves the list unchanged.
     */
    public void reloadItem(int ciId) {
        CustomInstance updatedInstance = instanceProvider.getInstance(server, customObject.getId(), ciId);
        if(updatedInstance != null) {
            adapter.updateItem(updatedInstance);
        }
    }

    /**
     * Locked rows show the lock progress indicator until unlockRecord.
     */
    public void lockRecord(int ciID) {
        adapter.lockRecord(ciID);
    }

    public void unlockRecord(int ciID) {
        adapter.unlockRecord(ciID);
    }

    @Override
    public void onEditForbiddenFor(CustomFillParameterHolder parent) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDatePickFromAction(Date date) {

    }

    @Override
    public void navigateBack() {
        navigationManager.navigateBack();
    }

    /**
     * A task listener counts as showing even when it has nothing on screen; otherwise only an
     * added dialog fragment counts.
     */
    @Override
    public boolean isProgressDialogShowing() {
        if(taskProgressDialogListener == null && (progressDialogFragment == null || !progressDialogFragment.isAdded())) {
            return false;
        }
        return true;
    }

    @Override
    public void showProgressDialog() {
        // Forwarded to the task listener when one is set; otherwise a non-cancelable dialog is
        // shown unless one already is. The tag includes the dialog's hash code, so each dialog
        // gets its own tag.
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (taskProgressDialogListener != null) {
                    taskProgressDialogListener.showTaskProgressDialog();
                    return;
                }
                if (isProgressDialogShowing()) {
                    return;
                }
                progressDialogFragment = new ProgressDialogFragment();
                progressDialogFragment.setTitle("");
                progressDialogFragment.setMessage(l10n.getStringFor(com.lanberix.streamline.R.string.progress_please_wait));
                progressDialogFragment.setCancelable(false);
                progressDialogFragment.setThresholdInMillis(TimeUnit.DAYS.toMillis(1));
                final String tag = "View_progress_" + progressDialogFragment.hashCode();
                dialogProvider.show(progressDialogFragment, tag);

            }
        });
    }

    @Override
    public void hideProgressDialog() {
        // The task listener is told to hide only when the fragment has no dialog of its own;
        // otherwise the own dialog is hidden and forgotten, so a later show creates a new one.
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (taskProgressDialogListener != null && progressDialogFragment == null) {
                    taskProgressDialogListener.hideTaskProgressDialog();
                    return;
                }
                if (progressDialogFragment == null) {
                    return;
                }
                dialogProvider.hide(progressDialogFragment);
                progressDialogFragment = null;
            }
        });
    }

    @Override
    public CustomActionViewMode getActionViewMode() {
        // Only MODE_RELATED_LIST counts as related; flexible, notify, dashboard and default modes
        // count as the main view.
        CustomActionViewMode customActionViewMode = new CustomActionViewMode();

        switch (mode) {
            case MODE_RELATED_LIST:
                customActionViewMode.setRelatedView(true);
                break;
            default:
                customActionViewMode.setMainView(true);
        }

        return customActionViewMode;
    }

    @Override
    public CustomActionViewType getActionViewType() {
        CustomActionViewType customActionViewType = new CustomActionViewType();
        customActionViewType.setGrid(true);
        return customActionViewType;
    }

    /**
     * Only in related mode; values of 0 or less, including the -1 default, give null.
     */
    @Override
    public Integer getParentFieldId() {
        if(isInRelatedMode() && getArguments() != null) {

            int parentFieldId = getArguments().getInt("parent_field_id", -1);

            return parentFieldId > 0 ? parentFieldId : null;
        }
        return null;
    }

    /**
     * Unlike getParentFieldId this works in every mode; values of 0 or less give null.
     */
    @Override
    public Integer getParentFormId() {
        if(getArguments() == null) {
            return null;
        }

        int parentFormID = getArguments().getInt("parent_form_id", -1);

        return parentFormID > 0 ? parentFormID : null;
    }

    @Override
    public ExecBy getExecBy() {
        // Related mode runs actions for the parent form, passing -1 without a form id; every other
        // mode runs them as the main view.
        if(isInRelatedMode()) {
            Integer parentFormID = getParentFormId();
            return new ExecBy(ExecByType.RELATED_VIEW, parentFormID != null ? parentFormID : -1, "form");
        } else {
            return new ExecBy(ExecByType.MAIN_VIEW);
        }
    }

    @Override
    public void setProgressTaskDialogListener(ProgressTaskDialogListener listener) {
        taskProgressDialogListener = listener;
    }

    @Override
    public void openInstanceDetailsFragment(int coID, int ciID, Bundle args) {
        openInstanceDetailsFragment(coID, ciID, args, selectedCustomView.getId());
    }

    protected void openInstanceDetailsFragment(int ciID, Bundle extraArgs, boolean readOnly) {
        openInstanceDetailsFragment(customObject.getId(), ciID, extraArgs, selectedCustomView.getId(), readOnly);
    }

    protected void openInstanceDetailsFragment(int coID, int ciID, Bundle extraArgs, int viewId) {
        openInstanceDetailsFragment(coID, ciID, extraArgs, viewId, false);
    }

    protected void openInstanceDetailsFragment(int coID, int ciID, Bundle extraArgs, int viewId, boolean readOnly) {
        openInstanceDetailsFragment(coID, ciID, extraArgs, viewId, readOnly, false);
    }

    /**
     * Stores the first visible row and its pixel offset under the group's name and marks the group
     * as last opened, so coming back restores the place. Does nothing while the group list is
     * shown.
     */
    void saveListPosition() {
        if (selectedViewGroup == null) {
            return;
        }
        int offset = 0;
        if (listView.getChildAt(0) != null) {
            // E.g. a first child at top 12 with a top padding of 20 stores an offset of -8.
            offset = listView.getChildAt(0).getTop() - listView.getPaddingTop();
        }
        groupsStateHolder.saveListPosition(
                selectedViewGroup.name,
                listView.getFirstVisiblePosition(),
                offset);
        groupsStateHolder.lastSavedGroup = selectedViewGroup.name;
    }

    @Override
    public void openInstanceDetailsFragment(int coID, int ciID, Bundle extraArgs, int viewId, boolean readOnly, boolean forceLoadInstanceFromDB) {
        // Saving first lets the group reopen at this row when the user returns.
        saveListPosition();

        Bundle formArgs = new Bundle(15);
        formArgs.putString("server", getServer());
        formArgs.putInt("form_co_id", coID);
        formArgs.putInt("form_ci_id", ciID);
        formArgs.putInt("view_id", viewId);
        formArgs.putBoolean("force_get_instance_from_db", forceLoadInstanceFromDB);
        if (selectedViewGroup != null && selectedViewGroup.id != null) {
            formArgs.putString("group_id", selectedViewGroup.id.toString());
        }
        formArgs.putBoolean("read_only_mode", readOnly);
        // 9 - related mode, 11 - flexible related mode
        if (mode == MODE_RELATED_LIST || mode == MODE_FLEXIBLE_LIST) {
            formArgs.putSerializable("parent_instance", parentInstance);
            formArgs.putSerializable("parent_instance_fields", parentInstanceFields);
            if (mode == MODE_FLEXIBLE_LIST) {
                formArgs.putString("parent_form_list_item_type", FormListItemType.FLEXIBLE_LIST.name().toLowerCase());
                formArgs.putSerializable("flexible_item", flexibleItem);
            }
        }
        // Extra arguments are added last, so they override any key set above.
        if (extraArgs != null) {
            formArgs.putAll(extraArgs);
        }
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(formArgs)
                .buildForClass(CustomFieldsFragment.class);
        navigationManager.navigateTo(page, false);
    }

    /**
     * Opens form screen for the instance an action redirects to
     */
    @Override
    public void openInstanceDetailsFragment(CustomActionExecutionResult executionResult, Bundle extraArgs) {
        saveListPosition();

        Bundle formArgs = new Bundle(15);
        formArgs.putSerializable("form_instance", executionResult.getInstanceForRedirect());
        formArgs.putString("server", getServer());

        // The result's own view id wins; otherwise the selected view's, and with neither no view
        // id is passed.
        if (executionResult.viewID != null) {
            formArgs.putInt("view_id", executionResult.viewID);
        } else if (selectedCustomView != null) {
            formArgs.putInt("view_id", selectedCustomView.getId());
        }
        formArgs.putString("form_tab", executionResult.tab);

        if (selectedViewGroup != null && selectedViewGroup.id != null) {
            formArgs.putString("group_id", selectedViewGroup.id.toString());
        }
        if (mode == MODE_RELATED_LIST || mode == MODE_FLEXIBLE_LIST) {
            formArgs.putSerializable("parent_instance", parentInstance);
            formArgs.putSerializable("parent_instance_fields", parentInstanceFields);
            // Only this path passes the parent field id, under "rtl_field_id".
            Integer parentFormFieldID = getParentFieldId();
            if (parentFormFieldID != null) {
                formArgs.putInt("rtl_field_id", parentFormFieldID);
            }
            if (mode == MODE_FLEXIBLE_LIST) {
                formArgs.putString("parent_form_list_item_type", FormListItemType.FLEXIBLE_LIST.name().toLowerCase());
                formArgs.putSerializable("flexible_item", flexibleItem);
            }
        }
        if (extraArgs != null) {
            formArgs.putAll(extraArgs);
        }

        NavigationPage page = new NavigationPage.Builder()
                .setArguments(formArgs)
                .buildForClass(CustomFieldsFragment.class);
        navigationManager.navigateTo(page, false);
    }

    @Override
    public boolean isInRelatedMode() {
        return mode == MODE_RELATED_LIST;
    }

    private boolean isInFlexibleMode() {
        return mode == MODE_FLEXIBLE_LIST;
    }

    /**
     * Counts shown records that were not edited offline; the count is the offset at which the next
     * server page starts. E.g. 50 rows with 3 offline edits give 47.
     */
    protected int getCurrentInstancesOffset() {
        int offset = 0;
        for (Object obj : adapter.getItems()) {
            if (!((CustomInstance) obj).isEditedOffline()) {
                offset++;
            }
        }
        return offset;
    }

    /**
     * null when no site is set, so queries are not limited by site.
     */
    int[] getSiteIDs() {
        if (siteID != -1) {
            return new int[]{siteID};
        }
        return null;
    }

    /**
     * Refills the group list. A saved group is reopened at its saved position when asked;
     * otherwise a single group, or any view that is not grouped, opens its first group; otherwise
     * the user picks one.
     */
    protected void showGroups(ArrayList<CustomViewGroup> groups, boolean openSavedGroup) {
        groupViewAdapter.clear();
        for (final CustomViewGroup viewGroup : groups) {
            groupViewAdapter.add(viewGroup);
        }
        listView.setAdapter(groupViewAdapter);
        CustomViewGroup lastOpenedGroup = getSavedCustomViewGroup(groups);
        if (openSavedGroup && lastOpenedGroup != null) {
            openGroupView(lastOpenedGroup, true);
        } else if (groups.size() == 1 || !selectedCustomView.layout.isGrouped) {
            openGroupView(groups.get(0), false);
        }
    }

    /**
     * Finds the group named as last opened in groupsStateHolder.
     */
    private CustomViewGroup getSavedCustomViewGroup(ArrayList<CustomViewGroup> groups) {
        return CollectionUtils.find(groups, COPredicates.viewGroupsByName(groupsStateHolder.lastSavedGroup));
    }

    /**
     * Does nothing without layout cells; with no groups the list is emptied and a warning is
     * shown.
     */
    protected void showSelectedCustomViewGroups(boolean openSavedGroup) {
        if (selectedCustomView.layout == null || selectedCustomView.layout.cells == null
                || selectedCustomView.layout.cells.isEmpty()) {
            return;
        }
        ArrayList<CustomViewGroup> groups = selectedCustomView.groups;
        if (groups == null || groups.isEmpty()) {
            listView.setAdapter(null);
            toastProvider.showWarning(l10n.getStringFor(com.lanberix.streamline.R.string.co_warning_empty_group));
            return;
        }
        showGroups(groups, openSavedGroup);
    }

    /**
     * finish true replaces this screen through navigateInstead; false pushes the map on top so
     * back returns here.
     */
    protected void openMap(int coID, int viewID, boolean finish) {
        Bundle mapArgs = new Bundle(3);
        mapArgs.putInt("co_map_co_id", coID);
        mapArgs.putString("co_map_server", getServer());
        mapArgs.putInt("co_map_view_id", viewID);
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(mapArgs)
                .buildForClass(CustomObjectMapFragment.class);
        if (finish) {
            navigationManager.navigateInstead(page);
        } else {
            navigationManager.navigateTo(page);
        }
    }

    /**
     * Same flow as openMap for the second map screen, which uses its own argument keys.
     */
    protected void openMapCo2(int coID, int viewID, boolean finish) {
        Bundle mapArgs = new Bundle(3);
        mapArgs.putString("args__server", server);
        mapArgs.putInt("args__co_id", coID);
        mapArgs.putInt("args__view_id", viewID);

        NavigationPage page = new NavigationPage.Builder()
                .setArguments(mapArgs)
                .buildForClass(GeoJsonViewFragment.class);
        if (finish) {
            navigationManager.navigateInstead(page);
        } else {
            navigationManager.navigateTo(page);
        }
    }

    @Override
    public Class getSubscriberClass() {
        return CustomInstancesFragment.class;
    }

    /**
     * Ignored once the fragment has left its activity. Dispatch compares exact classes, so a
     * subclass of one of these events matches no branch.
     */
    @Override
    public void onEvent(LanberixEvent event) {
        if (!isStillVisible()) {
            return;
        }
        Class clazz = event.getClass();
        if (clazz == NewInstancesForViewDownloadedEvent.class) {
            onNewInstancesDownloadedEvent((NewInstancesForViewDownloadedEvent) event);
        } else if (clazz == CustomObjectResourceDownloaded.class) {
            onCustomObjectResourceDownloaded((CustomObjectResourceDownloaded) event);
        } else if (clazz == CustomInstanceOfflineEditSyncEvent.class) {
            onCustomInstanceOfflineEditSync((CustomInstanceOfflineEditSyncEvent) event);
        } else if (clazz == NetworkConnectionChangedEvent.class) {
            onNetworkConnectionChanged((NetworkConnectionChangedEvent) event);
        } else if (clazz == CustomViewHeaderSyncedEvent.class) {
            onCustomViewHeaderSyncedEvent((CustomViewHeaderSyncedEvent) event);
        } else if (clazz == EditOnViewEvent.class) {
            onEditOnViewEvent((EditOnViewEvent) event);
        } else if (clazz == CONotificationEvent.class) {
            onCONotificationEvent((CONotificationEvent) event);
        }else if (clazz == ActionBarMenuCreatedEvent.class) {
            onActionBarMenuCreated((ActionBarMenuCreatedEvent) event);
        }
    }

    /**
     * Coming online while records came from the local store warns that a sync is needed; going
     * offline with extra view conditions warns that local results may be inaccurate. The menu is
     * rebuilt in both cases.
     */
    private void onNetworkConnectionChanged(NetworkConnectionChangedEvent networkEvent) {
        if (networkEvent.connection == Connection.ONLINE) {
            if (loadFromDb) {
                showWarning(l10n.getStringFor(com.lanberix.streamline.R.string.co_warning_need_sync_view_for_online_data));
            }
        } else {
            if (selectedCustomView != null && !TextUtils.isEmpty(getConditions(selectedCustomView.getId()))) {
                showWarning(l10n.getStringFor(com.lanberix.streamline.R.string.error_inaccurate_result_in_offline));
            }
        }
        getMainView().invalidateActionbarMenu();
    }

    /**
     * Only tells the presenter that updates exist. Ignored for other servers or objects, while
     * either load is running, before a view is selected, and for views other than the selected
     * one.
     */
    protected void onNewInstancesDownloadedEvent(NewInstancesForViewDownloadedEvent event) {
        if (!event.server.equals(getServer())
                || event.object != customObject.getId()
                || (getInstancesTask != null && getInstancesTask.isInProgress())
                || (scrollStrategy != null && scrollStrategy.isInProgress())
                || selectedCustomView == null) {
            return;
        }
        if (event.view == selectedCustomView.getId()) {
            customActionsPresenter.onUpdatesAvailable();
        }
    }

    protected void onCustomObjectResourceDownloaded(CustomObjectResourceDownloaded event) {
        if (event.object == customObject.getId() && getServer().equals(event.server)) {
            customActionsPresenter.onUpdatesAvailable();
        }
    }

    protected void onCustomInstanceOfflineEditSync(CustomInstanceOfflineEditSyncEvent event) {
    }

    /**
     * Skipped for views opened with extra conditions. This event is subscribed only when a load
     * completes, so getInstancesProcess is set by the time it arrives.
     */
    protected void onCustomViewHeaderSyncedEvent(CustomViewHeaderSyncedEvent event) {
        if (!event.server.equals(getServer()) || customObject == null
                || event.coID != customObject.getId() || getArguments().getString("view_conditions", null) != null) {
            return;
        }
        getInstancesProcess.onCustomViewHeaderSynced(event.viewHeader);
        if(selectedCustomView != null && event.viewHeader != null
                && event.viewHeader.getId() == selectedCustomView.getId() && event.viewHeader.lastSyncTime > 0L) {
            showLastSyncTime(event.viewHeader.lastSyncTime);
        }
    }

    /**
     * Ignored for other servers or objects and during the initial load. Sync start and finish
     * redraw all rows; a value change updates one field of one row.
     */
    private void onEditOnViewEvent(EditOnViewEvent event) {
        if (!event.server.equals(getServer()) || adapter == null || event.coID != customObject.getId() ||
                (getInstancesTask != null && getInstancesTask.isInProgress())) {
            return;
        }
        switch (event.status) {
            case SYNC_STARTED:
            case SYNC_FINISHED:
                adapter.notifyDataSetChanged();
                break;
            case VALUE_CHANGED:
                adapter.updateItemDynamicField(event.holder.getID(), event.field);
                break;
        }
    }

    /**
     * Reapplies the selected view so its title shows the new notification count, then reloads the
     * open group unless search results are shown.
     */
    private void onCONotificationEvent(CONotificationEvent event) {
        if (selectedCustomView != null) {
            try {
                applyAndSaveDefaultView(selectedCustomView);
            } catch (StatusException e) {
                log.toError(e);
            }
        }
        if (listView.getAdapter() == adapter && adapter.mode != AdapterMode.QUICK_SEARCH) {
            adapter.refreshInstancesFromSelectedGroup();
        }
    }

    /**
     * Skipped while the fragment is leaving. The dashboard builds its actions without a toolbar;
     * otherwise the floating menu is built and hidden when it has no items.
     */
    private void onActionBarMenuCreated(ActionBarMenuCreatedEvent event) {
        if (!isStillVisible() || isRemoving())
            return;

        if (mode == MODE_ACTIVITY_DASHBOARD) {
            customActionsPresenter.onCreateActionbarMenuWithoutToolbar();
        } else {
            customActionsPresenter.buildFabActions(menu -> {
                FabSpeedDialView fab = getMainView().getFabSpeedDial();
                if (fab == null) return;
                fab.setVisibility(menu.isEmpty() ? View.GONE : View.VISIBLE);
                fab.setMenu(menu);
            });
        }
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
        adapter.updateMode(AdapterMode.BASE);
    }

    /**
     * Posted to the view's queue. The adapter switches to search mode before its items are
     * replaced, so updateMode backs up the base list first.
     */
    @Override
    public void showLocalSearchResults(final List<? extends QuickSearchItem> items) {
        View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter.mode != AdapterMode.QUICK_SEARCH) {
                        adapter.updateMode(AdapterMode.QUICK_SEARCH);
                    }
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void showSearchProgress() {
        runOnUI(() -> ViewUtils.setVisible(searchProgress, true));
    }

    @Override
    public CustomView getSelectedCustomView() {
        return selectedCustomView;
    }

    @Override
    public String getGroupId() {
        if (selectedViewGroup != null && selectedViewGroup.id != null) {
            return selectedViewGroup.id.toString();
        }
        return null;
    }

    @Override
    public CustomInstance getParentInstance() {
        return parentInstance;
    }

    @Override
    public ArrayList<CField> getParentInstanceFields() {
        return parentInstanceFields;
    }

    @Override
    public void showActionsDialog(List<ListDialogFragment.ListItem> items,
                                  ListDialogFragment.Style style,
                                  ListDialogFragment.ListItemClickListener listener) {
        ListDialogFragment dialog = new ListDialogFragment(style);
        for (ListDialogFragment.ListItem item : items) {
            dialog.addListItem(item);
        }
        dialog.setListener(listener);
        dialogProvider.show(dialog, "actions_menu_on_view");
    }

    /**
     * Replaces this screen with a new instance built on the same argument bundle, after recording
     * the selected view in it.
     */
    @Override
    public void reopenView() {
        Bundle args = getArguments();
        if (selectedCustomView != null) {
            args.putInt("specified_view", selectedCustomView.getId());
        }
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomInstancesFragment.class);
        navigationManager.navigateInstead(page);
    }

    /**
     * Clears the grid cache for the view first, even when the sync is then refused. The sync needs
     * finished editing, a saved parent in related mode and a connection; without a connection it
     * shows an error, rechecks the connection and stops the refresh spinner.
     */
    @Override
    public void trySyncInstancesWithServer(boolean doNotUseProgress) {
        gridCacheManager.clearCacheFor(selectedCustomView);

        if(interceptor != null && !interceptor.finishCurrentEditing()) {
            return;
        }

        if (isInRelatedMode() && parentInstance != null && parentInstance.isNew()) {
            toastProvider.showError(l10n.getStringFor(com.lanberix.streamline.R.string.error_sync_related_for_new_record));
            return;
        }

        if (networkManager.isInternetAvailable()) {
            clearStateBeforeSync();
            loadAndShowInstances(true, false, doNotUseProgress);
        } else {
            toastProvider.showError(l10n.getStringFor(com.lanberix.streamline.R.string.error_internet_not_available));
            connectionAnalyzer.analyzeConnection();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showError(String error) {
        toastProvider.showError(error);
    }

    @Override
    public void showError(String details, String exceptionName) {
        toastProvider.showError(details, exceptionName);
    }

    @Override
    public CustomView getCustomView() {
        return selectedCustomView;
    }

    @Override
    public void appendSearchResults(List<? extends QuickSearchItem> items) {
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same count as getCurrentInstancesOffset: rows not edited offline.
     */
    @Override
    public int getShowingSynchronizedInstancesCount() {
        int offset = 0;
        for (Object obj : adapter.getItems()) {
            if (!((CustomInstance) obj).isEditedOffline()) {
                offset++;
            }
        }
        return offset;
    }

    @Override
    public List<CustomInstance> getShowingItems() {
        return adapter.getItems();
    }

    @Override
    public boolean isNoSearchResultsVisible() {
        return noSearchResults.getVisibility() == View.VISIBLE;
    }

    /**
     * null without layout cells; otherwise the aliases of field cells that have a non-empty alias,
     * in layout order.
     */
    @Override
    public List<String> getFieldsForQuickSearch() {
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
     * Collects records from every group, skipping repeats already collected, then reloads them
     * from the store. Each instance first gets its ids set with this server and object.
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
     * Search always starts over from the first stored record; a failure gives an empty list.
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
     * Keeps one paging listener attached: the search listener replaces the base one and takes the
     * query.
     */
    private void enableQuickSearchScrollListener(String query) {
        quickSearchListScrollListener.setQuery(query);
        quickSearchListScrollListener.setForbidden(false);
        multipleScrollListener.removeScrollListener(newInstanceByScrollListener);
        multipleScrollListener.addScrollListener(quickSearchListScrollListener);
    }

    /**
     * Not while the group list is shown, which has no records to page.
     */
    @Override
    public void enableDefaultScrollListener() {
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
     * Without a view the runnable is dropped; otherwise it is tracked for removal in
     * onDestroyView.
     */
    @Override
    public void postDelayed(Runnable runnable, long delay) {
        View view = getView();
        if (view != null) {
            postedRunnables.add(runnable);
            view.postDelayed(runnable, delay);
        }
    }

    @Override
    public boolean isStillVisible() {
        // Attached and with a host activity.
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
     * Empties every group, resets timeSyncFrom to -1, cancels running loads and empties the
     * adapter, so a fresh server load starts from nothing.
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

    /**
     * Drives the top panel animation; TopPanelTransitionListener handles the keyboard and field
     * visibility as it runs.
     */
    public void setSearchMode(boolean isSearchMode) {
        if (isSearchMode) {
            topPanel.transitionToEnd();
        } else {
            topPanel.transitionToStart();
        }
    }

    /**
     * Shrinks the hint so it fits on one line. Setting the plain string first drops any earlier
     * size span. E.g. text size 42 px, available width 300 and hint width 420 give a hint size of
     * 42 * 300 / 420 = 30 px.
     */
    private void adjustSearchHintSize() {
        CharSequence hint = searchEdit.getHint();
        if (hint == null) {
            return;
        }
        String hintText = hint.toString();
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
        float needTextSize = searchEdit.getTextSize() * availableWidth / textWidth;
        SpannableString ssb = new SpannableString(hintText);
        ssb.setSpan(
                new AbsoluteSizeSpan((int) needTextSize),
                0,
                hintText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchEdit.setHint(ssb);
    }

    /**
     * Related mode queries by parent and relation, within the open group if any; a parent with a
     * negative id gives an empty result. Other modes query by object and view.
     */
    @Override
    public List<CustomInstance> findInstancesByQueryOnServer(
            int coId, int viewId, int offset, String query) throws StatusException {
        if (isInRelatedMode()) {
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
     * Builds an environment for the object, evaluates the selected view with it and releases it.
     */
    private void calculateEditCellOnGrid() {
        JSEnvironment env = JSEnvironmentHelper.makeForCO(server, customObject);
        canEditCellOnGrid = calculateEditCellOnGrid(selectedCustomView, env);
        env.release();
    }

    /**
     * With co1 config the view's editable flag decides; otherwise a non-empty cellEditCondition
     * for which compileScriptSafe returns true enables editing, and an empty one disables it.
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
     * Created on first use and then kept.
     */
    EditableViewActionsInterceptor getActionsInterceptorInstance() {
        if (interceptor == null) {
            interceptor = new EditableViewActionsInterceptor(this);
        }
        return interceptor;
    }

    /**
     * Conditions from the arguments apply only to the view that was specified. E.g. with specified
     * view 4 and conditions, view 4 gets them and view 5 gets null.
     */
    String getConditions(int viewId) {
        String conditions = getArguments().getString("view_conditions", null);
        int specifiedView = getArguments().getInt("specified_view", -1);
        return viewId == specifiedView ? conditions : null;
    }

    /**
     * Next page with no query and the configured sync limit.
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
     * Walks stored records one at a time from the current mode's saved offset, keeping those not
     * shown yet that pass relation, filter, query and group checks. The offset counts records
     * examined, not kept: from offset 10 with limit 2, if record 10 fails and 11 and 12 pass, two
     * are returned and 13 is saved. Running out marks that no more records exist.
     */
    private List<CustomInstance> getNextFilteredLocalInstances(
            String query, int limit) throws StatusException {
        log.toTrace(String.format(
                "CIF start get next filtered local instances by query, limit '%s'", limit));
        List<CustomInstance> result = new ArrayList<>(limit);
        List<CustomInstance> showingItems = getShowingItems();
        CustomFilter filter = selectedCustomView.filter;
        // Base paging and search paging each keep their own database offset, chosen by the adapter
        // mode.
        long loadFromDbOffset = getCurrentScrollLoadFromDBOffset();
        AdapterMode adapterMode = adapter.mode;
        // stop as soon as the adapter mode changes or the fragment is gone
        while (result.size() < limit && stillAddedAndLoggedIn() && adapterMode == adapter.mode) {
            CustomInstance instance = getNextLocalInstance((int) loadFromDbOffset);
            if (instance == null) {
                log.toTrace("CIF no more records by current scroll");
                setNoMoreInstancesByCurrentScroll();
                return result;
            }
            if (stillAddedAndLoggedIn()
                    && !showingItems.contains(instance)
                    && isRelatedToParent(instance)
                    && (filter == null || filter.condition == null || filter.condition.isEmpty()
                        || CustomFilterHelper.matchesFilter(getServer(), customObject, filter, instance))
                    && quickSearchPresenter.matches(instance, query)) {
                if (selectedViewGroup == null || instanceMatchesGroup(instance, selectedViewGroup)) {
                    log.toTrace(String.format(Locale.US,
                            "Records list, append by scroll %d, dbOffset is %d",
                            instance.getID(), loadFromDbOffset));
                    result.add(instance);
                }
            }
            loadFromDbOffset++;
        }
        // Results gathered under the old mode are dropped and the offset is not saved.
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
        // Saved only after a completed walk, so an abandoned one restarts from the old offset.
        saveCurrentScrollLoadFromDBOffset(loadFromDbOffset);
        return result;
    }

    /**
     * Stops database walks after detach, without an approved user or during logout.
     */
    private boolean stillAddedAndLoggedIn() {
        return isAdded() && userProvider.hasApprovedLoggedUser() && !userProvider.isLogoutInProgress();
    }

    private CustomInstance getNextLocalInstance(int offset) throws StatusException {
        // mode 11 reads instances of the flexible item
        if (mode == MODE_FLEXIBLE_LIST) {
            List<CustomInstance> instances = getFlexibleLocalInstances(1, offset);
            if (instances.isEmpty()) {
                return null;
            }
            return instances.get(0);
        }
        // One record at the offset, in the view's sort order when it has one.
        return instanceProvider.getInstance(
                getServer(), customObject.getId(), getOrderConditions(), new RecordParts(), offset);
    }

    /**
     * Without the parent field the flexible list is empty.
     */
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
     * Searches parentInstanceFields only until a match is cached.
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
     * Falls back to 0 when the current mode's listener is missing.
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

    /**
     * groupBy of 0 or less means no grouping, so every record matches. Otherwise the record's
     * dynamic value for that field is compared with the group id; a missing or empty value never
     * matches, and a null group id matches any value.
     */
    private boolean instanceMatchesGroup(CustomInstance instance, CustomViewGroup group) {
        if (selectedCustomView.layout == null || selectedCustomView.layout.groupBy <= 0) {
            return true;
        }
        Predicate<CustomFillParameter> predicate =
                COPredicates.dynamicById(selectedCustomView.layout.groupBy);
        CustomFillParameter param = CollectionUtils.find(instance.getFillParameters(), predicate);
        if (param == null || TextUtils.isEmpty(param.getValue())) {
            return false;
        }
        if (group.id == null || group.id.equals(param.getValue())) {
            return true;
        }
        // compare ignoring a trailing ".0" of numeric values
        return group.id.toString().replaceFirst("\\.0$", "")
                .equals(param.getValue().replaceFirst("\\.0$", ""));
    }

    /**
     * At most one order: by the sorting field, ascending when the sort direction is A_Z, and
     * numeric when the field is numeric.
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

    /**
     * Sorting needs a content sort with a direction and a field id above 0.
     */
    private boolean needSort() {
        return selectedCustomView != null
                && selectedCustomView.layout != null
                && selectedCustomView.layout.contentSort != null
                && selectedCustomView.layout.contentSort.direction != null
                && selectedCustomView.layout.contentSort.field != null
                && selectedCustomView.layout.contentSort.field.getId() > 0;
    }

    /**
     * Autonumber, float, integer and primary key fields sort as numbers; an unknown field does
     * not.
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
     * Outside related mode every record counts as related.
     */
    protected boolean isRelatedToParent(CustomInstance instance) {
        return !isInRelatedMode() || COFieldHelper.hasRelation(customObject, instance,
                parentInstance.getCiID(), parentInstance.getCoID(), getParentFieldId());
    }

    /**
     * Map, second map, calendar and report views are shown on other screens; every other type is a
     * grid here.
     */
    boolean isViewOnThisScreen(CustomView view) {
        return view.type != CustomViewType.MAP
                && view.type != CustomViewType.MAP_CO2
                && view.type != CustomViewType.CALENDAR
                && view.type != CustomViewType.CO_REPORT;
    }

    /**
     * The hint is resized through post, after the new layout has given the field its width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isInSearchingMode = searchEdit.isFocused();

        updateActionBarVisibility(isLandscape, isInSearchingMode);

        if (topPanel.getCurrentState() == R.id.searchExpanded) {
            searchEdit.post(this::adjustSearchHintSize);
        }
    }

    private void updateActionBarVisibility(boolean isLandscape, boolean isInSearchingMode) {
        if (isLandscape && isInSearchingMode) {
            getMainView().hideActionBar();
        }
        else {
            getMainView().showActionBar();
        }
    }

    /**
     * Loads without a dialog and shows the shimmer while it runs.
     */
    private class InitTask extends ProgressTaskDialog {
        private final View view;
        private final Bundle arguments;

        public InitTask(Bundle args, View view) {
            this.view = view;
            this.arguments = args;
            doNotUseDialog();
        }

        @Override
        protected void onStarted() {
            // No shimmer if the task already finished or the fragment is leaving.
            if (!isFinished() && CustomInstancesFragment.this.isAdded() && !CustomInstancesFragment.this.isRemoving()) {
                ViewUtils.setVisible(pageShimmer, true);
            }
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Any failure becomes a StatusException carrying the message, the one exception type
            // this step declares.
            try {
                adjustBaseFragmentResources(arguments);
                configureViewsVisibility();
                quickSearchPresenter.setView(CustomInstancesFragment.this);
                quickSearchPresenter.setSearchProvider(CustomInstancesFragment.this);
            } catch (Exception e) {
                CustomInstancesFragment.this.log.toError(e);
                throw new StatusException(e.getMessage());
            }
        }

        @Override
        public void onCompleted() {
            // The result is dropped if the fragment left its activity meanwhile.
            if (!CustomInstancesFragment.this.isAdded() || CustomInstancesFragment.this.getActivity() == null) {
                return;
            }

            getMainView().setActionBarTitle(CustomInstancesFragment.this.getTitle());
            topPanel.setVisibility(View.VISIBLE);

            // Created before adjustCurrentMode because applyAndSaveDefaultView uses it.
            filterDialogViewHolder = new CustomObjectFilterPanelViewHolder(getServer(), CustomInstancesFragment.this.getActivity(), customObject, deviceManager);
            filterDialogViewHolder.initView(view, viewHandlerListener);

            // The hot button storage must exist before initHotButtonsBinder, which
            // applyAndSaveDefaultView calls.
            adapter.initHotButtonsStorage();

            try {
                adjustCurrentMode(arguments);
            } catch (StatusException e) {
                onError(e);
                return;
            }

            // A view shown on another screen has already navigated away, so nothing more is set
            // up.
            if (selectedCustomView == null || !isViewOnThisScreen(selectedCustomView)) {
                return;
            }

            groupsStateHolder = (InstanceFragmentStateHolder)arguments.getSerializable("key_groups_state_holder");
            if (groupsStateHolder == null) {
                groupsStateHolder = new InstanceFragmentStateHolder();
            }

            searchEdit.setHint(quickSearchPresenter.getSearchEditHint());

            // Extra view conditions force a server load just as the explicit flag does.
            boolean isForceSyncFromServerByArguments = arguments.getBoolean("force_sync_from_server", false);
            boolean isForceSyncFromServerByViewCondition = getArguments().getString("view_conditions", null) != null;

            boolean forceSyncFromServer = isForceSyncFromServerByArguments || isForceSyncFromServerByViewCondition;

            // Reopens the saved group and shows no dialog; the shimmer covers the wait.
            loadAndShowInstances(forceSyncFromServer, true, true);
            customActionsPresenter.onViewCreated(CustomInstancesFragment.this);
            getMainView().invalidateActionbarMenu();

            // These subscriptions follow the start of the load; header sync events are subscribed
            // only when the load completes.
            eventBus.listenEvent(CustomInstancesFragment.this, NetworkConnectionChangedEvent.class);
            eventBus.listenEvent(CustomInstancesFragment.this, NewInstancesForViewDownloadedEvent.class);
            eventBus.listenEvent(CustomInstancesFragment.this, CustomObjectResourceDownloaded.class);
            eventBus.listenEvent(CustomInstancesFragment.this, CustomInstanceOfflineEditSyncEvent.class);
            eventBus.listenEvent(CustomInstancesFragment.this, EditOnViewEvent.class);
            eventBus.listenEvent(CustomInstancesFragment.this, CONotificationEvent.class);

            handleUrlStrategy.init(CustomInstancesFragment.this.getActivity(), getServer(), customObject);

            // Pull-to-refresh becomes available only now that a view is loaded.
            swipeRefreshListener = new SwipeRefreshListener();
            swipeRefreshLayout.setOnRefreshListener(swipeRefreshListener);
            swipeRefreshLayout.setEnabled(true);
        }

        /**
         * Toasts only for a logged-in user, then closes the screen 200 ms later.
         */
        private void onError(StatusException statusException) {
            if (userProvider.hasApprovedLoggedUser()) {
                toastProvider.showError(statusException.getMessage());
            }

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CustomInstancesFragment.this.closeFragment();
                }
            }, 200);
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            onError(statusException);
        }
    }

    /**
     * Supplies search pages. Once loading moved to the local store, pages come from it; related
     * mode queries by parent, with an empty page for an unsaved parent; otherwise by view. Records
     * already shown are removed before returning.
     */
    private class SyncByOffsetProvider implements QuickSearchListScrollListener.SyncByOffsetProvider {

        @Override
        public List<CustomInstance> getItemsByOffset(String query, int offset) throws StatusException {
            int coID = getCustomObject().getId();
            List<CustomInstance> filteredItems = null;
            if (loadFromDb) {
                filteredItems = getNextFilteredLocalInstances(query);
            }
            else if (isInRelatedMode()) {
                if (parentInstance.isNew()) {
                    return new ArrayList<>(0);
                }

                Object groupId = null;
                if (selectedViewGroup != null) {
                    groupId = selectedViewGroup.id;
                }

                filteredItems = instanceProvider.getServerInstancesByQueryInRelatedMode(
                                                getServer(),
                                                relatedID,
                                                parentInstance.getCoID(),
                                                customObject.getId(),
                                                parentInstance.getID(),
                                                groupId,
                                                offset,
                                                query);
            }
            else {
                int viewId = getCustomView().getId();
                filteredItems = instanceProvider.getServerInstancesByQuery(
                                                getServer(),
                                                coID,
                                                viewId,
                                                offset,
                                                query);
            }

            List<CustomInstance> currentlyShowingItems = getShowingItems();
            CollectionUtils.filter(
                    filteredItems,
                    COPredicates.notInList(getServer(), currentlyShowingItems, coID));

            return filteredItems;
        }

        @Override
        public int getItemsSyncLimit() {
            return instanceProvider.getInstancesSyncLimit();
        }
    }

    /**
     * Runs offline edit uploads on one background thread, so refreshes run one at a time in order,
     * then returns to the main thread to let both presenters reload.
     */
    private class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        private ExecutorService executor = Executors.newSingleThreadExecutor();

        @Override
        public void onRefresh() {
            String viewLabel;
            if (selectedCustomView != null) {
                viewLabel = selectedCustomView.name;
            }
            else {
                viewLabel = "undefined";
            }

            log.toInfo(String.format("Force swipe refresh %s", viewLabel));

            if (interceptor != null && !interceptor.finishCurrentEditing()) {
                return;
            }

            // Related records of an unsaved parent cannot be synced, so the spinner is stopped
            // here.
            if (isInRelatedMode() && parentInstance != null && parentInstance.isNew()) {
                toastProvider.showError(l10n.getStringFor(R.string.error_sync_related_for_new_record));
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            syncOfflineEditedInstancesAndRefreshView();
        }

        private void syncOfflineEditedInstancesAndRefreshView() {
            executor.execute(() -> {
                List<CustomObject> objectList = new ArrayList<>();
                objectList.add(customObject);
                instanceProvider.syncOfflineEditedInstances(server, objectList);

                handler.post(() -> {
                    // The fragment may have gone while the upload ran.
                    if (!isAdded()) {
                        return;
                    }

                    quickSearchPresenter.onSwipeRefresh();
                    customActionsPresenter.onSwipeRefresh();
                });
            });
        }
    }

    /**
     * Opens the view switch dialog. While search is expanded a tap only collapses search.
     */
    class SwitchViewClickListener implements View.OnClickListener {

        List<CustomView> customViews;

        SwitchViewClickListener(List<CustomView> customViews) {
            this.customViews = customViews;
        }

        @Override
        public void onClick(View v) {
            boolean isSearchExpanded = topPanel.getCurrentState() == R.id.searchExpanded;
            if (isSearchExpanded) {
                setSearchMode(false);
            } else {

                // Opening the dialog clears the current view's notifications and refreshes the
                // menu badges.
                if (selectedCustomView != null) {
                    CONotificationsHelper.removeByView(
                            notificationManager, customObject.getId(), selectedCustomView.getId());
                }
                mainMenuPresenter.refreshNotifications();

                // One environment evaluates the edit condition for every client view and is
                // released once all items are built.
                JSEnvironment environment =
                        JSEnvironmentHelper.makeForCO(server, customObject);
                ViewItem[] viewItems = CollectionUtils.map(
                        customViews,
                        customView -> new ViewItem(
                                customView.getId(),
                                makeCustomViewTitle(customView),
                                customView.type == CustomViewType.CLIENT
                                    && calculateEditCellOnGrid(customView, environment)))
                        .toArray(new ViewItem[0]);
                environment.release();

                SwitchViewDialogFragment switchDialog =
                        SwitchViewDialogFragment.newInstance(
                            viewItems, selectedCustomView.getId());
                switchDialog.setViewSelectListener(
                        clickedItemId -> {
                            // Selection is matched by id; a failure is logged and shown, with a
                            // fixed text when it has no message.
                            try {
                                for (CustomView customView : customViews) {
                                    if (customView.getId() == clickedItemId) {
                                        onViewSelected(customView);
                                        return Unit.INSTANCE;
                                    }
                                }
                            } catch (StatusException e) {
                                log.toError(e);
                                toastProvider.showError(TextUtils.isEmpty(e.getMessage())
                                        ? "Select another view failed"
                                        : e.getMessage());
                            }
                            return Unit.INSTANCE;
                        });
                dialogProvider.show(switchDialog, "select_group_view_dialog");
            }
        }

        /**
         * Selecting the current view does nothing. Otherwise editing is finished, loads are
         * cancelled and the list emptied behind the shimmer before the new view is shown.
         */
        void onViewSelected(CustomView customView) throws StatusException {
            log.toInfo(String.format("On view selected: %s", customView.name));

            if (selectedCustomView != null && selectedCustomView.getId() == customView.getId()) {
                return;
            }

            if (interceptor != null){
                interceptor.finishCurrentEditing();
            }
            cancelLoadInstancesTasks();

            adapter.clear();
            listView.setAdapter(adapter);
            ViewUtils.setVisible(pageShimmer, true);
            ViewUtils.setVisible(pageContainer, false);
            if (newInstanceByScrollListener != null) {
                newInstanceByScrollListener.setLoadFromDbOffset(0L);
            }

            // Extra conditions belonged to the originally specified view, so they are dropped.
            getArguments().putString("view_conditions", null);
            showView(customView, false);
            if (isViewOnThisScreen(customView)) {
                // Under a forced sync each view's first page is synced once; later visits load
                // normally.
                boolean shouldSyncFirstPage = false;
                if (getArguments().getBoolean("force_sync_from_server", false)
                        && !firstPageIsSynced.get(customView.getId(), false)) {
                    shouldSyncFirstPage = true;
                }
                loadAndShowInstances(shouldSyncFirstPage, false, true);
            }
            getMainView().invalidateActionbarMenu();
        }
    }

    /**
     * Keyboard and editable badge change when a transition starts; the field, progress and stop
     * button hide, or the hint is fitted and the keyboard shown, when it completes.
     */
    private class TopPanelTransitionListener implements MotionLayout.TransitionListener {
        @Override
        public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
            if (endId == com.lanberix.streamline.R.id.selectedExpanded) {
                deviceManager.hideKeyboard(searchEdit);
                ViewUtils.setVisible(editableLabel, canEditCellOnGrid());
            } else if (endId == com.lanberix.streamline.R.id.searchExpanded) {
                ViewUtils.setVisible(editableLabel, false);
                ViewUtils.setVisible(searchEdit, true);
            }
        }

        @Override
        public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {

        }

        @Override
        public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
            if (currentId == com.lanberix.streamline.R.id.selectedExpanded) {
                ViewUtils.setVisible(searchEdit, false);
                ViewUtils.setVisible(searchProgress, false);
                ViewUtils.setVisible(searchStop, false);
            } else if (currentId == com.lanberix.streamline.R.id.searchExpanded) {
                adjustSearchHintSize();
                deviceManager.showKeyboard(searchEdit);
            }
        }

        @Override
        public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {

        }
    }

    /**
     * For related and flexible lists: headers come from the parent record's related parameters
     * plus relations stored offline.
     */
    class GetInstancesInRelatedMode extends GetInstancesInDefaultMode {
        private long relatedId;

        GetInstancesInRelatedMode(long relatedId) {
            this.relatedId = relatedId;
        }

        /**
         * A header for this view means local data. Otherwise one stored record is probed; the
         * probe moves the base offset, so it is set back to 0.
         */
        @Override
        public boolean hasLocalInstances() {
            int viewId = selectedCustomView.getId();
            CustomViewHeader viewHeader = getLocalCustomViewHeader(viewId);

            if (viewHeader != null && viewHeader.getId() == viewId) {
                return true;
            }

            try {
                List<CustomInstance> instances = getNextFilteredLocalInstances(1);
                newInstanceByScrollListener.setLoadFromDbOffset(0L);
                return instances.size() > 0;
            } catch (StatusException e) {
                return false;
            }
        }

        /**
         * Header syncs for main views do not change related lists.
         */
        @Override
        public void onCustomViewHeaderSynced(CustomViewHeader viewHeader) {

        }

        /**
         * Without a header it tries one built from a page of local records; with neither, the
         * views keep their groups.
         */
        @Override
        public void loadLocalInstances() throws StatusException {
            CustomViewHeader customViewHeader = getLocalCustomViewHeader(selectedCustomView.getId());

            if (customViewHeader == null) {
                customViewHeader = tryMakeOfflineViewHeader();
            }

            if (customViewHeader != null) {
                List<CustomViewHeader> customViewHeaders = new ArrayList<>(1);
                customViewHeaders.add(customViewHeader);
                fillCustomViewsWithGroups(customViewHeaders);
            }

            quickSearchPresenter.onCustomViewFilledWithInstances();
        }

        /**
         * @param viewId unused in related mode; in default mode it is used for getting
         *               the local CustomViewHeader.
         */
        @Override
        protected CustomViewHeader getLocalCustomViewHeader(int viewId) {
            CustomInstance instance = instanceProvider.getInstance(getServer(), parentInstance.getCoID(), parentInstance.getID());

            if (instance != null) {
                parentInstance.setRelatedParameters(instance.getRelatedParameters());
            }

            List<OfflineCORelation> offlineRelations = getOfflineRelations();
            List<CustomRelatedDynamicCount> relatedParameters = parentInstance.getRelatedParameters();

            for (CustomRelatedDynamicCount parameter : relatedParameters) {
                if (parameter.id == relatedId) {
                    // A parameter without a header gets one made from offline relations; one whose
                    // header has groups gets them added.
                    if (!offlineRelations.isEmpty() && parameter.relatedViewHeader == null) {
                        parameter.relatedViewHeader = makeOfflineViewHeader(offlineRelations);
                    } else if (!offlineRelations.isEmpty() && parameter.relatedViewHeader.groups != null && !parameter.relatedViewHeader.groups.isEmpty()) {
                        addOfflineRelationsToGroup(offlineRelations, parameter.relatedViewHeader);
                    }
                    return parameter.relatedViewHeader;
                }
            }

            if (!offlineRelations.isEmpty()) {
                return makeOfflineViewHeader(offlineRelations);
            }
            return null;
        }

        /**
         * Synthetic header with one "Offline" group; its count is the number of relations, while
         * only stored records are added.
         */
        private CustomViewHeader makeOfflineViewHeader(List<OfflineCORelation> offlineRelations) {
            CustomViewHeader viewHeader = new CustomViewHeader();
            viewHeader.setId(selectedCustomView.getId());
            viewHeader.setCoID(customObject.getId());
            viewHeader.setServer(getServer());
            CustomViewGroup group = new CustomViewGroup();
            group.name = "Offline";
            group.count = offlineRelations.size();
            viewHeader.groups = new ArrayList<>(1);
            viewHeader.groups.add(group);
            addOfflineRelationsToGroup(offlineRelations, viewHeader);
            return viewHeader;
        }

        /**
         * Relations whose record is not stored are skipped; a failing one is logged without
         * stopping the rest.
         */
        private void addOfflineRelationsToGroup(List<OfflineCORelation> offlineRelations, CustomViewHeader viewHeader) {
            for (OfflineCORelation relation : offlineRelations) {
                if (instanceProvider.isSavedToDB(server, relation.getRelatedObj(), relation.getRelatedRec())) {
                    try {
                        viewHeader.addCustomInstance(instanceProvider.getInstance(server, relation.getRelatedObj(), relation.getRelatedRec()));
                    } catch (Exception e) {
                        log.toError(e);
                    }
                }
            }
        }

        private List<OfflineCORelation> getOfflineRelations() {
            if (parentInstance == null) {
                return Collections.emptyList();
            }

            // A missing parent field id (flexible mode, or none given) is -1, as relations store it.
            Integer parentFieldId = getParentFieldId();
            return relationProvider.getRelationsFor(server, parentInstance, customObject.getId(), selectedCustomView.getId(), parentFieldId != null ? parentFieldId : -1);
        }

        /**
         * Builds an "Offline" header from one page of local records, or null when there are none.
         */
        private CustomViewHeader tryMakeOfflineViewHeader() {
            try {
                List<CustomInstance> localInstances = getNextFilteredLocalInstances();

                if (localInstances.size() == 0) {
                    return null;
                }

                CustomViewHeader viewHeader = new CustomViewHeader();
                viewHeader.setId(selectedCustomView.getId());
                viewHeader.setCoID(customObject.getId());
                viewHeader.groups = new ArrayList<>(1);
                CustomViewGroup group = new CustomViewGroup();
                group.name = "Offline";
                group.count = localInstances.size();
                group.addListCustomInstance(localInstances);
                viewHeader.groups.add(group);
                return viewHeader;
            } catch (StatusException e) {
                return null;
            }
        }

        /**
         * An unsaved parent has nothing on the server, so local records are used. Otherwise the
         * first page, at offset 0 and without a group, is fetched; if the total fits in one page,
         * e.g. 40 with a limit of 50, paging is marked done.
         */
        @Override
        public void syncWithServer() throws StatusException {
            if (parentInstance.isNew()) {
                loadLocalInstances();
                return;
            }

            CustomViewHeader customViewHeader = instanceProvider.syncRelatedInstancesFromServer(getServer(), relatedId, parentInstance.getCoID(), customObject.getId(), parentInstance.getID(), null, 0);

            if (customViewHeader.count <= instanceProvider.getInstancesSyncLimit()) {
                setNoMoreInstancesByCurrentScroll();
            }

            List<CustomViewHeader> customViewHeaders = new ArrayList<>(1);
            customViewHeaders.add(customViewHeader);

            // Offline relations are merged into the fresh header before the views are filled.
            addOfflineRelationsToGroup(getOfflineRelations(), customViewHeader);

            fillCustomViewsWithGroups(customViewHeaders);
        }

        @Override
        public SyncInstancesByScrollStrategy getSyncByScrollStrategy() {
            return new StrategySyncByteScrollForRelatedMode();
        }
    }

    /**
     * Related-mode pages. An offset below the sync limit means the first page was not full, so no
     * request is made; e.g. offset 30 with limit 50 returns nothing.
     */
    class StrategySyncByteScrollForRelatedMode extends StrategySyncByScrollForDefaultMode {

        @Override
        protected List<CustomViewHeader> syncCustomViewHeaders(int offset) throws StatusException {

            if (parentInstance.isNew()) {
                return new ArrayList<>(0);
            }

            if (offset < instanceProvider.getInstancesSyncLimit()) {
                return new ArrayList<>(0);
            }

            Object groupID = null;

            if (selectedViewGroup != null) {
                groupID = selectedViewGroup.id;
            }

            // This uses the relatedId held by GetInstancesInRelatedMode, which also covers the
            // flexible item's id.
            CustomViewHeader customViewHeader = instanceProvider.syncRelatedInstancesFromServer(getServer(), ((GetInstancesInRelatedMode) getInstancesProcess).relatedId, parentInstance.getCoID(), customObject.getId(), parentInstance.getID(), groupID, offset);
            ArrayList<CustomViewHeader> customViewHeaders = new ArrayList<>(1);
            customViewHeaders.add(customViewHeader);
            return customViewHeaders;
        }
    }

    class StrategySyncByScrollForDefaultMode extends SyncInstancesByScrollStrategy {
        @Override
        List<CustomInstance> syncByOffset(int offset) {
            try {
                // Once offline, keep loading from the local database
                loadFromDb |= !networkManager.isInternetAvailable();

                if (loadFromDb) {
                    return getNextFilteredLocalInstances();
                }

                List<CustomViewHeader> customViewHeaders = syncCustomViewHeaders(offset);
                // Records of the fetched headers are stored before the page is read.
                instanceProvider.syncForViewsHeader(getServer(), customViewHeaders, customObject.getId());
                List<CustomInstance> listCustomInstance = Collections.emptyList();

                if (customViewHeaders.isEmpty()) {
                    newInstanceByScrollListener.setMoreInstancesExist(false);
                } else {
                    CustomViewHeader customViewHeader = customViewHeaders.get(0);
                    List<CustomViewGroup> groups = customViewHeader.groups;
                    if (groups != null && groups.size() > 0) {
                        listCustomInstance = groups.get(0).getInstances();
                    }
                    if (listCustomInstance.isEmpty() || listCustomInstance.size() < instanceProvider.getInstancesSyncLimit()) {
                        newInstanceByScrollListener.setMoreInstancesExist(false);
                    }
                }
                return listCustomInstance;
            } catch (StatusException e) {
                log.toError(e);
                return Collections.emptyList();
            }
        }

        /**
         * Asks for the selected view only, within the open group, site and extra conditions,
         * starting at the offset.
         */
        protected List<CustomViewHeader> syncCustomViewHeaders(int offset) throws StatusException {
            int[] views = new int[]{selectedCustomView.getId()};
            Object groupID = null;
            if (selectedViewGroup != null) {
                groupID = selectedViewGroup.id;
            }
            GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder()
                    .withCOID(customObject.getId())
                    .withViewIDs(views)
                    .withSiteIDs(getSiteIDs())
                    .withGroup(groupID)
                    .withConditions(getConditions(selectedCustomView.getId()))
                    .withOffset(offset)
                    .build();
            return instanceProvider.getViewHeadersFromServer(getServer(), parameters, true);
        }
    }

    /**
     * Default and notify modes: reads stored per-view headers and syncs whole view headers from
     * the server.
     */
    class GetInstancesInDefaultMode implements GetInstancesProcess {

        /**
         * Set from the arguments and reset to -1 before a sync.
         */
        protected long timeSyncFrom;

        public void setTimeSyncFrom(long timeSyncFrom) {
            this.timeSyncFrom = timeSyncFrom;
        }

        @Override
        public boolean localViewHeaderReliable() {
            // Local data is reliable only when a stored header for the view says so.
            int viewID = selectedCustomView.getId();
            CustomViewHeader header = getLocalCustomViewHeader(viewID);
            return header != null && header.isReliable();
        }

        /***
         *  If the header of the selected view is not stored locally, tries to build one from the first
         *  local instance that passes the filter. Then, if any instance of the header is saved in DB,
         *  the view is considered loadable from DB.
         * @return true if the view may be loaded locally (including offline).
         */
        @Override
        public boolean hasLocalInstances() {
            int viewID = selectedCustomView.getId();
            CustomViewHeader header = getLocalCustomViewHeader(viewID);
            if (header == null) {//user has not been sync with this filter yet
                // The probe advances the base offset, so it is saved and restored around it.
                long savedOffset = getCurrentScrollLoadFromDBOffset();
                header = tryMakeOfflineViewHeader(1);
                saveCurrentScrollLoadFromDBOffset(savedOffset);
            }
            if (header == null) {
                log.toTrace(String.format("Has local custom view header %s : false", viewID));
                return false;
            } else {
                log.toTrace(String.format("Has local custom view header %s : true, is reliable: %s",
                        viewID, header.isReliable()));
            }
            ArrayList<CustomViewGroup> groups = header.groups;
            // One stored record among the header's groups is enough.
            for (CustomViewGroup group : groups) {
                List<CustomInstance> instances = group.getInstances();
                if (instances == null || instances.isEmpty()) {
                    continue;
                }
                for (CustomInstance instance : instances) {
                    if (instance == null) continue;
                    boolean isSavedLocally = instanceProvider.isSavedToDB(getServer(), customObject.getId(), instance.getID());
                    if (isSavedLocally) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Read errors are treated as no header.
         */
        protected CustomViewHeader getLocalCustomViewHeader(int viewID) {
            try {
                return instanceProvider.getCustomViewHeader(getServer(), viewID);
            } catch (StatusException e) {
                return null;
            }
        }

        /**
         * Header with one "Offline" group holding up to OFFLINE_INSTANCES local records that pass
         * the filters, or null.
         */
        private CustomViewHeader tryMakeOfflineViewHeader(int OFFLINE_INSTANCES) {
            try {
                List<CustomInstance> instances = getNextFilteredLocalInstances(OFFLINE_INSTANCES);
                if (instances.size() == 0) {
                    return null;
                }
                CustomViewHeader header = new CustomViewHeader();
                header.setId(selectedCustomView.getId());
                header.setCoID(customObject.getId());
                header.groups = new ArrayList<>(1);
                CustomViewGroup group = new CustomViewGroup();
                group.name = "Offline";
                group.count = instances.size();
                group.addListCustomInstance(instances);
                header.groups.add(group);
                return header;
            } catch (StatusException ignore) {
                return null;
            }
        }

        /**
         * Uses the stored header or, when the view was never synced, an offline header built from
         * one full page of local records, then fills the view's groups.
         */
        @Override
        public void loadLocalInstances() throws StatusException {
            List<CustomViewHeader> customViewHeaders = new ArrayList<>(1);
            String server = getServer();
            int viewID = selectedCustomView.getId();

            CustomViewHeader header = instanceProvider.getCustomViewHeader(server, viewID);
            if (header == null) {//user has not been sync with this view yet
                header = tryMakeOfflineViewHeader(instanceProvider.getInstancesSyncLimit());
            }
            customViewHeaders.add(header);

            fillCustomViewsWithGroups(customViewHeaders);

            quickSearchPresenter.onCustomViewFilledWithInstances();
        }

        /**
         * Fetches the view's header from the server with its conditions and site, stores its
         * records, then fills the views.
         */
        @Override
        public void syncWithServer() throws StatusException {
            GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder()
                    .withCOID(customObject.getId())
                    .withViewID(selectedCustomView.getId())
                    .withConditions(getConditions(selectedCustomView.getId()))
                    .withSiteIDs(getSiteIDs())
                    .build();

            String server = getServer();
            List<CustomViewHeader> viewHeaders = instanceProvider.getViewHeadersFromServer(server, parameters);
            instanceProvider.syncForViewsHeader(server, viewHeaders, customObject.getId());

            fillCustomViewsWithGroups(viewHeaders);

            quickSearchPresenter.onCustomViewFilledWithInstances();
        }

        /**
         * Copies each header's groups onto the matching view, drops empty groups and replaces each
         * group's records with their stored copies sorted offline-first. Since offline edits sort
         * first, a group is marked as holding offline records when its first record is one.
         */
        protected void fillCustomViewsWithGroups(List<CustomViewHeader> viewHeaders) throws StatusException {
            for (CustomViewHeader header : viewHeaders) {
                for (CustomView view : views) {
                    if (view.getId() == header.getId()) {
                        view.groups = new ArrayList<>(header.groups);
                        view.lastSyncTime = header.lastSyncTime;

                        CollectionUtils.filter(view.groups, COPredicates.notEmptyViewGroups());
                        for (CustomViewGroup vGroup : view.groups) {
                            if (vGroup.getInstances().isEmpty()) {
                                continue;
                            }
                            List<CustomInstance> instances = instanceProvider.getSpecifiedInstances(getServer(),
                                    vGroup.getInstances(), customObject.getId());
                            Collections.sort(instances, COComparators.instanceOfflineFirst());
                            vGroup.setInstances(instances);

                            if (!instances.isEmpty()) {
                                vGroup.withOfflineInstances = instances.get(0).isEditedOffline();
                            }
                        }

                        // The selected view is re-pointed to this list entry, which now holds the
                        // groups, takes the header's reliability and recomputes editability.
                        if (selectedCustomView.getId() == view.getId()) {
                            selectedCustomView = view;//it is super ultra important difference between custom view and its header
                            if (header.getId() == selectedCustomView.getId()) {
                                selectedCustomView.setReliable(header.isReliable());
                            }
                            calculateEditCellOnGrid();
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public SyncInstancesByScrollStrategy getSyncByScrollStrategy() {
            return new StrategySyncByScrollForDefaultMode();
        }

        /**
         * Refills from the synced header and, when it is the selected view with records showing
         * outside search, saves the list position and redraws the groups.
         */
        @Override
        public void onCustomViewHeaderSynced(CustomViewHeader header) {
            List<CustomViewHeader> viewHeaders = new ArrayList<>(1);
            viewHeaders.add(header);
            try {
                fillCustomViewsWithGroups(viewHeaders);
            } catch (StatusException e) {
                log.toError(e);
            }

            boolean isSelectedViewBinding = selectedCustomView != null
                    && selectedCustomView.getId() == header.getId();
            if (isSelectedViewBinding &&
                    listView.getAdapter() == adapter &&
                    adapter.mode != AdapterMode.QUICK_SEARCH) {
                log.toTrace(String.format("Invalidate view %s", selectedCustomView.name));
                saveListPosition();
                showSelectedCustomViewGroups(true);
            }
        }
    }

    /**
     * Initial load for the selected view. Records are published one by one to onProgressUpdate;
     * completion shows the groups and may fetch a second page.
     */
    class GetInstancesForCurrentMode extends TypedProgressTaskDialog<ListItem> {

        /**
         * inProgress is read by events and cancellation; viewIdAtStart lets results for a view
         * switched away from be dropped.
         */
        boolean inProgress;
        int viewIdAtStart;
        boolean forceServerSync;
        boolean openSavedGroup;
        private boolean cacheDiagnosticsUsedCache;
        private double cacheDiagnosticsDurationMs;
        private String cacheDiagnosticsViewName;

        GetInstancesForCurrentMode(boolean forceServerSync,
                                   boolean openSavedGroup) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.forceServerSync = forceServerSync;
            this.openSavedGroup = openSavedGroup;
            setCancelOnBackButtonPress(true);
        }

        boolean isInProgress() {
            return inProgress;
        }

        /**
         * Both paging listeners are removed during the load; showSelectedGroupInstances attaches
         * the base one again.
         */
        @Override
        protected void onStarted() {
            super.onStarted();
            showListSyncFooter();
            inProgress = true;
            loadFromDb = false;
            viewIdAtStart = selectedCustomView != null ? selectedCustomView.getId() : -1;
            multipleScrollListener.removeScrollListener(quickSearchListScrollListener);
            multipleScrollListener.removeScrollListener(newInstanceByScrollListener);
        }

        @Override
        protected void doInBackground() throws StatusException {
            // The cache is used only in default mode, without a forced sync, and with a reliable
            // stored header.
            boolean useCacheEnabled = !forceServerSync && mode == MODE_DEFAULT && getInstancesProcess.localViewHeaderReliable();
            if (useCacheEnabled) {
                CustomView cached = gridCacheManager.getCachedView(selectedCustomView);
                if (cached != null) {
                    long start = System.nanoTime();
                    log.toTrace(String.format("Start build grid view '%s' from cache", cached.name));
                    adapter.setUseCache(true);
                    // Works on a clone of the cached view, and rows are marked to use cached row
                    // views.
                    selectedCustomView = cached.clone();
                    initSelectedGroup();
                    if (selectedViewGroup != null) {
                        List<CustomInstance> instances = new ArrayList<>(selectedViewGroup.getInstances());
                        for (CustomInstance instance : instances) {
                            ListItem listItem = new ListItem(instance, selectedCustomView.getId());
                            publishProgress(listItem);
                        }
                    } else {
                        log.toTrace(String.format("Group is not selected for cached view '%s'", cached.name));
                    }
                    // A cached build counts as the first page for this view.
                    firstPageIsSynced.put(selectedCustomView.getId(), true);
                    long elapsed = System.nanoTime() - start;
                    double ms = elapsed / 1E06;
                    log.toTrace(String.format("Finish build grid view '%s' from cache, duration: %.3f ms", cached.name, ms));
                    cacheDiagnosticsUsedCache = true;
                    cacheDiagnosticsDurationMs = ms;
                    cacheDiagnosticsViewName = cached.name;
                    return;
                }
            }

            long start = System.nanoTime();
            log.toTrace(String.format("Start build grid view '%s' without cache", selectedCustomView.name));
            // Order of preference: fully local with a reliable header unless forced; the server
            // when online; local records when offline; otherwise a no-data error. The first page
            // is marked synced only on the server path.
            boolean hasInstances = getInstancesProcess.hasLocalInstances();
            if (hasInstances && getInstancesProcess.localViewHeaderReliable() && !forceServerSync) {//we can work fully locally
                checkCorrectFiltering();
                getInstancesProcess.loadLocalInstances();
            } else if (networkManager.isInternetAvailable()) {//first sync with server
                getManageableDialog().updateMessage(l10n.getStringFor(R.string.progress_sync_view_first_time));
                getInstancesProcess.syncWithServer();
                if (selectedCustomView != null) {
                    firstPageIsSynced.put(selectedCustomView.getId(), true);
                }
            } else if (hasInstances) {
                checkCorrectFiltering();
                getInstancesProcess.loadLocalInstances();//try full offline load instances from DB
            } else {
                toastProvider.showError(l10n.getStringFor(R.string.co_warning_no_local_data));
            }

            // Records are published only when the view has layout cells, from the group chosen by
            // initSelectedGroup.
            if (isCustomLayoutExists()) {
                initSelectedGroup();
                List<CustomInstance> instances = selectedCustomView.getAllInstances();
                addToView(instances, instance -> {
                    ListItem listItem = new ListItem(instance, selectedCustomView.getId());
                    publishProgress(listItem);
                });
            }
            long elapsed = System.nanoTime() - start;
            double ms = elapsed / 1E06;
            log.toTrace(String.format("Finish build grid view '%s' without cache, duration: %.3f ms",
                    selectedCustomView.name, ms));
            cacheDiagnosticsUsedCache = false;
            cacheDiagnosticsDurationMs = ms;
            cacheDiagnosticsViewName = selectedCustomView != null ? selectedCustomView.name : null;
        }

        /**
         * Shown only when the "settingDataCachingTest" setting is on and a view name was recorded.
         */
        private void maybeShowCacheDiagnosticsToast() {
            if (configProvider == null || toastProvider == null || l10n == null) {
                return;
            }
            boolean enabled = configProvider.getBoolBy("settingDataCachingTest", false);
            if (!enabled) {
                return;
            }
            if (TextUtils.isEmpty(cacheDiagnosticsViewName)) {
                return;
            }

            String cacheState;
            if (cacheDiagnosticsUsedCache) {
                cacheState = l10n.getStringFor(R.string.data_cache_test_from_cache);
            } else {
                cacheState = l10n.getStringFor(R.string.data_cache_test_without_cache);
            }
            // Rounded to whole milliseconds and never below 0, e.g. 12.6 ms shows as 13.
            long durationMsRounded = Math.max(0L, Math.round(cacheDiagnosticsDurationMs));
            String message = String.format(Locale.getDefault(),
                    l10n.getStringFor(R.string.data_cache_test_toast),
                    cacheDiagnosticsViewName,
                    cacheState,
                    durationMsRounded);
            toastProvider.showInfo(message);
        }

        /**
         * Warns only offline and only for views with extra conditions.
         */
        private void checkCorrectFiltering() {
            if (!networkManager.isInternetAvailable() && selectedCustomView != null) {
                if (TextUtils.isEmpty(getConditions(selectedCustomView.getId()))) {
                    return;
                }
                showWarning(l10n.getStringFor(R.string.error_inaccurate_result_in_offline));
            }
        }

        /**
         * Picks the saved group when reopening; else the only group, or the first group of an
         * ungrouped view; otherwise the selection is left as it was.
         */
        private void initSelectedGroup() {
            ArrayList<CustomViewGroup> listGroups = selectedCustomView.groups;
            CustomViewGroup selectedCustomViewGroup = getSavedCustomViewGroup(listGroups);
            if (openSavedGroup && selectedCustomViewGroup != null) {
                selectedViewGroup = selectedCustomViewGroup;
            } else if (listGroups.size() == 1 ||
                    !selectedCustomView.layout.isGrouped && !listGroups.isEmpty()) {
                selectedViewGroup = listGroups.get(0);
            }
        }

        private boolean isCustomLayoutExists() {
            return selectedCustomView != null
                    && selectedCustomView.layout != null
                    && selectedCustomView.layout.cells != null
                    && !selectedCustomView.layout.cells.isEmpty();
        }

        /**
         * Drops items for a view that is no longer selected. The first accepted item switches the
         * list to the record adapter and replaces the shimmer with the page.
         */
        @Override
        protected void onProgressUpdate(ListItem... progress) {
            if(!isAdded() || !isListItemFromSelectedView(progress[0]))
                return;
            int currentViewId = selectedCustomView != null ? selectedCustomView.getId() : -1;
            if(currentViewId != viewIdAtStart)
                return;
            if(listView.getAdapter() != adapter) {
                adapter.setEditableItems(canEditCellOnGrid());
                listView.setAdapter(adapter);
            }
            adapter.add(progress[0].getInstance());
            adapter.notifyDataSetChanged();
            ViewUtils.setVisible(pageShimmer, false);
            ViewUtils.setVisible(pageContainer, true);
        }

        /**
         * Caches the view in default mode and turns off cached rows. The footer stays while a
         * scroll page is still loading. Header sync events are subscribed from now on, after
         * getInstancesProcess has data.
         */
        @Override
        public void onCompleted() {
            if(mode == MODE_DEFAULT) {
                gridCacheManager.cacheView(selectedCustomView);
            }
            adapter.setUseCache(false);
            maybeShowCacheDiagnosticsToast();
            if(adapter.getCount() > 0)
                adapter.notifyDataSetChanged();
            ViewUtils.setVisible(pageShimmer, false);
            ViewUtils.setVisible(pageContainer, true);
            ViewUtils.setVisible(groupNameTitle, false);
            showViewGroups();
            long syncTime = selectedCustomView.lastSyncTime;
            if(syncTime > 0) {
                showLastSyncTime(syncTime);
            }
            inProgress = false;
            if(scrollStrategy == null || !scrollStrategy.isInProgress())
                hideListSyncFooter();
            swipeRefreshLayout.setRefreshing(false);
            eventBus.listenEvent(CustomInstancesFragment.this, CustomViewHeaderSyncedEvent.class);
        }

        /**
         * Without a selected group the list shows the groups; with one, its records followed by
         * the second-page check. No groups empties the list with a warning.
         */
        private void showViewGroups() {
            List<CustomViewGroup> listGroups = selectedCustomView.groups;
            if(listGroups != null && !listGroups.isEmpty()) {
                boolean onlyGroupsInListView = selectedViewGroup == null;
                if(onlyGroupsInListView) {
                    groupViewAdapter.clear();
                    groupViewAdapter.addAll(listGroups);
                    listView.setAdapter(groupViewAdapter);
                } else {
                    if(listView.getAdapter() != adapter) {
                        listView.setAdapter(adapter);
                    }
                    showSelectedGroupInstances();
                    printCurrentRecordsListToLog(adapter.getItems());
                    trySyncSecondPage(adapter.getCount());
                }
            } else {
                listView.setAdapter(null);
                toastProvider.showWarning(l10n.getStringFor(com.lanberix.streamline.R.string.co_warning_empty_group));
            }
        }

        /**
         * Same setup as openGroupView but without reloading records, which this load already
         * added.
         */
        private void showSelectedGroupInstances() {
            log.toInfo(String.format("Open group %s of view %s", selectedViewGroup.name, selectedCustomView.name));
            boolean groupTitleVisible = selectedCustomView.layout.isGrouped;
            adjustHeaderView(groupTitleVisible, selectedViewGroup);
            newInstanceByScrollListener.setLoadFromDbOffset(0);
            newInstanceByScrollListener.setForbidden(true);
            newInstanceByScrollListener.setMoreInstancesExist(true);
            enableNewInstanceByScrollListener();
            setViewIsEditing(false);
            scrollToLastSavedPosition(openSavedGroup);
            getMainView().invalidateActionbarMenu();
        }

        /**
         * Failure stops the spinner and lets paging resume. The error is shown unless no user is
         * logged in or it is a session error. The screen closes only if the same, known view is
         * still selected.
         */
        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            swipeRefreshLayout.setRefreshing(false);
            if(scrollStrategy == null || !scrollStrategy.isInProgress()) {
                hideListSyncFooter();
            }
            inProgress = false;
            if(newInstanceByScrollListener != null)
                newInstanceByScrollListener.setForbidden(false);
            if(userProvider.hasApprovedLoggedUser() && !NetworkHelper.isSessionError(e))
                toastProvider.showError(e.getMessage());
            int currentViewId = selectedCustomView != null ? selectedCustomView.getId() : -1;
            if(currentViewId == viewIdAtStart && viewIdAtStart != -1) {
                closeFragment();
            }
        }}

    /**
     * One page of records after an offset. Records reach the adapter through progress updates; the
     * footer shows while it runs.
     */
    abstract class SyncInstancesByScrollStrategy extends AsyncTask<Integer, ListItem, List<CustomInstance>> {

        boolean inProgress;

        boolean isInProgress() {
            return inProgress;
        }

        @Override
        protected void onPreExecute() {
            inProgress = true;
            showListSyncFooter();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            inProgress = false;
        }

        @Override
        protected List<CustomInstance> doInBackground(Integer... params) {
            // The offset is the first parameter; none means an empty page.
            if (params.length == 0) {
                return Collections.emptyList();
            }
            final int offset = params[0];

            List<CustomInstance> instances = syncByOffset(offset);
            try {
                // Failures while adding are logged; the page is still returned.
                addToView(instances, instance -> {
                    ListItem listItem = new ListItem(instance, selectedCustomView.getId());
                    publishProgress(listItem);
                });
            } catch (Exception e) {
                log.toError(e);
            }
            return instances;
        }

        abstract List<CustomInstance> syncByOffset(int offset);

        @Override
        protected void onProgressUpdate(ListItem... values) {
            // Records are only added while a group is open.
            if (!isAdded() || !isListItemFromSelectedView(values[0])) return;
            if (selectedViewGroup != null) {
                adapter.add(values[0].getInstance());
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(List<CustomInstance> listCustomInstance) {
            // inProgress is cleared before the isAdded check so a detached task is not seen as
            // running.
            inProgress = false;
            if (!isAdded()) {
                return;
            }

            if (getInstancesTask == null || !getInstancesTask.isInProgress()) {
                hideListSyncFooter();
            }
            printCurrentRecordsListToLog(listCustomInstance);

            // The listener's process-work flag is cleared 500 ms after the page ends rather than
            // at once.
            syncFooterView.postDelayed(() -> newInstanceByScrollListener.setProcessWork(false), 500L);
        }
    }

    /**
     * Base paging listener. Each page cancels a running page, takes a fresh task from
     * getInstancesProcess and starts it at the count of shown records not edited offline.
     */
    class NewInstanceByScrollListener extends DownloadOtherItemsListener {
        boolean isForbidden;

        @Override
        protected boolean isForbidden() {
            return isForbidden;
        }

        public void setForbidden(boolean forbidden){
            isForbidden = forbidden;
        }

        @Override
        public void setMoreInstancesExist(boolean exist) {
            super.setMoreInstancesExist(exist);
        }

        @Override
        protected void syncOtherItems() {
            if(scrollStrategy != null && scrollStrategy.isInProgress())
                scrollStrategy.cancel(true);
            scrollStrategy = getInstancesProcess.getSyncByScrollStrategy();
            scrollStrategy.execute(getCurrentInstancesOffset());
        }
    }

    /**
     * Hides the floating button while the list is dragged or flung and shows it 100 ms after
     * scrolling stops; a new scroll cancels a pending show.
     */
    private static final class FabScrollListener implements AbsListView.OnScrollListener {
        private final FabSpeedDialView fabSpeedDial;
        private final Runnable showRunnable;

        FabScrollListener(FabSpeedDialView fabSpeedDial) {
            this.fabSpeedDial = fabSpeedDial;
            showRunnable = () -> fabSpeedDial.animate().alpha(1.0f).translationY(0f).setDuration(200).start();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                // hide the button while the list is moving
                fabSpeedDial.removeCallbacks(showRunnable);
                if(fabSpeedDial.isOpen())
                    fabSpeedDial.close();
                fabSpeedDial.animate().alpha(0f).translationY(dp(16)).setDuration(200).start();
            } else if(scrollState == SCROLL_STATE_IDLE) {
                fabSpeedDial.postDelayed(showRunnable, 100);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        /**
         * Converts dp to pixels, e.g. 16 dp at density 2.0 moves the button 32 px.
         */
        private float dp(int value) {
            return value * fabSpeedDial.getContext().getResources().getDisplayMetrics().density;
        }
    }

    class ViewHandlerListener implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case com.lanberix.streamline.R.id.buttonOk:
                    if(adapter.mode != AdapterMode.QUICK_SEARCH)
                        adapter.refreshInstancesFromSelectedGroup();
                    break;
            }
            filterDialogViewHolder.toolsPanel.setVisibility(View.GONE);
        }

        /**
         * Rows open on tap only when the grid is not editable; editable rows use their open
         * button. Group rows open that group.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            if(listView.getAdapter() == adapter && !canEditCellOnGrid()) {
                openCustomInstance(pos, (int)id);
            } else if(listView.getAdapter() == groupViewAdapter) {
                openGroupView(groupViewAdapter.getItem(pos), false);
            }
        }

        /**
         * Opens the form with the instance forced to load from the database.
         */
        void openCustomInstance(int pos, int id) {
            CustomInstance instance = adapter.getCustomInstanceByPosition(pos);
            if(instance.isEditedOffline() && !instance.getOfflineEdit().isSyncedWithError()) {

            }
            boolean readOnly = false;
            log.toInfo(String.format("Click on instance in list: %s", instance));
            openInstanceDetailsFragment(customObject.getId(), id, null, selectedCustomView.getId(), readOnly, true);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            customActionsPresenter.onListItemLongClick();
            return true;
        }
    }

    /**
     * Record adapter for the grid. mode and backup keep the base list while search results are
     * shown; rows may come from the grid cache while useCache is on.
     */
    public class CustomInstancesAdapter extends CustomFillParameterAdapter {
        List<? extends CustomFillParameterHolder> backup;
        int notifiedColor;
        LayoutInflater inflater;
        AdapterMode mode;
        private RecordHotButtonsStorage recordHotButtonsStorage;
        private RecordHotButtonsBinder hotButtonsBinder;
        private HotButtonScriptExecutor hotButtonScriptExecutor;
        private boolean useCache = false;

        private Set<Integer> lockedRecordIds;

        public CustomInstancesAdapter(Context context) {
            super(context);
            notifiedColor = getContext().getResources().getColor(com.lanberix.streamline.R.color.co_notified_record);
            inflater = LayoutInflater.from(context);
            mode = AdapterMode.BASE;
            lockedRecordIds = new HashSet<>();
        }

        @Override
        protected CustomTableEventsListener makeCustomTableEventsListener(CustomFillParameterHolder holder) {
            return new GridEventsListener(this, holder);
        }

        /**
         * Entering search copies the base items; leaving it restores them. Other transitions only
         * change the mode.
         */
        public void updateMode(AdapterMode mode) {
            log.toTrace(String.format("Update adapter mode from %s to %s", this.mode, mode));
            if(this.mode == AdapterMode.BASE && mode == AdapterMode.QUICK_SEARCH)
                backup = new ArrayList<>(getItems());
            if(this.mode == AdapterMode.QUICK_SEARCH && mode == AdapterMode.BASE) {
                clear();
                if(backup != null)
                    addAll(backup);
                notifyDataSetChanged();
            }
            this.mode = mode;
        }

        CustomInstance getCustomInstanceByPosition(int position){
            return (CustomInstance) getItem(position);
        }

        /**
         * Reloads the open group's records in the background; does nothing when detached or when
         * only groups are shown, and sets base mode first.
         */
        void refreshInstancesFromSelectedGroup() {
            if(!isStillVisible())
                return;
            setViewIsEditing(false);
            boolean onlyGroupsInListView = selectedViewGroup == null;
            if(onlyGroupsInListView)
                return;
            mode = AdapterMode.BASE;
            (new RefreshInstancesFromSelectedGroup()).execute();
        }

        public void setUseCache(boolean useCache) {
            this.useCache = useCache;
        }

        /**
         * Updates one field of the matching row and drops its cached hot buttons so they are
         * worked out again.
         */
        void updateItemDynamicField(int ciId, CField field) {
            List<? extends CustomFillParameterHolder> holders = adapter.getItems();
            for (CustomFillParameterHolder holder : holders) {
                if (holder.getID() == ciId) {
                    recordHotButtonsStorage.invalidate((CustomInstance) holder);
                    COFieldHelper.updateDynamic(holder, field);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        /**
         * Replaces the row equal to item; an absent item only drops its cached hot buttons.
         */
        public void updateItem(CustomInstance item) {
            recordHotButtonsStorage.invalidate(item);
            int index = items.indexOf(item);
            if(index == -1) return;
            items.set(index, item);
            notifyDataSetChanged();
        }

        void lockRecord(int ciId) {
            lockedRecordIds.add(ciId);
            notifyDataSetChanged();
        }

        void unlockRecord(int ciId) {
            lockedRecordIds.remove(ciId);
            notifyDataSetChanged();
        }

        void initHotButtonsStorage() {
            recordHotButtonsStorage = new RecordHotButtonsStorageDefault(customObject);
        }

        /**
         * Without hot buttons on the grid the binder does nothing. Otherwise an executor is built
         * for the current object, view and group, and the binder reads storage created by
         * initHotButtonsStorage, which must run first.
         */
        void initHotButtonsBinder() {
            if(selectedCustomView == null || !selectedCustomView.isShowActionsOnGrid) {
                hotButtonsBinder = RecordHotButtonsBinderNull.INSTANCE;
                return;
            }
            hotButtonScriptExecutor = new HotButtonScriptExecutorDefault(actionProvider, userProvider,
                    positionsRepository, streamlineResourceProvider, coProvider, instanceProvider,
                    toastProvider, callLogProvider, fieldProvider, eventBus, networkManager,
                    deviceManager, l10n, jsSystemCreator, navigationManager, viewProvider, configProvider,
                    new ScriptExecutorViewWrapper(CustomInstancesFragment.this),
                    customObject, selectedCustomView, getSelectedViewGroupId(),
                    CustomInstancesFragment.this);
            Integer parentFieldId = getParentFieldId();
            if(parentFieldId != null)
                hotButtonScriptExecutor.setParentFieldId(parentFieldId);
            ExecBy execBy = new ExecBy(ExecByType.RELATED_VIEW, getParentFormId(), "form");
            hotButtonScriptExecutor.setExecBy(execBy);
            hotButtonsBinder = new RecordHotButtonsBinderDefault(recordHotButtonsStorage);
        }

        @Override
        public CustomObject getCurrentCustomObject() {
            return customObject;
        }

        @Override
        protected CustomView getSelectedCustomView() {
            return selectedCustomView;
        }

        @Override
        protected String getSelectedViewGroupId() {
            if (selectedViewGroup != null && selectedViewGroup.id != null) {
                return selectedViewGroup.id.toString();
            }
            return null;
        }

        @Override
        protected String getServer() {
            return CustomInstancesFragment.this.getServer();
        }

        @Override
        public EditableViewActionsInterceptor getActionsInterceptor() {
            return getActionsInterceptorInstance();
        }

        @Override
        public boolean isSyncing(int id) {
            return editOnViewSynchronizer != null && editOnViewSynchronizer.isSyncing(id);
        }

        /**
         * One view type per view, its index in views, so recycled rows never cross views with
         * different layouts. E.g. views A, B, C with C selected give type 2, and getViewTypeCount
         * gives 3.
         */
        @Override
        public int getItemViewType(int position) {

            if (views == null || views.isEmpty()) {
                return 0;
            }

            CustomView selectedView = getSelectedCustomView();
            if (selectedView == null) {
                return 0;
            }

            for (int i = 0; i < views.size(); i++) {
                if (views.get(i).getId() == selectedView.getId()) {
                    return i;
                }
            }

            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return (views == null || views.size() <= 0) ? 1 : views.size();
        }

        /**
         * Returns a cached row when caching is on, resetting its table styles. Otherwise builds or
         * reuses a row, fills the table from layout and appearance, binds hot buttons, status
         * icons, section titles and lock state, and caches the row when caching is on.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            CustomInstance instance = getCustomInstanceByPosition(position);
            int coID = getCurrentCustomObject().getId();
            int viewID = getSelectedCustomView().getId();
            int recordID = instance.getID();

            View cachedView = useCache
                    ? gridCacheManager.getUiCache().getCachedView(coID, viewID, recordID)
                    : null;

            if (cachedView != null) {
                try {
                    Object tag = cachedView.getTag();

                    if (tag instanceof ViewHolder) {

                        ViewHolder holder = (ViewHolder) tag;

                        if (holder.table != null) {
                            holder.table.resetStyles();

                            holder.table.requestLayout();
                        }
                    }
                } catch (Exception ignored) {
                }

                return cachedView;
            }

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.co_offline_edited_instance_item, null);
                holder = new ViewHolder();

                holder.content = (FrameLayout) convertView.findViewById(R.id.content);
                holder.submittedBG = convertView.findViewById(R.id.submittedBG);

                holder.table = makeCustomTable();

                holder.hotButtons = convertView.findViewById(R.id.hotButtons);

                holder.btnFirstAction = convertView.findViewById(R.id.btnFirstAction);
                holder.btnFirstAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Buttons carry the row position as tag, set again on every bind.
                        int position = (Integer) view.getTag();
                        onFirstHotButtonClick(position);
                    }
                });

                holder.btnSecondAction = convertView.findViewById(R.id.btnSecondAction);
                holder.btnSecondAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (Integer) view.getTag();
                        onSecondHotButtonClick(position);
                    }
                });

                holder.btnMoreActions = convertView.findViewById(R.id.btnMoreActions);
                holder.btnMoreActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (Integer) view.getTag();
                        onShowMoreHotButtonsClick(position, view);
                    }
                });

                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.syncAttachments = (ImageView) convertView.findViewById(R.id.syncAttachments);
                holder.groupTitle = (TextView) convertView.findViewById(R.id.groupTitle);
                holder.groupDivider = convertView.findViewById(R.id.groupDivider);
                holder.btnOpen = convertView.findViewById(R.id.btnOpen);
                holder.lockProgress = convertView.findViewById(R.id.lockProgress);

                holder.content.addView(holder.table);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The content description identifies the row by record id.
            convertView.setContentDescription("view_record_" + instance.getID());

            holder.table.resetStyles();

            CustomLayout layout = getSelectedCustomView().layout;

            applyDynamicParameters(layout, holder.table, instance);
            Appearance appearance = appearances.get(getSelectedCustomView().appearance);
            if (appearance != null) {
                applyAppearance(appearance, layout, holder.table, instance);
            }

            holder.btnFirstAction.setTag(position);
            holder.btnSecondAction.setTag(position);
            holder.btnMoreActions.setTag(position);

            ViewUtils.setVisible(holder.hotButtons, selectedCustomView.isShowActionsOnGrid);
            if (selectedCustomView.isShowActionsOnGrid) {
                hotButtonsBinder.bind(instance, holder.hotButtons);
            }

            ViewUtils.setVisible(holder.icon, instance.isEditedOffline());
            if (instance.isEditedOffline()) {
                holder.icon.setImageResource(getIconResource(instance.getOfflineEdit()));
            }
            ViewUtils.setVisible(holder.syncAttachments, instance.hasEditedOfflineAttachments());

            final boolean currentlySyncing = isSyncing(instance.getID());
            // The open button shows only for editable grids whose view allows opening the form.
            ViewUtils.setVisible(holder.btnOpen, isEditableItems() && selectedCustomView.canOpenForm);

            holder.btnOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is ignored if the record was syncing when the row was bound.
                    if (!currentlySyncing) {
                        viewHandlerListener.openCustomInstance(position, instance.getID());
                    }
                }
            });

            boolean justSubmitted = isJustSubmitted(instance);

            ViewUtils.setVisible(holder.submittedBG, justSubmitted);
            holder.submittedBG.setAlpha(1.0f);

            // Section titles appear only when the group holds offline records: above the first row
            // when it is offline, and above the first online row that follows offline ones.
            boolean firstOfflineEdited = instance.isEditedOffline() && position == 0;
            boolean firstOnlineAfterOffline = position > 0
                    && !instance.isEditedOffline() && allPreviousOffline(position);
            boolean viewOpenedWithOfflineInstances = selectedViewGroup != null && selectedViewGroup.withOfflineInstances;

            if (firstOfflineEdited && viewOpenedWithOfflineInstances) {
                holder.groupTitle.setText(l10n.getStringFor(R.string.not_yet_synchronized_to_server));
            } else if (firstOnlineAfterOffline && viewOpenedWithOfflineInstances) {
                holder.groupTitle.setText(l10n.getStringFor(R.string.synchronized_to_server));
            }
            ViewUtils.setVisible(holder.groupTitle, viewOpenedWithOfflineInstances && (firstOfflineEdited || firstOnlineAfterOffline));

            // A just submitted row is highlighted; after 10 s the submission is cleared and the
            // highlight fades unless search is showing. Notified rows get the notified background
            // instead.
            if (justSubmitted) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        submittedInstancesManager.resetSubmittedInstance(getServer());

                        if (adapter.mode != AdapterMode.QUICK_SEARCH) {
                            holder.submittedBG.animate()
                                    .alpha(0)
                                    .setDuration(500)
                                    .withEndAction(() -> ViewUtils.setVisible(holder.submittedBG, false))
                                    .start();
                        }
                    }
                }, TimeUnit.SECONDS.toMillis(10));
            } else if (CONotificationsHelper.isRecordNotified(notificationManager, coID, viewID, recordID)) {
                holder.table.setRowsBackgroundColor(notifiedColor);
            }

            ViewUtils.setVisible(holder.lockProgress, isLockProgressVisible(instance.getCiID(), currentlySyncing));

            // Rows built while caching is on are stored for the next cached build.
            if (this.useCache && cachedView == null) {
                gridCacheManager.getUiCache().cacheView(coID, viewID, recordID, convertView);
            }

            return convertView;
        }

        /**
         * Locked records, or editable rows being synced, show progress.
         */
        private boolean isLockProgressVisible(int ciId, boolean currentlySyncing) {
            return lockedRecordIds.contains(ciId) || (this.editableItems && currentlySyncing);
        }

        /**
         * True when every earlier row is an offline edit; the cost grows with position.
         */
        private boolean allPreviousOffline(int position) {
            for (int i = position - 1; i >= 0; i--) {
                CustomInstance customInstance = getCustomInstanceByPosition(i);
                if (!customInstance.isEditedOffline()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same object and record id as the last submitted record on this server.
         */
        private boolean isJustSubmitted(CustomInstance instance) {
            CustomInstance lastSubmittedCI = submittedInstancesManager.getLastSubmittedInstance(getServer());
            return lastSubmittedCI != null
                    && lastSubmittedCI.getCoID() == instance.getCoID()
                    && lastSubmittedCI.getID() == instance.getID();
        }

        private int getIconResource(OfflineEdit offlineEdit) {
            if (offlineEdit.isSyncedWithError()) {
                return R.drawable.sync_list_red;
            } else {
                return R.drawable.sync_list_grey;
            }
        }

        /**
         * The first hot button needs at least one button, the second at least two.
         */
        private void onFirstHotButtonClick(int position) {
            CustomInstance instance = getCustomInstanceByPosition(position);
            List<HotButton> hotButtons = recordHotButtonsStorage.get(instance);
            if (hotButtons.size() > 0) {
                hotButtonScriptExecutor.executeAsync(instance, hotButtons.get(0).getActionId());
            }
        }

        private void onSecondHotButtonClick(int position) {
            CustomInstance instance = getCustomInstanceByPosition(position);
            List<HotButton> hotButtons = recordHotButtonsStorage.get(instance);
            if (hotButtons.size() > 1) {
                hotButtonScriptExecutor.executeAsync(instance, hotButtons.get(1).getActionId());
            }
        }

        /**
         * Buttons from the third onward are offered in a drop-down.
         */
        private void onShowMoreHotButtonsClick(int position, View view) {
            CustomInstance instance = getCustomInstanceByPosition(position);
            List<HotButton> hotButtons = recordHotButtonsStorage.get(instance);
            if (hotButtons.size() > 2) {
                List<HotButton> moreButtons = hotButtons.subList(2, hotButtons.size());
                HotButtonsMenuView hotButtonsMenuView = new HotButtonsMenuView(context, moreButtons);
                hotButtonsMenuView.setOnItemClickListener(new Function1<Integer, Unit>() {
                    @Override
                    public Unit invoke(Integer actionId) {
                        hotButtonScriptExecutor.executeAsync(instance, actionId);
                        return Unit.INSTANCE;
                    }
                });
                hotButtonsMenuView.showAsDropDown(view);
            }
        }

        final class ViewHolder {
            FrameLayout content;
            CustomTable table;
            View hotButtons;
            View btnFirstAction;
            View btnSecondAction;
            View btnMoreActions;
            TextView groupTitle;
            View groupDivider;
            ImageView icon;
            ImageView syncAttachments;
            View btnOpen;
            View submittedBG;
            View lockProgress;
        }

        /**
         * Background reload: stored records of the group, minus offline deletions, sorted by the
         * layout, then the site filter and, in search mode, the query. Without layout cells it
         * stops after removing deletions.
         */
        class RefreshInstancesFromSelectedGroup extends ProgressTaskDialog {

            private ArrayList<CustomInstance> instances;

            @Override
            protected void doInBackground() {
                instances = new ArrayList<CustomInstance>(getInstancesFromSelectedGroup());
                CollectionUtils.filter(instances, COPredicates.notDeletedOffline());

                CustomLayout layout = selectedCustomView.layout;

                if (layout == null || layout.cells == null || layout.cells.isEmpty()) {
                    return;
                }

                Collections.sort(instances, COComparators
                        .instancesByOrder(customObject, layout));

                if (filterDialogViewHolder.hasFilterByAnySite()) {
                    Predicate<CustomInstance> containsSite = COPredicates.containsSite(
                            CustomInstancesAdapter.this.getServer(),
                            customObject,
                            filterDialogViewHolder.getConfigurationProxy(),
                            resourceProvider
                    );

                    CollectionUtils.filter(instances, containsSite);
                }

                if (CustomInstancesAdapter.this.mode == AdapterMode.QUICK_SEARCH) {
                    CollectionUtils.filter(instances, (Predicate<CustomInstance>) (item) -> quickSearchPresenter.matches(item, getEnteredSearchQuery()));
                }
            }

            /**
             * A null list from an early failure becomes empty. Completion also runs the
             * second-page check, which lifts the paging ban.
             */
            @Override
            public void onCompleted() {
                if (instances == null) {
                    instances = new ArrayList<>();
                }
                CustomInstancesAdapter.this.setItems(instances);
                CustomInstancesAdapter.this.notifyDataSetChanged();
                printCurrentRecordsListToLog(instances);
                trySyncSecondPage(instances.size());
            }

            @Override
            public void onInterrupted(StatusException e) {
                CustomInstancesFragment.this.log.toError(e);
                CustomInstancesAdapter.this.notifyDataSetChanged();
            }
        }}

    /**
     * Group list rows with name and count; the down arrow is always hidden.
     */
    static class GroupViewAdapter extends ArrayAdapter<CustomViewGroup> {

        public GroupViewAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CustomViewGroup group = getItem(position);

            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.co_view_group_title_layout, null);

                holder = new ViewHolder();
                holder.title = ViewUtils.getTextView(convertView, R.id.title);
                holder.count = ViewUtils.getTextView(convertView, R.id.count);
                holder.arrowDown = ViewUtils.getImageView(convertView, R.id.iconArrowDown);
                holder.arrowRight = ViewUtils.getImageView(convertView, R.id.iconArrowRight);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // TODO: Добавить стрелку up
            ViewUtils.setVisible(holder.arrowDown, false);

            holder.title.setText(group.name);
            holder.count.setText(String.valueOf(group.count));

            return convertView;
        }

        static final class ViewHolder {
            TextView title;
            TextView count;
            ImageView arrowRight;
            ImageView arrowDown;
        }
    }}
