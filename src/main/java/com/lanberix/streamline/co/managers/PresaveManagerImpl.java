/*
 * Persists form drafts as FormSnapshot rows through an ORMLite DAO from DBManager.
 * saveFormSnapshot captures the view's fields, attachments and page state, and reuses the
 * generated id of any matching row so createOrUpdate replaces it. Lookups match server, object,
 * parent object and parent instance, the current default host user's unique id, and the instance
 * id. Drafts of new instances are stored with negative instance ids and matched with "instance <
 * 0". Database errors are logged and turn into false, null, an empty list or no deletion.
 */
package com.lanberix.streamline.co.managers;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.field.FieldSnapshot;
import com.lanberix.streamline.co_core.form.FormSnapshot;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.domain.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Global
public class PresaveManagerImpl implements PresaveManager {

	protected final Logger log = LoggerFactory.getLogger(PresaveManager.class);
	
	protected DBManager dbManager
		= DependencyInjector.getInstance(DBManagerImpl.class);
	
	protected UserProvider userProvider 
		= DependencyInjector.getInstance(UserProviderImpl.class);
	
	@Override
	public void saveFormSnapshot(CustomFormView view) {
		
		String host = view.getServer();
		int objectId  = view.getCO().getId();
		CustomInstance instance = view.getInstance();
		
		List<CField> fields = view.getCurrentInstanceFields();
		ArrayList<CustomAttachment> attachments 
			= view.getInstance().getAttachments();
		
		PagesStateHolder pageStateHolder = view.getPagesStateHolder();
		
		String debug = "Save snapshot, " +
				"server '%s', object '%d', instance '%d', parent '%d'";
		
		FormSnapshot snapshot = new FormSnapshot();
		snapshot.server = host;
		snapshot.objectId = objectId;
		
		int ciId = instance.getCiID();
		
		// A new instance with positive id 12 is stored as -12, and an existing one as 12. A new
		// instance with id 0 stays 0.
		snapshot.instanceId = instance.isNew() && ciId > 0 ? -ciId : ciId;
		
		snapshot.fieldSnapshots = new ArrayList<FieldSnapshot>(fields.size());
		
		for (CField field : fields) {
			
			// Primary-key and autonumber fields are not captured.
			if (field.getType() == CFType.PRIMARY_KEY
					|| field.getType() == CFType.AUTONUMBER) {
				continue;
			}
			
			snapshot.fieldSnapshots.add(new FieldSnapshot(field));
		}
		
		snapshot.attachments = attachments;
		snapshot.pagesStateHolder = pageStateHolder;
		
		CustomInstance parent = view.getInstance().getParentInstance();
		
		// 0 for both parent columns marks a top-level instance, which is what the lookups match
		// when there is no parent.
		snapshot.parentObjectId = parent != null? parent.getCoID() : 0;
		snapshot.parentInstanceId = parent != null? parent.getCiID() : 0;
		
		snapshot.user = userProvider.getCurrentDefaultHostUser();
		
		log.toDebug(String.format(debug, host, objectId, 
				instance.getCiID(), snapshot.parentInstanceId));
		
		// Finds the row for the same view; copying its generated id makes createOrUpdate update
		// that row instead of inserting a second one.
		FormSnapshot restoredSnapshot = restoreSnapshot(view);
		
		if (restoredSnapshot != null) {
			snapshot.setGeneratedId(restoredSnapshot.getGeneratedId());
		}
		
		try {
			// Failures are logged and not thrown, so callers can't tell that the save failed.
			getDao().createOrUpdate(snapshot);
		} catch (Exception e) {
			log.toError(e);
		}
	}

	@Override
	public boolean isFormSnapshotExist(String server, int objectId,
			int instanceId) {
		try {
			// Counts only top-level drafts whose instance is strictly below instanceId; passing 0,
			// for example, counts the negative-id drafts of new instances.
			return prepareWhere(server, objectId, instanceId).countOf() > 0;
		} catch (Exception e) {
			log.toError(e);
			
			return false;
		}
	}

	private Where prepareWhere(String server, int objectId,
			int instanceId) throws SQLException {
		
		return getDao().queryBuilder().where()
			.eq("server", server).and()
			.eq("object", objectId).and()
			.eq("parent_object", 0).and()
			.eq("parent_instance", 0).and()
			.eq("user", userProvider.getCurrentDefaultHostUser()
					.getUniqueId()).and()
			.lt("instance", instanceId);
	}

