/*
 * Builds the action menus for a view that lists custom instances and runs the action the user
 * picks. The toolbar menu, the FAB menu and the long-press context dialog all come from one list
 * of actions, loaded once per attached view and then filtered. onViewCreated sets the view and a
 * single-thread executor. Toolbar and FAB builds run calculateActionsMenu on that executor and
 * apply the result on the UI thread through view.runOnUI. Clicks pass through ActionClickListener
 * to ExecuteActionTask, which runs the action's script and server call in the background and then
 * navigates by the result's target. onViewDetach releases the JS environment and clears every
 * cache.
 */
package com.lanberix.streamline.co.presenters;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.delegates.ActionExecutorFactory;
import com.lanberix.streamline.co.delegates.ActionExecutorFactoryImpl;
import com.lanberix.streamline.co.delegates.COMetaTranslator;
import com.lanberix.streamline.co.delegates.COMetaTranslatorImpl;
import com.lanberix.streamline.co.providers.CustomActionProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.HandleUrlStrategyProvider;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.ReferenceInstanceView;
import com.lanberix.streamline.co.ui.fragments.form.FormListItem;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.ActionMessageType;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionIcon;
import com.lanberix.streamline.co_core.action.CustomActionResultMessage;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.co_core.action.CustomActionType;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.js.JSEnvironmentMapper;
import com.lanberix.streamline.navigation.HandleUrlStrategy;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.fab.FabAction;
import com.lanberix.streamline.ui.fab.FabMenu;
import com.lanberix.streamline.utils.Generation;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CustomActionsOnViewPresenterImpl implements CustomActionsOnViewPresenter {

	private final static Logger log = LoggerFactory.getLogger(CustomActionsOnViewPresenter.class);

	/**
	 * Volatile because BuildFabActionsTask writes it inside a UI callback while buildFabActions
	 * reads it on its caller's thread; onViewDetach sets it back to null.
	 */
	private volatile FabMenu fabMenuCache = null;
	/**
	 * All actions for the view's object, loaded lazily by getCustomActions. The toolbar and
	 * context builders copy this list before filtering, so the cache itself stays unfiltered.
	 */
	private List<CustomAction> customActionsSource = null;

	private CustomResourceProvider<CustomAction> actionProvider;
	private ConfigProvider configProvider;
	private L10NProvider l10n;
	private CustomInstanceProvider instanceProvider;
	private CustomResourceProvider<CustomView> viewProvider;
	private CustomPermissionProvider permissionProvider;
	private DialogProvider dialogProvider;
	private DeviceManager deviceManager;
	private COMetaTranslator coMetaTranslator;

	/**
	 * Null before onViewCreated and after onViewDetach; PresenterTask.isVisible and several entry
	 * points test it before touching the view.
	 */
	private CustomInstancesView view;
	/**
	 * Holds one thread, so menu builds run strictly one after another and the lazy caches below
	 * are filled by one task at a time. A new executor is made on each onViewCreated.
	 */
	private ExecutorService oneTaskExecutor;
	/**
	 * Built on first use by getConfiguredEnvironment and reused for permission and condition
	 * checks; released and nulled in onViewDetach.
	 */
	private JSEnvironment configuredEnvironment;
	private Comparator<CustomAction> actionsByOrderComparator;

	/**
	 * Set by onUpdatesAvailable and cleared by the yellow icon, its toast button or a swipe
	 * refresh; updateSyncIcon reads it to choose the yellow or the white icon.
	 */
	private boolean updatesOnViewAvailable = false;

	/**
	 * Lazy caches of the filtered toolbar and context action lists, reset on detach so the next
	 * view rebuilds them.
	 */
	private List<CustomAction> toolbarActions = null;
	private List<CustomAction> contextActions = null;

	/**
	 * Static, so every presenter instance shares it. Each toolbar build translates its name and
	 * rewrites visibleInMenu, and menu building sets addedToMenu, so these flags reflect the most
	 * recent build. forceCreateClick tells it apart from server actions by comparing ids.
	 */
	private static final CustomAction SYSTEM_ACTION_CREATE = new CustomAction(
			-1245,
			"sysdef_new",
			"Create",
			CustomActionIcon.TAG,
			"true"
	);
	/**
	 * Shared like SYSTEM_ACTION_CREATE; addSystemDatePickAction sets its flags, and
	 * addActionsWithPredefinedIcons reads visibleInMenu when counting items.
	 */
	private static final CustomAction SYSTEM_ACTION_DATE_PICK = new CustomAction(
			-3467,
			"sysdef_date_pick",
			"Pick date",
			CustomActionIcon.TAG,
			"true"
	);
	private HandleUrlStrategy handleUrlStrategy;

	private static final Predicate<CustomAction> createActionsPredicate = new CreateActionsPredicate(SYSTEM_ACTION_CREATE.alias);
	/**
	 * Number of server actions shown outside the overflow when fewer than this many items are
	 * counted. At this count or above, only 2 are shown; for example, 5 items leave indexes 0 and
	 * 1 visible, while 2 items allow up to 3.
	 */
	private static final int FREE_MENU_ITEMS_MAXIMUM = 3;


	{
		// Instance initializer that runs before any constructor body and resolves every
		// collaborator through DependencyInjector, so each presenter is wired as soon as it is
		// created.
		actionProvider = DependencyInjector.getInstance(CustomActionProvider.class);
		configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
		l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
		instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
		permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider.class);
		dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
		deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
		coMetaTranslator = DependencyInjector.getInstance(COMetaTranslatorImpl.class);
		handleUrlStrategy = HandleUrlStrategyProvider.getHandleUrlStrategy();
	}

	/**
	 * Matches any non-null action whose alias equals the alias given at construction; used to find
	 * a server action that takes over the built-in create alias.
	 */
	private static final class CreateActionsPredicate implements Predicate<CustomAction> {
		private String alias;

		private CreateActionsPredicate(String alias) {
			this.alias = alias;
		}

		@Override
		public boolean evaluate(CustomAction action) {
			return action != null && action.alias.equals(alias);
		}
	}

	/**
	 * The constructor runs on the caller's thread before the task is submitted, so the menu gets
	 * its four disabled placeholders at once. invoke then computes the real items on the executor
	 * thread and fills the menu on the UI thread.
	 */
	private final class RebuildMenuTask extends PresenterTask {
		private final Menu menu;

		public RebuildMenuTask(Menu menu) {
			this.menu = menu;

			// disabled placeholder items until the real menu is filled in
			for (int i = 0; i < 4; i++) {
				this.menu.add("").setEnabled(false);
			}
		}

		@Override
		protected void invoke() {
			try {
				final ActionsMenuBuilder actionsMenuBuilder = calculateActionsMenu();

				runOnUI(() -> {
					actionsMenuBuilder.fill(menu);

					// Runs after each fill so the sync icon matches updatesOnViewAvailable.
					updateSyncIcon();
				});

			} catch (Exception ex) {
				log.toError(ex);
			}
		}
	}

	/**
	 * Base for executor tasks. run skips the work entirely when the view is detached or has no
	 * activity, and it logs any exception so the single executor thread keeps serving later tasks.
	 */
	private abstract class PresenterTask implements Runnable {
		@Override
		public void run() {
			if (!isVisible()) {
				return;
			}

			try {
				invoke();

			} catch (Exception ex) {
				log.toError(ex);
			}
		}

		protected boolean isVisible() {
			return view != null && view.getActivity() != null;
		}

		protected void runOnUI(Runnable runnable) {
			// Checked again here because the view can detach while invoke is still running in the
			// background.
			if (!isVisible()) return;

			view.runOnUI(runnable);
		}

		protected abstract void invoke();
	}

	private final class BuildFabActionsTask extends PresenterTask {
		private final FabActionsCallback callback;
		private final ExecutorService executor;

		BuildFabActionsTask(FabActionsCallback callback) {
			this.callback = callback;
			// Captured when the task is created. onViewDetach nulls oneTaskExecutor and
			// onViewCreated replaces it, so either change makes the identity check in the UI
			// callback fail.
			this.executor = oneTaskExecutor;
		}

		@Override
		protected void invoke() {
			try {
				ActionsMenuBuilder actionsMenuBuilder = calculateActionsMenu();
				List<FabAction> actions = new ArrayList<>();
				for (int i = 0; i < actionsMenuBuilder.size(); i += 1) {
					ActionsMenuItem actionsMenuItem = actionsMenuBuilder.getItem(i);
					CharSequence menuItemTitle = actionsMenuItem.getTitle();
					// Titles made by menuIconWithText start with four spaces; toString drops the
					// image span and trim removes the spaces, so "    Edit" becomes "Edit". A null
					// title gives an empty label.
					String label = menuItemTitle != null ? menuItemTitle.toString().trim() : "";

					MenuItem.OnMenuItemClickListener clickListener = actionsMenuItem.getOnClickListener();

                    // The FAB click forwards to the menu item's listener with a null MenuItem;
                    // every listener set in this file ignores that argument.
                    actions.add(FabAction.of(0, label, v -> {
                        if (clickListener != null) {
                            clickListener.onMenuItemClick(null);
                        }
                    }));
				}

				FabMenu fabMenu = new FabMenu(actions);

				// The cache is stored in the UI callback, only while the executor that ran this
				// build is still current, so later buildFabActions calls reuse it without
				// recomputing. It is cleared only in onViewDetach.
				runOnUI(() -> {
					if (oneTaskExecutor == executor) {
						fabMenuCache = fabMenu;
					}
					callback.onReady(fabMenu);

					updateSyncIcon();
				});
			} catch (Exception ex) {
				log.toError(ex);
			}
		}
	}

	/**
	 * Serves two roles. Built with a list, it backs the context dialog and resolves the clicked
	 * action by id. Built with a single action, with or without args, it backs a menu item. With
	 * the list constructor, onMenuItemClick does nothing because customAction stays null.
	 */
	private class ActionClickListener implements ListDialogFragment.ListItemClickListener, MenuItem.OnMenuItemClickListener {
		CustomAction customAction;
		Bundle args;
		List<CustomAction> listActions;

		ActionClickListener(List<CustomAction> listActions) {
			this.listActions = listActions;
		}

		ActionClickListener(CustomAction customAction) {
			this.customAction = customAction;
		}

		ActionClickListener(CustomAction customAction, Bundle args) {
			this.customAction = customAction;
			this.args = args;
		}

		@Override
		public void onListItemClick(int clickedItemHashCode) {
			// The int is compared with action ids; onListItemLongClick uses each action's id as
			// its list item id.
			customAction = findCustomAction(clickedItemHashCode);

			if (customAction != null) {
				onCustomActionClick();
			}
		}

		@Override
		public void onDeleteClick() {

		}

		void onCustomActionClick() {
			log.toInfo(String.format("Custom action clicked on view: %s", customAction.alias));

			// These two aliases go to the view instead of being executed. Any view that is not a
			// ReferenceInstanceView must be a FormListItem here, because of the cast.
			if (customAction.alias.equals("rtl_edit") || customAction.alias.equals("rtl_new")) {
				if (view instanceof ReferenceInstanceView) {
					((ReferenceInstanceView) view).onRtlActionClick(customAction.alias);
				} else {
					FormListItem formListItem = (FormListItem) view;
					formListItem.toolbarActionClickListener.onClick(formListItem, customAction.alias);
				}
				return;
			}
			// All other actions run through ExecuteActionTask, with its progress dialog and result
			// navigation.
			new ExecuteActionTask(customAction, args).execute();
		}

		CustomAction findCustomAction(int customActionID) {
			for (CustomAction cAction : listActions) {
				if (customActionID == cAction.getId()) {
					return cAction;
				}
			}
			return null;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (customAction != null) {
				onCustomActionClick();
			}

			// Returns true, marking the click handled, even when there is no action to run.
			return true;
		}
	}

	/**
	 * Clears the pending-updates flag before reopening the view, so the next updateSyncIcon shows
	 * the white icon. onUpdatesAvailable's toast button calls this with a null View.
	 */
	private final View.OnClickListener onYellowSyncIconListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updatesOnViewAvailable = false;

			if (view != null) {
				view.reopenView();
			}
		}
	};

	private final View.OnClickListener onWhiteSyncIconListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			log.toInfo("On white sync icon click");

			// Passes false, while onSwipeRefresh passes true for the same call.
			view.trySyncInstancesWithServer(false);
		}
	};

	/**
	 * Synchronized because it can be reached from the executor thread (initToolbarActions) and
	 * from the caller of onListItemLongClick; both then share one environment, built from the view
	 * on first use.
	 */
	private synchronized JSEnvironment getConfiguredEnvironment() {
		if (configuredEnvironment != null) {
			return configuredEnvironment;
		}
		return configuredEnvironment = JSEnvironmentHelper.makeForInstancesView(view);
	}

	private Comparator<CustomAction> getActionsByOrderComparator() {
		if (actionsByOrderComparator != null) {
			return actionsByOrderComparator;
		}
		return actionsByOrderComparator = COComparators.actionsByOrder();
	}

	/**
	 * Needs an attached view, since it reads the object id and server. onForceCreateClick iterates
	 * this cached list directly, without copying it.
	 */
	private List<CustomAction> getCustomActions() {
		if (customActionsSource != null) {
			return customActionsSource;

		} else {
			int coID = view.getCustomObject().getId();
			customActionsSource = actionProvider.getResources(view.getServer(), coID);

			return customActionsSource;
		}
	}

	private List<CustomAction> getToolbarActions() {
		if (toolbarActions != null) {
			return toolbarActions;
		}
		return toolbarActions = initToolbarActions();
	}

	/**
	 * Filters run in order: button type, the view's action mode, the view's action type, create
	 * permission, then each action's condition in the configured environment.
	 */
	private List<CustomAction> initToolbarActions() {
		// The static system actions are translated on every toolbar build, so their names follow
		// the current localization before menu items read them.
		coMetaTranslator.translateActionName(SYSTEM_ACTION_CREATE);
		coMetaTranslator.translateActionName(SYSTEM_ACTION_DATE_PICK);

		List<CustomAction> customActions = new ArrayList<>(getCustomActions());

		// Resets the flag on the shared action objects, including ones the filters below will
		// drop, so stale marks from an earlier build do not survive.
		for (CustomAction action : customActions) {
			action.addedToMenu = false;
		}

		CollectionUtils.filter(customActions, COPredicates.byActionType(CustomActionType.VIEW_BUTTON));

		if (view == null) return new ArrayList<CustomAction>();
		CollectionUtils.filter(customActions, COPredicates.actionsByViewMode(view.getActionViewMode()));
		CollectionUtils.filter(customActions, COPredicates.actionsByViewType(view.getActionViewType()));

		// Create needs the configured engine version below 2 and create permission. For example,
		// engine 2 makes this false, which hides the built-in create and removes server actions
		// with its alias.
		final boolean createAllowed = ConfigHelper.getCoEngine(configProvider) < 2
				&& hasPermissionForCreate(getConfiguredEnvironment());

		// The built-in create item appears only when no server action already uses the create
		// alias, so a server-defined create takes its place.
		SYSTEM_ACTION_CREATE.visibleInMenu = createAllowed && !actionsContainsCreate(customActions);

		if (!createAllowed) {
			CollectionUtils.filter(customActions, COPredicates.actionsWithoutAlias(SYSTEM_ACTION_CREATE.alias));
		}

		CollectionUtils.filter(customActions, COPredicates.actionsByCondition(getConfiguredEnvironment()));

		return customActions;
	}

	/**
	 * Permission is asked for the view's server and object id, evaluated in the given environment.
	 */
	private boolean hasPermissionForCreate(JSEnvironment environment) {
		int coID = view.getCustomObject().getId();
		String server = view.getServer();
		return permissionProvider.canCreate(environment, server, coID);
	}

	private boolean actionsContainsCreate(List<CustomAction> actions) {
		return CollectionUtils.find(actions, createActionsPredicate) != null;
	}

	private List<CustomAction> getContextActions() {
		if (contextActions != null) {
			return contextActions;
		}
		return contextActions = initContextActions();
	}

	/**
	 * Context actions are filtered only by type and condition, not by view mode or view type, and
	 * are sorted by order here. Toolbar actions are sorted later, when the menu is built.
	 */
	private List<CustomAction> initContextActions() {
		List<CustomAction> customActions = new ArrayList<>(getCustomActions());
		CollectionUtils.filter(customActions, COPredicates.byActionType(CustomActionType.VIEW_CONTEXT_MENU));
		CollectionUtils.filter(customActions, COPredicates.actionsByCondition(getConfiguredEnvironment()));
		customActions.sort(getActionsByOrderComparator());

		return customActions;
	}

	// VIEW INTERFACES:
	@Override
	public void onViewCreated(CustomInstancesView view) {
		this.view = view;
		this.oneTaskExecutor = Executors.newFixedThreadPool(1);
		// Prepares the URL strategy with this view's activity, server and object;
		// ExecuteActionTask uses it for URL results.
		handleUrlStrategy.init(this.view.getActivity(), this.view.getServer(), this.view.getCustomObject());
	}

	@Override
	public void onViewDetach() {
		if (oneTaskExecutor != null) {
			// shutdown() does not cancel tasks already queued; once view is null below,
			// PresenterTask.run makes them return without work.
			oneTaskExecutor.shutdown();
			oneTaskExecutor = null;
		}
		if (configuredEnvironment != null) {
			// The JS environment is released before its reference is dropped, so the next attach
			// builds a fresh one.
			configuredEnvironment.release();		
		}
		configuredEnvironment = null;
		view = null;
		customActionsSource = null;
		toolbarActions = null;
		contextActions = null;
		fabMenuCache = null;
	}

	@SuppressWarnings("squid:MethodCyclomaticComplexity")
	@Override
	public void onCreateActionbarMenu(Menu menu) {
		try {
			if (oneTaskExecutor == null || view == null) {
				return;
			}

			// RebuildMenuTask's constructor adds the placeholders on this thread; only the
			// calculation runs on the executor.
			oneTaskExecutor.submit(new RebuildMenuTask(menu));

		} catch (Exception ex) {
			log.toError("Bug #52265");
			log.toError(ex);
		}
	}

	@Override
	public ActionsMenuBuilder createActionsMenu() {
		try {
			if (oneTaskExecutor == null || view == null) return null;
			// Blocks the caller until the executor has run every earlier task and then this one.
			// It returns null when detached or on any failure, including exceptions wrapped by
			// Future.get.
			Future<ActionsMenuBuilder> future = oneTaskExecutor.submit(() -> calculateActionsMenu());
			return future.get();
		} catch (Exception ex) {
			log.toError(ex);
			return null;
		}
	}

	@Override
	public void onCreateActionbarMenuWithoutToolbar() {

	}

	@Override
	public void buildFabActions(FabActionsCallback callback) {
		try {
			if (view == null) return;

			// Reads the volatile field once, so the null check and the callback use the same menu.
			FabMenu fabMenu = fabMenuCache;
			if (fabMenu != null) {
				// A cached menu is delivered on the UI thread without touching the executor.
				view.runOnUI(() -> callback.onReady(fabMenu));
				return;
			}

			if (oneTaskExecutor == null) return;

			oneTaskExecutor.submit(new BuildFabActionsTask(callback));

		} catch (Exception ex) {
			log.toError(ex);
		}
	}

	@Override
	public void onSystemDatePickActionClick() {
		log.toInfo("Date pick action clicked on view");

		// The date dialog opens at the device's current real date, and each value change is passed
		// to the view as a Date.
		final BaseDialogFragment dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.DATE)
				.setTitle(l10n.getStringFor(R.string.select_date))
				.setVisualValue(deviceManager.getCurrentRealDate())
				.setCancelable(true)
				.makeNegativeButton(l10n.getStringFor(R.string.cancel))
				.makePositiveButton(l10n.getStringFor(R.string.ok))
				.setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
					@Override
					public void onValueChanged(Object oldValue, Object newValue) {
						view.onDatePickFromAction((Date) newValue);
					}
				})
				.build();

		dialogProvider.show(dialog, "action_date_pick");
	}

	@Override
	public void onListItemLongClick() {
		// May load and filter the actions on the calling thread when the context cache is empty.
		// With no context actions, no dialog is shown.
		List<CustomAction> cActions = getContextActions();

		if (cActions.isEmpty()) {
			return;
		}

		List<ListDialogFragment.ListItem> listItems = new ArrayList<>(cActions.size());
		ActionClickListener actionClickListener = new ActionClickListener(cActions);
		int iconRes;
		for (CustomAction action : cActions) {
			// The context dialog always uses the grey icon variant, and each item's id is the
			// action id so that findCustomAction can resolve the click.
			iconRes = action.icon.getGreyIcon();
			listItems.add(new ListDialogFragment.ListItem(action.getId(), iconRes, action.name));
		}

		view.showActionsDialog(listItems, ListDialogFragment.Style.DIALOG, actionClickListener);
	}

	@Override
	public void onUpdatesAvailable() {
		// Repeated notifications show the icon and the toast only once, until a reopen or a swipe
		// clears the flag.
		if (updatesOnViewAvailable) return;

		updatesOnViewAvailable = true;
		
		showYellowSyncIcon();

		String message = l10n.getStringFor(R.string.co_updates_available);
		String subtitle = l10n.getStringFor(R.string.co_updates_subtitle);
		String actionButtonText = l10n.getStringFor(R.string.co_sync_now);

		view.showActionToast(message, subtitle, actionButtonText, new Runnable() {
			@Override
			public void run() {
				onYellowSyncIconListener.onClick(null);
			}
		});
	}

	private void showYellowSyncIcon() {
		view.showSyncIcon(R.drawable.ic_sync_yellow_24dp, onYellowSyncIconListener);
	}

	@Override
	public void onSwipeRefresh() {
		// With updates pending, a swipe clears the flag and reopens the view while syncing;
		// otherwise it only syncs, passing true.
		if (updatesOnViewAvailable) {
			updatesOnViewAvailable = false;

			view.reopenViewAndSyncInstances();
			
		} else {
			view.trySyncInstancesWithServer(true);
		}
	}

	@Override
	public void onForceCreateClick(Bundle args) {
		// visibleInMenu is set in initToolbarActions, so its value here reflects the last toolbar
		// build. Otherwise the first server action with the create alias is fired.
		// If there is none, nothing happens.
		if (SYSTEM_ACTION_CREATE.visibleInMenu) {
			forceCreateClick(SYSTEM_ACTION_CREATE, args);
			
		} else {
			List<CustomAction> cActions = getCustomActions();

			for (CustomAction cAction : cActions) {
				if (cAction.alias.equals(SYSTEM_ACTION_CREATE.alias)) {
					forceCreateClick(cAction, args);
					break;
				}
			}
		}
	}

	private void forceCreateClick(CustomAction action, Bundle args) {
		log.toInfo("Force create click on view");
		
		// Compares by id, so a server action that reuses the create alias still goes through the
		// normal click path and runs as an ExecuteActionTask.
		if (action.getId() == SYSTEM_ACTION_CREATE.getId()) {
			onCreateSystemActionClick(args);
			
		} else {
			new ActionClickListener(action, args).onCustomActionClick();
		}
	}

	private void onCreateSystemActionClick(Bundle args) {
		int coID = view.getCustomObject().getId();
		// Creates a new instance id locally and opens the details screen for that instance in the
		// current object.
		int ciID = Generation.newCustomInstanceID(configProvider);
		view.openInstanceDetailsFragment(coID, ciID, args);
	}
	// UTILS:

	private ActionsMenuBuilder calculateActionsMenu() {
		// Every caller runs this on the executor thread. Items are added in a fixed order: date
		// pick for calendar views, then the built-in create, then server actions. That order sets
		// their positions in the menu.
		ActionsMenuBuilder menu = new ActionsMenuBuilderImpl();

		CustomView selectedView = view.getSelectedCustomView();
		if (selectedView != null) {
			if (selectedView.type == CustomViewType.CALENDAR) {
				addSystemDatePickAction(menu);
			}
		}

		getToolbarActions(); // sets SYSTEM_ACTION_CREATE.visibleInMenu for this view
		addSystemCreateActionIfPresented(menu);

		addActionsWithPredefinedIcons(menu);

		return menu;
	}

	private void addSystemDatePickAction(ActionsMenuBuilder menu) {
		ActionsMenuItem item = menu.add(SYSTEM_ACTION_DATE_PICK.name);
		item.setIcon(R.drawable.ic_calendar_white_24dp);
		item.setOnClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onSystemDatePickActionClick();
				return false;
			}
		});

		// These flags stay set for the shared static action; addActionsWithPredefinedIcons counts
		// it as visible through visibleInMenu.
		SYSTEM_ACTION_DATE_PICK.addedToMenu = true;
		SYSTEM_ACTION_DATE_PICK.visibleInMenu = true;
	}

	private void addSystemCreateActionIfPresented(ActionsMenuBuilder menu) {
		if (SYSTEM_ACTION_CREATE.visibleInMenu) {
			ActionsMenuItem item = menu.add(SYSTEM_ACTION_CREATE.name);
			item.setIcon(R.drawable.ic_plus_white_24dp);
			item.setOnClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					log.toInfo("Create action clicked on view");

					onCreateSystemActionClick(null);
					return false;
				}
			});

			SYSTEM_ACTION_CREATE.addedToMenu = true;
		}
	}

	private void addActionsWithPredefinedIcons(ActionsMenuBuilder menu) {
		// Sorts a copy, so the cached toolbar list keeps its filtered order.
		List<CustomAction> customActions = new ArrayList<>(getToolbarActions());

		Collections.sort(customActions, getActionsByOrderComparator());

		// Counts the visible system items together with the server actions. For example, create
		// plus 3 actions gives 4, so freeMenuItemsCount is 2.
		int count = SYSTEM_ACTION_CREATE.visibleInMenu ? 1 : 0;
		count += SYSTEM_ACTION_DATE_PICK.visibleInMenu ? 1 : 0;
		count += customActions.size();

		int freeMenuItemsCount = count >= FREE_MENU_ITEMS_MAXIMUM ? 2 : FREE_MENU_ITEMS_MAXIMUM;

		CustomAction action;
		int iconRes;
		boolean isOverflow;

		for (int i = 0; i < customActions.size(); i++) {
			action = customActions.get(i);

			int condensedTitleLength;

			// While a ReferenceInstanceView is in its edit mode, the rtl_edit action is replaced
			// by a Done item that is always shown and sends "rtl_done" to the view.
			if ("rtl_edit".equals(action.alias) && this.view instanceof ReferenceInstanceView && ((ReferenceInstanceView) this.view).isRtlInEditMode()) {
				ActionsMenuItem done = menu.add(l10n.getStringFor(R.string.done));
				done.setOverflow(false);
				done.setForceShow(true);
                done.setIcon(R.drawable.ic_check_white_24dp);
                done.setOnClickListener(menuItem -> {
                    ((ReferenceInstanceView) view).onRtlActionClick("rtl_done");
                    return true;
                });
				action.addedToMenu = true;
			} else {
				ActionsMenuItem item = menu.add(menuIconWithText(action));
				// The index counts only server actions, so system items do not shift it. With
				// freeMenuItemsCount 2, actions 0 and 1 stay visible and action 2 onward goes to
				// the overflow.
				isOverflow = i >= freeMenuItemsCount;
				// On a ReferenceInstanceView, rtl_edit and rtl_new are always shown, whatever
				// their index.
				if (view instanceof ReferenceInstanceView && ("rtl_edit".equals(action.alias) || "rtl_new".equals(action.alias))) {
					isOverflow = false;
					item.setForceShow(true);
				}
				item.setOverflow(isOverflow);

				if (!isOverflow) {
					// The condensed title is at most the first 10 characters; for example,
					// "Approve request" becomes "Approve re".
					condensedTitleLength = Math.min(action.name.length(), 10);
					SpannableString sb = new SpannableString(action.name.substring(0, condensedTitleLength));
					item.setTitle(menuIconWithText(action));
					item.setTitleCondensed(sb);
				}

                // A non-default action icon is white when visible and grey in the overflow.
                // Otherwise an alias-based icon is used when one exists, and no icon at all when
                // none does.
                if (action.icon != null && !action.icon.isDefault()) {
                    item.setIcon(!isOverflow ? action.icon.getWhiteIcon() : action.icon.getGreyIcon());
                } else {
                    iconRes = getCustomIconIfProvided(action.alias);
                    if (iconRes > 0) {
                        item.setIcon(iconRes);
                    } else {
                        item.setIcon(null);
                    }
                }

				// Overflow items end up with the action's grey icon, which replaces whatever was
				// chosen above.
				if (isOverflow) {
					item.setIcon(action.icon.getGreyIcon());
				}

				item.setOnClickListener(new ActionClickListener(action));
				action.addedToMenu = true;
			}
		}
	}

	/**
	 * Menu titles carry the grey icon and the name from getShortName.
	 */
	private CharSequence menuIconWithText(CustomAction action) {
		return menuIconWithText(action.icon.getGreyIcon(), getShortName(action));
	}

	private CharSequence menuIconWithText(int resourceId, String title) {
		// Needs an attached view with an activity to resolve the drawable resource.
		Drawable drawable = view.getActivity().getResources().getDrawable(resourceId);
		return menuIconWithText(drawable, title);
	}

    private CharSequence menuIconWithText(Drawable drawable, String title) {
        // ImageSpan draws with the drawable's bounds, so the bounds are set to its intrinsic size
        // first. The span replaces the first of the four leading spaces, and the other three
        // separate the icon from the title, so "Edit" is shown as an image followed by "   Edit".
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        SpannableString sb = new SpannableString("    " + title);
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

	private int getCustomIconIfProvided(String actionAlias) {
		// Below engine 2 no alias icons apply. Callers treat any value above 0 as a drawable
		// resource, so -1 means none.
		if (ConfigHelper.getCoEngine(configProvider) < 2) {
			return -1;
		}

		switch (actionAlias) {
			case "rtl_new":
				return CustomActionIcon.CREATE.getWhiteIcon();
			case "apply_rtl_records":
				return CustomActionIcon.CHECK.getWhiteIcon();
			case "rtl_edit":
				return CustomActionIcon.PENCIL.getWhiteIcon();

			default:
				return -1;
		}
	}


	private String getShortName(CustomAction action) {
		int nameLength = (action.name != null) ? action.name.length() : 0;
		// Names of 21 or more characters are cut to their first 20 plus a localized suffix. A
		// 25-character name becomes 20 characters and the suffix; a 20-character name is returned
		// unchanged, and a null name is returned as null.
		if (nameLength >= 21) {
			return action.name.substring(0, 20) + l10n.getStringFor(R.string.cut_string_end);
		}

		return action.name;
	}

	private void updateSyncIcon() {
		if (updatesOnViewAvailable) {
			showYellowSyncIcon();

		} else {
			showWhiteSyncAction();
		}
	}

	private void showWhiteSyncAction() {
		if (view == null) return;

		view.showSyncIcon(R.drawable.ic_sync_white_24dp, onWhiteSyncIconListener);
	}

	// HELPERS
	class ExecuteActionTask extends ProgressTaskDialog implements ProgressTaskDialogListener {
		private JSEnvironment environment;
		private final CustomAction cAction;
		private Bundle args;
		private CustomActionExecutionResult actionExecuteResult;

		public ExecuteActionTask(CustomAction cAction, Bundle args) {
			super(
					"",
					l10n.getStringFor(R.string.progress_please_wait),
					TimeUnit.SECONDS.toMillis(5)
			);

			this.cAction = cAction;
			this.args = args;

			// The dialog shows no message line, and the back button cancels the task.
			hideMessageView();

			setCancelOnBackButtonPress(true);
		}

		@Override
		protected void onStarted() {
			// The view can use this listener until hideFormViewProgressDialogAndReset clears it.
			view.setProgressTaskDialogListener(this);
		}

		@Override
		protected void doInBackground() throws StatusException {
			// Each run builds its own environment for this action; onCompleted and onInterrupted
			// release it.
			environment = JSEnvironmentHelper.makeForInstancesView(view, cAction);

			GlobalScriptExecutor executor = GlobalScriptExecutorProvider.getExecutor();

			// Global scripts are started asynchronously on the domain-mapped environment before
			// the action's own script is compiled.
			executor.executeAsync(JSEnvironmentMapper.toDomain(environment));

			String script = cAction.preparedFuncScript();
			// An empty script counts as success. When compileFunction returns false, the server
			// step is skipped, actionExecuteResult stays null, and onCompleted only hides the
			// progress.
			boolean localResult = TextUtils.isEmpty(script) || environment.compileFunction(script, false);

			if (localResult) {
				// Client-only actions stop after the local script.
				if (!cAction.clientOnly) {
					String server = view.getServer();

					ActionExecutorFactory actionExecutorFactory = DependencyInjector.getInstance(ActionExecutorFactoryImpl.class);

					// The server call carries the view's context: parent instance, object id,
					// parent field, exec-by value and the selected view's id.
					actionExecuteResult = actionExecutorFactory.create(server)
							.withAction(cAction)
							.withParentInstance(view.getParentInstance())
							.withCO(view.getCustomObject().getId())
							.withFieldId(view.getParentFieldId())
							.withExecBy(view.getExecBy())
							.withView(view.getSelectedCustomView().getId())
							.execute(environment);

					// Network failures while refreshing view headers are only logged, so the
					// action still completes; any other StatusException is rethrown out of
					// doInBackground.
					if (needSyncViewHeaders()) {
						GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder().withCOID(actionExecuteResult.coID).withViewID(actionExecuteResult.viewID).build();
						try {
							instanceProvider.getViewHeadersFromServer(server, parameters);
						} catch (StatusException e) {
							log.toError(e);
							if (!e.isThrownByNetworkProblems()) {
								throw e;
							}
						}
					}

				}
			}
		}

		/**
		 * True only when the result targets a view that can be resolved and is not of type
		 * MAP_CO2; a failed lookup gives false.
		 */
		private boolean needSyncViewHeaders() {
			if (actionExecuteResult != null) {
				if (actionExecuteResult.target == CustomActionResultTarget.VIEW) {
					CustomView customView = getCustomViewForActionResult();
					return customView != null && customView.type != CustomViewType.MAP_CO2;
				}
			}
			return false;
		}

		@SuppressWarnings("squid:MethodCyclomaticComplexity")
		@Override
		public void onCompleted() {
			// The environment is released and the progress hidden even when there is no result or
			// the view has detached.
			if (environment != null) {
				environment.release();
			}
            hideFormViewProgressDialogAndReset();

			if (actionExecuteResult == null || view == null) return;

			CustomView customView;
			// Any result message is shown before the navigation chosen below.
			if (actionExecuteResult.message != null) {
				showMessage(actionExecuteResult.message);
			}

			if (actionExecuteResult.target == null) return;

            switch (actionExecuteResult.target) {
                case CORE:
                    CONavigationHelper.navigateToCore(actionExecuteResult);
                    break;
                case ACTIVITY_TRACKER:
                case OBJECT:
                    CONavigationHelper.navigateToActivityDashboard(view.getServer(), actionExecuteResult);
                    break;
                case FORM:
                    CustomInstance forRedirect = actionExecuteResult.getInstanceForRedirect();
                    // Creates the bundle when none was given, so the origin flag and target field
                    // can always be attached.
                    if (this.args == null) {
                        this.args = new Bundle(1);
                    }
                    this.args.putBoolean("from_actions_presenter", true);
                    if (actionExecuteResult.field != null) {
                        this.args.putString("target_field", actionExecuteResult.field);
                    }
                    if (forRedirect != null) {
                        // The instance screen opens only when the result carries an instance to
                        // redirect to.
                        view.openInstanceDetailsFragment(actionExecuteResult, this.args);
                    }
                    break;
                case URL:
                    // An empty URL shows a localized error, and a malformed URI shows the parse
                    // message instead of navigating.
                    if (!TextUtils.isEmpty(actionExecuteResult.url)) {
                        try {
                            handleUrlStrategy.onUrlReceived(actionExecuteResult.url);
                        } catch (URISyntaxException e) {
                            view.showError(e.getMessage());
                        }
                    } else {
                        view.showError(l10n.getStringFor(R.string.empty_url));
                    }
                    break;
                case VIEW:
                    // Looks up the target view again; map, MAP_CO2 and calendar views each open
                    // their own screen, and any other type, or an unresolved view, opens the view
                    // fragment.
                    customView = getCustomViewForActionResult();
                    if (customView != null && customView.type == CustomViewType.MAP) {
                        CONavigationHelper.navigateToMap(view.getServer(), actionExecuteResult);
                    } else if (customView != null && customView.type == CustomViewType.MAP_CO2) {
                        CONavigationHelper.navigateToMapCo2(view.getServer(), actionExecuteResult);
                    } else if (customView != null && customView.type == CustomViewType.CALENDAR) {
                        CONavigationHelper.navigateToUScheduler(view.getServer(), actionExecuteResult);
                    } else {
                        view.openViewFragment(actionExecuteResult);
                    }
                    break;
                case BACK_TO_FORM:
                    CONavigationHelper.navigateBackToForm();
                    break;
                case BACK_TO_VIEW:
                    view.reopenView();
                    break;
                case BACK:
                    view.navigateBack();
                    break;
                case MAIN_MENU:
                    CONavigationHelper.navigateToCOMainMenu();
                    break;
                default:
                    break;
            }
		}

		private void hideFormViewProgressDialogAndReset() {
			// A no-op once the view has detached; otherwise clears the listener set in onStarted
			// and hides the dialog.
			if (view == null) return;

			view.setProgressTaskDialogListener(null);
			view.hideProgressDialog();
		}

		private CustomView getCustomViewForActionResult() {
			CustomView customView;
			try {
				// Resolves the view by server and by the object and view ids from the result; a
				// StatusException is logged and yields null.
				customView = viewProvider.getResource(view.getServer(), actionExecuteResult.coID, actionExecuteResult.viewID);

			} catch (StatusException e) {
				log.toError(e);

				customView = null;
			}

			return customView;
		}

		private void showMessage(CustomActionResultMessage msg) {
			// Errors and warnings are always shown; other messages are shown only when they are
			// not empty.
			if (msg.type == ActionMessageType.ERROR) {
				view.showError(msg.header, msg.getContent());
			} else if (msg.type == ActionMessageType.WARNING) {
				view.showWarning(msg.header, msg.getContent());
			} else if (!msg.isEmpty()) {
				view.showInfo(msg.header, msg.getContent());
			}
		}

		@Override
		public void onInterrupt() {
			super.onInterrupt();
            // After the base interrupt handling, the view's dialog listener is cleared and the
            // progress is hidden.
            hideFormViewProgressDialogAndReset();
		}

		@Override
		public void onInterrupted(StatusException ex) {
			log.toError(ex);

			if (environment != null) {
				environment.release();
			}

			if (view == null) return;

			view.hideProgressDialog();

			// No connection has its own handling, session errors are not shown, and every other
			// status shows its message.
			boolean noConnection = (ex.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE);

			if (noConnection) {
				onConnectionLost();

			} else if (!NetworkHelper.isSessionError(ex)) {
				view.showError(ex.getMessage());
			}
		}

		private void onConnectionLost() {
			// When the action uses the create alias, losing the connection opens a new local
			// instance with a freshly generated id instead of showing an error.
			boolean overriddenCreate = cAction.alias.equals(SYSTEM_ACTION_CREATE.alias);

			if (overriddenCreate) {
				int ciID = Generation.newCustomInstanceID(configProvider);
				view.openInstanceDetailsFragment(view.getCustomObject().getId(), ciID, null);

			} else {
				String message = l10n.getStringFor(R.string.error_co_action_no_inet);
				// The localized error is followed by the action name, joined with one space.
				view.showError(String.format("%s %s", message, cAction.name));
			}
		}

		@Override
		protected boolean hideProgressAfterCompleted() {
			// Tells ProgressTaskDialog to hide its progress once the task has completed.
			return true;
		}

		@Override
		public boolean isTaskProgressDialogShowing() {
			// These three methods pass the listener calls through to the ProgressTaskDialog
			// progress methods.
			return super.isProgressDialogShowing();
		}

		@Override
		public void showTaskProgressDialog() {
			showProgressDialog();
		}

		@Override
		public void hideTaskProgressDialog() {
			super.hideCurrentProgress();
		}
	}
}
