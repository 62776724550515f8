/*
 * Wraps Template persistence with lifecycle hooks. Reads by id or of all rows call `completeLoad`
 * on each template returned. A read by id also records the current time as last used and writes
 * that back first. `create` and `createOrUpdate` call `prepareToSave` before the write and
 * `clearCache` after it.
 */
package com.lanberix.streamline.core.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.lanberix.streamline.core.model.Template;

import java.sql.SQLException;
import java.util.List;

public class TemplateDao extends GeneralDao<Template, String> {

    public TemplateDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Template.class);
    }

    @Override
    public Template queryForId(String id) throws SQLException {
        // A missing id returns null with no update. For a found template, `update` stores the new
        // last-used time before `completeLoad` runs.
        Template template = super.queryForId(id);
        if (template != null) {
            template.setLastUsed(System.currentTimeMillis());
            this.update(template);
            template.completeLoad();
        }

        return template;
    }

    @Override
    public List<Template> queryForAll() throws SQLException {
        // `completeLoad` runs on every template in the list before the list is returned.
        List<Template> list = super.queryForAll();
        for (Template template : list) {
            template.completeLoad();
        }

        return list;

    }

    @Override
    public int create(Template template) throws SQLException {
        // If the insert throws, `clearCache` is skipped and the exception propagates, so the
        // template keeps whatever `prepareToSave` left behind.
        template.prepareToSave();
        int status = super.create(template);
        template.clearCache();
        return status;
    }

    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(Template template) throws SQLException {
        // Follows the same order as `create`, and returns the superclass status so callers can
        // tell an insert from an update.
        template.prepareToSave();
        Dao.CreateOrUpdateStatus createOrUpdateStatus = super.createOrUpdate(template);
        template.clearCache();
        return createOrUpdateStatus;

    }
}
