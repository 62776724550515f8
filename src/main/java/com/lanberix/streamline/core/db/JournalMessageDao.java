/*
 * Reads and deletes journal messages selected by four columns together: `server`, `co_id`, `ci_id`
 * and `field_id`. The general helpers are inherited from GeneralDao.
 */
package com.lanberix.streamline.core.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co_core.ext.JournalMessage;
import com.lanberix.streamline.domain.Logger;

import java.sql.SQLException;
import java.util.List;

public class JournalMessageDao extends GeneralDao<JournalMessage, Integer> {

    private static final Logger log = LoggerFactory.getLogger(JournalMessageDao.class);
    public JournalMessageDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, JournalMessage.class);
    }

    /**
     * Returns every message matching all four keys, so the list may hold several messages or none.
     * SQLException is passed on to the caller.
     */
    public List<JournalMessage> queryForId(String server, int coId, int ciId, int fieldId) throws SQLException {
        QueryBuilder<JournalMessage, Integer> qb = queryBuilder();
        Where<JournalMessage, Integer> where = qb.where()
                .eq("server", server)
                .and()
                .eq("co_id", coId)
                .and()
                .eq("ci_id", ciId)
                .and()
                .eq("field_id", fieldId);
        PreparedQuery<JournalMessage> prepare = where.prepare();
        return query(prepare);
    }

    /**
     * Deletes all messages with those four keys right away through `db.delete()`. A SQLException
     * is only logged, so the caller cannot tell whether the delete happened.
     */
    public void clearForId(String server, int coId, int ciId, int fieldId) {
        try{
            DeleteBuilder<JournalMessage, Integer> db = deleteBuilder();
            db.where()
                    .eq("server", server)
                    .and()
                    .eq("co_id", coId)
                    .and()
                    .eq("ci_id", ciId)
                    .and()
                    .eq("field_id", fieldId);
            db.delete();
        } catch (SQLException e) {
            log.toError(e);
        }
    }
}
