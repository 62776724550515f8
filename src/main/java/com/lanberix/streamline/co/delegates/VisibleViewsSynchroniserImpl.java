/*
 * Keeps locally stored custom-object data in step with the server for the views of a custom object
 * that are visible to the current user. Each entry point loads the object's views and runs their
 * JavaScript visibility rules in a freshly built environment. It then narrows the list by view
 * type and syncs grid, map or calendar data through the instance and map providers. Full refreshes
 * are submitted to a shared thread pool, while single-view and per-type syncs run on the caller's
 * thread. Server errors are logged and turned into empty results rather than thrown.
 */
package com.lanberix.streamline.co.delegates;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.ProviderProvider;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomMapProvider;
import com.lanberix.streamline.co.providers.CustomMapProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomCalendarViewItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.js.JSEnvironmentMapper;
import com.lanberix.streamline.manager.GridCacheManager;
import com.lanberix.streamline.manager.GridCacheManagerImpl;
import com.lanberix.streamline.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

@Global
public class VisibleViewsSynchroniserImpl implements VisibleViewsSynchroniser {

	private static final Logger log = com.lanberix.common.log.LoggerFactory.getLogger(VisibleViewsSynchroniserImpl.class);

	/**
	 * Collaborators are resolved once through the injector when the instance is created and shared
	 * by every sync call, including those running on pool threads.
	 */
	private COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
	private CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
	private CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
	private DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
	private CustomMapProvider mapProvider = DependencyInjector.getInstance(CustomMapProviderImpl.class);
	private GridCacheManager gridCacheManager = DependencyInjector.getInstance(GridCacheManagerImpl.class);

	/**
	 * Pool of three worker threads, obtained from the executors provider, that runs every full
	 * refresh submitted by scheduleSyncAllVisibleViews.
	 */
	private ExecutorService executorService = DependencyInjector.getInstance(ProviderProvider.class).getExecutorsProvider().newFixedThreadPool(3);

	@Override
	public void scheduleSyncAllVisibleViews(final String server, int coId) {
		// Passes -1 as the id of the view to skip.
		scheduleSyncAllVisibleViews(server, coId, -1);
	}

	@Override
	public void scheduleSyncAllVisibleViews(final String server, final int coId, int ignoreView) {
		// If the object cannot be found for this server, nothing is scheduled and nothing is
		// logged.
		CustomObject object = coProvider.getCustomBy(coId, server);
		if (object != null) {
			log.toTrace(String.format("Schedule sync all visible views for co %d", coId));
			scheduleSyncAllVisibleViews(server, object, ignoreView);
		}
	}

