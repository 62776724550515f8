/*
 * Drives the action bar, the floating action menu and the action dialogs of a custom-instance
 * form: it decides which built-in and custom actions are shown, runs them, and handles their
 * results. onViewCreated must come first, since it binds the form view, the instance data and a
 * single-thread executor. RebuildMenuTask and BuildFabActionsForFormTask use that executor to
 * evaluate JavaScript visibility and permission rules off the UI thread, then post menu changes
 * back. Clicks pass through the form's action interceptor, then either through submit scripts into
 * a create, update or delete task, or into ExecuteActionTask, whose server result picks the
 * navigation. onViewDetach stops the executor.
 */
package com.lanberix.streamline.co.presenters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonParseException;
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
import com.lanberix.streamline.co.delegates.CustomActionExecutor;
import com.lanberix.streamline.co.delegates.RelatedInstancesSynchronizer;
import com.lanberix.streamline.co.delegates.RelatedInstancesSynchronizerImpl;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.managers.PresaveManagerImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.providers.SubmittedCustomInstancesManager;
import com.lanberix.streamline.co.providers.entities.SentInstanceData;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co.ui.fragments.form.FormBuildListener;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.action.ActionMessageType;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionIcon;
import com.lanberix.streamline.co_core.action.CustomActionResultMessage;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.co_core.action.CustomActionType;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.ext.PermissionAction;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.UIEvent;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.js.JSEnvironmentMapper;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogButtonsType;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.fab.FabAction;
import com.lanberix.streamline.ui.fab.FabMenu;
import com.lanberix.streamline.utils.Converter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.NativeObject;

public class CustomActionsOnFormPresenterImpl implements CustomActionsOnFormPresenter {

	private static final Logger log = LoggerFactory.getLogger(CustomActionsOnFormPresenter.class);
	/**
	 * Number of inflated action-bar slots that getFreeMenuItem may hand out. When four or more
	 * actions compete, one slot fewer is searched, so the remaining actions are appended to the
	 * overflow menu.
	 */
	private static final int FREE_MENU_ITEMS_MAXIMUM = 4;

	/**
	 * The built-in actions are static, so their visibleInMenu and addedToMenu flags are shared by
	 * every presenter instance and hold whatever the last menu rebuild wrote. Their negative ids
	 * let ActionClickListener tell delete and attachments apart from server actions. Their aliases
	 * let a server action with the same alias take the place of the built-in one.
	 */
	private static final CustomAction SYSTEM_ACTION_CREATE = new CustomAction(-1256, "sysdef_create", "Create", CustomActionIcon.SEND, "true");
	private static final CustomAction SYSTEM_ACTION_UPDATE = new CustomAction(-2356, "sysdef_update", "Update", CustomActionIcon.CHECK, "true");
	private static final CustomAction SYSTEM_ACTION_DELETE = new CustomAction(-3567, "sysdef_delete", "Delete", CustomActionIcon.DELETE, "true");
	private static final CustomAction SYSTEM_ACTION_ATTACHMENTS = new CustomAction(-5678,
			"sysdef_attachments", "Attachments", CustomActionIcon.ATTACHMENT, "true");

	protected String server;
	protected CustomObject customObject;
	protected CustomInstance customInstance;

	private CustomView openedView;
	/**
	 * Form-button actions that passed the type, condition and permission filters in the last
	 * RebuildMenuTask. The FAB builder and hasBackAction read this list, and onViewDetach sets it
	 * to null.
	 */
	private List<CustomAction> customActions = Collections.emptyList();
	/**
	 * Attachments and delete, when visible and not overridden, collected by the last rebuild so
	 * they can be placed after the sorted custom actions.
	 */
	private List<CustomAction> systemActions = Collections.emptyList();
	/**
	 * Every action of the object as handed to onViewCreated, unfiltered; each menu or context-menu
	 * build copies it before filtering, so this list itself is never narrowed.
	 */
	private List<CustomAction> allCustomActions = Collections.emptyList();
	private List<CustomPermission> allPermissions = Collections.emptyList();
	private CustomFormView formView;
	private L10NProvider l10n;

	private CustomInstanceProvider instanceProvider;
	private CustomFieldProvider fieldProvider;
	private SubmittedCustomInstancesManager submittedCustomInstancesManager;
	private CustomActionsOnFormPresenter.OnCustomActionExecutionListener onCustomActionExecutionListener;
	private PresaveManager preSaveManager;
	private DialogProvider dialogProvider;
	private JSCustomContext.OnGetMapViewCoordinatesListener getMapViewCoordinatesListener;
	private JSCustomContext.MapModeListener mapModeListener;
	private NetworkManager networkManager;
	/**
	 * Single worker thread for menu builds, FAB builds and fill-parameter writes. Tasks run one
	 * after another in submission order, so a FAB build queued after a menu rebuild sees the flags
	 * and list that rebuild set. It is created in onViewCreated and shut down in onViewDetach.
	 */
	private ExecutorService oneTaskExecutor;
	private DeviceManager deviceManager;
	private COMetaTranslator coMetaTranslator;
	private ConfigProvider configProvider;

	public CustomActionsOnFormPresenterImpl() {
		injectDependencies();
	}

	/**
	 * Resolves each collaborator once through the injector; instanceProvider and
	 * submittedCustomInstancesManager are both obtained from the CustomInstanceProviderImpl class.
	 */
	private void injectDependencies() {
		networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
		l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
		instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		submittedCustomInstancesManager = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
		preSaveManager = DependencyInjector.getInstance(PresaveManagerImpl.class);
		dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
		deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
		coMetaTranslator = DependencyInjector.getInstance(COMetaTranslatorImpl.class);
		configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
	}

	/**
	 * Checks every field on every page and stops at the first one that fails the form view's
	 * mandatory check; a form with no fields counts as filled.
	 */
	boolean isAllMandatoryFieldsFilled() {
		List<CField> listPages = formView.getAllPagesFields();
		for (CField field : listPages) {
			if (!formView.isOkByMandatoryCheck(field)) return false;
		}
		return true;
	}

	/**
	 * Marks the empty mandatory fields, jumps to the first tab holding one, and shows the
	 * localized fill-all-fields error.
	 */
	void onFoundEmptyMandatoryFields() {
		formView.highlightEmptyMandatoryFields();
		formView.openFirstTabWithEmptyMandatoryField();
		formView.showError(l10n.getStringFor(R.string.ci_fill_all_fields));
	}

	@Override
	public void setGetMapViewCoordinatesListener(JSCustomContext.OnGetMapViewCoordinatesListener getMapViewCoordinatesListener) {
		this.getMapViewCoordinatesListener = getMapViewCoordinatesListener;
	}

	@Override
	public void setMapModeListener(JSCustomContext.MapModeListener mapModeListener) {
		this.mapModeListener = mapModeListener;
	}

	@Override
	public void setOnCustomActionExecutionListener(
			CustomActionsOnFormPresenter.OnCustomActionExecutionListener onCustomActionExecutionListener) {
		this.onCustomActionExecutionListener = onCustomActionExecutionListener;
	}

	@Override
	public boolean hasBackAction() {
		// Takes the first back-type action among the filtered form buttons. When one exists it
		// runs at once through the normal click path, and true tells the caller the back press was
		// consumed; otherwise the default back handling goes ahead.
		CustomAction backAction = CollectionUtils.find(customActions, COPredicates.backActions());
		if (backAction == null) return false;
		CustomActionsOnFormPresenterImpl.ActionClickListener listener = new CustomActionsOnFormPresenterImpl.ActionClickListener(backAction);
		listener.onCustomActionClick(null);
		return true;
	}

	@Override
	public boolean onActionBarLongClick() {
		log.toInfo("On action bar long click");
		// Collects the context-menu actions whose conditions hold, then waits for the form's
		// action interceptor before showing them in a centred drop-down dialog. The method returns
		// false whether or not a dialog was scheduled.
		final List<CustomAction> actions = getFormContextMenuActions();
		if (actions != null && !actions.isEmpty()) {
			formView.geActionsInterceptor().submitAction(
					new FormBuildListener() {
						@Override
						public void onCompleted(boolean success) {
							showActionsDialog(actions, ListDialogFragment.Style.DROP_DOWN_CENTER);
						}
					});
			return false;
		} else return false;
	}

	/**
	 * Copies all actions, keeps those of the form context-menu type, then keeps only those whose
	 * condition script passes in a fresh form JavaScript environment. Any exception yields an
	 * empty list, and the environment is released in finally on both paths.
	 */
	private List<CustomAction> getFormContextMenuActions() {
		JSEnvironment environment = null;
		try {
			environment = getFormJsEnvironment();
			List<CustomAction> actions = new ArrayList<>(allCustomActions);
			CollectionUtils.filter(actions, COPredicates.byActionType(CustomActionType.FORM_CONTEXT_MENU));
			CollectionUtils.filter(actions, COPredicates.actionsByCondition(environment));
			return actions;
		} catch (Exception e) {
			log.toError("Error getting form context menu actions");
			log.toError(e);
			return Collections.emptyList();
		} finally {
			if (environment != null) environment.release();
		}
	}

	/**
	 * Builds a new JavaScript environment bound to the current form view and the map listeners;
	 * each caller owns the result and must release it.
	 */
	JSEnvironment getFormJsEnvironment() {
		return new JSEnvironmentHelper.FormJSEnvironmentBuilder()
				.withOnGetMapViewCoordinatesListener(getMapViewCoordinatesListener)
				.withOnSetMapModeListener(mapModeListener)
				.build(formView);
	}

	/**
	 * Sorts the passed list in place by action order and fills the dialog with each action's id,
	 * name and grey icon. The tag includes the style, so dialogs of different styles get distinct
	 * tags.
	 */
	void showActionsDialog(List<CustomAction> actions, ListDialogFragment.Style style) {
		Collections.sort(actions, COComparators.actionsByOrder());
		ListDialogFragment dialogFragment = new ListDialogFragment(style);
		dialogFragment.setListener(new CustomActionsOnFormPresenterImpl.ActionDialogClickListener(actions));
		for (CustomAction action : actions) {
			dialogFragment.addListItem(action.getId(), action.name, action.icon.getGreyIcon());
		}
		dialogProvider.show(dialogFragment, "form_actions_" + style);
	}

