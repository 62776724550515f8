/*
 * Restricts reads, counts and deletes to the rows of the one user given at construction by adding
 * a `user` equality on that user's unique id to each where clause. Some reads and the count also
 * filter on `server`. Writes go the other way: they stamp the user onto each object and then hand
 * it to the superclass, so stored rows belong to the same user the filters select. Every filter
 * value is wrapped in a `SelectArg`, so values are sent as bound arguments rather than written
 * into the SQL text.
 */
package com.lanberix.streamline.core.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.CloseableIterator;
import com.lanberix.streamline.co_core.CustomObjectDependency;
import com.lanberix.streamline.co_core.CustomObjectUserDependency;
import com.lanberix.streamline.core.model.User;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class CustomResourceUserDependencyDaoImpl<T extends CustomObjectDependency>
        extends CustomResourceDao
        implements CustomResourceUserDependencyDao {

    /**
     * Set once in the constructor and read by every call; each filter calls `getUniqueId()` on it,
     * so a null user makes those calls throw NullPointerException.
     */
    protected User user;

    public CustomResourceUserDependencyDaoImpl(ConnectionSource connectionSource
            , Class<? extends CustomObjectUserDependency> dataClass
            , User user)
            throws SQLException {
        super(connectionSource, dataClass);
        this.user = user;
    }

    /**
     * Matches `fieldName = value AND server AND user` and returns the first row of the full result
     * list, or null when nothing matches. No ordering is set, so when several rows match, the
     * database decides which one comes first.
     */
    @Override
    public T queryForFirst(String server, String fieldName, Object value) throws SQLException {

        QueryBuilder<T, Integer> queryBuilder = this.queryBuilder();

        Where<T, Integer> where = queryBuilder.where();
        PreparedQuery<T> preparedQuery = where.eq(fieldName, new SelectArg(value))
                .and().eq("server", new SelectArg(server))
                .and().eq("user", new SelectArg(user.getUniqueId())).prepare();

        List<T> list = this.query(preparedQuery);
        // The null check guards against a superclass query that returns null instead of an empty
        // list; both cases yield null.
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Same as the single-field version but with a second equality, so all four conditions must
     * hold.
     */
    @Override
    public T queryForFirst(String server, String fieldName, Object value, String fieldName2, Object value2) throws SQLException {
        QueryBuilder<T, Integer> queryBuilder = this.queryBuilder();

        Where<T, Integer> where = queryBuilder.where();
        PreparedQuery<T> preparedQuery = where.eq(fieldName, new SelectArg(value))
                .and().eq(fieldName2, new SelectArg(value2))
                .and().eq("server", new SelectArg(server))
                .and().eq("user", new SelectArg(user.getUniqueId())).prepare();

        List<T> list = this.query(preparedQuery);
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        return null;

    }

    /**
     * Returns every row for this server and this user, untyped because the builder is used as a
     * raw type.
     */
    @Override
    public List queryForAll(String server) throws SQLException {
        QueryBuilder queryBuilder = this.queryBuilder();
        Where where = queryBuilder.where();

        return this.query(where.eq("server", new SelectArg(server))
                .and().eq("user", new SelectArg(user.getUniqueId())).prepare());

    }

    /**
     * Has no `server` condition, so it matches rows of this user on every server.
     */
    @Override
    public List queryForEq(String fieldName, Object value) throws SQLException {
        QueryBuilder queryBuilder = this.queryBuilder();
        Where where = queryBuilder.where();
        return this.query(where.eq(fieldName, new SelectArg(value))
                .and().eq("user", new SelectArg(user.getUniqueId())).prepare());
    }

    @Override
    public List queryForEq(String fieldName1, Object value1, String fieldName2, Object value2) throws SQLException {
        QueryBuilder queryBuilder = this.queryBuilder();
        Where where = queryBuilder.where();
        return this.query(where.eq(fieldName1, new SelectArg(value1))
                .and().eq(fieldName2, new SelectArg(value2))
                .and().eq("user", new SelectArg(user.getUniqueId())).prepare());
    }

    /**
     * Returns a lazy iterator over the matching rows instead of a list; the caller should close it
     * once done reading.
     */
    @Override
    public CloseableIterator queryForEqIterator(String fieldName1, Object value1, String fieldName2, Object value2) throws SQLException {
        QueryBuilder queryBuilder = this.queryBuilder();
        Where where = queryBuilder.where();
        return CloseableIterator.from(where.eq(fieldName1, new SelectArg(value1))
                .and().eq(fieldName2, new SelectArg(value2))
                .and().eq("user", new SelectArg(user.getUniqueId())).iterator());
    }

    /**
     * The order of the `and` conditions does not change the result; this is the two-field query
     * narrowed to one server.
     */
    @Override
    public List queryForEq(String server, String fieldName1, Object value1, String fieldName2, Object value2) throws SQLException {
        QueryBuilder queryBuilder = this.queryBuilder();
        Where where = queryBuilder.where();
        PreparedQuery pq = where.eq("server", new SelectArg(server))
                .and().eq(fieldName1, new SelectArg(value1))
                .and().eq(fieldName2, new SelectArg(value2))
                .and().eq("user", new SelectArg(user.getUniqueId())).prepare();
        return this.query(pq);
    }

    /**
     * The cast throws ClassCastException for data that is not a user dependency. Otherwise the
     * user is set before delegating, so the stored row carries this DAO's user whatever user it
     * held before.
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(String server, int coID, CustomObjectDependency data) throws SQLException {
        CustomObjectUserDependency customObjectUserDependency = (CustomObjectUserDependency) data;
        customObjectUserDependency.setUser(user);
        return super.createOrUpdate(server, coID, (T) data);
    }

    /**
     * All elements are cast and stamped before anything is passed to the superclass. A failing
     * cast therefore stops the call before any save, although earlier elements have already had
     * their user set.
     */
    @Override
    public void saveBulk(String server, int coID, Collection objectTypes) throws SQLException {
        for (Object objectType : objectTypes) {
            CustomObjectUserDependency customObjectUserDependency = (CustomObjectUserDependency) objectType;
            customObjectUserDependency.setUser(user);
        }
        super.saveBulk(server, coID, objectTypes);
    }

    /**
     * Deletes only this user's rows where `key = value`, with no server condition; the other
     * overloads follow the same pattern with two or three keys.
     */
    @Override
    public void clearByParameters(String key, int value) throws SQLException {
        DeleteBuilder<T, Integer> db = deleteBuilder();
        db.where()
                .eq(key, new SelectArg(value))
                .and()
                .eq("user", new SelectArg(user.getUniqueId()));


        PreparedDelete query = db.prepare();
        delete(query);
    }

    @Override
    public void clearByParameters(String key1, Object value1, String key2, Object value2) throws SQLException {
        DeleteBuilder<T, Integer> db = deleteBuilder();
        db.where()
                .eq(key1, new SelectArg(value1))
                .and()
                .eq(key2, new SelectArg(value2))
                .and()
                .eq("user", new SelectArg(user.getUniqueId()));


        PreparedDelete query = db.prepare();
        delete(query);
    }

    @Override
    public void clearByParameters(String key1, Object value1, String key2, Object value2, String key3, Object value3) throws SQLException {
        DeleteBuilder<T, Integer> db = deleteBuilder();
        db.where()
                .eq(key1, new SelectArg(value1))
                .and()
                .eq(key2, new SelectArg(value2))
                .and()
                .eq(key3, new SelectArg(value3))
                .and()
                .eq("user", new SelectArg(user.getUniqueId()));


        PreparedDelete query = db.prepare();
        delete(query);
    }

    /**
     * `setCountOf(true)` turns the query into a row count for this server and user. Any exception
     * is logged and 0 is returned, so a 0 can mean either no rows or a failed query.
     */
    public long countOf(String server) {
        try {
            return this.countOf(this.queryBuilder().setCountOf(true).where()
                    .eq("server", new SelectArg(server))
                    .and().eq("user", new SelectArg(user.getUniqueId())).prepare());
        } catch (Exception e) {
            LoggerFactory.getLogger(CustomResourceUserDependencyDaoImpl.class).toError(e);
        }
        return 0;
    }

}
