/*
 * Keeps references from a parent record's list field to records that do not yet have a positive
 * ID, and rewrites them once such a record is saved on a server. saveOfflineValue stores one row
 * per reference: server, parent object, parent record, field, referenced object and referenced
 * record. onSaveInstanceOnServer looks up the rows that point at the sent record. In each parent
 * already saved locally, it swaps the sent ID for the ID the server returned, saves that parent
 * locally and deletes the row. Both public methods catch every exception and only log it.
 */
package com.lanberix.streamline.co.providers;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.providers.entities.OfflineRTLValues;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.domain.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@Global
public class OfflineRTLValuesProviderImpl implements OfflineRTLValuesProvider {

    /**
     * Shared by every instance of this class; used only to write debug and error entries.
     */
    private static final Logger log = LoggerFactory.getLogger(OfflineRTLValuesProviderImpl.class);

    /**
     * Injected; the only source of the DAO for the offline reference table.
     */
    @Dependency(type = DBManagerImpl.class)
    private DBManager dbManager;

    /**
     * Injected; checks that a parent record is stored locally, loads it, and writes it back after
     * its list value has been rewritten.
     */
    @Dependency(type = CustomInstanceProviderImpl.class)
    private CustomInstanceProvider instanceProvider;

    @Override
    public void onSaveInstanceOnServer(String server, CustomInstance sent, CustomInstance received) {
        // Only records with an ID of zero or below can have pending references, so a record that
        // already had a positive ID is ignored.
        if (sent.getID() > 0) {
            return;
        }
        try {
            GeneralDao<OfflineRTLValues, Integer> dao = getDao();
            // A cheap row count avoids building a query when the table is empty.
            if (dao.countOf() <= 0) return;
            List<OfflineRTLValues> rtlValues = getOfflineRTLValues(server, sent, dao);
            if (rtlValues.isEmpty()) return;

            for (OfflineRTLValues value : rtlValues) {
                int parentObj = value.parentObject;
                int parentRec = value.parentInstance;
                if (!instanceProvider.isSavedToDB(server, parentObj, parentRec)) continue;
                CustomInstance parent = instanceProvider.getInstance(server, parentObj, parentRec);
                // Picks the parent's fill parameter for this row's field; its list value holds the
                // IDs of the referenced records.
                CustomFillParameter dynamic = CollectionUtils.find(parent.getFillParameters(), COPredicates.dynamicById(value.fieldId));
                ArrayList<Integer> valueAsRTL = dynamic.getValueAsRTL();

                // Only a parent whose list still holds the sent ID is changed; otherwise its row
                // is kept.
                if (valueAsRTL != null && valueAsRTL.contains(sent.getID())) {
                    // The list is captured before it changes so the debug entry can show it before
                    // and after.
                    String s = valueAsRTL.toString();
                    // The cast makes remove drop the matching value rather than the element at
                    // that index. For example, [5, -3] with sent -3 and received 42 first becomes
                    // [5] and then [5, 42].
                    valueAsRTL.remove((Integer) sent.getID());
                    dynamic.removeFromDefaultValue(sent.getID());
                    valueAsRTL.add(received.getID());
                    dynamic.setValue(valueAsRTL);
                    dynamic.addToDefaultValue(new ReferenceToListValue(received));

                    String s1 = valueAsRTL.toString();
                    int fieldId = value.fieldId;
                    log.toDebug("Update RTL value from " + s + " to " + s1 + " for " + server
                            + " parent co: " + parentObj + " rec: " + parentRec
                            + " field: " + fieldId);

                    // The parent is written back before its row is deleted, so a failed write
                    // leaves the row for a later retry.
                    instanceProvider.createOrUpdateInstanceLocally(parent);

                    // This deletes only the row for this parent; rows of skipped parents stay for
                    // a later save.
                    dao.delete(value);
                }
            }
        } catch (Exception e) {
            log.toError(e);
        }
    }

    @Override
    public void saveOfflineValue(CustomInstance parent, int fieldId, int offlineValue) {
        try {
            // The object provider comes from the injector at each call, not from an injected
            // field.
            COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            CustomObject parentObject = coProvider.getCustomBy(parent.getCoID(), parent.getServer());
            CField field = parentObject.getCopyCustomFieldBy(fieldId);
            // If the parent's object has no field with this ID, nothing is stored.
            if (field != null) {
                // The field is assumed to be a list reference field; any other type throws, and
                // the catch below logs it.
                CFReferenceToList rtlField = (CFReferenceToList) field;
                // The referenced object comes from the field's own object ID, and offlineValue
                // becomes the referenced record ID.
                OfflineRTLValues values = new OfflineRTLValues(
                        parent.getServer(),
                        parent.getCoID(),
                        parent.getID(),
                        fieldId,
                        rtlField.getCoID(),
                        offlineValue
                );
                log.toDebug(String.format("Save offline RTL values: %s", values));
                getDao().create(values);
            }
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * Matches rows by server, referenced object and referenced record. Rows for several parents or
     * fields can match the same sent record.
     */
    private List<OfflineRTLValues> getOfflineRTLValues(String server,
                                                       CustomInstance sent,
                                                       GeneralDao<OfflineRTLValues, Integer> dao
    ) throws SQLException {
        return dao.queryBuilder().where()
                .eq(OfflineRTLValues.COLUMN_SERVER, server)
                .and()
                .eq(OfflineRTLValues.COLUMN_RTL_OBJECT, sent.getCoID())
                .and()
                .eq(OfflineRTLValues.COLUMN_RTL_INSTANCE, sent.getID())
                .query();
    }

    /**
     * Deletes, in one statement, every row that getOfflineRTLValues would return for the same
     * server and record.
     */
    private void deleteOfflineData(String server,
                                   CustomInstance sent,
                                   GeneralDao<OfflineRTLValues, Integer> dao
    ) throws SQLException {
        DeleteBuilder<OfflineRTLValues, Integer> delete = dao.deleteBuilder();
        Where<OfflineRTLValues, Integer> where = delete.where();
        where.eq(OfflineRTLValues.COLUMN_SERVER, server);
        where.and();
        where.eq(OfflineRTLValues.COLUMN_RTL_OBJECT, sent.getCoID());
        where.and();
        where.eq(OfflineRTLValues.COLUMN_RTL_INSTANCE, sent.getID());
        delete.delete();
    }

    private GeneralDao<OfflineRTLValues, Integer> getDao() {
        return dbManager.getDao(OfflineRTLValues.class);
    }
}
