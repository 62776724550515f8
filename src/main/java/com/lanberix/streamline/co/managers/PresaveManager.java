/*
 * Declares how form snapshots (drafts) are saved, checked, restored and deleted, looked up either
 * from a CustomFormView or from server, object id and instance id.
 */
package com.lanberix.streamline.co.managers;

import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.form.FormSnapshot;

public interface PresaveManager {

	boolean isFormSnapshotExist(CustomFormView view);

	boolean isFormSnapshotExist(String server, int objectId, int instanceId);
	
	FormSnapshot restoreSnapshot(CustomFormView view);

	void saveFormSnapshot(CustomFormView view);

	void deleteSnapshot(CustomFormView view);

	void deleteSnapshot(String server, int objectId, CustomInstance instance,
			CustomInstance parentInstance);

	void deleteSnapshots(String server, int objectId, int instanceId);
	
}
