/*
 * A generic ORMLite DAO base that adds helpers for querying and deleting by one to three equal
 * columns, by LIKE, by BETWEEN and by IN lists, plus a bulk save inside a savepoint. The three
 * builder factories are overridden to return the Bound* builders, and every helper here gets its
 * builders through them. IN lists are padded up to a multiple of `IN_CHUNK_SIZE` by repeating
 * their last value, which does not change which rows match. `getListBy` also splits long id lists
 * into chunks of that size and runs one query per chunk.
 */
package com.lanberix.streamline.core.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.ormlitesqlcipher.stmt.BoundDeleteBuilder;
import com.lanberix.ormlitesqlcipher.stmt.BoundQueryBuilder;
import com.lanberix.ormlitesqlcipher.stmt.BoundUpdateBuilder;
import com.lanberix.streamline.co.providers.CloseableIterator;
import com.lanberix.streamline.domain.Logger;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GeneralDao<T, ID> extends BaseDaoImpl<T, ID> {
    /**
     * Serves both as the chunk size in `chunked` and as the multiple that `padded` fills up to.
     */
    static final int IN_CHUNK_SIZE = 100;
    private final Logger log = LoggerFactory.getLogger(GeneralDao.class);
    /**
     * Kept only for `clearTable`, which needs the entity class instead of this DAO.
     */
    private Class tClass;

    public GeneralDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        this.tClass = dataClass;
    }

    /**
     * `checkForInitialized` makes the call fail on a DAO that has not been initialized, before any
     * builder is created; the update and delete factories below do the same.
     */
    @Override
    public QueryBuilder<T, ID> queryBuilder() {
        checkForInitialized();
        return new BoundQueryBuilder<T, ID>(databaseType, tableInfo, this);
    }

    @Override
    public UpdateBuilder<T, ID> updateBuilder() {
        checkForInitialized();
        return new BoundUpdateBuilder<T, ID>(databaseType, tableInfo, this);
    }

    @Override
    public DeleteBuilder<T, ID> deleteBuilder() {
        checkForInitialized();
        return new BoundDeleteBuilder<T, ID>(databaseType, tableInfo, this);
    }

    /**
     * Values are passed straight to `eq`, unlike the user-scoped subclass, which wraps them in
     * `SelectArg`.
     */
    public void clearByParameters(String key, int value) throws SQLException {
        DeleteBuilder<T, ID> db = deleteBuilder();
        db.where().eq(key, value);
        PreparedDelete query = db.prepare();
        delete(query);
    }

    public void clearByParameters(String key1, Object value1, String key2, Object value2) throws SQLException {
        DeleteBuilder<T, ID> db = deleteBuilder();
        db.where()
                .eq(key1, value1)
                .and()
                .eq(key2, value2);
        PreparedDelete query = db.prepare();
        delete(query);
    }

    public void clearByParameters(String key1, Object value1, String key2, Object value2, String key3, Object value3) throws SQLException {
        DeleteBuilder<T, ID> db = deleteBuilder();
        db.where()
                .eq(key1, value1)
                .and()
                .eq(key2, value2)
                .and()
                .eq(key3, value3);
        PreparedDelete query = db.prepare();
        delete(query);
    }

    /**
     * Deletes every row whose `key` is not in `values`. Padding only repeats the last value, so
     * the kept set is the same; for example, [3, 7] becomes a list of 100 entries whose tail is
     * all 7.
     */
    public void clearAllNotInRange(String key, List<Integer> values) throws SQLException {
        DeleteBuilder<T, ID> db = deleteBuilder();
        db.where().not().in(key, padded(values));
        PreparedDelete query = db.prepare();
        delete(query);
    }

    /**
     * Same, but only among rows where `key1 = value1`; rows with another `key1` are left alone.
     */
    public void clearAllNotInRange(String key1, Object value1, String key2, List<Integer> values2) throws SQLException {
        DeleteBuilder<T, ID> db = deleteBuilder();
        db.where().eq(key1, value1)
                .and()
                .not().in(key2, padded(values2));
        PreparedDelete query = db.prepare();
        delete(query);
    }

    public List<T> getListByParameters(String key, int value) throws SQLException {
        QueryBuilder<T, ID> qb = queryBuilder();
        qb.where().eq(key, value);
        PreparedQuery query = qb.prepare();
        return query(query);
    }

    public List<T> getListByParameters(String key1, Object value1, String key2, Object value2) throws SQLException {
        QueryBuilder<T, ID> qb = queryBuilder();
        qb.where().eq(key1, value1).and().eq(key2, value2);
        PreparedQuery query = qb.prepare();
        return query(query);
    }

    /**
     * The returned iterator reads rows lazily, so the caller should close it.
     */
    public CloseableIterator<T> getIteratorByParameters(String key1, Object value1, String key2, Object value2) throws SQLException {
        QueryBuilder<T, ID> qb = queryBuilder();
        return CloseableIterator.from(qb.where().eq(key1, value1).and().eq(key2, value2).iterator());
    }

    /**
     * `value` is used as the LIKE pattern exactly as given, so any `%` or `_` wildcards must come
     * from the caller.
     */
    public List<T> getListByLike(String key, String value) throws SQLException {
        QueryBuilder<T, ID> qb = queryBuilder();
        qb.where().like(key, value);
        PreparedQuery query = qb.prepare();
        return query(query);
    }

    public List<T> getListByLike(String keyEq, Object valueEq, String keyLike, Object valueLike) throws SQLException {
        QueryBuilder<T, ID> qb = queryBuilder();
        qb.where().eq(keyEq, valueEq).
                and().like(keyLike, valueLike);
        PreparedQuery query = qb.prepare();
        return query(query);
    }


    /**
     * SQL BETWEEN includes both ends, so rows equal to `minValue2` or `maxValue2` match.
     */
    public <V> List<T> getListByParametersBetween(String key1, String value1, String key2, V minValue2, V maxValue2) throws SQLException {
        QueryBuilder<T, ID> qb = queryBuilder();
        qb.where().eq(key1, value1).and().between(key2, minValue2, maxValue2);
        PreparedQuery query = qb.prepare();
        return query(query);
    }


    /**
     * Deletes all rows of the table; a failure is logged and then rethrown to the caller.
     */
    public void clearTable() throws SQLException {
        try {
            TableUtils.clearTable(getConnectionSource(), this.tClass);
        } catch (SQLException e) {
            log.toError(e);
            throw e;
        }
    }

    /**
     * An empty collection returns before a connection is taken. Otherwise every `createOrUpdate`
     * runs on the same thread connection after a savepoint is set. Only when all of them succeed
     * is the savepoint committed; if any one throws, `saved` stays false, the finally block rolls
     * the whole batch back, and the exception propagates.
     */
    public void saveBulk(Collection<T> objectTypes) throws SQLException {
        if (objectTypes.isEmpty()) {
            return;
        }
        DatabaseConnection conn = startThreadConnection();
        Savepoint savepoint = null;
        boolean saved = false;
        try {
            savepoint = conn.setSavePoint(null);
            for (T objectType : objectTypes) {
                createOrUpdate(objectType);
            }
            conn.commit(savepoint);
            saved = true;
        } finally {
            if (!saved) {
                conn.rollback(savepoint);
            }
            // Runs on both success and failure, so the thread connection is always released.
            endThreadConnection(conn);
        }
    }

    private String typeToString(T type) {
        return type.getClass().getCanonicalName();
    }

    /**
     * Empty `ids2` returns an empty list with no query. Otherwise each chunk runs its own query,
     * and the results are appended in chunk order. For example, 250 ids give chunks of 100, 100
     * and 50, and the last is padded to 100 with id 250 repeated. An id that appears in two
     * different chunks returns its rows twice.
     */
    public List<T> getListBy(String key1, String value1, String key2, Integer... ids2) throws SQLException {
        if (ids2.length == 0) {
            return Collections.emptyList();
        }
        List<T> listInstance = new ArrayList<T>();
        List<Integer> keys = Arrays.asList(ids2);
        for (List<Integer> chunk : chunked(keys)) {
            QueryBuilder<T, ID> qb = this.queryBuilder();
            Where<T, ID> where = qb.where().eq(key1, value1)
                    .and().in(key2, chunk);
            PreparedQuery query = where.prepare();
            listInstance.addAll(query(query));
        }
        return listInstance;
    }

    public List<T> getListByParameter(String key, Object value) throws SQLException {
        QueryBuilder<T, ID> qb = queryBuilder();
        qb.where().eq(key, value);
        PreparedQuery query = qb.prepare();
        return query(query);
    }

    // Pads a non-empty list with its last element up to a multiple of IN_CHUNK_SIZE.
    static <V> List<V> padded(List<V> values) {
        // An empty list is returned as the same instance. A non-empty one is copied first, so the
        // caller's list is never changed; for example, 230 values become 300, and 100 values stay
        // 100.
        if (values.isEmpty()) {
            return values;
        }

        List<V> result = new ArrayList<V>(values);
        V last = result.get(result.size() - 1);
        while (result.size() % IN_CHUNK_SIZE != 0) {
            result.add(last);
        }
        return result;
    }

    /**
     * Walks `values` in steps of 100 and pads each slice, so every chunk holds exactly 100
     * entries. For example, 150 values give a slice of 100 and a slice of 50 padded to 100; an
     * empty input gives no chunks.
     */
    static <V> List<List<V>> chunked(List<V> values) {
        List<List<V>> chunks = new ArrayList<List<V>>();
        for (int i = 0; i < values.size(); i += IN_CHUNK_SIZE) {
            int toIndex = Math.min(i + IN_CHUNK_SIZE, values.size());
            chunks.add(padded(new ArrayList<V>(values.subList(i, toIndex))));
        }
        return chunks;
    }

    /**
     * Reports whether the underlying connection source is open.
     */
    public boolean isOpen() {
        return connectionSource.isOpen();
    }


}
