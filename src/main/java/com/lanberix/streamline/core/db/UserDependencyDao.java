/*
 * Scopes a GeneralDao to one User: every override here either filters on or sets the row's user
 * field. Reads and deletes match the "user" column against user.getUniqueId(), and writes stamp
 * the stored user onto each object before handing it to GeneralDao. The constructor's check that
 * dataClass extends UserDependency is what lets the casts in the write methods hold.
 */
package com.lanberix.streamline.core.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.core.model.UserDependency;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class UserDependencyDao<T, ID> extends GeneralDao<T, ID> {

    protected User user;

    public UserDependencyDao(ConnectionSource connectionSource, Class<T> dataClass, User user) throws SQLException {
        super(connectionSource, dataClass);
        if (!UserDependency.class.isAssignableFrom(dataClass)) {
            throw new IllegalArgumentException("Class must extends UserDependency");
        }
        this.user = user;
    }

    @Override
    public List<T> queryForEq(String fieldName, Object value) throws SQLException {
        QueryBuilder<T, ID> queryBuilder = queryBuilder();
        queryBuilder.where()
                .eq(fieldName, value)
                .and()
                .eq("user", user.getUniqueId());
        PreparedQuery<T> queryStatement = queryBuilder.prepare();
        return query(queryStatement);
    }

    @Override
    public List<T> queryForAll() throws SQLException {
        QueryBuilder<T, ID> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user", user.getUniqueId());
        PreparedQuery<T> queryStatement = queryBuilder.prepare();
        return query(queryStatement);
    }

    @Override
    public List<T> getListByLike(String key, String value) throws SQLException {
        QueryBuilder<T, ID> queryBuilder = queryBuilder();
        queryBuilder
                .where()
                .eq("user", user.getUniqueId())
                .and()
                .like(key, value);
        PreparedQuery<T> prepare = queryBuilder.prepare();
        return query(prepare);
    }

    @Override
    public void clearTable() throws SQLException {
        DeleteBuilder<T, ID> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("user", user.getUniqueId());
        PreparedDelete<T> query = deleteBuilder.prepare();
        delete(query);
    }

    @Override
    public int create(T data) throws SQLException {
        UserDependency object = (UserDependency) data;
        // Overwrites whatever user the object carried, so nothing can be saved under another user
        // through this DAO.
        object.setUser(user);
        return super.create(data);
    }

    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
        UserDependency object = (UserDependency) data;
        object.setUser(user);
        return super.createOrUpdate(data);
    }

    @Override
    public void saveBulk(Collection<T> objects) throws SQLException {
        // Sets the user on every object in the collection before the bulk save, which changes the
        // caller's objects too.
        for (T object : objects) {
            ((UserDependency) object).setUser(user);
        }
        super.saveBulk(objects);
    }

    /**
     * Both bounds are inclusive: low 5 and high 10 return this user's rows whose column is 5, 10
     * or anything between.
     */
    public List<T> queryBetweenOrEquals(String column, Object low, Object high) throws SQLException {
        return queryBuilder()
                .where()
                .eq("user", user.getUniqueId())
                .and().ge(column, low)
                .and().le(column, high)
                .query();
    }
}
