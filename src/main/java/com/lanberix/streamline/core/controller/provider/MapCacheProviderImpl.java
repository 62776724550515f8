/*
 * Keeps offline map tiles for user-chosen areas. Each area is stored as a database row, and its
 * tiles are downloaded zoom by zoom, one task at a time, on a single-thread executor. Progress
 * reaches per-item listeners and event-bus events, and tile files are removed from disk when areas
 * are deleted. The osmdroid cache manager, the list of submitted tasks and the listener map are
 * shared between the caller threads and the download thread. restoreState restarts unfinished
 * downloads and waits for a MainActivityEvent when MainActivity does not exist yet.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MapCacheProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.entity.MapCacheItem;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.MainActivityEvent;
import com.lanberix.streamline.events.MapCacheDownloadingEvent;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.utils.Converter;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.MyMath;

/**
 * Registered with the injector as a global instance; it both serves the MapCacheProvider calls and
 * subscribes to the event bus for the deferred restore.
 */
@Global
public class MapCacheProviderImpl implements MapCacheProvider, LanberixEventSubscriber {

    static final Logger log = LoggerFactory.getLogger(MapCacheProvider.class);

    /**
     * The injected fields are filled by the first constructor statement, so no field may be used
     * in the constructor before that call.
     */
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    private TileCacheManager mTileCacheManager;
    /**
     * Localized labels are read once in the constructor and reused by every format call below.
     */
    protected String cachingProgress;
    protected String tilesCached;
    protected String downloading;
    protected String selectedAreaIncludes;
    protected String mapTiles;
    /**
     * A pool with exactly one thread, so submitted download tasks run one after another in
     * submission order and the rest wait in its queue.
     */
    protected ExecutorService oneActiveTaskExecutor;
    /**
     * Every submitted task is recorded here so that stop and stopCurrentDownloads can reach tasks
     * that are running or still queued.
     */
    protected List<DownloadAreaTask> currentTasks;
    /**
     * Set when restoreState runs before MainActivity exists; onEvent only restores while this is
     * true.
     */
    private boolean needRestoreAfterActivityStart = false;

    /**
     * Keyed by MapCacheItem id, matching the lookup in DownloadAreaTask; reads and writes go
     * through synchronized methods because the download thread reads it while other threads change
     * it.
     */
    SparseArray<TilesListener> tilesListeners;
    /**
     * Label, percent, downloaded/total, label; e.g. 250 of 1000 tiles gives the label followed by
     * "25%", then "250/1000" and the second label on a new line.
     */
    private static final String FORMAT_PROGRESS = "%s %d%%\n%d/%d %s";
    private static final String FORMAT_LIST_DOWNLOADING = "%s %d%%";
    private static final String FORMAT_LIST_COMPLETED = "%s %s";
    private static final String FORMAT_SELECTED_AREA_INFO = "%s %d %s";
    private static final String FORMAT_START_TIME = "dd.MM.yyyy HH:mm:ss";

    /**
     * Dependencies are injected first because the string loading right after needs l10n.
     */
    public MapCacheProviderImpl() {
        DependencyInjector.injectDependency(this);
        oneActiveTaskExecutor = Executors.newFixedThreadPool(1);
        cachingProgress = l10n.getStringFor(R.string.caching_progress);
        tilesCached = l10n.getStringFor(R.string.tiles_cached);
        downloading = l10n.getStringFor(R.string.progress_downloading);
        selectedAreaIncludes = l10n.getStringFor(R.string.selected_area_includes);
        mapTiles = l10n.getStringFor(R.string.map_tiles);
        currentTasks = new ArrayList<>();
        tilesListeners = new SparseArray<>(2);
        InitTileCacheManager();
    }

    @Override
    public ITileSource getTileSource() {
        return mTileCacheManager.getTileSource();
    }

    @Override
    public int getMinZoomLevel() {
        return mTileCacheManager.getMinimumZoomLevel();
    }

    @Override
    public int getMaxZoomLevel() {
        return mTileCacheManager.getMaximumZoomLevel();
    }

