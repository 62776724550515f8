/*
 * Declares read and upsert operations for dependency rows, scoped by server or by named columns.
 * Equality lookups on one or two columns, given by name as strings, return lists, a first match or
 * a closeable iterator.
 */
package com.lanberix.streamline.core.db;

import com.j256.ormlite.dao.Dao;
import com.lanberix.streamline.co.providers.CloseableIterator;
import com.lanberix.streamline.co_core.CustomObjectDependency;

import java.sql.SQLException;
import java.util.List;

public interface CustomResourceUserDependencyDao<T extends CustomObjectDependency> {

    /**
     * Returns all rows for one server.
     */
    List<T> queryForAll(String server) throws SQLException;

    List<T> queryForEq(String fieldName, Object value) throws SQLException;

    List<T> queryForEq(String fieldName, Object value, String anotherFieldName, Object anotherValue) throws SQLException;

    List<T> queryForEq(String server, String fieldName, Object value, String anotherFieldName, Object anotherValue) throws SQLException;

    T queryForFirst(String server, String fieldName, Object value) throws SQLException;

    T queryForFirst(String server, String fieldName, Object value, String anotherFieldName, Object anotherValue) throws SQLException;

    CloseableIterator<T> queryForEqIterator(String fieldName, Object value, String anotherFieldName, Object anotherValue) throws SQLException;

    /**
     * Accepts any CustomObjectDependency, not only T, together with the server and custom object
     * id.
     */
    Dao.CreateOrUpdateStatus createOrUpdate(String server, int coID, CustomObjectDependency data) throws SQLException;

}