	/**
	 * Fetched from dbManager on each call instead of being cached.
	 */
	protected GeneralDao getDao() {
		return dbManager.getDao(FormSnapshot.class);
	}

	@Override
	public boolean isFormSnapshotExist(CustomFormView view) {
		try {
			return prepareWhere(view).countOf() > 0;
		} catch (Exception e) {
			log.toError(e);
			
			return false;
		}
	}

	private Where prepareWhere(CustomFormView view) throws SQLException {
		
		CustomInstance parentInstance = view.getInstance().getParentInstance();
		
		Where where = getDao().queryBuilder().where()
				.eq("server", view.getServer()).and()
				.eq("object", view.getCO().getId()).and()
				.eq("parent_object", parentInstance != null?
						parentInstance.getCoID() : 0).and()
				.eq("parent_instance", parentInstance != null?
						parentInstance.getCiID() : 0).and()
				.eq("user", userProvider.getCurrentDefaultHostUser()
						.getUniqueId()).and();
		
		// For a new instance, any negative-id draft with the same parent and user matches, not one
		// tied to its current id.
		if (view.getInstance().isNew()) {
			where = where.lt("instance", 0);
		} else {
			where = where.eq("instance", view.getInstance().getCiID());
		}
		
		return where;
	}

	@Override
	public FormSnapshot restoreSnapshot(CustomFormView view) {
		
		List<FormSnapshot> snapshots = restoreSnapshots(view);
		
		if (snapshots.isEmpty()) {
			return null;
		}
		
		// Takes the first row returned; no ordering is set on the query.
		return snapshots.get(0);
	}

	private List<FormSnapshot> restoreSnapshots(CustomFormView view) {
		
		try {
			return prepareWhere(view).query();
		} catch (Exception e) {
			log.toError(e);
			
			// An empty list on error makes restoreSnapshot return null, as if no draft existed.
			return Collections.emptyList();
		}
	}
	
	@Override
	public void deleteSnapshot(CustomFormView view) {
		
		String host = view.getServer();
		int objectId  = view.getCO().getId();
		CustomInstance instance = view.getInstance();
		CustomInstance parentInstance = view.getInstance().getParentInstance();
		
		deleteSnapshot(host, objectId, instance, parentInstance);
	}

	@Override
	public void deleteSnapshot(String host, int objectId,
			CustomInstance instance, CustomInstance parentInstance) {
		
		int parentCoId = parentInstance != null? parentInstance.getCoID() : 0;
		int parentCiId = parentInstance != null? parentInstance.getCiID() : 0;
		
		String debug = "Delete snapshot, " +
				"server '%s', object '%d', instance '%d', parent co '%d', parent ci '%d'";
		
		log.toDebug(String.format(debug, host, objectId, 
				instance.getCiID(),
				parentCoId,
				parentCiId));
		
		try {
			DeleteBuilder deleteBuilder 
				= getDao().deleteBuilder();
			
			Where where = deleteBuilder.where()
				.eq("server", host).and()
				.eq("object", objectId).and()
				.eq("parent_object", parentCoId).and()
				.eq("parent_instance", parentCiId).and()
				.eq("user", userProvider.getCurrentDefaultHostUser()
						.getUniqueId()).and();
			
			// For a new instance, every negative-id draft of this object, parent and user is
			// removed.
			if (instance.isNew()) {
				//delete all new instances
				where.lt("instance", 0);
			} else {
				where.eq("instance", instance.getCiID());
			}
			
			deleteBuilder.delete();
		} catch (Exception e) {
			log.toError(e);;
		}
	}

	@Override
	public void deleteSnapshots(String host,
			int coID, int ciID) {

		try {
			DeleteBuilder deleteBuilder 
				= getDao().deleteBuilder();
			
			// Unlike deleteSnapshot, there is no filter on parent or user, so matching drafts are
			// removed for all users and parents. A negative ciID removes all new-instance drafts
			// of the object.
			Where where = deleteBuilder.where()
				.eq("server", host).and()
				.eq("object", coID).and();
			
			if (ciID < 0) {
				//delete all new instances
				where.lt("instance", 0);
			} else {
				where.eq("instance", ciID);
			}
			
			deleteBuilder.delete();
		} catch (Exception e) {
			log.toError(e);;
		}
	}
	
}
