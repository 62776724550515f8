/*
 * Looks up and deletes audit rows through ORMLite query and delete builders, always narrowing by
 * server, custom object id and instance id, and, depending on the overload, also by field, type
 * and status. Each query method builds a WHERE clause of equality tests joined with AND, prepares
 * it and runs it through the inherited query method, so a SQLException reaches the caller. The
 * delete method instead logs the exception and returns. Column names are passed as plain strings
 * and have to match the AuditRecord table's column names.
 */
package com.lanberix.streamline.core.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co_core.ext.AuditRecord;
import com.lanberix.streamline.co_core.ext.AuditStatuses;
import com.lanberix.streamline.co_core.ext.AuditTypes;
import com.lanberix.streamline.domain.Logger;

import java.sql.SQLException;
import java.util.List;

public class AuditRecordDao extends GeneralDao<AuditRecord, Integer> {
    private static final Logger log = LoggerFactory.getLogger(AuditRecordDao.class);

    public AuditRecordDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, AuditRecord.class);
    }

    /**
     * Returns the audit rows of one field of one instance, whatever their type and status.
     */
    public List<AuditRecord> queryForId(String server, int coID, int ciID, int fieldID) throws SQLException {
        QueryBuilder<AuditRecord, Integer> queryBuilder = queryBuilder();
        PreparedQuery<AuditRecord> query = queryBuilder.where().eq("server", server).and().eq("co_id", coID).and()
                .eq("ci_id", ciID).and().eq("field_id", fieldID).prepare();
        return this.query(query);
    }

    /**
     * Removes only the rows of one field that carry the given status, so rows with other statuses
     * stay. A database error is logged and not rethrown, so the caller cannot tell whether the
     * delete ran.
     */
    public void clearForId(String server, int coID, int ciID, int fieldID, AuditStatuses status) {
        try {
            DeleteBuilder<AuditRecord, Integer> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("server", server).and().eq("co_id", coID).and().eq("ci_id", ciID).and()
                    .eq("field_id", fieldID).and().eq("status", status);
            deleteBuilder.delete();
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    /**
     * Narrowest lookup: the field filter plus both type and status.
     */
    public List<AuditRecord> queryForId(String server, int coID, int ciID, int fieldID, AuditTypes type, AuditStatuses status) throws SQLException {
        QueryBuilder<AuditRecord, Integer> queryBuilder = queryBuilder();
        PreparedQuery<AuditRecord> query = queryBuilder.where().eq("server", server).and().eq("co_id", coID).and()
                .eq("ci_id", ciID).and().eq("field_id", fieldID).and().eq("type", type).and().eq("status", status).prepare();
        return this.query(query);
    }

    /**
     * Field filter plus status, with any type.
     */
    public List<AuditRecord> queryForId(String server, int coID, int ciID, int fieldID, AuditStatuses status) throws SQLException {
        QueryBuilder<AuditRecord, Integer> queryBuilder = queryBuilder();
        PreparedQuery<AuditRecord> query = queryBuilder.where().eq("server", server).and().eq("co_id", coID).and()
                .eq("ci_id", ciID).and().eq("field_id", fieldID).and().eq("status", status).prepare();
        return this.query(query);
    }

    /**
     * Widest lookup: every audit row of one instance, across all its fields.
     */
    public List<AuditRecord> queryForId(String server, int coID, int ciID) throws SQLException {
        QueryBuilder<AuditRecord, Integer> queryBuilder = queryBuilder();
        PreparedQuery<AuditRecord> query = queryBuilder.where().eq("server", server).and().eq("co_id", coID).and()
                .eq("ci_id", ciID).prepare();
        return this.query(query);
    }
}