	@Override
	public void onCustomActionCalledOnField(CustomAction cAction) {
		// Runs an action triggered from a field directly as an ExecuteActionTask, without the
		// action interceptor and with no menu item to re-enable.
		new CustomActionsOnFormPresenterImpl.ActionClickListener(cAction).executeActionTask(cAction, null);
	}

	@Override
	public void onCreateActionbarMenu(Menu menu) {
		if (formView == null) return;
		translateSystemActions();
		menu.clear();
		if (formView.isShowingCoreInventoryChecklist()) {
			setupCoreInventoryMenu(menu);
		} else if (!formView.isShowingAttachments()) {
			setupBaseMenu(menu);
		}
	}

	@Override
	public void buildFabActions(FabActionsCallback callback) {
		// Queues the FAB build only while the executor is running and a form view is bound;
		// otherwise the callback is never called.
		if (oneTaskExecutor != null && !oneTaskExecutor.isShutdown() && formView != null) {
			oneTaskExecutor.submit(new BuildFabActionsForFormTask(callback));
		}
	}

	private void translateSystemActions() {
		coMetaTranslator.translateActionName(SYSTEM_ACTION_CREATE);
		coMetaTranslator.translateActionName(SYSTEM_ACTION_UPDATE);
		coMetaTranslator.translateActionName(SYSTEM_ACTION_DELETE);
		coMetaTranslator.translateActionName(SYSTEM_ACTION_ATTACHMENTS);
	}