    /**
     * Clamps into the tile source's range; with min 11 and max 19, 5 becomes 11, 22 becomes 19 and
     * 14.5 is returned unchanged.
     */
    @Override
    public double getNearestValidZoomLevel(double zoomLevel) {
        int minZoomLevel = getMinZoomLevel();
        if (zoomLevel < minZoomLevel) {
            return minZoomLevel;
        }
        int maxZoomLevel = getMaxZoomLevel();
        if (zoomLevel > maxZoomLevel) {
            return maxZoomLevel;
        }
        return zoomLevel;
    }

    /**
     * Sets osmdroid's tile cache to the app's external cache dir and its base path to <external
     * files>/Streamline/Osmdroid, then builds the provider. The minimum zoom passed to the cache
     * manager is the default source's maximum minus 8, floored at 0, e.g. 19 gives 11.
     */
    private void InitTileCacheManager() {
        Context context = DependencyInjector.getInstance(Context.class);
        Configuration.getInstance().setOsmdroidTileCache(context.getExternalCacheDir());
        File externalFilesDir = context.getExternalFilesDir(null);
        File streamlineDir = new File(externalFilesDir, "Streamline");
        File osmdFile = new File(streamlineDir, "Osmdroid");
        Configuration.getInstance().setOsmdroidBasePath(osmdFile);
        // Created after the Configuration calls so that the provider is built with the paths set
        // above.
        MapTileProviderBasic mapTileProviderBasic = new MapTileProviderBasic(context);
        int maximumZoomLevel = TileSourceFactory.DEFAULT_TILE_SOURCE.getMaximumZoomLevel();
        int minimumZoomLevel = Math.max(maximumZoomLevel - 8, 0);
        mTileCacheManager = new TileCacheManager(mapTileProviderBasic, minimumZoomLevel, maximumZoomLevel);
    }

    /**
     * The list is read before the table is cleared so the cleanup threads still know every area.
     * Downloads are flagged to stop first. Each CleanCacheTask gets an empty keep list, so it
     * deletes every existing tile file in its area's tile range. The threads run concurrently.
     */
    @Override
    public void deleteAllCache() throws StatusException {
        try {
            List<MapCacheItem> allCache = getAllCache();
            stopCurrentDownloads();
            // If clearing fails, the SQLException becomes a StatusException and no cleanup thread
            // is started.
            getDao().clearTable();
            for (MapCacheItem mapCacheItem : allCache) {
                new CleanCacheTask(mTileCacheManager, mapCacheItem).start();
            }
        } catch (SQLException e) {
            log.toError(e);
            throw new StatusException("Deleting failed, local database issue");
        }
    }

    protected GeneralDao<MapCacheItem, Integer> getDao() {
        return dbManager.getDao(MapCacheItem.class);
    }

    /**
     * The title is set on the passed object before saving, so after a database failure the
     * in-memory item already carries the new name.
     */
    @Override
    public void rename(MapCacheItem mapCacheItem, String newName) throws StatusException {
        mapCacheItem.setTitle(newName);
        try {
            getDao().createOrUpdate(mapCacheItem);
        } catch (SQLException e) {
            log.toError(e);
            throw new StatusException("Renaming failed, local database issue");
        }
    }

    /**
     * Stops any task for the item, removes its row, and then cleans its tile files unless a
     * remaining area's bounding box fully contains this one.
     */
    @Override
    public void delete(MapCacheItem mapCacheItem) throws StatusException {
        try {
            stop(mapCacheItem);
            getDao().delete(mapCacheItem);
            List<MapCacheItem> allCache = getAllCache();
            for (MapCacheItem mci : allCache) {
                // Only the bounding boxes are compared here; the first containing area ends the
                // method and no files are deleted.
                if (parentContainsChild(mci.getBoundingBox(), mapCacheItem.getBoundingBox())) {
                    log.toTrace(String.format("area %s is already included to %s", mapCacheItem.getTitle(), mci.getTitle()));
                    return;
                }
            }
            // The remaining areas are passed as the keep list, so tiles they still cover survive
            // the cleanup.
            new CleanCacheTask(mTileCacheManager, mapCacheItem, allCache).start();
        } catch (SQLException e) {
            log.toError(e);
            throw new StatusException("Deleting failed, local database issue");
        }
    }

