package com.lanberix.streamline.co.managers;

import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;

import java.util.List;

/**
 * Keeps, per host, the IDs of recently synced instances for each object, and later syncs their
 * journal messages.
 */
public interface JournalManager {

	/**
	 * Sync journals for the host with specified host id.
	 * @param hostId - host to be synced
	 */
	void syncJournalFields(String hostId);
	
	/**
	 * Handle new synced instances for the specified object.
	 * @param hostId - host id of host instances belongs to.
	 * @param customObject - object that instances belongs to.
	 * @param newInstances - synced instances 
	 */
	void onHaveNewSyncedInstances(String hostId, CustomObject customObject, List<CustomInstance> newInstances);
	
}
