/*
 * Queues map records of the current custom object for offline download, then syncs them, reporting
 * progress through optional warning toasts. When new map groups arrive at a deep enough zoom, the
 * points of checked custom layers become queue items. A single background thread filters those
 * items, stores them in the queue table and hands their ids to the instance provider for syncing.
 * A separate portion call reads that table ordered by object, prunes items the provider reports as
 * saved, and syncs at most the sync limit of ids for one object. Toasts are posted to the main
 * activity's UI thread, and only when the notify setting is on.
 */
package com.lanberix.streamline.co.delegates;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapLayer;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapPoint;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapView;
import com.lanberix.streamline.co.ui.fragments.comap.MapLayerResource;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstanceQueueItem;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.activity.main.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Global
public class COMapRecordsDownloaderImpl implements COMapRecordsDownloader {

	/**
	 * Config key of the boolean setting that turns the sync progress toasts on; when it is false,
	 * showToast does nothing.
	 */
	private static final String KEY_NOTIFY = "settingCOMapNotify";
	static final Logger log = LoggerFactory.getLogger(COMapRecordsDownloaderImpl.class);

	/**
	 * Created lazily by the first download and reused for every later one.
	 */
	private ExecutorService executorService;

	@Override
	public void onNewDataReceived(String authToken, List<CustomObjectMapGroup> groups, CustomObjectMapView mapView) {
		ConfigProvider config = DependencyInjector.getInstance(ConfigProviderImpl.class);
		// A missing tracking_zoom setting yields -1, so every zoom level passes; with 14, zoom 13
		// is skipped while zoom 14 or 15 starts a download.
		int trackingZoom = config.getIntBy("tracking_zoom", -1);
		int offlineDLZoom = mapView.getMapView().getZoomLevel();

		if (offlineDLZoom >= trackingZoom) {
			downloadRecords(authToken, groups, mapView);
		}
	}


	public void downloadRecordsPortion(String authToken) {
		showToast("MAP OFFLINE: start sync for " + authToken);
		try {
			DBManager dbManager = DependencyInjector.getInstance(DBManagerImpl.class);
			GeneralDao<CustomInstanceQueueItem, Integer> dao = dbManager.getDao(CustomInstanceQueueItem.class);
			QueryBuilder<CustomInstanceQueueItem, Integer> qb = dao.queryBuilder();
			CustomInstanceProvider provider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
			// With ascending object order, the first remaining item has the lowest object id, so
			// each portion works on that object first.
			qb.orderBy("object", true);
			PreparedQuery<CustomInstanceQueueItem> query = qb.prepare();
			List<CustomInstanceQueueItem> queueItems = dao.query(query);
			if (queueItems == null || queueItems.isEmpty()) {
				showToast("MAP OFFLINE: DB is empty, nothing to sync");
				return;
			}
			List<CustomInstanceQueueItem> toDelete = new ArrayList<>();
			List<CustomInstanceQueueItem> toStay = new ArrayList<>();
			for (CustomInstanceQueueItem queueItem : queueItems) {
				// Items already reported as saved for this token are removed from the queue table.
				// The rest stay queued, because syncing here does not delete them; a later call
				// prunes them once they are saved.
				if (provider.isSavedToDB(authToken, queueItem.object, queueItem.instance)) {
					toDelete.add(queueItem);
				} else {
					toStay.add(queueItem);
				}
			}

			if (!toDelete.isEmpty()) {
				dao.delete(toDelete);
			}
			if (toStay.isEmpty()) {
				showToast("MAP OFFLINE: All downloaded before, nothing to sync");
				return;
			}

			// Keeps the items accepted by the predicate built from the first remaining item's
			// object, so one sync request covers one object.
			CollectionUtils.filter(toStay, COPredicates.instanceQueueItemsByCoId(toStay.get(0).object));
			int limit = provider.getInstancesSyncLimit();
			// With limit 3 and five items, the first three ids are taken. Limit 0 takes none and
			// skips the sync, and a negative limit makes this constructor throw, which ends in the
			// error toast.
			ArrayList<Integer> instanceIds = new ArrayList<>(limit);
			for (CustomInstanceQueueItem queueItem : toStay) {
				if (instanceIds.size() >= limit) {
					break;
				}
				instanceIds.add(queueItem.instance);
			}

			if (!instanceIds.isEmpty()) {
				StringBuilder idsString = new StringBuilder();
				// Joins the ids with a comma and a space, e.g. 4, 8, 15, for the toast text only.
				for (int i = 0; i < instanceIds.size(); i++) {
					Integer ids = instanceIds.get(i);
					idsString.append(ids);
					if (i < instanceIds.size() - 1) {
						idsString.append(", ");
					}
				}
				showToast(String.format("MAP OFFLINE: %s sync for co %d, records by ids: %s", authToken,
						toStay.get(0).object, idsString.toString()));
				provider.syncInstancesFor(authToken, instanceIds, toStay.get(0).object);
			}
			// Shown even when no ids were synced.
			showToast("MAP OFFLINE: end sync");
		} catch (Exception e) {
			// Any failure, including a database error, is logged and shown as a toast instead of
			// reaching the caller.
			log.toError(e);
			showToast("MAP OFFLINE: sync error: " + e.getMessage());
		}
	}

