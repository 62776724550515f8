/*
 * Keeps a per-host list in config of custom-object ids, each with the ids of its recently synced
 * instances, and later syncs journal messages for those instances. onHaveNewSyncedInstances merges
 * incoming instance ids into that stored JSON list. syncJournalFields reads the list and handles
 * each object that can be resolved and synced in the background: it posts an in-progress event,
 * runs SyncJournalMessagesDelegate, then removes the handled ids from the list. A completed event
 * for the host follows. Both methods that rewrite the list do their read-modify-write under one
 * monitor.
 */
package com.lanberix.streamline.co.managers;

import android.text.TextUtils;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.delegates.SyncJournalMessagesDelegate;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.RecentlySyncedInstances;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.ResourceUpdateStatusEvent;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

@Global
public class JournalManagerImpl implements JournalManager {

	/**
	 * Only a prefix; getKeyRecentlySynced appends the host id, so host "h1" is stored under
	 * "recently_synced_instances_h1".
	 */
	private static final String KEY_RECENTLY_SYNCED_PREFIX = "recently_synced_instances";
	
	private static final Logger log = LoggerFactory.getLogger(JournalManager.class);
	
	@Dependency(type = CustomInstanceProviderImpl.class)
	private CustomInstanceProvider instanceProvider;
	
	@Dependency(type = COProviderImpl.class)
	private COProvider coProvider;
	
	@Dependency(type = ConfigProviderImpl.class)
	private ConfigProvider configProvider;
	
	@Dependency(type = GreenRobotEventBus.class)
	private LanberixEventBus eventBus;
	
	@Dependency(type = L10NProviderImpl.class)
	private L10NProvider l10n;
	
	/**
	 * Guards the read-modify-write of the stored string in removeFromStored and
	 * onHaveNewSyncedInstances, so a merge and a removal running at once don't overwrite each
	 * other's result.
	 */
	private final Object monitor = new Object();
	
	@Override
	public void syncJournalFields(String hostId) {
		
		// Read outside the monitor; this is only a working snapshot, and removeFromStored re-reads
		// the value before writing.
		String recentlySyncedInstances = configProvider.getStringBy(getKeyRecentlySynced(hostId));
		
		if (TextUtils.isEmpty(recentlySyncedInstances)) {
			
			// The completed event is posted even when nothing is stored, so listeners always get a
			// completion for the host.
			notifyCompleted(hostId);
			
			return;
		}
		
		Collection<RecentlySyncedInstances> collection = new ArrayList<RecentlySyncedInstances>(Arrays.asList(
				Converter.arrayFromJSON(RecentlySyncedInstances[].class, recentlySyncedInstances)));
		
		for (RecentlySyncedInstances rsInstances : collection) {
			
			// An object that can't be found for this host is skipped and its entry stays in the
			// stored list.
			CustomObject customObject = coProvider.getCustomBy(rsInstances.object, hostId);
			
			if (customObject != null && !rsInstances.instances.isEmpty()) {
				
				try {
					
					// When background sync isn't allowed, the entry is left stored and no event is
					// posted for this object.
					if (coProvider.canSyncCOInBackground()) {
						
						notifyInProgress(customObject);
						
						// A separate copy, so the ids removed afterwards are the ones read here,
						// whatever the delegate does with the list it receives.
						List<Integer> syncedIds = new ArrayList<Integer>(rsInstances.instances);
						
						new SyncJournalMessagesDelegate()
							.syncJournalMessages(hostId, customObject, new ArrayList<Integer>(rsInstances.instances));
						
						// Reached only if the delegate returns normally; on StatusException the
						// ids stay stored and the next call picks them up again.
						removeFromStored(hostId, customObject, syncedIds);
					}
				} catch (StatusException e) {
					
					// The error is logged and the loop goes on with the next object.
					log.toError(e);
				}
			}
		}
		
		notifyCompleted(hostId);
	}

	private String getKeyRecentlySynced(String hostId) {
		return String.format("%s_%s", KEY_RECENTLY_SYNCED_PREFIX, hostId);
	}
	