    /**
     * True only when all four corners of child lie inside parent; e.g. a box whose north-east
     * corner is outside returns false whatever the other corners are.
     */
    protected boolean parentContainsChild(BoundingBox parent, BoundingBox child) {
        boolean result = parent.contains(new GeoPoint(child.getLatNorth(), child.getLonEast()));
        result = result && parent.contains(new GeoPoint(child.getLatNorth(), child.getLonWest()));
        result = result && parent.contains(new GeoPoint(child.getLatSouth(), child.getLonEast()));
        result = result && parent.contains(new GeoPoint(child.getLatSouth(), child.getLonWest()));
        return result;
    }

    /**
     * Each loaded item gets its listItemInfo filled before the list is returned, so callers can
     * show the rows directly.
     */
    @Override
    public List<MapCacheItem> getAllCache() throws StatusException {
        try {
            List<MapCacheItem> mapCacheItems = getDao().queryForAll();
            for (MapCacheItem mapCacheItem : mapCacheItems) {
                prepareItemForList(mapCacheItem);
            }
            return mapCacheItems;
        } catch (SQLException e) {
            log.toError(e);
            throw new StatusException("Retrieving failed, local database issue");
        }
    }

    /**
     * Percent is rounded from float division; 333 of 1000 gives 33.3, shown as 33. With a tile
     * count of 0 the division yields NaN or Infinity, which Math.round turns into 0 or
     * Integer.MAX_VALUE.
     */
    @Override
    public void prepareItemForProgress(MapCacheItem mapCacheItem) {
        int downloaded = mapCacheItem.getTilesDownloaded();
        int tilesCount = mapCacheItem.getTilesCount();
        int progress = Math.round((downloaded * 100.f) / tilesCount);
        mapCacheItem.progressDialogInfo = String.format(FORMAT_PROGRESS, cachingProgress, progress, downloaded, tilesCount, tilesCached);
    }

    /**
     * The states are checked in a fixed order: a problem wins over stopped, stopped over
     * in-progress, and only a finished item shows its start time and readable size.
     */
    @Override
    public void prepareItemForList(MapCacheItem mapCacheItem) {
        if(mapCacheItem.withProblem) {
            mapCacheItem.listItemInfo = l10n.getStringFor(R.string.error_internet_not_available);
        } else if(mapCacheItem.stopped) {
            mapCacheItem.listItemInfo = l10n.getStringFor(R.string.stopped);
        } else if (!mapCacheItem.downloadCompleted()) {
            mapCacheItem.listItemInfo = String.format(FORMAT_LIST_DOWNLOADING, downloading, mapCacheItem.getPercentCompleted());
        } else {
            String converted = Converter.toReadableBytes(mapCacheItem.getBytesDownloaded(), true);
            mapCacheItem.listItemInfo = String.format(FORMAT_LIST_COMPLETED, mapCacheItem.getStartTime(), converted);
        }
    }

    /**
     * After shutdown the executor still runs tasks already queued, but they are flagged as stopped
     * first and so return at their first loop check.
     */
    @Override
    public void stopWork() {
        stopCurrentDownloads();
        oneActiveTaskExecutor.shutdown();
    }

    /**
     * Only sets flags; a running task ends after finishing its current tile, not at once.
     */
    protected void stopCurrentDownloads()
    {
        for(DownloadAreaTask task : currentTasks) {
            task.stop();
        }
    }