	void showToast(final String toast) {
		// Returns silently unless the toast provider, main activity and config provider are
		// already registered singletons, so no toast is requested before they exist.
		if (!DependencyInjector.currentSingletons().containsKey(ToastProviderImpl.class)
				|| !DependencyInjector.currentSingletons().containsKey(MainActivity.class)
				|| !DependencyInjector.currentSingletons().containsKey(ConfigProviderImpl.class)) {
			return;
		}
		ConfigProvider config = DependencyInjector.getInstance(ConfigProviderImpl.class);
		if (!config.getBoolBy(KEY_NOTIFY)) {
			return;
		}
		MainActivity activity = DependencyInjector.getInstance(MainActivity.class);
		final ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
		// Posted to the UI thread because downloadRecords calls this from the executor thread.
		activity.runOnUiThread(new ShowToastTask(toastProvider, toast));
	}

	/**
	 * Carries the provider and the text into the runnable that runs on the UI thread.
	 */
	private static class ShowToastTask implements Runnable {
		private final ToastProvider toastProvider;
		private final String toast;

		public ShowToastTask(ToastProvider toastProvider, String toast) {
			this.toastProvider = toastProvider;
			this.toast = toast;
		}

		@Override
		public void run() {
			toastProvider.showWarning(toast);
		}
	}

	private void downloadRecords(final String authToken, final List<CustomObjectMapGroup> groups,
								 final CustomObjectMapView mapView) {
		initExecutor();
		final CustomInstanceProvider provider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		// Built on the calling thread, where the map view's layers and check states are read; only
		// filtering, saving and syncing run on the worker.
		final List<CustomInstanceQueueItem> queue = makeQueue(authToken, groups, mapView);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				DBManager dbManager = DependencyInjector.getInstance(DBManagerImpl.class);
				GeneralDao<CustomInstanceQueueItem, Integer> dao = dbManager.getDao(CustomInstanceQueueItem.class);
				try {
					// Drops the items the predicate rejects for this token before anything is
					// stored, so only the rest reach the queue table and the sync.
					CollectionUtils.filter(queue, COPredicates.instanceQueueItemsNotSavedLocally(provider, authToken));
					if (!queue.isEmpty()) {
						dao.saveBulk(queue);
						ArrayList<Integer> instanceIds = new ArrayList<>(queue.size());
						// The queue may repeat an instance, so ids are deduplicated: instances 7,
						// 7, 9 give 7, 9.
						for (CustomInstanceQueueItem item : queue) {
							if (!instanceIds.contains(item.instance)) {
								instanceIds.add(item.instance);
							}
						}
						// Every item carries the same object id because makeQueue keeps only
						// layers matching the view's object id, so the first item stands for the
						// batch.
						int coId = queue.get(0).object;
						showToast(String.format("MAP OFFLINE: %s sync for co %d, records by ids: %s", authToken,
								coId, instanceIds));
						provider.syncInstancesFor(authToken, instanceIds, coId);
					}
				} catch (Exception e) {
					// Unlike the portion sync, failures here are only logged, with no toast.
					log.toError(e);
				}
			}
		});
	}

	private void initExecutor() {
		if (executorService == null) {
			// One thread, so submitted downloads run one at a time in submission order.
			executorService = Executors.newFixedThreadPool(1);
		}
	}

	private List<CustomInstanceQueueItem> makeQueue(String authToken, List<CustomObjectMapGroup> groups,
													CustomObjectMapView mapView) {
		List<CustomInstanceQueueItem> coList = new ArrayList<>();
		for (CustomObjectMapGroup group : groups) {
			ArrayList<CustomObjectMapLayer> layers = group.getLayers();
			if (layers == null) {
				continue;
			}
			for (CustomObjectMapLayer layer : layers) {
				boolean isChecked;
				String key = layer.getAlias();
				// A check state changed by hand on the map view, keyed by layer alias, overrides
				// the layer's own flag.
				if (mapView.isManuallyCheckChanged(key)) {
					isChecked = mapView.getManuallyCheck(key);
				} else {
					isChecked = layer.isChecked();
				}
				// A layer is used only if it is custom, has points, matches the view's object id
				// and is checked.
				if (layer.getResource() == null || layer.getResource() != MapLayerResource.CUSTOM) {
					continue;
				}
				if (layer.getPoints() == null || layer.getPoints().isEmpty()) {
					continue;
				}
				if (layer.getCoId() != mapView.getCOIdArg() || !isChecked) {
					continue;
				}
				for (CustomObjectMapPoint point : layer.getPoints()) {
					// Adds one queue item per point, holding the token, the layer's object id and
					// the point id.
					coList.add(new CustomInstanceQueueItem(authToken, layer.getCoId(), point.getID()));
				}
			}
		}
		return coList;
	}
}
