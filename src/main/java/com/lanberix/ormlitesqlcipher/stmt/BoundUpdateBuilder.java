/*
 * Update builder that routes both its where() clause and every value set through updateColumnValue
 * via BoundWhere, and otherwise relies on UpdateBuilder.
 */
package com.lanberix.ormlitesqlcipher.stmt;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.stmt.BoundWhere;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;

public class BoundUpdateBuilder<T, ID> extends UpdateBuilder<T, ID> {
    public BoundUpdateBuilder(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
        super(databaseType, tableInfo, dao);
    }

    /**
     * Wraps the value with BoundWhere.bound before handing it on, so the parent receives the
     * wrapped object in place of the raw value.
     */
    @Override
    public StatementBuilder<T, ID> updateColumnValue(String columnName, Object value) throws SQLException {
        return super.updateColumnValue(columnName, BoundWhere.bound(value));
    }

    /**
     * As in the query and delete builders, a new BoundWhere is registered through setWhere and
     * returned for chaining.
     */
    @Override
    public Where<T, ID> where() {
        Where<T, ID> where = new BoundWhere<>(tableInfo,this, databaseType);
        setWhere(where);
        return where;
    }
}
