/*
 * ORMLite query builder whose where() produces a BoundWhere instead of the default Where;
 * construction passes straight to QueryBuilder.
 */
package com.lanberix.ormlitesqlcipher.stmt;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.stmt.BoundWhere;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

public class BoundQueryBuilder<T, ID> extends QueryBuilder<T, ID> {

    public BoundQueryBuilder(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID>dao) {
        super(databaseType, tableInfo, dao);
    }

    /**
     * Builds a new BoundWhere over this builder's table and database type, registers it with
     * setWhere, and returns it so conditions can be chained.
     */
    @Override
    public Where<T, ID> where() {
        Where<T, ID> where = new BoundWhere<>(tableInfo, this, databaseType);
        setWhere(where);
        return where;
    }
}