    /**
     * Replaces the executor with a fresh one so old queued tasks are dropped from new scheduling.
     * It then restarts every unfinished, unstopped item stored in the database.
     */
    @Override
    public void restoreState() {
        stopCurrentDownloads();
        oneActiveTaskExecutor.shutdown();
        oneActiveTaskExecutor = Executors.newFixedThreadPool(1);
        try {
            List<MapCacheItem> mapCacheItems = getDao().queryForAll();
            // Downloads need an online tile source, because TileCacheManager.loadTile casts to
            // OnlineTileSourceBase.
            if (!(mTileCacheManager.getTileSource() instanceof OnlineTileSourceBase)) { return; }
            if(!DependencyInjector.currentSingletons().containsKey(MainActivity.class)) {
                // MainActivity is not created so we should start task after it will start
                needRestoreAfterActivityStart = true;
                // Subscribes so that onEvent can call restoreState again once MainActivity reports
                // in.
                eventBus.listenEvent(this, MainActivityEvent.class);
                return;
            }
            needRestoreAfterActivityStart = false;
            // Returns early when the current executor already has an active thread.
            if(isRunningTasks()) return;
            MainActivity mainActivity = DependencyInjector.getInstance(MainActivity.class);
            // The restart loop is posted to MainActivity's UI thread instead of running on the
            // calling thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Restart downloads of items that are not stopped and not yet completed
                    for (MapCacheItem mapCacheItem : mapCacheItems) {
                        int tilesDownloaded = mapCacheItem.getTilesDownloaded();
                        if (!mapCacheItem.stopped) {
                            // Each restarted task counts again from zero at the lowest zoom,
                            // because run resets its counters.
                            if (tilesDownloaded == 0 || tilesDownloaded < mapCacheItem.getTilesCount()) {
                                DownloadAreaTask task = makeDownloadAreaTask(mapCacheItem);
                                startDownloadTask(task);
                            }
                        }
                    }
                }
            });
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    /**
     * The cast works for the pool made by newFixedThreadPool; any exception is logged and treated
     * as no running tasks.
     */
    private boolean isRunningTasks() {
        try {
            return oneActiveTaskExecutor != null
                    && ((ThreadPoolExecutor) oneActiveTaskExecutor).getActiveCount() > 0;
        } catch (Exception ex) {
            log.toError(ex);
            return false;
        }
    }

    protected DownloadAreaTask makeDownloadAreaTask(MapCacheItem mapCacheItem) {
        return new DownloadAreaTask(mTileCacheManager, mapCacheItem);
    }

    /**
     * Clears the in-memory problem and stopped flags, records the task for later stop calls, and
     * queues it behind any task already running.
     */
    protected void startDownloadTask(DownloadAreaTask task)
    {
        task.item.withProblem = false;
        task.item.stopped = false;
        currentTasks.add(task);
        oneActiveTaskExecutor.submit(task);
    }

    @Override
    public String makeSelectedAreaInfoString(double zoom, BoundingBox boundingBox) {
        // Zoom is truncated, so 14.7 counts tiles from zoom 14 up to the source maximum; Locale.US
        // fixes the number format.
        int tilesPossibleInArea = mTileCacheManager.possibleTilesInArea(boundingBox, (int) zoom, getMaxZoomLevel());
        return String.format(Locale.US, FORMAT_SELECTED_AREA_INFO, selectedAreaIncludes, tilesPossibleInArea, mapTiles);
    }

    /**
     * The stopped flag is cleared both in memory and in the database row before a fresh task is
     * queued.
     */
    @Override
    public void start(MapCacheItem mapCacheItem) {
        mapCacheItem.withProblem = false;
        mapCacheItem.stopped = false;
        saveIsStopped(mapCacheItem, false);
        DownloadAreaTask task = makeDownloadAreaTask(mapCacheItem);
        startDownloadTask(task);
    }

    /**
     * Reloads the row by id and changes only the stopped column, so progress columns written by
     * the download task are not overwritten with stale in-memory values. A missing row or
     * SQLException leaves the database unchanged.
     */
    protected void saveIsStopped(MapCacheItem item, boolean stopped) {
        try {
            MapCacheItem itemInDB = getDao().queryForId(item.getId());
            if(itemInDB == null) {
                return;
            }
            itemInDB.stopped = stopped;
            getDao().createOrUpdate(itemInDB);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    /**
     * Ids are compared, so every task made for this item is flagged, including a second one queued
     * by a repeated start.
     */
    @Override
    public void stop(MapCacheItem mapCacheItem) {
        mapCacheItem.stopped = true;
        for(DownloadAreaTask task : currentTasks) {
            if(task.item.getId() == mapCacheItem.getId()) {
                task.stop();
            }
        }
        saveIsStopped(mapCacheItem, true);
    }

    /**
     * The id should be the MapCacheItem id, since the download task looks listeners up by item id.
     */
    @Override
    public synchronized void setTilesListener(int id, TilesListener listener) {
        tilesListeners.put(id, listener);
    }

    @Override
    public synchronized void removeTilesListener(int id) {
        tilesListeners.remove(id);
    }

    private synchronized TilesListener getTilesListener(int id) {
        return tilesListeners.get(id);
    }

    /**
     * Fails early for a non-online source or without internet. The requested max zoom is clamped
     * to the source, e.g. 22 becomes 19 when the source stops at 19. The tile count is computed
     * for that range; a count of zero is only logged and the item is still saved and downloaded.
     */
    @Override
    public MapCacheItem makeNewCache(String title, int minZoom, int maxZoom, BoundingBox boundingBox) throws StatusException {
        if (!(mTileCacheManager.getTileSource() instanceof OnlineTileSourceBase)) {
            throw new StatusException("TileSource is not an online tile source, cannot make cache");
        }
        if (!networkManager.isInternetAvailable()) {
            throw new StatusException("You are offline now");
        }

        MapCacheItem mapCacheItem = new MapCacheItem();
        mapCacheItem.setTitle(title);
        mapCacheItem.setBoundingBox(boundingBox);
        mapCacheItem.setZoomMin(minZoom);
        mapCacheItem.setZoomMax(Math.min(mTileCacheManager.getMaximumZoomLevel(), maxZoom));
        mapCacheItem.setTilesCount(mTileCacheManager.possibleTilesInArea(
                boundingBox, minZoom, mapCacheItem.getZoomMax()));
        if (mapCacheItem.getTilesCount() <= 0) {
            log.toError("map cache item has zero tiles");
            log.toError(String.format("map cache items is: %s", mapCacheItem));
        }

        SimpleDateFormat format = new SimpleDateFormat(FORMAT_START_TIME);
        // The start time is the device manager's real date, formatted as day.month.year with
        // 24-hour time.
        mapCacheItem.setStartTime(format.format(deviceManager.getCurrentRealDate()));

        try {
            // The object returned by createIfNotExists is the one handed to the task and returned,
            // so later id lookups use the stored row's id.
            MapCacheItem cacheItem = getDao().createIfNotExists(mapCacheItem);
            DownloadAreaTask task = new DownloadAreaTask(mTileCacheManager, cacheItem);
            startDownloadTask(task);
            return cacheItem;
        } catch (SQLException e) {
            log.toError(e);
            throw new StatusException("Creating failed, local database issue");
        }
    }

    @Override
    public Class getSubscriberClass() {
        return MapCacheProviderImpl.class;
    }

    /**
     * Other events, and MainActivityEvent after a restore has already happened, are ignored.
     */
    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        if(lanberixEvent instanceof MainActivityEvent && this.needRestoreAfterActivityStart) {
            restoreState();
        }
    }

    /**
     * Exposes protected state of osmdroid's CacheManager (tile source and tile writer) to the
     * outer class and adds byte counting for downloaded tiles.
     */
    static final class TileCacheManager extends CacheManager {

        TileCacheManager(MapTileProviderBase pTileProvider, int pMinZoomLevel, int pMaxZoomLevel) {
            super(pTileProvider, pTileProvider.getTileWriter(), pMinZoomLevel, pMaxZoomLevel);
        }

        ITileSource getTileSource() {
            return mTileSource;
        }

        int getMinimumZoomLevel() {
            return mTileSource.getMinimumZoomLevel();
        }

        int getMaximumZoomLevel() {
            return mTileSource.getMaximumZoomLevel();
        }

        /**
         * The cast requires an online source; makeNewCache and restoreState check this before they
         * create tasks.
         */
        boolean loadTile(long tileIndex) {
            return loadTile((OnlineTileSourceBase) mTileSource, tileIndex);
        }

        /**
         * Prefers the size of the tile file at its filesystem path. If no such file exists but the
         * tile writer has the tile, it falls back to the decoded bitmap size; otherwise it returns
         * 0, which downloadTile treats as failure.
         */
        long getBytes(long tileIndex) {
            File f = getFileName(mTileSource, tileIndex);
            if (f.exists()) {
                return f.length();
            }

            if (mTileWriter.exists(mTileSource, tileIndex)) {
                return getCachedTileSize(mTileSource, tileIndex);
            }
            return 0L;
        }

        /**
         * Returns the byte count of the decoded bitmap rather than a stored file size; a
         * non-bitmap drawable or any exception gives 0.
         */
        private long getCachedTileSize(final ITileSource pTileSource, final long pMapTileIndex) {
            try {
                final Drawable drawable = mTileWriter.loadTile(pTileSource, pMapTileIndex);
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    return bitmap.getByteCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
            return 0L;
        }
    }

    /**
     * Non-static so that it can reach the outer DAO, event bus, network manager and listener map.
     * isStopped is volatile because stop is called from other threads while run polls it.
     */
    final class DownloadAreaTask implements Runnable {

        private TileCacheManager manager;
        private MapCacheItem item;
        private volatile boolean isStopped;
        private int tilesDownloaded;
        private long bytesDownloaded;

        public DownloadAreaTask(TileCacheManager manager, MapCacheItem item) {
            this.manager = manager;
            this.item = item;
        }

        public void stop() {
            isStopped = true;
        }

        /**
         * Counters start at zero on each run, so a restarted area is counted again from its
         * minimum zoom. The first failed tile ends the whole task and marks the item as having a
         * problem.
         */
        @Override
        public void run() {
            tilesDownloaded = 0;
            bytesDownloaded = 0L;
            try {
                final int EVERY_PERCENT = 1;
                int downloadedThisPercent = 0;
                for (int zoom = item.getZoomMin(); zoom <= item.getZoomMax() && !isStopped; zoom++) {
                    Collection<Long> mapTilesIndexes = CacheManager.getTilesCoverage(item.getBoundingBox(), zoom);
                    for (Iterator<Long> iterator = mapTilesIndexes.iterator(); !isStopped && iterator.hasNext(); ) {
                        long mapTileIndex = iterator.next();
                        if (downloadTile(mapTileIndex)) {
                            tilesDownloaded++;
                            downloadedThisPercent++;
                        } else {
                            item.withProblem = true;
                            saveProblemItemAndNotify(item, tilesDownloaded, bytesDownloaded);
                            return;
                        }
                        // The threshold is 1% of the total; with 1000 tiles the row is saved every
                        // 10 tiles. With 50 tiles the threshold is 0.5, so it is saved after each
                        // tile. The final tile always triggers a save.
                        if (downloadedThisPercent >= item.getTilesCount() / (100.f / EVERY_PERCENT) ||
                            tilesDownloaded >= item.getTilesCount()) {
                            downloadedThisPercent = 0;
                            onTilesPortionDownloaded();
                        }
                        // Looked up on every tile, so a listener added or removed mid-download is
                        // picked up; the item is updated in memory just before the callback.
                        TilesListener listener = getTilesListener(item.getId());
                        if(listener != null) {
                            item.setTilesDownloaded(tilesDownloaded);
                            item.setBytesDownloaded(bytesDownloaded);
                            listener.onTilesDownloaded(item, tilesDownloaded);
                        }
                    }
                }
            } catch (Exception e) {
                log.toError(e);
                saveProblemItemAndNotify(item, tilesDownloaded, bytesDownloaded);
            }
        }

        /**
         * A tile counts only if internet is available, the load succeeds and a non-zero size is
         * found; its bytes are added to the running total.
         */
        private boolean downloadTile(long mapTileIndex) {
            if (!MapCacheProviderImpl.this.networkManager.isInternetAvailable()) {
                log.toDebug("Download area cancelled. Internet not available.");
                return false;
            }
            if (!manager.loadTile(mapTileIndex)) {
                log.toDebug("Tile download failed index: " + mapTileIndex);
                return false;
            }
            long bytes = manager.getBytes(mapTileIndex);
            if(bytes == 0L) {
                log.toDebug("Tile download with zero bytes");
                return false;
            }
            bytesDownloaded += bytes;
            return true;
        }

        /**
         * Stops quietly if the row was deleted during the download. Otherwise it reloads the row,
         * writes the current counters into it, and posts COMPLETED once a positive tile count is
         * reached, DOWNLOADING before that.
         */
        void onTilesPortionDownloaded() {
            try {
                if(!getDao().idExists(item.getId())) {
                    return;
                }
                MapCacheItem cache = getDao().queryForId(item.getId());
                cache.setTilesDownloaded(tilesDownloaded);
                cache.setBytesDownloaded(bytesDownloaded);
                cache.withProblem = item.withProblem;
                getDao().createOrUpdate(cache);
                MapCacheDownloadingEvent.Status status = MapCacheDownloadingEvent.Status.DOWNLOADING;
                if (cache.getTilesCount() > 0 && tilesDownloaded >= cache.getTilesCount()) {
                    status = MapCacheDownloadingEvent.Status.COMPLETED;
                }
                MapCacheDownloadingEvent event = new MapCacheDownloadingEvent(this, status, cache);
                eventBus.post(event);
            } catch (SQLException e) {
                log.toError(e);
            }
        }

        /**
         * Saves the partial counters to the row if it still exists, then tells the item's listener
         * and posts a FAILED event; a deleted row gets no notification.
         */
        private void saveProblemItemAndNotify(MapCacheItem item, int tilesDownloaded, long bytesDownloaded) {
            try {
                if(!getDao().idExists(item.getId())) {
                    return;
                }
                MapCacheItem cache = getDao().queryForId(item.getId());
                cache.setTilesDownloaded(tilesDownloaded);
                cache.setBytesDownloaded(bytesDownloaded);
                cache.withProblem = item.withProblem;
                getDao().createOrUpdate(cache);
                TilesListener listener = getTilesListener(item.getId());
                if(listener != null) {
                    listener.onTilesDownloadError(item);
                }
                MapCacheDownloadingEvent event = new MapCacheDownloadingEvent(this,
                        MapCacheDownloadingEvent.Status.FAILED, cache);
                eventBus.post(event);
            } catch (SQLException e) {
                log.toError(e);
            }
        }
    }

    /**
     * Runs on its own thread and deletes cached tile files for one area, skipping tiles that fall
     * inside any area in keep at that zoom.
     */
    static final class CleanCacheTask extends Thread {
        private TileCacheManager manager;
        private MapCacheItem item;
        private List<MapCacheItem> keep = new ArrayList<>();

        public CleanCacheTask(TileCacheManager manager, MapCacheItem item) {
            this.manager = manager;
            this.item = item;
        }

        CleanCacheTask(TileCacheManager manager, MapCacheItem item, List<MapCacheItem> keep) {
            this(manager, item);
            this.keep = keep;
        }

        /**
         * Uses the kept area's tile rectangle at this zoom; mod maps tiles left of or above the
         * rectangle to large values. E.g. at zoom 4 (n=16) with ul.x=3 and lr.x=5, tile 4 gives 1
         * ≤ 2 and is kept, while tile 2 gives 15 and is not.
         */
        private boolean isKept(int zoom, int tileX, int tileY) {
            final int n = 1 << zoom;
            for (MapCacheItem other : keep) {
                if (zoom < other.getZoomMin() || zoom > other.getZoomMax()) {
                    continue;
                }
                BoundingBox box = other.getBoundingBox();
                Point lr = CacheManager.getMapTileFromCoordinates(box.getLatSouth(), box.getLonEast(), zoom);
                Point ul = CacheManager.getMapTileFromCoordinates(box.getLatNorth(), box.getLonWest(), zoom);
                if (MyMath.mod(tileX - ul.x, n) <= lr.x - ul.x && MyMath.mod(tileY - ul.y, n) <= lr.y - ul.y) {
                    return true;
                }
            }
            return false;
        }

        /**
         * For each zoom, walks the tile rectangle from the north-west corner to the south-east
         * corner of the area. Coordinates are wrapped into 0..2^zoom-1 before the file path is
         * built. A tile file is deleted only when it exists and no kept area covers it.
         */
        @Override
        public void run() {
            for (int zoom = item.getZoomMin(); zoom <= item.getZoomMax(); zoom++) {
                //Get lower right corner
                double aLat = item.getBoundingBox().getLatSouth();
                double aLon = item.getBoundingBox().getLonEast();
                final Point mLowerRight = CacheManager.getMapTileFromCoordinates(aLat, aLon, zoom);
                //Get upper left corner
                aLat = item.getBoundingBox().getLatNorth();
                aLon = item.getBoundingBox().getLonWest();
                final Point mUpperLeft = CacheManager.getMapTileFromCoordinates(aLat, aLon, zoom);

                final int mapTileUpperBound = 1 << zoom;
                for (int y = mUpperLeft.y; y <= mLowerRight.y; y++) {
                    for (int x = mUpperLeft.x; x <= mLowerRight.x; x++) {
                        final int tileY = MyMath.mod(y, mapTileUpperBound);
                        final int tileX = MyMath.mod(x, mapTileUpperBound);
                        long tileIndex = MapTileIndex.getTileIndex(zoom, tileX, tileY);
                        File file = CacheManager.getFileName(manager.getTileSource(), tileIndex);
                        if (file.exists() && !isKept(zoom, tileX, tileY)) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }
}