    private void setupCoreInventoryMenu(Menu menu) {
        // Relies on the inventory checklist menu resource having the expand item at index 0 and
        // the save item at index 1.
        formView.getActivity().getMenuInflater().inflate(R.menu.core_inventory_checklist, menu);
        MenuItem saveItem = menu.getItem(1);
        saveItem.setEnabled(true);

        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Save disables itself before hiding the checklist, so a second tap cannot repeat
                // the save.
                item.setEnabled(false);
                log.toInfo("Save inventory system action clicked on form");
                formView.hideCoreInventoryChecklist(true);
                return true;
            }
        });

        MenuItem expandItem = menu.getItem(0);
        expandItem.setEnabled(true);
        expandItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                log.toInfo("Expand inventory items system action clicked on form");
                formView.expandInventoryItems();
                return true;
            }
        });
    }

	public void setupBaseMenu(Menu menu) {
		// Returns early when the executor is gone, the form is unbound, the activity is finishing
		// or destroyed, or no menu was given.
		if (oneTaskExecutor == null || oneTaskExecutor.isShutdown() || formView == null) {
			return;
		}

		Activity activity = formView.getActivity();
		if (activity == null || activity.isFinishing() || activity.isDestroyed() || menu == null) {
			return;
		}

		// The menu is cleared right away, so no stale actions stay clickable while RebuildMenuTask
		// evaluates rules in the background and then posts the new items.
		menu.clear();

		oneTaskExecutor.submit(new RebuildMenuTask(menu, activity));
	}

	private void enableMenuItem(MenuItem menuItem) {
		// Null is tolerated because tasks started from the FAB, dialogs or fields pass no menu
		// item.
		if (menuItem != null) {
			menuItem.setEnabled(true);
		}
	}

	@Override
	public void onViewCreated(
			final CustomFormView view,
			List<CustomAction> allCustomActions,
			List<CustomPermission> allPermissions) {
		// Binds the presenter to a newly created form. The executor is recreated when it is absent
		// or shut down, so the presenter can be reused after onViewDetach. All later tasks read
		// server, object, instance and opened view from the fields set here.
		formView = view;
		if (oneTaskExecutor == null || oneTaskExecutor.isShutdown()) {
			oneTaskExecutor = Executors.newSingleThreadExecutor();
		}
		this.server = view.getServer();
		this.customObject = view.getCO();
		this.customInstance = formView.getInstance();
		this.openedView = formView.getOpenedView();
		this.allCustomActions = allCustomActions;
		this.allPermissions = allPermissions;
	}

	@Override
	public void onViewDetach() {
		// Asks the executor to finish queued work and waits up to two seconds, then cancels
		// whatever is still running. If the wait is interrupted, the tasks are cancelled and the
		// thread's interrupt flag is restored.
		if (oneTaskExecutor != null && !oneTaskExecutor.isShutdown()) {
			oneTaskExecutor.shutdown();
			try {
				if (!oneTaskExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
					oneTaskExecutor.shutdownNow();
				}
			} catch (InterruptedException e) {
				oneTaskExecutor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
		customActions = null;
	}

	@Override
	public void onInstanceUpdatesAvailable() {
		showGreenSyncAction();
	}

	private void showGreenSyncAction() {
		// Shows the yellow sync icon. Its click goes straight to syncAndReopen with a progress
		// dialog, skipping the database read and the status checks that SyncClickListener.onClick
		// does.
		formView.showSyncIcon(R.drawable.ic_sync_yellow_24dp, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SyncClickListener(false).syncAndReopen();
			}
		});
	}

	@Override
	public void onCOMetaUpdated() {
		showGreenSyncAction();
	}

	@Override
	public void onSwipeRefresh() {
		// Pull-to-refresh uses the full sync path but without a progress dialog, since the swipe
		// indicator already shows progress.
		new SyncClickListener(true).onClick(null);
	}

	/**
	 * Rebuilds the menu. Rule evaluation and list filtering run on the executor thread, while
	 * every menu change is posted to the UI thread through runOnUI.
	 */
	private final class RebuildMenuTask extends PresenterTask {
		private final Menu menu;
		private final Activity activity;

		public RebuildMenuTask(Menu menu, Activity activity) {
			this.menu = menu;
			this.activity = activity;
		}

		@Override
		protected void invoke() {
			JSEnvironment environment = null;
			try {
				// This environment serves every visibility and permission script of the rebuild.
				// It is released in finally once the UI block has been posted, and the posted
				// block does not use it.
				environment = getFormJsEnvironment();
				addCustomActionsInList(environment);

				if (menu != null) {
					formView.runOnUI(() -> {
						try {
							// The activity is checked again on the UI thread because it may have
							// finished between queuing and running this block.
							if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
								log.toTrace("Activity is no longer valid, skipping menu update");
								return;
							}

							// The order matters. The fixed four-item layout is inflated, create or
							// update is placed in slot 0, and the remaining slots are filled with
							// the other actions. Every item still disabled after that was claimed
							// by no action and is hidden.
							menu.clear();
							activity.getMenuInflater().inflate(R.menu.four_items, menu);
							addMainSystemActionsInList(menu);
							addActionsWithPredefinedIcons(menu);
							hideDisabledItems(menu);
							showExpandCollapseAction();
							if (!formView.isNewInstance()) {
								showSyncAction();
							}
						} catch (Exception e) {
							log.toError("Error updating menu UI");
							log.toError(e);
						}
					});
				}
			} catch (Exception e) {
				log.toError("Error in RebuildMenuTask invoke");
				log.toError(e);
			} finally {
				if (environment != null) environment.release();
			}
		}

		/**
		 * Keeps form-button actions and resets their addedToMenu flags. Built-in visibility is
		 * computed from this full form-button list before the condition filter, so a server action
		 * reusing a built-in alias hides the built-in one even when its own condition later fails.
		 * On any exception no custom actions are shown.
		 */
		private void addCustomActionsInList(JSEnvironment environment) {
			try {
				List<CustomAction> filtered = new ArrayList<>(allCustomActions);
				CollectionUtils.filter(filtered, COPredicates.byActionType(CustomActionType.FORM_BUTTON));
				for (CustomAction action : filtered) {
					action.addedToMenu = false;
				}
				updateSystemActionsVisibility(environment, filtered);
				CollectionUtils.filter(filtered, COPredicates.actionsByCondition(environment));
				filterByPermissions(environment, filtered);
				customActions = new ArrayList<>(filtered);
			} catch (Exception e) {
				log.toError("Error adding custom actions to list");
				log.toError(e);
				customActions = Collections.emptyList();
			}
		}

		private void updateSystemActionsVisibility(JSEnvironment environment, List<CustomAction> filtered) {
			updateSystemAttachmentActionVisibility(environment, filtered);
			updateSystemDeleteActionVisibility(environment, filtered);
			updateSystemUpdateActionVisibility(environment, filtered);
			updateSystemCreateActionVisibility(environment, filtered);
		}

		private void updateSystemAttachmentActionVisibility(JSEnvironment environment, List<CustomAction> filtered) {
			// Attachments are shown outside actions-only mode when the view-attachment rule passes
			// and no server action reuses its alias.
			SYSTEM_ACTION_ATTACHMENTS.visibleInMenu = isDefaultFormMode()
					&& hasPermissionFor(environment, PermissionAction.VIEW_ATTACHMENT)
					&& !actionsContainsAlias(filtered, SYSTEM_ACTION_ATTACHMENTS.alias);
		}

		private boolean isDefaultFormMode() {
			// True for every mode except ACTIONS_ONLY, including a null mode.
			return formView.getFormMode() == null || formView.getFormMode() != FormMode.ACTIONS_ONLY;
		}

		private boolean actionsContainsAlias(List<CustomAction> actions, String searchedAction) {
			for (CustomAction action : actions) {
				if (action.alias.equals(searchedAction)) {
					return true;
				}
			}
			return false;
		}

		private void updateSystemDeleteActionVisibility(JSEnvironment environment, List<CustomAction> filtered) {
			// A new instance hides delete unless it was edited offline, so an offline draft can
			// still be removed. Delete is also hidden on engine 2.0 or later, in actions-only
			// mode, without permission, or when a server action reuses the delete alias.
			Boolean showDelete = true;
			if (formView.isNewInstance() && !customInstance.isEditedOffline()) {
				showDelete = false;
			}
			SYSTEM_ACTION_DELETE.visibleInMenu = !isCO2Engine()
					&& isDefaultFormMode()
					&& showDelete
					&& hasPermissionForDelete(environment)
					&& !actionsContainsAlias(filtered, SYSTEM_ACTION_DELETE.alias);
		}

		private boolean isCO2Engine() {
			// Reads the configured engine version. Version 2.0 and above hides the built-in
			// create, update and delete actions, and leaves attachments unaffected.
			return ConfigHelper.getCoEngine(configProvider) >= 2.0;
		}

		private boolean hasPermissionForDelete(JSEnvironment environment) {
			// Delete needs the DELETE rule to pass, and then either a live connection or a passing
			// DELETE_OFFLINE rule. For example, when offline with no DELETE_OFFLINE permission
			// defined, the result is still true, because a missing rule counts as allowed.
			if (!hasPermissionFor(environment, PermissionAction.DELETE)) return false;
			return networkManager.isInternetAvailable() || hasPermissionFor(environment, PermissionAction.DELETE_OFFLINE);
		}

		private boolean hasPermissionFor(JSEnvironment environment, PermissionAction action) {
			// Evaluates only the first permission whose action matches. If that rule script fails
			// the result is false, and if no permission exists for the action the result is true.
			// For example, two UPDATE entries where the first passes and the second fails yield
			// true.
			for (CustomPermission permission : allPermissions) {
				if (permission.action == action) {
					if (!environment.compileScript(permission.rule)) {
						return false;
					}
					break;
				}
			}
			return true;
		}

		private void updateSystemUpdateActionVisibility(JSEnvironment environment, List<CustomAction> filtered) {
			// Update is offered only for instances that already exist, the opposite of create, so
			// at most one of the two claims menu slot 0.
			SYSTEM_ACTION_UPDATE.visibleInMenu = !isCO2Engine()
					&& isDefaultFormMode()
					&& !formView.isNewInstance()
					&& hasPermissionForUpdate(environment)
					&& !actionsContainsAlias(filtered, SYSTEM_ACTION_UPDATE.alias);
		}

		private boolean hasPermissionForUpdate(JSEnvironment environment) {
			// Same shape as the delete check, using UPDATE and UPDATE_OFFLINE.
			if (!hasPermissionFor(environment, PermissionAction.UPDATE)) return false;
			return networkManager.isInternetAvailable() || hasPermissionFor(environment, PermissionAction.UPDATE_OFFLINE);
		}

		private void updateSystemCreateActionVisibility(JSEnvironment environment, List<CustomAction> filtered) {
			// Create is offered only for a new instance.
			SYSTEM_ACTION_CREATE.visibleInMenu = !isCO2Engine()
					&& isDefaultFormMode()
					&& formView.isNewInstance()
					&& hasPermissionForCreate(environment)
					&& !actionsContainsAlias(filtered, SYSTEM_ACTION_CREATE.alias);
		}

		private boolean hasPermissionForCreate(JSEnvironment environment) {
			// Same shape as the delete check, using CREATE and CREATE_OFFLINE.
			if (!hasPermissionFor(environment, PermissionAction.CREATE)) return false;
			return networkManager.isInternetAvailable() || hasPermissionFor(environment, PermissionAction.CREATE_OFFLINE);
		}

		/**
		 * Removes server actions that reuse the built-in create, update or delete alias when the
		 * user lacks that permission, so such an action falls under the same permission rule as
		 * the built-in one.
		 */
		private void filterByPermissions(JSEnvironment environment, List<CustomAction> filtered) {
			if (!hasPermissionForCreate(environment)) {
				CollectionUtils.filter(filtered, COPredicates.actionsWithoutAlias(SYSTEM_ACTION_CREATE.alias));
			}
			if (!hasPermissionForUpdate(environment)) {
				CollectionUtils.filter(filtered, COPredicates.actionsWithoutAlias(SYSTEM_ACTION_UPDATE.alias));
			}
			if (!hasPermissionForDelete(environment)) {
				CollectionUtils.filter(filtered, COPredicates.actionsWithoutAlias(SYSTEM_ACTION_DELETE.alias));
			}
		}

		/**
		 * Resets the addedToMenu flags of all four built-in actions and lets create or update
		 * claim slot 0. Attachments, then delete, are collected into systemActions when visible
		 * and not reused by a remaining custom action. This reads customActions, so
		 * addCustomActionsInList must run first.
		 */
		private void addMainSystemActionsInList(Menu menu) {
			systemActions = new ArrayList<>(5);
			SYSTEM_ACTION_CREATE.addedToMenu = false;
			SYSTEM_ACTION_UPDATE.addedToMenu = false;
			SYSTEM_ACTION_ATTACHMENTS.addedToMenu = false;
			SYSTEM_ACTION_DELETE.addedToMenu = false;

			addSystemActionCreate(menu);
			addSystemActionUpdate(menu);
			if (!actionsContainsAlias(customActions, SYSTEM_ACTION_ATTACHMENTS.alias) && SYSTEM_ACTION_ATTACHMENTS.visibleInMenu) {
				systemActions.add(SYSTEM_ACTION_ATTACHMENTS);
			}
			if (!actionsContainsAlias(customActions, SYSTEM_ACTION_DELETE.alias) && SYSTEM_ACTION_DELETE.visibleInMenu) {
				systemActions.add(SYSTEM_ACTION_DELETE);
			}
		}

		private void addSystemActionCreate(Menu menu) {
			if (SYSTEM_ACTION_CREATE.visibleInMenu) {
				// Create takes the first inflated slot with a fixed send icon. The click disables
				// the item to block repeat taps, waits for the interceptor, then runs the submit
				// scripts and, if they pass, CreateInstanceTask.
				final MenuItem item = menu.getItem(0);
				item.setTitle(SYSTEM_ACTION_CREATE.name);
				item.setEnabled(true);
				item.setIcon(R.drawable.ic_telegram_white_24dp);
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						item.setEnabled(false);
						log.toInfo("Create system action clicked on form");
						formView.geActionsInterceptor().submitAction(
								new FormBuildListener() {
									@Override
									public void onCompleted(boolean success) {
										new AsyncExecuteSubmitScripts(item, new CreateInstanceTask(item)).execute();
									}
								});

						return true;
					}
				});
				SYSTEM_ACTION_CREATE.addedToMenu = true;
			}
		}

		private void addSystemActionUpdate(Menu menu) {
			if (SYSTEM_ACTION_UPDATE.visibleInMenu) {
				// Mirror of addSystemActionCreate for existing instances, using the check icon and
				// UpdateInstanceTask.
				final MenuItem item = menu.getItem(0);
				item.setTitle(SYSTEM_ACTION_UPDATE.name);
				item.setEnabled(true);
				item.setIcon(R.drawable.ic_check_white_24dp);
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						item.setEnabled(false);
						log.toInfo("Update system action clicked on form");
						formView.geActionsInterceptor().submitAction(
								new FormBuildListener() {
									@Override
									public void onCompleted(boolean success) {
										new AsyncExecuteSubmitScripts(item, new UpdateInstanceTask(item)).execute();
									}
								});
						return true;
					}
				});
				SYSTEM_ACTION_UPDATE.addedToMenu = true;
			}
		}

		/**
		 * Places custom actions sorted by order, followed by attachments and then delete. Each
		 * action takes the next still-disabled inflated slot, shown on the bar when room allows,
		 * with a ten-character condensed title. Once no slot is free, the action is appended to
		 * the overflow menu with its grey icon and spanned text.
		 */
		private void addActionsWithPredefinedIcons(Menu menu) {
			List<CustomAction> predefinedActions = new ArrayList<>(customActions);
			Collections.sort(predefinedActions, COComparators.actionsByOrder());

			List<CustomAction> allActions = new ArrayList<>(systemActions);
			predefinedActions.addAll(allActions);

			for (CustomAction action : predefinedActions) {
				// getFreeMenuItem is recomputed for each action; each slot it returns is enabled
				// below, so the next call skips it.
				MenuItem freeItem = getFreeMenuItem(menu, predefinedActions);
				boolean freeItemFoundWithoutOverflow = freeItem != null;
				boolean combineTextAndImage = (freeItem == null);
				if (freeItem != null) {
					freeItem.setEnabled(true);
					freeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				} else {
					freeItem = menu.add(menuIconWithText(action));
					freeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				if (!combineTextAndImage) {
					// The condensed title is at most the first ten characters: a 14-character name
					// keeps 10, and a 6-character name stays whole.
					int indexTo = Math.min(action.name.length(), 10);
					SpannableString s = new SpannableString(action.name.substring(0, indexTo));
					freeItem.setTitle(menuIconWithText(action));
					freeItem.setTitleCondensed(s);
				}
				// A non-default icon replaces the inflated slot's icon, white on the bar or grey
				// in overflow. The overflow branch below sets the grey icon even when the icon is
				// the default one.
				if (action.icon != null && !action.icon.isDefault()) {
					CustomActionIcon icon = action.icon;
					int iconId = freeItemFoundWithoutOverflow ?
							icon.getWhiteIcon() :
							icon.getGreyIcon();
					freeItem.setIcon(iconId);
				}
				if (combineTextAndImage && action.icon != null) {
					freeItem.setIcon(action.icon.getGreyIcon());
				}
				freeItem.setOnMenuItemClickListener(new CustomActionsOnFormPresenterImpl.ActionClickListener(action));
				action.addedToMenu = true;
			}
		}

		/**
		 * Counts visible create and update plus every action to place. At four or more, only the
		 * first three inflated slots are searched; otherwise all four are. Example: update
		 * visible, two custom actions and delete give 1 + 3 = 4, so slots 0 to 2 are searched.
		 * Update holds slot 0, the two custom actions take slots 1 and 2, and delete goes to
		 * overflow, leaving slot 3 disabled and later hidden.
		 */
		private MenuItem getFreeMenuItem(Menu menu, List<CustomAction> predefinedActions) {
			int actionsWithPredefinedIconsCount = 0;
			if (SYSTEM_ACTION_CREATE.visibleInMenu) {
				actionsWithPredefinedIconsCount++;
			}
			if (SYSTEM_ACTION_UPDATE.visibleInMenu) {
				actionsWithPredefinedIconsCount++;
			}
			actionsWithPredefinedIconsCount += predefinedActions.size();
			int totalItemsCount = (actionsWithPredefinedIconsCount >= FREE_MENU_ITEMS_MAXIMUM) ?
					FREE_MENU_ITEMS_MAXIMUM - 1 :
					FREE_MENU_ITEMS_MAXIMUM;
			for (int i = 0; i < totalItemsCount; i++) {
				MenuItem freeItem = menu.getItem(i);
				if (!freeItem.isEnabled()) {
					return freeItem;
				}
			}
			return null;
		}

		private CharSequence menuIconWithText(CustomAction action) {
			// Builds the overflow title: the grey icon drawn as an image span before a name
			// shortened by getShortName.
			return menuIconWithText(action.icon.getGreyIcon(), getShortName(action));
		}

		private CharSequence menuIconWithText(int resourceId, String title) {
			Drawable drawable = formView.getActivity().getResources().getDrawable(resourceId);
			return menuIconWithText(drawable, title);
		}

		private CharSequence menuIconWithText(Drawable drawable, String title) {
			// The bounds are set to the drawable's intrinsic size because a drawable with empty
			// bounds is drawn at zero size. The span covers only the first of four leading spaces;
			// the other three separate the icon from the title.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			SpannableString sb = new SpannableString("    " + title);
			ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return sb;
		}

		private String getShortName(CustomAction action) {
			// Names of 21 characters or more are cut to their first 20 plus the localized ending
			// string. A 30-character name becomes 20 characters plus that suffix, while a
			// 20-character name is kept whole. A null name passes through unchanged.
			if (action.name != null && action.name.length() >= 21) {
				return action.name.substring(0, 20) + l10n.getStringFor(R.string.cut_string_end);
			} else return action.name;
		}

		private void hideDisabledItems(Menu menu) {
			for (int i = 0; i < menu.size(); i++) {
				// Any inflated slot still disabled was not claimed by an action, so it is hidden.
				if (!menu.getItem(i).isEnabled()) {
					menu.getItem(i).setVisible(false);
				}
			}
		}

		private void showExpandCollapseAction() {
		}

		private void showSyncAction() {
			// The white sync icon is shown only for saved instances; its click goes through the
			// full SyncClickListener path with a progress dialog.
			CustomActionsOnFormPresenterImpl.SyncClickListener listener = new CustomActionsOnFormPresenterImpl.SyncClickListener(false);
			formView.showSyncIcon(R.drawable.ic_sync_white_24dp, listener);
		}
	}

	/**
	 * Builds the floating action menu from the flags and lists the last menu rebuild left behind,
	 * since it runs on the same executor after it. The order is create, update, custom actions by
	 * order, delete, then attachments.
	 */
	private final class BuildFabActionsForFormTask extends PresenterTask {

		private final FabActionsCallback callback;

		BuildFabActionsForFormTask(FabActionsCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void invoke() {
			List<FabAction> actions = new ArrayList<>();

			//Add system actions
			if (SYSTEM_ACTION_CREATE.visibleInMenu) {
				// Create and update from the FAB run the submit scripts only when the interceptor
				// reports success. They pass no menu item, since there is none to disable.
				actions.add(FabAction.of(0, SYSTEM_ACTION_CREATE.name, v -> formView.geActionsInterceptor().submitAction(
						success -> {
							if (success) {
								new CustomActionsOnFormPresenterImpl.AsyncExecuteSubmitScripts(null, new CustomActionsOnFormPresenterImpl.CreateInstanceTask(null)).execute();
							}
						})));
			}

			if (SYSTEM_ACTION_UPDATE.visibleInMenu) {
				actions.add(FabAction.of(0, SYSTEM_ACTION_UPDATE.name, v -> formView.geActionsInterceptor().submitAction(
						success -> {
							if (success) {
								new CustomActionsOnFormPresenterImpl.AsyncExecuteSubmitScripts(null, new CustomActionsOnFormPresenterImpl.UpdateInstanceTask(null)).execute();
							}
						})));
			}

			//add custom actions
			List<CustomAction> sorted = new ArrayList<>(customActions);
			Collections.sort(sorted, COComparators.actionsByOrder());

			if (SYSTEM_ACTION_DELETE.visibleInMenu) {
				sorted.add(SYSTEM_ACTION_DELETE);
			}

			if (SYSTEM_ACTION_ATTACHMENTS.visibleInMenu) {
				sorted.add(SYSTEM_ACTION_ATTACHMENTS);
			}

			// Each remaining action, delete and attachments included, goes through
			// ActionClickListener, which routes the built-in ones by id.
			for (CustomAction action : sorted) {
				actions.add(FabAction.of(0, action.name, v -> new ActionClickListener(action).onCustomActionClick(null)));
			}
			//build menu
			FabMenu menu = new FabMenu(actions);
			// The finished menu is handed to the callback on the UI thread.
			formView.runOnUI(() -> callback.onReady(menu));
		}
	}

	/**
	 * Base for executor tasks. It does nothing once the form view or its activity is gone, and it
	 * logs any exception from invoke instead of letting it reach the executor.
	 */
	private abstract class PresenterTask implements Runnable {

		@Override
		public void run() {
			if (formView == null || formView.getActivity() == null) return;
			try {
				invoke();
			} catch (Exception e) {
				log.toError(e);
			}
		}

		protected abstract void invoke();
	}

	/**
	 * Runs a server-side or client-only custom action with a cancelable progress dialog. The
	 * background step evaluates the action's local script and then calls the server, unless the
	 * script, a client back call or a script-triggered save stops it. onCompleted releases the
	 * environment and turns the returned target into navigation, a message or a form rebuild.
	 */
	class ExecuteActionTask extends ProgressTaskDialog implements ProgressTaskDialogListener {
		private final MenuItem menuItem;
		private JSEnvironment environment;
		private boolean localScriptResult;
		private final CustomAction cAction;
		private final CustomActionsOnFormPresenterImpl.ClientBackActionClickListener clientBackActionClickListener;
		/**
		 * Set by InstanceSaverWrapper when a script saves the instance. It stops the server call
		 * and the result navigation, because the form has already been closed.
		 */
		boolean saveCalled;
		private CustomActionExecutionResult actionExecuteResult;
		private CustomView targetView;

		public ExecuteActionTask(CustomAction action, MenuItem menuItem) {
			// The title is empty and the message view is hidden; the third argument is five
			// seconds expressed as 5000 milliseconds.
			super("", l10n.getStringFor(R.string.progress_please_wait), TimeUnit.SECONDS.toMillis(5));
			this.menuItem = menuItem;
			this.cAction = action;
			clientBackActionClickListener = new CustomActionsOnFormPresenterImpl.ClientBackActionClickListener();
			hideMessageView();
			setCancelOnBackButtonPress(true);
		}

		@Override
		protected void onStarted() {
			// Registers this task with the form view, so the form can query, show and hide its
			// progress dialog through the ProgressTaskDialogListener methods below.
			formView.setProgressTaskDialogListener(this);
		}

		@Override
		protected void doInBackground() throws StatusException {
			// The environment carries the back listener and the instance saver, so the action
			// script can leave or save the form. It stays alive until onCompleted or onInterrupted
			// releases it.
			environment = new JSEnvironmentHelper.FormJSEnvironmentBuilder()
					.withOnClientBackCalledListener(clientBackActionClickListener)
					.withOnGetMapViewCoordinatesListener(getMapViewCoordinatesListener)
					.withOnSetMapModeListener(mapModeListener)
					.withInstanceSaver(new CustomActionsOnFormPresenterImpl.ExecuteActionTask.InstanceSaverWrapper())
					.withCustomAction(cAction)
					.build(formView);
			GlobalScriptExecutor globalScriptExecutor = GlobalScriptExecutorProvider.getExecutor();
			// Global scripts are started asynchronously on a domain copy of the environment and
			// are not awaited.
			globalScriptExecutor.executeAsync(JSEnvironmentMapper.toDomain(environment));
			// Submit actions first need the ON_SUBMIT UI rule to pass; if it fails, nothing else
			// runs and the result stays empty.
			if (!canExecuteLocalScript()) return;
			// Field changes made by the local script are tracked as manual changes only while it
			// runs. An empty script counts as success.
			formView.startListenFieldsManualChanges();
			String preparedScript = cAction.preparedFuncScript();
			localScriptResult = TextUtils.isEmpty(preparedScript) || environment.compileFunction(preparedScript, false);
			formView.stopListenFieldsManualChanges();
			if (localScriptResult && !clientBackActionClickListener.isBackClicked() && !saveCalled
					&& !cAction.clientOnly) {
				// Only actions reusing the built-in create or update alias are checked for empty
				// mandatory fields before the server call.
				boolean needCheckMandatory = needCheckMandatoryBeforeExecute(cAction);
				if (needCheckMandatory && !CustomActionsOnFormPresenterImpl.this.isAllMandatoryFieldsFilled()) {
					CustomActionsOnFormPresenterImpl.this.onFoundEmptyMandatoryFields();
				} else {
					executeServerScript();
				}
			}
		}

		boolean canExecuteLocalScript() {
			return !cAction.isSubmit() || formView.executeUIRuleFor(environment, UIEvent.ON_SUBMIT);
		}

		/**
		 * An action with alias sysdef_update or sysdef_create returns true; every other alias
		 * returns false.
		 */
		boolean needCheckMandatoryBeforeExecute(CustomAction cAction) {
			String alias = cAction.alias;
			boolean overriddenCreate = alias.equals(SYSTEM_ACTION_CREATE.alias);
			boolean overriddenUpdate = alias.equals(SYSTEM_ACTION_UPDATE.alias);
			return overriddenCreate || overriddenUpdate;
		}

		void executeServerScript() throws StatusException {
			// Fill parameters are refreshed first so the executor gets the current field values,
			// and again after the mobile script has run. The view id falls back to -1 when no view
			// is open; in CO1 configuration it is replaced by the view this presenter was opened
			// with.
			formView.refreshInstanceFillParameters();
			ActionExecutorFactory actionExecutorFactory = DependencyInjector.getInstance(ActionExecutorFactoryImpl.class);
			CustomActionExecutor executor = actionExecutorFactory
					.create(server)
					.withAction(cAction)
					.withInstance(customInstance)
					.withParentInstance(customInstance.getParentInstance())
					.withCO(customObject.getId())
					.withForm(formView.getForm().getId())
					.withView(formView.getOpenedView() != null ? formView.getOpenedView().getId() : -1)
					.withFieldId(formView.getParentFieldId())
					.withExecBy(formView.getExecBy())
					.withFillParameters(customInstance.getFillParameters())
					.withOnMobileScriptExecuted(new Runnable() {
						@Override
						public void run() {
							formView.refreshInstanceFillParameters();
						}
					});

			if (ConfigHelper.isCo1(configProvider)) {
				executor.withView(openedView.getId());
			}

			actionExecuteResult = executor.execute(environment);

			// For a VIEW target the view metadata is loaded here, in the background, so
			// onTargetView can choose a map, calendar or grid screen on the UI thread.
			if (actionExecuteResult != null && actionExecuteResult.target == CustomActionResultTarget.VIEW) {
				targetView = getCustomViewForActionResult();
			}
		}

		/**
		 * Example: with the current instance unsaved (negative ID), any redirect to the same
		 * object counts as the same instance; otherwise the IDs must match. A redirect to a
		 * different non-null object id, or a result with no redirect instance, is never the same.
		 */
		boolean isReceivedSameInstance() {
			CustomInstance instance = actionExecuteResult.getInstanceForRedirect();
			if (instance == null) return false;
			if (actionExecuteResult.coID != null && actionExecuteResult.coID != customObject.getId()) {
				return false;
			}

			return customInstance.getID() < 0 || instance.getID() == customInstance.getID();
		}

		@Override
		public void onCompleted() {
			// The listener gets the first claim on the result; if it consumes it, only the message
			// is shown. Otherwise nothing navigates when a client back call or a script save has
			// already closed the form.
			environment.release();
			hideFormViewProgressDialogAndReset();
			enableMenuItem(menuItem);
			if (actionExecuteResult != null && onCustomActionExecutionListener != null &&
					onCustomActionExecutionListener.onCustomActionExecuted(actionExecuteResult)) {
				showMessageIfNeeded();
				return;
			}
			if (!clientBackActionClickListener.isBackClicked() && !saveCalled) {
				if (actionExecuteResult != null && actionExecuteResult.target != null) {
					showMessageIfNeeded();
					switch (actionExecuteResult.target) {
						case VIEW:
							onTargetView();
							break;
						case URL:
							// An empty URL is reported as an error instead of being opened; a
							// malformed one shows the parsing error.
							if (!TextUtils.isEmpty(actionExecuteResult.url)) {
								try {
									formView.onUrlReceived(actionExecuteResult.url);
								} catch (URISyntaxException e) {
									formView.showError(e.getMessage());
								}
							} else {
								formView.showError(l10n.getStringFor(R.string.empty_url));
							}
							break;
						case FORM:
							// A form redirect first makes sure the target object is built, then
							// opens it, replacing the current page when it is the same instance.
							if (actionExecuteResult.getInstanceForRedirect() != null) {
								OpenFormTask openFormTask = new OpenFormTask(actionExecuteResult);
								openFormTask.setSameForm(isReceivedSameInstance());
								openFormTask.execute();
							}
							break;
						case BACK_TO_FORM:
							CONavigationHelper.navigateBackToForm();
							break;
						case BACK_TO_VIEW:
							CONavigationHelper.navigateBackToView();
							break;
						case BACK:
							// When the form was opened for a parent field, it closes with the RTL
							// arguments so the opener receives the created reference; otherwise it
							// navigates back.
							Integer parentFieldId = formView.getParentFieldId();
							if (parentFieldId != null && parentFieldId > 0) {
								Bundle args = new Bundle(5);
								addRTLArgsIfExist(args);
								formView.close(args);
							} else {
								formView.navigateBack();
							}
							break;
						case ACTIVITY_TRACKER:
						case OBJECT:
							CONavigationHelper.navigateToActivityDashboard(server, actionExecuteResult);
							break;
						case MAIN_MENU:
							CONavigationHelper.navigateToCOMainMenu();
							break;
						case CORE:
							CONavigationHelper.navigateToCore(actionExecuteResult, formView);
							break;
						default:
							break;
					}
				} else if (cAction.clientOnly) {
					if (localScriptResult) {
						formView.close(Bundle.EMPTY);
					} else {
						formView.rebuildForm();
						if (formView.getModifiedFields() != null && !formView.getModifiedFields().isEmpty()) {
							formView.makePresave();
						}
						formView.invalidateActionbarMenu();
					}
				} else {
					// A server action without a target refreshes the form and its menu.
					formView.rebuildForm();
					formView.invalidateActionbarMenu();
				}
				showMessageIfNeeded();
			} else {
				showMessageIfNeeded();
			}
		}

		/**
		 * Nothing is shown for a null or empty message.
		 */
		private void showMessageIfNeeded() {
			if (actionExecuteResult != null && actionExecuteResult.message != null
					&& !actionExecuteResult.message.isEmpty()) {
				showMessage(actionExecuteResult.message);
			}
		}

		/**
		 * Map, engine-2 map and calendar views get their own screens; every other view, or an
		 * unresolved one, opens the instance grid.
		 */
		private void onTargetView() {
			if (targetView != null && targetView.type == CustomViewType.MAP) {
				CONavigationHelper.navigateToMap(server, actionExecuteResult);
			} else if (targetView != null && targetView.type == CustomViewType.MAP_CO2) {
				CONavigationHelper.navigateToMapCo2(server, actionExecuteResult);
			} else if (targetView != null && targetView.type == CustomViewType.CALENDAR) {
				CONavigationHelper.navigateToUScheduler(server, actionExecuteResult);
			} else {
				openViewFragment(formView, actionExecuteResult);
			}
		}

		/**
		 * Returns null, after logging, when the view cannot be loaded, which makes onTargetView
		 * fall back to the grid.
		 */
		private CustomView getCustomViewForActionResult() {
			CustomView customView = null;
			try {
				Integer coID = actionExecuteResult.coID;
				Integer viewID = actionExecuteResult.viewID;

				CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
				customView = viewProvider.getResource(server, coID, viewID);
			} catch (StatusException e) {
				log.toError(e);
			}
			return customView;
		}

		/**
		 * Errors and warnings are shown even when their content is empty; other message types are
		 * shown only when the message is not empty.
		 */
		private void showMessage(CustomActionResultMessage message) {
			if (message.type == ActionMessageType.ERROR) {
				formView.showError(message.header, message.getContent());
			} else if (message.type == ActionMessageType.WARNING) {
				formView.showWarning(message.header, message.getContent());
			} else if (!message.isEmpty()) {
				formView.showInfo(message.header, message.getContent());
			}
		}

		/**
		 * Passes the result's object id, view id and filter conditions to the instance grid. coID
		 * and viewID are unboxed into the bundle, so the result must carry both.
		 */
		protected void openViewFragment(CustomFormView formView, CustomActionExecutionResult result) {
			Bundle args = new Bundle(5);
			args.putString("server", server);
			args.putInt("view_co_id", result.coID);
			args.putInt("specified_view", result.viewID);
			args.putString("view_conditions", getConditions(result));
			args.putBoolean("from_actions_presenter", true);
			NavigationPage page = new NavigationPage.Builder()
					.setArguments(args)
					.buildForClass(CustomInstancesFragment.class);
			formView.getNavigationManager().navigateTo(page, false);
		}

		/**
		 * CO1 configuration passes the raw conditions string. Otherwise the options JSON is parsed
		 * only when it mentions filter, and the filter entry is returned as text, so options
		 * {"filter":"status=1"} give status=1. Parse errors are logged and yield null, as do
		 * options without that key.
		 */
		private String getConditions(CustomActionExecutionResult result) {
			if (ConfigHelper.isCo1()) {
				return result.conditions;
			} else if (!TextUtils.isEmpty(result.options) && result.options.contains("filter")) {
				try {
					Map<String, Object> map = Converter.mapFromJSON(result.options, String.class, Object.class);
					if (map.containsKey("filter")) {
						return String.valueOf(map.get("filter"));
					}
				} catch (JsonParseException e) {
					log.toError(String.format("getConditions parse error: %s", e.getMessage()));
				}
			}
			return null;
		}

		@Override
		public void onInterrupt() {
			// Cancellation detaches the task from the form view and hides its dialog.
			super.onInterrupt();
			hideFormViewProgressDialogAndReset();
		}

		private void hideFormViewProgressDialogAndReset() {
			if (formView != null) {
				formView.setProgressTaskDialogListener(null);
				formView.hideProgressDialog();
			}
		}

		@Override
		public void onInterrupted(StatusException statusException) {
			// Releases the environment, then acts on the error kind. A network error on a submit
			// action whose alias matches built-in create, update or delete goes straight to the
			// matching CRUD task, whose own network handling can save offline. Other network
			// errors name the action in a no-connection message. Session errors re-enable the item
			// without a message. Pages are refreshed in every case.
			if (environment != null) environment.release();
			hideFormViewProgressDialogAndReset();
			log.toError(statusException);
			if (NetworkHelper.isNetworkError(statusException)) {
				if (cAction.isSubmit()) {
					if (cAction.alias.equals(SYSTEM_ACTION_CREATE.alias)) {
						new CreateInstanceTask(menuItem).execute();
					} else if (cAction.alias.equals(SYSTEM_ACTION_UPDATE.alias)) {
						new UpdateInstanceTask(menuItem).execute();
					} else if (cAction.alias.equals(SYSTEM_ACTION_DELETE.alias)) {
						new DeleteInstanceTask(menuItem).execute();
					}
				} else {
					formView.showError(String.format("%s %s",
							l10n.getStringFor(R.string.error_co_action_no_inet),
							cAction.name));
					enableMenuItem(menuItem);
				}
			} else if (!NetworkHelper.isSessionError(statusException)) {
				formView.showError(statusException.getMessage());
				enableMenuItem(menuItem);
			} else {
                enableMenuItem(menuItem);
            }
			formView.refreshPages();
		}

		@Override
		protected boolean hideProgressAfterCompleted() {
			return true;
		}

		@Override
		public boolean isTaskProgressDialogShowing() {
			return super.isProgressDialogShowing();
		}

		@Override
		public void showTaskProgressDialog() {
			showProgressDialog();
		}

		@Override
		public void hideTaskProgressDialog() {
			hideCurrentProgress();
		}

		/**
		 * Saver handed to the action script. Each call forwards to the form view's own saver; a
		 * successful save adds a close-and-flag step, and a local save adds a notice to the form.
		 */
		class InstanceSaverWrapper implements JSCustomInstanceWrapper.InstanceSaver {

			@Override
			public void saveInstance() {
				// On success the modified-field set is cleared and saveCalled is set before
				// closing; on failure the saver's errors are shown.
				formView.geInstanceSaver().saveInstance();
				if (isSavedSuccessfully()) {
					formView.getModifiedFields().clear();
					saveCalled = true;
					formView.close(Bundle.EMPTY);
				} else {
					formView.showError(getErrorsString());
				}
			}

			@Override
			public void saveInstanceLocally(boolean onlyIfValid) {
				formView.geInstanceSaver().saveInstanceLocally(onlyIfValid);
				formView.onSavedLocally();
			}

			@Override
			public boolean isSavedSuccessfully() {
				return formView.geInstanceSaver().isSavedSuccessfully();
			}

			@Override
			public List<String> getErrors() {
				return formView.geInstanceSaver().getErrors();
			}

			@Override
			public String getErrorsString() {
				return formView.geInstanceSaver().getErrorsString();
			}

			@Override
			public JSCustomInstanceWrapper update(JSCustomInstanceWrapper src, NativeObject json) {
				return formView.geInstanceSaver().update(src, json);
			}

			@Override
			public boolean submit() {
				// Lets a script run the ON_SUBMIT rule in its own fresh environment, which is
				// released in finally whatever the rule returns.
				JSEnvironment submitEnvironment = getFormJsEnvironment();
				try {
					return formView.executeUIRuleFor(submitEnvironment, UIEvent.ON_SUBMIT);
				} finally {
					submitEnvironment.release();
				}
			}
		}
	}

	/**
	 * Click handler for a single action (menu item, FAB, back action, dialog pick) or for a list
	 * of actions. onListItemClick looks the clicked id up in the list, so only the list
	 * constructor suits that use.
	 */
	class ActionClickListener implements ListDialogFragment.ListItemClickListener, MenuItem.OnMenuItemClickListener {

		CustomAction customAction;
		List<CustomAction> listActions;

		ActionClickListener(List<CustomAction> listActions) {
			this.listActions = listActions;
		}

		public ActionClickListener(CustomAction customAction) {
			this.customAction = customAction;
		}

		@Override
		public void onListItemClick(int id) {
			customAction = findCustomAction(id);
			if (customAction != null) {
				onCustomActionClick(null);
			}
		}

		@Override
		public void onDeleteClick() {
		}

		/**
		 * Every click waits for the action interceptor, and on failure the item is enabled again.
		 * Built-in delete and attachments are recognised by their negative ids: delete runs the
		 * submit scripts before DeleteInstanceTask, attachments open on the UI thread, and any
		 * other action becomes an ExecuteActionTask.
		 */
		void onCustomActionClick(final MenuItem menuItem) {
			log.toInfo(String.format("Custom action clicked on form: %s", customAction.alias));
			formView.geActionsInterceptor().submitAction(
					new FormBuildListener() {
						@Override
						public void onCompleted(boolean success) {
							if (!success) {
								enableMenuItem(menuItem);
							} else {
								if (customAction.getId() == SYSTEM_ACTION_DELETE.getId()) {
									log.toInfo("Delete system action clicked on form");
									new AsyncExecuteSubmitScripts(menuItem, new DeleteInstanceTask(menuItem)).execute();
								} else if (customAction.getId() == SYSTEM_ACTION_ATTACHMENTS.getId()) {
									log.toInfo("Attachments system action clicked on form");
									formView.runOnUI(() -> formView.openInstanceAttachments());
								} else {
									executeActionTask(customAction, menuItem);
								}
							}
						}
					});

		}

		void executeActionTask(CustomAction cAction, MenuItem menuItem) {
			ExecuteActionTask executeActionTask = new ExecuteActionTask(cAction, menuItem);
			// Runs on the shared AsyncTask thread pool, so several actions can run in parallel
			// rather than one after another.
			executeActionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		CustomAction findCustomAction(int id) {
			for (CustomAction cAction : listActions) {
				if (id == cAction.getId()) {
					return cAction;
				}
			}
			return null;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Disables the item before starting, so repeated taps do nothing until the task
			// re-enables it. With no action bound, the click is still reported as handled.
			if (customAction != null) {
				item.setEnabled(false);
				onCustomActionClick(item);
			}
			return true;
		}
	}

	/**
	 * Makes sure the redirect target's object definition is built before opening the form. Session
	 * errors are silent; other errors are shown.
	 */
	private class OpenFormTask extends ProgressTaskDialog {
		CustomActionExecutionResult actionExecuteResult;
		boolean isSameForm = false;

		OpenFormTask(CustomActionExecutionResult actionExecuteResult) {
			super(l10n.getStringFor(R.string.progress_please_wait), l10n.getStringFor(R.string.co_try_to_build));
			this.actionExecuteResult = actionExecuteResult;
		}

		void setSameForm(boolean isSameForm) {
			this.isSameForm = isSameForm;
		}

		@Override
		protected void doInBackground() throws StatusException {
			COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
			CustomInstance instanceForRedirect = actionExecuteResult.getInstanceForRedirect();
			coProvider.tryToBuildCO(instanceForRedirect.getCoID(), server);
		}

		@Override
		public void onCompleted() {
			navigateToForm(actionExecuteResult, isSameForm);
		}

		@Override
		public void onInterrupted(StatusException statusException) {
			if (!NetworkHelper.isSessionError(statusException)) {
				formView.showError(statusException.getMessage());
			}
		}
	}

	/**
	 * Builds the form page arguments from the result, plus a return point to the current object
	 * and instance. For the same instance it merges the current form's own arguments, keeps
	 * pre_save_condition only when the result was not saved and a snapshot exists, and replaces
	 * the current page instead of pushing a new one.
	 */
	void navigateToForm(CustomActionExecutionResult result, boolean isSameForm) {
		Bundle args = new Bundle(15);
		args.putString("server", this.server);
		args.putSerializable("form_instance", result.getInstanceForRedirect());
		if (result.viewID != null) {
			args.putInt("view_id", result.viewID);
		}
		if (result.field != null) {
			args.putString("target_field", result.field);
		}
		args.putInt("return_to_co_id", this.customObject.getId());
		args.putInt("return_to_ci_id", this.customInstance.getID());
		args.putBoolean("from_actions_presenter", true);
		args.putString("form_tab", result.tab);
		if (isSameForm) {
			args.putAll(formView.getArgsForSameForm());
			boolean isSnapshotExists = preSaveManager.isFormSnapshotExist(formView);
			if (result.saved || !isSnapshotExists) {
				args.remove("pre_save_condition");
			}
		}
		if (result.readOnly != null) {
			args.putBoolean("read_only_mode", result.readOnly);
		}
		// A redirect to the parent record asks the new page to restore automatically from its
		// pre-save snapshot.
		if (navigateToParentRecord(result)) {
			log.toTrace("PreSave: make redirect to parent with auto restore from pre-save, case 7.3.1");
			args.putBoolean("auto_snapshot", true);
		}
		NavigationPage navigationPage = new NavigationPage.Builder()
				.setArguments(args)
				.buildForClass(CustomFieldsFragment.class);
		if (isSameForm) {
			formView.getNavigationManager().navigateInstead(navigationPage);
		} else {
			formView.getNavigationManager().navigateTo(navigationPage, false);
		}
	}

	/**
	 * True only for a FORM result whose object id and redirect instance id both equal those of the
	 * current instance's parent; without a parent it is false.
	 */
	private boolean navigateToParentRecord(CustomActionExecutionResult result) {
		CustomInstance parent = customInstance.getParentInstance();
		if (parent == null) return false;
		if (result.target != CustomActionResultTarget.FORM) return false;
		CustomInstance resultInstance = result.getInstanceForRedirect();
		return result.coID == parent.getCoID() &&
				(resultInstance != null && resultInstance.getID() == parent.getID());
	}

	/**
	 * Maps the built-in aliases to an offline edit type. Every other alias gives null, and
	 * continueCRUDOffline then does nothing.
	 */
	OfflineEdit.Type getOfflineEditType(CustomAction cAction) {
		if (cAction.alias.equals(SYSTEM_ACTION_CREATE.alias)) {
			return OfflineEdit.Type.CREATE;
		} else if (cAction.alias.equals(SYSTEM_ACTION_UPDATE.alias)) {
			return OfflineEdit.Type.UPDATE;
		} else if (cAction.alias.equals(SYSTEM_ACTION_DELETE.alias)) {
			return OfflineEdit.Type.DELETE;
		}
		return null;
	}

	/**
	 * When this form was opened from another form's RTL field, records the current instance in
	 * that field's fill parameter and passes the updated parameters and modified-field set back
	 * through args. Nothing happens without passed arguments, without rtl_field_id, or without the
	 * dynamic list.
	 */
	private void addRTLArgsIfExist(Bundle args) {
		Bundle passedArgs = formView.getArguments();
		if (passedArgs == null) return;
		//we open RTL from this instance
		int passedFieldId = passedArgs.getInt("rtl_field_id", -1);
		ArrayList<CustomFillParameter> dynamic = (ArrayList<CustomFillParameter>) passedArgs.getSerializable("rtl_instance_dynamic");
		if (passedFieldId == -1 || dynamic == null) return;
		//search for RTL dynamic by field id
		int index = -1;
		// Finds the fill parameter for the field; if none exists, a new one is appended and used.
		for (CustomFillParameter rtlDynamic : dynamic) {
			if (rtlDynamic.id == passedFieldId) {
				index = dynamic.indexOf(rtlDynamic);
				break;
			}
		}
		if (index == -1) {
			CustomFillParameter newFillParameter = new CustomFillParameter();
			dynamic.add(newFillParameter);
			index = dynamic.indexOf(newFillParameter);
		}

		// Adds the instance id as a value, plus a display reference whose visual text is built
		// from the opened view's layout, refreshed from the database, and from the passed display
		// format.
		dynamic.get(index).id = passedFieldId;
		dynamic.get(index).addToValue(customInstance.getCiID());
		ReferenceToListValue createdValue = new ReferenceToListValue(customInstance);
		CustomLayout layout = openedView.layout;
		CustomResourceProvider<CustomLayout> layoutProvider = DependencyInjector.getInstance(CustomLayoutProvider.class);
		layoutProvider.refreshFromDB(layout);
		String displayFormat = passedArgs.getString("rtl_field_display_format");
		createdValue.visualValue = fieldProvider.makeInstanceName(
				customObject,
				layout,
				customInstance,
				displayFormat);
		dynamic.get(index).addToDefaultValue(createdValue);
		// When the RTL field belongs to an edited view, the parameter is also written into that
		// view's stored instance.
		if (passedArgs.getBoolean("new_rtl_from_edited_view", false)) {
			int coId = passedArgs.getInt("key_edited_view_co");
			int ciId = passedArgs.getInt("key_edited_view_instance");
			onNewRTLAdded(coId, ciId, dynamic.get(index));
		}
		args.putSerializable("ci_fill_parameters", dynamic);
		// The field is always added to the modified set; a missing set is logged and replaced by a
		// new one.
		HashSet<Integer> modifiedFields = (HashSet<Integer>) passedArgs.getSerializable("rtl_instance_modified_fields");
		if (modifiedFields == null) {
			log.toError("Modified fields are nullable");
			modifiedFields = new HashSet<>(12);
		}
		modifiedFields.add(passedFieldId);
		args.putSerializable("modifiedIDs", modifiedFields);
	}

	public void onNewRTLAdded(int coId, int ciId, final CustomFillParameter parameter) {
		log.toDebug(String.format("New RTL added, co '%d', ci '%d', dynamic %s", coId, ciId, parameter));
		updateInstanceInDB(coId, ciId, parameter);
	}

	private void updateInstanceInDB(final int coId, final int ciId, final CustomFillParameter parameter) {
		// Runs the write on the executor when it is running; otherwise it runs inline on the
		// calling thread. An instance not yet in the database is first synced from the server,
		// then its fill parameter is updated. Every error is logged and dropped.
		if (oneTaskExecutor == null || oneTaskExecutor.isShutdown()) {
			log.toTrace("Executor not available, performing DB operation on main thread");
			if (instanceProvider.isSavedToDB(server, coId, ciId)) {
				try {
					updateFillParameter(coId, ciId, parameter);
				} catch (StatusException e) {
					log.toError(e);
				}
			} else {
				try {
					instanceProvider.syncAndUpdateInstance(server, ciId, coId);
					updateFillParameter(coId, ciId, parameter);
				} catch (Exception e) {
					log.toError(e);
				}
			}
			return;
		}

		oneTaskExecutor.submit(() -> {
			if (instanceProvider.isSavedToDB(server, coId, ciId)) {
				try {
					updateFillParameter(coId, ciId, parameter);
				} catch (StatusException e) {
					log.toError(e);
				}
			} else {
				try {
					instanceProvider.syncAndUpdateInstance(server, ciId, coId);
					updateFillParameter(coId, ciId, parameter);
				} catch (Exception e) {
					log.toError(e);
				}
			}
		});
	}

	/**
	 * Loads the stored instance, then updates the fill parameter with the same id or appends it
	 * when absent. The instance is marked as updating on view and saved locally.
	 */
	void updateFillParameter(int coId, int ciId, final CustomFillParameter parameter) throws StatusException {
		CustomInstance instance = instanceProvider.getInstance(server, coId, ciId);
		ArrayList<CustomFillParameter> fillParameters = instance.getFillParameters();
		CustomFillParameter foundFillParam = CollectionUtils.find(fillParameters, COPredicates.dynamicById(parameter.id));
		if (foundFillParam == null) {
			instance.getFillParameters().add(parameter);
		} else {
			foundFillParam.update(parameter);
		}
		instance.setStatus(InstanceStatuses.UPDATING_ON_VIEW);
		instanceProvider.createOrUpdateInstanceLocally(instance);
	}

	/**
	 * Records a client back call from an action script and closes the form immediately;
	 * ExecuteActionTask checks the flag to skip the server call and the result handling.
	 */
	private class ClientBackActionClickListener implements JSCustomContext.OnClientBackCalledListener {

		private boolean backClicked = false;

		@Override
		public void clientBack() {
			log.toInfo("clientBack() called, now leave form");
			backClicked = true;
			formView.close(Bundle.EMPTY);
		}

		boolean isBackClicked() {
			return backClicked;
		}
	}

	/**
	 * Syncs the current instance from the server in the background, then reopens its form in place
	 * of the current page. The swipe indicator is hidden on both outcomes, and session errors show
	 * no message.
	 */
	class SyncAndReopen extends ProgressTaskDialog {

		int coID, ciID;

		public SyncAndReopen() {
			super(l10n.getStringFor(R.string.progress_please_wait));
		}

		@Override
		protected void doInBackground() throws StatusException {
			ciID = customInstance.getCiID();
			coID = customObject.getId();
			instanceProvider.syncAndUpdateInstance(server, ciID, coID);
		}

		@Override
		public void onCompleted() {
			formView.hideSwipeRefreshProgress();
			CONavigationHelper.navigateToFormInsteadCurrent(server, coID, ciID);
		}

		@Override
		public void onInterrupted(StatusException statusException) {
			formView.hideSwipeRefreshProgress();
			if (!NetworkHelper.isSessionError(statusException)) {
				formView.showError(statusException.getMessage());
			}
		}
	}

	/**
	 * Listener for the context-menu dialog: the chosen id is matched against the shown actions and
	 * run through ActionClickListener.
	 */
	private class ActionDialogClickListener implements ListDialogFragment.ListItemClickListener {
		private List<CustomAction> listActions;

		public ActionDialogClickListener(List<CustomAction> listActions) {
			this.listActions = listActions;
		}

		@Override
		public void onListItemClick(final int id) {
			CustomAction action = CollectionUtils.find(listActions, new Predicate<CustomAction>() {
				@Override
				public boolean evaluate(CustomAction obj) {
					return obj.getId() == id;
				}
			});
			if (action != null) {
				ActionClickListener listener = new ActionClickListener(action);
				listener.onCustomActionClick(null);
			}
		}

		@Override
		public void onDeleteClick() {
		}
	}

	/**
	 * Handles the sync button and pull-to-refresh; doNotUseProgressDialog is true for
	 * pull-to-refresh.
	 */
	private class SyncClickListener implements View.OnClickListener {

		boolean doNotUseProgressDialog;

		public SyncClickListener(boolean doNotUseProgressDialog) {
			this.doNotUseProgressDialog = doNotUseProgressDialog;
		}

		@Override
		public void onClick(View v) {
			// After the interceptor, the stored instance is read on the executor and the decision
			// is posted back to the activity's UI thread; the UI step is skipped when the activity
			// has gone. Without an executor, the read happens inline.
			formView.geActionsInterceptor().submitAction(success -> {
				if (oneTaskExecutor != null) {
					oneTaskExecutor.submit(() -> {
						CustomInstance instance = getInstanceFromDb();
						Activity activity = formView.getActivity();
						if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
							activity.runOnUiThread(() -> onSyncClickWithInstance(instance));
						} else {
							log.toTrace("Activity is null or finished, skipping sync UI update");
						}
					});
					return;
				}
				onSyncClick();
			});
		}

		void onSyncClick() {
			CustomInstance instance = getInstanceFromDb();
			onSyncClickWithInstance(instance);
		}

		/**
		 * Offline shows a warning. Online, an instance whose offline edit failed to sync first
		 * asks for confirmation. An instance still being created, updated or deleted gets a
		 * warning, and any other instance is synced and reopened.
		 */
		void onSyncClickWithInstance(CustomInstance instance) {
			if (instance == null) {
				formView.showError(l10n.getStringFor(R.string.sync_failed));
				return;
			}

			if (networkManager.isInternetAvailable()) {
				if (instance.isEditedOffline() && instance.getOfflineEdit().isSyncedWithError()) {
					SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
							.setTitle(l10n.getStringFor(R.string.attention))
							.setVisualValue(l10n.getStringFor(R.string.co_warning_sync_form_after_error))
							.setCancelable(true)
							.makeNegativeButton(l10n.getStringFor(R.string.no))
							.makePositiveButton(l10n.getStringFor(R.string.yes))
							.setButtonsType(DialogButtonsType.TEXT)
							.setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
								@Override
								public void onPositiveClick() {
									syncAndReopen();
								}

								@Override
								public void onNegativeClick() {
									formView.hideSwipeRefreshProgress();
								}

								// Dismissing through the clear button also closes the form.
								@Override
								public void onClearClick() {
									formView.hideSwipeRefreshProgress();
									formView.close(Bundle.EMPTY);
								}
							}).build();
					dialogProvider.show(dialog, "before_sync_confirmation");
				} else if (instance.getStatus() == InstanceStatuses.CREATING ||
						instance.getStatus() == InstanceStatuses.UPDATING ||
						instance.getStatus() == InstanceStatuses.DELETING) {
					formView.hideSwipeRefreshProgress();
					formView.showWarning(l10n.getStringFor(R.string.co_warning_sync_form_during_another_sync));
				} else {
					syncAndReopen();
				}
			} else {
				formView.hideSwipeRefreshProgress();
				formView.showWarning(l10n.getStringFor(R.string.warning_offline_mode));
			}
		}

		void syncAndReopen() {
			SyncAndReopen syncAndReopen = new SyncAndReopen();
			if (doNotUseProgressDialog) syncAndReopen.doNotUseDialog();
			syncAndReopen.execute();
		}

		/**
		 * Falls back to the in-memory instance when the database read fails or returns nothing, so
		 * the result is null only if no instance is bound.
		 */
		CustomInstance getInstanceFromDb() {
			CustomInstance instance = null;
			try {
				instance = instanceProvider.getInstance(
						server,
						customObject.getId(),
						customInstance.getCiID()
				);
			} catch (Exception e) {
				log.toError(e);
			}
			if (instance == null) instance = customInstance;
			return instance;
		}

	}

	/**
	 * Toggles all form items between expanded and collapsed after the interceptor, swapping in the
	 * icon for the next toggle.
	 */
	private class ExpandCollapseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			formView.geActionsInterceptor().submitAction(
					new FormBuildListener() {
						@Override
						public void onCompleted(boolean success) {
							if (formView.formItemsExpanded()) {
								formView.collapseItems();
								formView.showExpandCollapseIcon(R.drawable.ic_arrow_expand_white_24dp, ExpandCollapseClickListener.this);
							} else {
								formView.expandItems();
								formView.showExpandCollapseIcon(R.drawable.ic_arrow_compress_white_24dp, ExpandCollapseClickListener.this);
							}
						}
					});
		}
	}

	/**
	 * Gate before a built-in create, update or delete. It runs the ON_SUBMIT UI rule and, except
	 * for delete, the mandatory-field check in the background without a dialog. The wrapped task
	 * starts only when both pass.
	 */
	private class AsyncExecuteSubmitScripts extends ProgressTaskDialog {

		private JSEnvironment environment;
		private boolean resultSuccess;
		private boolean allMandatoryFilled = true;
		private MenuItem menuItem;
		private CreateUpdateDeleteInstanceTask task;

		AsyncExecuteSubmitScripts(MenuItem menuItem, CreateUpdateDeleteInstanceTask task) {
			super(l10n.getStringFor(R.string.progress_please_wait));
			this.menuItem = menuItem;
			this.task = task;
			doNotUseDialog();
		}

		@Override
		protected void doInBackground() throws StatusException {
			environment = getFormJsEnvironment();

			resultSuccess = formView.executeUIRuleFor(environment, UIEvent.ON_SUBMIT);
			if (resultSuccess && !(task instanceof DeleteInstanceTask)) {
				allMandatoryFilled = isAllMandatoryFieldsFilled();
			}
		}

		@Override
		public void onCompleted() {
			environment.release();
			// Pages are refreshed so changes made by the submit rule show; on any failure the menu
			// item is enabled again.
			formView.refreshPages();
			if (resultSuccess) {
				if (allMandatoryFilled) {
					task.execute();
				} else {
					onFoundEmptyMandatoryFields();
					enableMenuItem(menuItem);
				}
			} else {
				enableMenuItem(menuItem);
			}
		}

		@Override
		public void onInterrupted(StatusException statusException) {
			if (environment != null) environment.release();
			if (!NetworkHelper.isSessionError(statusException)) {
				formView.showError(statusException.getMessage());
			}
			enableMenuItem(menuItem);
		}
	}

	/**
	 * Creates the instance on the server with the opened view, form and parent field ids. The
	 * returned instance becomes the form's instance, and its server time is kept for the close
	 * arguments.
	 */
	private class CreateInstanceTask extends CreateUpdateDeleteInstanceTask {

		public CreateInstanceTask(MenuItem menuItem) {
			super(menuItem);
		}

		@Override
		protected void doBackgroundWork() throws StatusException {
			try {
				// Without a connection, the saver is prepared for offline creation, but the server
				// call is still attempted; the resulting network error is what triggers
				// continueCRUDOffline.
				if (!networkManager.isInternetAvailable()) {
					formView.geInstanceSaver().beforeCreateInstanceOffline();
				}
				SentInstanceData instanceData = SentInstanceData
						.from(server, customInstance)
						.withViewId(openedView.getId())
						.withFormId(formView.getForm().getId())
						.withFieldId(formView.getParentFieldId());
				CustomInstance createdInstance = instanceProvider
						.createInstanceOnServer(instanceData);
				formView.setInstance(createdInstance);
				this.instanceUpdateTime = createdInstance.getTime();
			} catch (StatusException e) {
				if (NetworkHelper.isNetworkError(e)) {
					continueCRUDOffline();
				}
				// The error is rethrown even after saving offline, so onInterrupted decides
				// whether to close the form.
				throw e;
			}
		}

		@Override
		public void onCompleted() {
			formView.showInfo(customObject.getName() + " " + l10n.getStringFor(R.string.ci_message_created));
			super.onCompleted();
		}

		@Override
		CustomAction getCustomAction() {
			return SYSTEM_ACTION_CREATE;
		}
	}

	/**
	 * Same flow as creation but updates the existing instance; the form's instance object is not
	 * replaced.
	 */
	private class UpdateInstanceTask extends CreateUpdateDeleteInstanceTask {

		public UpdateInstanceTask(MenuItem menuItem) {
			super(menuItem);
		}

		@Override
		protected void doBackgroundWork() throws StatusException {
			try {
				if (!networkManager.isInternetAvailable()) {
					formView.geInstanceSaver().beforeUpdateInstanceOffline();
				}
				SentInstanceData instanceData = SentInstanceData
						.from(server, customInstance)
						.withViewId(openedView.getId())
						.withFormId(formView.getForm().getId())
						.withFieldId(formView.getParentFieldId());
				CustomInstance updatedInstance = instanceProvider
						.updateInstanceOnServer(instanceData);
				this.instanceUpdateTime = updatedInstance.getTime();
			} catch (StatusException e) {
				if (NetworkHelper.isNetworkError(e)) {
					continueCRUDOffline();
				}
				throw e;
			}
		}

		@Override
		public void onCompleted() {
			formView.showInfo(customObject.getName() + " " + l10n.getStringFor(R.string.ci_message_updated));
			super.onCompleted();
		}

		@Override
		CustomAction getCustomAction() {
			return SYSTEM_ACTION_UPDATE;
		}
	}

	private class DeleteInstanceTask extends CreateUpdateDeleteInstanceTask {

		public DeleteInstanceTask(MenuItem menuItem) {
			super(menuItem);
		}

		@Override
		protected void doBackgroundWork() throws StatusException {
			try {
				// An instance that exists only on the device is deleted locally with its audit
				// records, without a server call. Otherwise the server delete runs, and the parent
				// instance, if any, is told about it.
				if (customInstance.isCreatedOffline()) {
					deleteLocalInstanceWithOfflineAudit(customInstance);
				} else {
					CustomInstance parentInstance = customInstance.getParentInstance();
					SentInstanceData instanceData = SentInstanceData.from(server, customInstance);
					instanceData.withViewId(openedView.getId());
					instanceProvider.deleteInstance(instanceData);
					if (parentInstance != null) {
						RelatedInstancesSynchronizer ris = DependencyInjector.getInstance(RelatedInstancesSynchronizerImpl.class);
						ris.onRelatedInstanceDeleteCompleted(customInstance, parentInstance);
					}
				}
			} catch (StatusException e) {
				if (NetworkHelper.isNetworkError(e)) continueCRUDOffline();
				throw e;
			}
		}

		/**
		 * Not-synced audit records are updated before the instance's audit record and the instance
		 * itself are deleted locally. A failure deleting the audit record is logged, and the
		 * instance is still removed.
		 */
		private void deleteLocalInstanceWithOfflineAudit(CustomInstance instance) {
			fieldProvider.updateNotSyncAuditRecordsFor(server, instance);
			deleteAuditRecordOffline(instance);
			int coID = instance.getCoID();
			int ciID = instance.getCiID();
			instanceProvider.deleteInstanceLocally(
					server,
					coID,
					ciID);
		}

		private void deleteAuditRecordOffline(CustomInstance customInstance) {
			try {
				fieldProvider.deleteAuditRecord(server, customInstance.getCoID(),
						customInstance.getCiID());
			} catch (StatusException e) {
				log.toError(e);
			}
		}

		@Override
		public void onCompleted() {
			formView.showInfo(customObject.getName() + " " + l10n.getStringFor(R.string.ci_message_deleted));
			super.onCompleted();
		}

		@Override
		CustomAction getCustomAction() {
			return SYSTEM_ACTION_DELETE;
		}
	}

	/**
	 * Shared base for the built-in create, update and delete tasks. Subclasses do the server work;
	 * this class builds the close arguments, falls back to an offline save on network errors, and
	 * closes the form.
	 */
	abstract class CreateUpdateDeleteInstanceTask extends ProgressTaskDialog {

		/**
		 * True once continueCRUDOffline has stored the change locally, which turns a later network
		 * error into a normal completion.
		 */
		protected boolean crudFinishedOffline;
		protected long instanceUpdateTime = 0;
		private MenuItem menuItem;
		private Bundle closeFormArgs = new Bundle(3);

		public CreateUpdateDeleteInstanceTask(MenuItem menuItem) {
			super(l10n.getStringFor(R.string.progress_please_wait));
			this.menuItem = menuItem;
		}

		@Override
		protected final void doInBackground() throws StatusException {
			doBackgroundWork();
			// A positive server time or a submit action asks the previous screen to force a sync
			// from the server. The time itself is passed only when positive; delete leaves it at
			// 0, so it adds only the force flag, and only when the action is a submit.
			if (instanceUpdateTime > 0 || getCustomAction().isSubmit()) {
				closeFormArgs.putBoolean("force_sync_from_server", true);
				if (instanceUpdateTime > 0) {
					closeFormArgs.putLong("ci_time_updated", instanceUpdateTime);
				}
			}
		}

		protected abstract void doBackgroundWork() throws StatusException;

		@Override
		protected boolean hideProgressAfterCompleted() {
			return true;
		}

		/**
		 * Stores the change locally as an offline edit of the matching type. Snapshots are removed
		 * for submit actions, the instance ids are reset, and the time is set to the device's real
		 * time in seconds (5500 ms gives 5). Create and update also refresh the view headers, and
		 * the instance is then marked as last submitted.
		 */
		protected void continueCRUDOffline() {
			CustomAction cAction = getCustomAction();
			OfflineEdit.Type offlineEditType = getOfflineEditType(cAction);
			if (offlineEditType != null) {
				int coID = customObject.getId();
				int ciID = customInstance.getCiID();
				//removing snapshot on submitting form
				if (cAction.isSubmit()) {
					preSaveManager.deleteSnapshots(server, coID, ciID);
				}
				OfflineEdit offlineEdit = new OfflineEdit(offlineEditType);
				customInstance.setOfflineEdit(offlineEdit);
				customInstance.setIDs(server, ciID, coID);
				long currentRealTimeMillis = deviceManager.getCurrentRealDate().getTime();
				long currentTime = TimeUnit.MILLISECONDS.toSeconds(currentRealTimeMillis);
				customInstance.setTime(currentTime);
				instanceProvider.createOrUpdateInstanceLocally(customInstance);
				if (offlineEdit.getType() != OfflineEdit.Type.DELETE) {
					instanceProvider.updateViewHeaders(server, customObject, customInstance, openedView.getId(), false);
				}
				crudFinishedOffline = true;
				submittedCustomInstancesManager.markLastSubmittedInstance(server, customInstance);
			}
		}

		@Override
		public void onCompleted() {
			// A creation also carries the RTL arguments, so an opener waiting for a new reference
			// receives it.
			if (getCustomAction().alias.equals(SYSTEM_ACTION_CREATE.alias)) {
				addRTLArgsIfExist(closeFormArgs);
			}
			formView.close(closeFormArgs);
		}

		@Override
		public void onInterrupted(StatusException ex) {
			// The item is re-enabled first in all cases. A network error after an offline save
			// completes normally and closes the form; before one, it shows a no-connection message
			// naming the action. Other errors show their message.
			log.toError(ex);
			enableMenuItem(menuItem);
			if (NetworkHelper.isNetworkError(ex)) {
				if (!crudFinishedOffline) {
					formView.showError(String.format("%s %s",
							l10n.getStringFor(R.string.error_co_action_no_inet),
							getCustomAction().name));
				} else {
					onCompleted();
				}
			} else {
				formView.showError(ex.getMessage());
			}
		}

		abstract CustomAction getCustomAction();
	}
}
