/*
 * Wraps the inherited save and create operations for custom object dependency rows so that each
 * object is stamped with the server and custom object id through setBaseData before it is written.
 * The stamping changes the passed objects themselves, and a SQLException from the write reaches
 * the caller.
 */
package com.lanberix.streamline.core.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.lanberix.streamline.co_core.CustomObjectDependency;

import java.sql.SQLException;
import java.util.Collection;

public class CustomResourceDao<T extends CustomObjectDependency> extends GeneralDao<T, Integer> {

    public CustomResourceDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {

        super(connectionSource, dataClass);
    }

    /**
     * Every object is stamped first, then the whole collection is saved in one bulk call.
     */
    public void saveBulk(String server, int coID, Collection<T> objectTypes) throws SQLException {
        for (T objectType : objectTypes) {
            objectType.setBaseData(server, coID);
        }
        super.saveBulk(objectTypes);
    }

    public int create(String server, int coID, T data) throws SQLException {
        data.setBaseData(server, coID);
        return super.create(data);
    }

    public T createIfNotExists(String server, int coID, T data) throws SQLException {
        data.setBaseData(server, coID);
        return super.createIfNotExists(data);
    }

    /**
     * Upsert: stamps the object, then lets the inherited method choose insert or update.
     */
    public Dao.CreateOrUpdateStatus createOrUpdate(String server, int coID, T data) throws SQLException {
        data.setBaseData(server, coID);
        return super.createOrUpdate(data);
    }

}
