/*
 * Handles field values edited directly in an instances view. Each edit is written into the stored
 * instance's fill parameters, with the instance first synced in the background when it is not yet
 * in the DB. The holder is then queued in editedInstances. refreshQueue later drains that queue
 * and hands each holder to a two-thread executor, which saves the instance through
 * CustomInstanceSaver inside a JS environment. The outcome updates status and offline-edit state
 * on both the stored instance and the holder. EditOnViewEvent posts report value changes and sync
 * start and finish, while synchronizingHolders keeps the ids in flight for isSyncing.
 */
package com.lanberix.streamline.co.delegates;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.events.EditOnViewEvent;
import com.lanberix.streamline.net.NetworkManagerImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EditOnViewSynchronizer {

	static final Logger log = LoggerFactory.getLogger(EditOnViewSynchronizer.class);
	private CustomInstancesView instancesView;
	String server;
	CustomObject object;
	int viewId;
	String groupId;
	private Integer formId;
	private ExecBy execBy;


	CustomInstanceProvider instanceProvider;
	private UserProvider userProvider;
	NetworkManager networkManager;
	DeviceManager deviceManager;
	LanberixEventBus eventBus;
	private ThreadPoolExecutor tasksExecutor;
	/**
	 * Holders edited since the last refresh, each kept once by equals. It is popped from the front
	 * when the queue is drained.
	 */
	private LinkedList<CustomFillParameterHolder> editedInstances;
	/**
	 * Every access locks on the set itself. The volatile modifier covers only the field reference.
	 */
	volatile HashSet<Integer> synchronizingHolders;

	public EditOnViewSynchronizer(CustomInstancesView instancesView) {
		this.instancesView = instancesView;
		this.server = instancesView.getServer();
		this.object = instancesView.getCustomObject();
		CustomView customView = instancesView.getSelectedCustomView();
		// viewId stays 0 when the view has no selected custom view.
		if (customView != null){
			this.viewId = customView.getId();
		}
		this.groupId = instancesView.getGroupId();
		this.formId = instancesView.getParentFormId();
		this.execBy = instancesView.getExecBy();

		instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
		deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
		eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
		// Two worker threads, so two queued tasks can run at the same time. Nothing shuts the pool
		// down when its view closes, so idle threads end after a minute and start again on demand.
		tasksExecutor = new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		tasksExecutor.allowCoreThreadTimeOut(true);
		editedInstances = new LinkedList<CustomFillParameterHolder>();
		synchronizingHolders = new HashSet<Integer>(5);
	}

	/**
	 * True only between the SYNC_STARTED post and the end of that holder's sync task. Ids are
	 * added only while internet is available.
	 */
	public boolean isSyncing(int instanceId){
		synchronized (synchronizingHolders) {
			return synchronizingHolders.contains(instanceId);
		}
	}

	/**
	 * Records the edit locally and queues the holder but does not contact the server yet. The
	 * server save happens when the queue is refreshed.
	 */
	public void onFieldEditedOnView(final CustomFillParameterHolder holder, final CField field,
									boolean fireEvent) {
		log.toDebug(String.format("Field '%s' is edited on view, instance %s", field.getAlias(), holder));
		final int coId = object.getId();
		final int instanceId = holder.getID();
		COFieldHelper.updateDynamic(holder, field);

		if (fireEvent){
			EditOnViewEvent event = new EditOnViewEvent(this, object.getId(), server, holder,
					EditOnViewEvent.Status.VALUE_CHANGED);
			event.field = field;
			eventBus.post(event);
		}
		final CustomFillParameter parameter = new CustomFillParameter(field);
		onFieldEditedByParameter(coId, instanceId, parameter);
		if (!editedInstances.contains(holder)) {
			editedInstances.add(holder);
		}
	}

	private void onFieldEditedByParameter(final int coId, final int instanceId, final CustomFillParameter parameter) {
		// An instance not yet in the DB is synced and updated on the executor thread, so the local
		// write happens later. Otherwise the update runs at once on the caller's thread.
		if (!instanceProvider.isSavedToDB(server, coId, instanceId)) {
			tasksExecutor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						instanceProvider.syncAndUpdateInstance(server, instanceId, coId);
						updateFillParameter(coId, instanceId, parameter);
					} catch (Exception e) {
						log.toError(e);
					}
				}
			});
		} else {
			try {
				updateFillParameter(coId, instanceId, parameter);
			} catch (StatusException e) {
				log.toError(e);
			}
		}
	}

	/**
	 * Matches an existing parameter by dynamic id and updates it in place, or appends the new one.
	 * The UPDATING_ON_VIEW status set here is what syncWithServer later turns into
	 * UPDATING_ON_VIEW_ERROR when the save fails.
	 */
	private void updateFillParameter(int coId, int instanceId, final CustomFillParameter parameter)
			throws StatusException {
		CustomInstance stored = instanceProvider.getInstance(server, coId, instanceId);
		final ArrayList<CustomFillParameter> fillParameters = stored.getFillParameters();
		CustomFillParameter storedParameter = CollectionUtils.find(fillParameters,
				COPredicates.dynamicById(parameter.id));
		if (storedParameter == null) {
			stored.getFillParameters().add(parameter);
		} else {
			storedParameter.update(parameter);
		}
		stored.setStatus(InstanceStatuses.UPDATING_ON_VIEW);
		instanceProvider.createOrUpdateInstanceLocally(stored);
	}

	/**
	 * Example: with queue [A, B], starting to edit B submits A and drops B unsynced, leaving the
	 * queue empty.
	 */
	public void onTryStartEdit(CustomFillParameterHolder holder) {
		refreshQueue(holder);
	}

	public void forceSyncQueue() {
		if (userProvider.hasApprovedLoggedUser()) {
			// A null holder equals no queued holder, so every queued holder is submitted.
			refreshQueue(null);
		}
	}

	private void refreshQueue(CustomFillParameterHolder holder) {
		while (!editedInstances.isEmpty()) {
			CustomFillParameterHolder edited = editedInstances.pop();
			if (!edited.equals(holder)) {
				syncWithServer(edited);
			}
		}
	}

	/**
	 * Each call adds one task to the two-thread executor. Saves of different holders can therefore
	 * run in parallel.
	 */
	private void syncWithServer(final CustomFillParameterHolder holder) {
		tasksExecutor.submit(new Runnable() {
			@Override
			public void run() {
				CustomInstance instance = instanceProvider.getInstance(server, object.getId(), holder.getID());
				// A missing local instance ends the task before any event is posted or id is
				// recorded.
				if (instance == null) return;

				COFieldHelper.refreshDynamics(object, instance);

				if (networkManager.isInternetAvailable()) {
					eventBus.post(new EditOnViewEvent(EditOnViewSynchronizer.this, object.getId(), server, holder
							, EditOnViewEvent.Status.SYNC_STARTED));
					synchronized (synchronizingHolders) {
						synchronizingHolders.add(holder.getID());
					}
				}

				// The status is read before saving so that the pre-save status decides the error
				// status below.
				final InstanceStatuses oldStatus = instance.getStatus();
				ArrayList<CField> fields = COFieldHelper.makeFilledFields(object, instance);
				instance.setLastMod(deviceManager.getCurrentRealDate());

				// Two savers are built. This one performs the save, and the second is handed to
				// the JS wrapper for scripts to use.
				CustomInstanceSaver saver = new CustomInstanceSaver(server, object, instance, viewId, groupId, fields);
				saver.setUseOverriddenActions(true);
				final JSEnvironment environment = JSEnvironmentHelper.makeForInstancesView(instancesView);
				final JSCustomInstanceWrapper instanceWrapper = new JSCustomInstanceWrapper(server, object, fields,
						instance);
				instanceWrapper.defineInstanceSaver(new CustomInstanceSaver(server, object, instance, viewId, groupId,
						fields));
				// Scripts see the wrapper as instanceData and as ctx.instance. ctx.action is
				// 'create' for new instances and 'edit' otherwise.
				environment.changeFieldOnRuntime("instanceData", instanceWrapper);
				environment.compileScript("ctx.instance = instanceData");
				String action;
				if (instance.isNew())
					action = "create";
				else
					action = "edit";
				environment.compileScript(String.format("ctx.action = '%s'", action));
				saver.setEnvironment(environment);
				saver.setForbidDeleteSnapshots(true);
				saver.withLowPriority(true);
				saver.setFormId(formId);
				saver.setExecBy(execBy);
				saver.saveInstance();
				environment.release();
				// Even after a successful save, an instance still flagged as edited offline takes
				// this branch.
				if (!saver.isSavedSuccessfully() || instance.isEditedOffline()) {

					OfflineEdit offlineEdit = new OfflineEdit(instance.isNew() ? OfflineEdit.Type.CREATE :
							OfflineEdit.Type.UPDATE);
					if (!saver.getErrors().isEmpty())
						offlineEdit.setException(new StatusException(saver.getErrorsString()));
					instance.setOfflineEdit(offlineEdit);
					InstanceStatuses newStatus;
					// Example: oldStatus UPDATING_ON_VIEW with a failed save gives
					// UPDATING_ON_VIEW_ERROR. The same status with a successful save on an
					// offline-edited instance stays UPDATING_ON_VIEW.
					if (oldStatus == InstanceStatuses.UPDATING_ON_VIEW && !saver.isSavedSuccessfully()) {
						newStatus = InstanceStatuses.UPDATING_ON_VIEW_ERROR;
					} else {
						newStatus = oldStatus;
					}
					instance.setStatus(newStatus);
					instanceProvider.createOrUpdateInstanceLocally(instance);
					instanceProvider.updateViewHeaders(server, object, instance, false);
					// Exact class comparison, so a subclass of either type is left unchanged.
					if (holder.getClass() == CustomInstance.class) {
						((CustomInstance) holder).setStatus(newStatus);
						((CustomInstance) holder).setOfflineEdit(offlineEdit);
					} else if (holder.getClass() == ReferenceToListValue.class) {
						((ReferenceToListValue) holder).offlineEdit = instance.getOfflineEdit();
					}
				} else {
					// On success, a CustomInstance holder becomes SYNCHRONIZED and drops its
					// offline edit. It also takes its fill parameters and time from the stored
					// copy, so the view shows the saved values.
					if (holder.getClass() == ReferenceToListValue.class) {
						((ReferenceToListValue) holder).offlineEdit =
								instance.getOfflineEdit();
					} else if (holder.getClass() == CustomInstance.class) {
						((CustomInstance) holder).setStatus(InstanceStatuses.SYNCHRONIZED);
						((CustomInstance) holder).removeOfflineEdit();
						CustomInstance stored = getStoredOrCurrent(instance);
						holder.setFillParameters(stored.getFillParameters());
						((CustomInstance) holder).setTime(stored.getTime());
						instanceProvider.updateViewHeaders(server, object, stored, false);
					}
				}
				// Both branches reach this point, so the id is cleared and SYNC_FINISHED is posted
				// whether or not the save succeeded.
				synchronized (synchronizingHolders) {
					synchronizingHolders.remove(holder.getID());
				}
				eventBus.post(new EditOnViewEvent(EditOnViewSynchronizer.this, object.getId(), server, holder, EditOnViewEvent.Status.SYNC_FINISHED));
			}
		});
	}

	/**
	 * Falls back to the in-memory instance when the stored lookup throws.
	 */
	private CustomInstance getStoredOrCurrent(CustomInstance instance) {
		try {
			return instanceProvider.getInstance(server, object.getId(), instance.getID());
		} catch (Exception e) {
			return instance;
		}
	}
}
