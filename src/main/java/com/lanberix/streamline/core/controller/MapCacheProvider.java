/*
 * Manages map tile caches built on osmdroid types: creating a cache for a titled bounding box and
 * zoom range, listing, renaming and deleting caches, and starting or stopping their downloads.
 * Progress reaches callers through TilesListener instances registered and removed by an int id,
 * while zoom bounds and the nearest-valid-zoom lookup keep requested levels within range.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.entity.MapCacheItem;
import com.lanberix.streamline.core.exception.StatusException;

import java.util.List;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBox;

public interface MapCacheProvider {

    /**
     * Callback for one cache item: success carries the downloaded tile count, failure carries only
     * the item.
     */
    interface TilesListener {

        void onTilesDownloaded(MapCacheItem mapCacheItem, int tilesCount);

        void onTilesDownloadError(MapCacheItem mapCacheItem);
    }

    void restoreState();

    ITileSource getTileSource();

    List<MapCacheItem> getAllCache() throws StatusException;

    void delete(MapCacheItem mapCacheItem) throws StatusException;

    void rename(MapCacheItem mapCacheItem, String name) throws StatusException;

    void deleteAllCache() throws StatusException;

    MapCacheItem makeNewCache(
            final String title,
            final int minZoomLevel,
            final int maxZoomLevel,
            final BoundingBox boundingBox
    ) throws StatusException;

    String makeSelectedAreaInfoString(final double zoomLevel, BoundingBox boundingBox);

    void setTilesListener(int id, MapCacheProvider.TilesListener tilesListener);

    void start(MapCacheItem mapCacheItem);

    void stop(MapCacheItem mapCacheItem);

    void removeTilesListener(int id);

    int getMaxZoomLevel();

    int getMinZoomLevel();

    double getNearestValidZoomLevel(double zoomLevel);

    void prepareItemForList(MapCacheItem cacheItem);

    void stopWork();

    void prepareItemForProgress(MapCacheItem cacheItem);
}