	private void scheduleSyncAllVisibleViews(final String server, final CustomObject object, final int ignoreView) {
		// The work runs on the pool, so this method returns before any data is synced, and callers
		// get no result or error back.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				// All grid views are synced first in one batched header request, with the ignored
				// view excluded there too. The loop below then handles map and calendar views one
				// by one and skips every other view type.
				syncGridViews(server, object, null, ignoreView);
				for (CustomView view : getAllVisibleViews(server, object)) {
					if (view.getId() == ignoreView)
						continue;
					switch (view.type) {
						case MAP:
							syncMapView(server, object, view);
							break;
						case CALENDAR:
							syncCalendarView(server, object, view);
							break;
					}
				}
			}
		});
	}

	@Override
	public void sync(String server, int coId, int viewID, CustomInstance currentlySentInstance) {
		try {
			// Integer.MIN_VALUE stands in for the record id in the log line when no record was
			// sent.
			log.toDebug(String.format("Start sync view coId '%d', viewId '%d' for record with id '%d'", coId, viewID, currentlySentInstance != null ? currentlySentInstance.getID() : Integer.MIN_VALUE));

			CustomObject object = coProvider.getCustomBy(coId, server);
			CustomView view = viewProvider.getResource(server, coId, viewID);
			if (object != null && view != null) {
				switch (view.type) {
					case MAP:
						// For map views, the sent record is run through the map filter check
						// before the maps are re-synced; other view types ignore the record.
						if (currentlySentInstance != null)
							mapProvider.checkInstanceIsOKByFilter(server, coId, viewID, currentlySentInstance);
						syncMapView(server, object, view);
						break;
					case CALENDAR:
						syncCalendarView(server, object, view);
						break;
					case CLIENT:
						syncGridView(server, coId, view);
						break;
					default:
						break;
				}
			}
		} catch (StatusException e) {
			log.toError(e);
		}
	}

	@Override
	public void syncMapViews(String server, CustomObject object) {

		List<CustomView> views = viewProvider.getResources(server, object.getId());
		// Visibility rules must run before the type filter, which then keeps only map views from
		// the full list.
		configureViewsVisibility(server, object, views);
		CollectionUtils.filter(views, COPredicates.mapViews());

		// With no map views, no sync call is made.
		if (views.isEmpty()) return;

		for (CustomView view : views) {
			syncMapView(server, object, view);
		}
	}

	@Override
	public List<CustomInstance> syncGridViews(String server, CustomObject object) {
		return syncGridViews(server, object, null);
	}

	@Override
	public List<CustomInstance> syncGridViews(String server, CustomObject object, String conditions) {
		return syncGridViews(server, object, conditions, -1);
	}

	@Override
	public List<CustomInstance> syncCalendarViews(String server, CustomObject object) {
		List<CustomView> calendarViews = viewProvider.getResources(server, object.getId());
		configureViewsVisibility(server, object, calendarViews);
		CollectionUtils.filter(calendarViews, COPredicates.calendarViews());
		// Returns an immutable empty list when there are no calendar views, and a new mutable list
		// otherwise. Each view's synced instances are appended in view order, and duplicates
		// across views are kept.
		if (calendarViews.isEmpty()) return Collections.<CustomInstance>emptyList();

		List<CustomInstance> instances = new ArrayList<CustomInstance>();
		for (CustomView view : calendarViews) {
			instances.addAll(syncCalendarView(server, object, view));
		}
		return instances;
	}

	/**
	 * Filtering happens in this order: visibility scripts, grid type, removal of ignoreView, then
	 * each view's access condition evaluated in a separate JS environment. The surviving view ids
	 * and the optional conditions go into a single header request.
	 */
	List<CustomInstance> syncGridViews(String server, CustomObject object, String conditions, final int ignoreView) {
		List<CustomView> gridViews = viewProvider.getResources(server, object.getId());
		configureViewsVisibility(server, object, gridViews);
		CollectionUtils.filter(gridViews, COPredicates.gridViews());
		CollectionUtils.filter(gridViews, COPredicates.viewsNotWithId(ignoreView));
		JSEnvironment env = getConfiguredEnvironment(server, object);
		CollectionUtils.filter(gridViews, COPredicates.accessibleViewsByCondition(env));
		// The environment is released as soon as the access filter has used it. It is not needed
		// for the server request below.
		env.release();
		int[] viewIds = new int[gridViews.size()];
		for (int i = 0; i < gridViews.size(); i++) {
			viewIds[i] = gridViews.get(i).getId();
		}
		try {
			// If every view was filtered out, the request is still sent with an empty id array.
			List<CustomViewHeader> viewHeaders = instanceProvider.getViewHeadersFromServer(server, new GetViewHeaderParameters.Builder().withCOID(object.getId()).withViewIDs(viewIds).withConditions(conditions).build());
			return instanceProvider.syncForViewsHeader(server, viewHeaders, object.getId());
		} catch (StatusException e) {
			log.toError(e);
			// On a server error, the empty result lets the scheduled refresh go on to the map and
			// calendar views.
			return Collections.emptyList();
		}
	}

	/**
	 * Single-view variant used by sync for CLIENT views. Unlike the batched path, it applies no
	 * visibility or condition filtering.
	 */
	private void syncGridView(String server, int coId, CustomView view) {
		GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder().withCOID(coId).withViewID(view.getId()).build();
		try {
			List<CustomViewHeader> gridViewHeaders = instanceProvider.getViewHeadersFromServer(server, parameters);
			instanceProvider.syncForViewsHeader(server, gridViewHeaders, coId);
			// The grid cache for the object is cleared only after a successful sync. On error it
			// is left unchanged.
			gridCacheManager.clearCacheFor(coId);
		} catch (StatusException e) {
			log.toError(e);

		}
	}

	/**
	 * Returns the object's views after the visibility scripts have run, keeping only those the
	 * visibleViews predicate accepts.
	 */
	List<CustomView> getAllVisibleViews(String server, CustomObject object) {
		List<CustomView> customViews = viewProvider.getResources(server, object.getId());
		configureViewsVisibility(server, object, customViews);
		CollectionUtils.filter(customViews, COPredicates.visibleViews());
		return customViews;
	}

	List<CustomInstance> syncCalendarView(String server, CustomObject object, CustomView calendarView) {
		int coId = object.getId();
		// The window runs from the start of the current device day to the end of the day two days
		// later. For example, a current time of Monday 10:00 gives an end of Wednesday 10:00, so
		// the request covers all of Monday through all of Wednesday.
		Date startDate = deviceManager.getCurrentRealDate();
		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		c.add(Calendar.DAY_OF_MONTH, 2);
		Date endDate = c.getTime();
		ArrayList<Integer> inctanceIdsForSync = new ArrayList<Integer>();
		List<CustomCalendarViewItem> items = instanceProvider.syncCalendarViewItems(server, coId, calendarView.getId(), DateUtils.startOfDay(startDate), DateUtils.endOfDay(endDate));
		for (CustomCalendarViewItem calendarItem : items) {
			// Only items whose records are not yet stored in the local database are queued for a
			// full instance download. Items already saved are left as they are.
			if (!instanceProvider.isSavedToDB(server, coId, calendarItem.getId())) {
				inctanceIdsForSync.add(calendarItem.getId());
			}
		}
		try {
			// May be called with an empty id list when every item is already stored locally.
			return instanceProvider.syncInstancesFor(server, inctanceIdsForSync, coId);
		} catch (StatusException e) {
			log.toError(e);
			return Collections.emptyList();
		}
	}

	void syncMapView(String server, CustomObject object, CustomView mapView) {
		try {
			mapProvider.syncMaps(server, object.getId(), mapView.getId());
		} catch (StatusException e) {
			log.toError(e);
		}
	}

	/**
	 * Every caller invokes this before applying its view predicates, so any view state the rule
	 * scripts change is in place when the filters read it. Global scripts are started
	 * asynchronously on the mapped environment first. Then each view with a non-empty rule is
	 * bound as the runtime field "view" and its baked visibility script is compiled. Views whose
	 * rule is null or empty are left untouched.
	 */
	private void configureViewsVisibility(String server, CustomObject customObject, List<CustomView> customViews) {
		JSEnvironment environment = getConfiguredEnvironment(server, customObject);
		GlobalScriptExecutor scriptExecutor = GlobalScriptExecutorProvider.getExecutor();
		scriptExecutor.executeAsync(JSEnvironmentMapper.toDomain(environment));
		for (CustomView customView : customViews) {
			if (!TextUtils.isEmpty(customView.visibilityRule)) {
				String script = COBakedJSScriptsFactory.getCustomViewVisibilityScript(environment, customView.visibilityRule);
				environment.changeFieldOnRuntime("view", customView);
				environment.compileScript(script);
			}
		}
		// The environment is built for this call alone and is released once all rules have been
		// processed.
		environment.release();
	}

	/**
	 * Builds a new JS environment per call, so each caller must release it. The only shown input
	 * that depends on the object is the user's privilege level for this object.
	 */
	private JSEnvironment getConfiguredEnvironment(String server, CustomObject customObject) {
		CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
		UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		StreamlineResourceProvider streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
		PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();

		PrivilegeLevel level = privilegeProvider.getPrivilegeForCO(server, customObject.getId());
		JSEnvironmentCore.Builder jsEnvironmentBuilder = new JSEnvironmentCore.Builder(server);
		// The wrapped current user is given location, privilege and resource providers. Scripts
		// reach it as ctx.currentUser.
		JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
		userWrapper.setCurrentUserLocationProvider(new JSUserLocationProvider(positionsRepository));
		userWrapper.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(level));
		userWrapper.setResourceProvider(streamlineResourceProvider);
		JSCustomContext jsContext = new JSCustomContext(server);
		jsContext.currentUser = userWrapper;
		jsEnvironmentBuilder.insertJSField("ctx", jsContext);
		return jsEnvironmentBuilder.buildEnvironment();
	}

}