	/**
	 * Re-reads the list under the monitor so ids merged in the meantime survive. Example: stored
	 * {5,6,7}, synced [5,6], and 8 added meanwhile, leaves {7,8}. A container whose instances
	 * become empty is dropped altogether.
	 */
	private void removeFromStored(String hostId, final CustomObject customObject, Collection<Integer> syncedIds) {
		
		synchronized (monitor) {
			
			String recentlySyncedInstances = configProvider.getStringBy(getKeyRecentlySynced(hostId));
			
			if (TextUtils.isEmpty(recentlySyncedInstances)) {
				
				// Nothing stored means nothing to remove, and nothing is written back.
				return;
			} else {
				
				Collection<RecentlySyncedInstances> collection = new ArrayList<RecentlySyncedInstances>(Arrays.asList(
						Converter.arrayFromJSON(RecentlySyncedInstances[].class, recentlySyncedInstances)));
				
				RecentlySyncedInstances rsiToRemove = CollectionUtils.find(collection, 
						COPredicates.recentlySyncedInstancesByCoId(customObject.getId()));
				
				if (rsiToRemove != null) {
					
					rsiToRemove.instances.removeAll(syncedIds);
					
					if (rsiToRemove.instances.isEmpty()) {
						
						collection.remove(rsiToRemove);
					}
				}
				
				save(hostId, collection);
			}
		}
	}
	
	/**
	 * Save data about recently synced instances in config within synchronized block. 
	 * @param hostId - host id of host instances belongs to.
	 * @param collection - recently synced instances.
	 */
	private void save(String hostId, Collection<RecentlySyncedInstances> collection) {
		// Replaces the whole stored value, so the collection must hold every object's entry for
		// the host, not just the changed one.
		configProvider.putString(getKeyRecentlySynced(hostId), Converter.toJSON(collection));
	}
	
	private void notifyInProgress(CustomObject customObject) {
		
		// Keyed by the object's server, while notifyCompleted is keyed by the host id passed to
		// syncJournalFields.
		ResourceUpdateStatus status = new ResourceUpdateStatus(customObject.getServer(), 
				Resource.CO_JOURNALS, SyncStatus.SYNC_IN_PROGRESS);
		
		// The localized journals prefix is joined directly to the object name.
		status.message = l10n.getStringFor(R.string.co_journals_prefix) + customObject.getName();
		
		LanberixEvent event = new ResourceUpdateStatusEvent(this, status);
    	eventBus.post(event);
	}
	
	private void notifyCompleted(String hostId) {
		
		ResourceUpdateStatus status = new ResourceUpdateStatus(hostId, 
				Resource.CO_JOURNALS, SyncStatus.SYNC_COMPLETED);
		
		status.message = l10n.getStringFor(R.string.co_journals);
		
		LanberixEvent event = new ResourceUpdateStatusEvent(this, status);
    	eventBus.post(event);
	}
	
	@Override
	public void onHaveNewSyncedInstances(String hostId, final CustomObject customObject, List<CustomInstance> newInstances) {
		
		// Returning here keeps an empty container from being written.
		if (newInstances.isEmpty()) {
			
			return;
		}
		
		Collection<RecentlySyncedInstances> collection = null;
		
		synchronized (monitor) {
			
			String recentlySyncedInstances = configProvider.getStringBy(getKeyRecentlySynced(hostId));
			
			if (TextUtils.isEmpty(recentlySyncedInstances)) {
				// Nothing is stored yet, so the list starts with only this object's container.
				collection = new ArrayList<RecentlySyncedInstances>(1);
				
				collection.add(makeRecentlySyncedInstances(customObject, newInstances));
			} else {
				collection = new ArrayList<RecentlySyncedInstances>(Arrays.asList(
						Converter.arrayFromJSON(RecentlySyncedInstances[].class, recentlySyncedInstances)));
				
				//try to find our recently synced container
				RecentlySyncedInstances rsInstance = 
						CollectionUtils.find(collection, 
								COPredicates.recentlySyncedInstancesByCoId(customObject.getId()));
				
				// The existing container for this object receives the new ids; other objects'
				// containers are saved back untouched.
				if (rsInstance != null) {
					//fill exists instances
					for (CustomInstance customInstance : newInstances) {
						
						rsInstance.instances.add(customInstance.getID());
					}
				} else {
					//create new container
					collection.add(makeRecentlySyncedInstances(customObject, newInstances));
				}
			}
			
			save(hostId, collection);
		}
	}

	/**
	 * Builds a container keyed by object id, with the instance ids in a HashSet. Duplicates
	 * therefore collapse: ids [3,3,4] become {3,4}.
	 */
	private RecentlySyncedInstances makeRecentlySyncedInstances(final CustomObject customObject,
			List<CustomInstance> newInstances) {
		RecentlySyncedInstances container = new RecentlySyncedInstances();
		container.object = customObject.getId();
		
		container.instances = new HashSet<Integer>(newInstances.size());
		
		for (CustomInstance customInstance : newInstances) {
			
			container.instances.add(customInstance.getID());
		}
		return container;
	}

}
