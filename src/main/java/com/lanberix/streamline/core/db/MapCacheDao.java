/*
 * Ties GeneralDao to `MapCacheItem` rows with Integer ids and adds nothing beyond the inherited
 * helpers.
 */
package com.lanberix.streamline.core.db;

import com.j256.ormlite.support.ConnectionSource;
import com.lanberix.streamline.core.entity.MapCacheItem;

import java.sql.SQLException;

public class MapCacheDao extends GeneralDao<MapCacheItem,Integer> {

    public MapCacheDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MapCacheItem.class);
    }

}
