/*
 * Keeps a local table of OfflineCORelation rows, each linking a parent record (server, object,
 * record, field id) to a related record whose reference fields point at it.
 * onViewHeadersUpdatedByInstances rebuilds these rows for related instances that are waiting for
 * sync, from their reference, global reference and reference-to-list fields. getRelationsFor reads
 * the rows for a parent and filters them by related object, by whether the related record still
 * exists and by the view filter. onSaveInstanceOnServer runs when a parent with a non-positive id
 * is saved: it rewrites the matching fill parameters of every related record from the old id to
 * the received one, then drops the parent's rows. Every database access goes through getDAO, which
 * throws when the database is closed.
 */
package com.lanberix.streamline.co.providers;

import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co.providers.entities.OfflineCORelation;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.GlobalReferenceValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.Converter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

@Global
public class OfflineCORelationProviderImpl implements OfflineCORelationProvider {

    private static final Logger log = LoggerFactory.getLogger(OfflineCORelationProviderImpl.class);

    @Dependency(type = CustomInstanceProviderImpl.class)
    private CustomInstanceProvider instanceProvider;

    @Dependency(type = COProviderImpl.class)
    private COProvider coProvider;

    @Dependency(type = CustomViewProviderImpl.class)
    private CustomResourceProvider<CustomView> viewProvider;

    @Dependency(type = CustomFieldProviderImpl.class)
    private CustomFieldProvider fieldProvider;

    /**
     * Source of the relation DAO; getDAO reads it on every call and does not cache the result.
     */
    @Dependency(type = DBManagerImpl.class)
    private DBManager dbManager;

    /**
     * Instances not waiting for sync are skipped, so their existing rows stay as they are.
     */
    @Override
    public void onViewHeadersUpdatedByInstances(final String server, final CustomObject co, final List<CustomInstance> instances) {
        for (CustomInstance related : instances) {
            if (!related.isWaitingForSync()) {
                continue;
            }

            updateWithInstanceWaitingForSync(server, co, related);
        }
    }

    /**
     * Deletes first and then re-creates, so rows for references the instance no longer holds
     * disappear. An SQLException on one field is logged and the loop moves on to the next field.
     * Any other exception, such as a failed cast, is caught outside the loop and stops the
     * remaining fields for this instance.
     */
    private void updateWithInstanceWaitingForSync(String server, CustomObject relatedCO, CustomInstance related) {
        try {
            deleteCurrentRelations(server, relatedCO.getId(), related.getID());

            List<CFType> types = new ArrayList<>(3);
            types.add(CFType.REFERENCE);
            types.add(CFType.GLOBAL_REFERENCE);
            types.add(CFType.REFERENCE_TO_LIST);

            ArrayList<CField> fields = relatedCO.makeFieldsListByTypes(types);

            for (CField field : fields) {
                COFieldHelper.findAndApplyDynamic(field, related);

                // A field that is empty after COFieldHelper.findAndApplyDynamic has run against
                // the instance adds no rows.
                if (field.isEmpty()) {
                    continue;
                }

                try {
                    createOfflineCORelation(server, relatedCO.getId(), related, field);
                } catch (SQLException e) {
                    log.toError(e);
                }
            }
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * Returns -1 when any step of the offline-edit attribute chain is null. Rows stored with -1
     * match every field id in getAllRelationsFor, because of its parent_field_id < 0 branch.
     */
    private int getParentFieldId(CustomInstance instance) {
        if (instance == null || instance.getOfflineEdit() == null || instance.getOfflineEdit().getAttributes() == null || instance.getOfflineEdit().getAttributes().parentFieldId == null) {
            return -1;
        }

        return instance.getOfflineEdit().getAttributes().parentFieldId;
    }

    /**
     * Removes only the rows in which this record is the related (child) side on this server; rows
     * in which it is the parent are kept.
     */
    private void deleteCurrentRelations(String server, int relatedCoId, int relatedCiId) throws SQLException {
        DeleteBuilder<OfflineCORelation, Integer> deleteBuilder = getDAO().deleteBuilder();
        deleteBuilder.where()
                .eq("server", server)
                .and()
                .eq("related_obj", relatedCoId).and()
                .eq("related_rec", relatedCiId);

        deleteBuilder.delete();
    }

    /**
     * Turns one reference field into zero or more rows. Each row uses parentFieldId from the
     * related instance's offline-edit attributes, not the id of the field being read. A
     * reference-to-list field gives one row per id: with coID 12 and ids {5, 9} it creates rows
     * for (12, 5) and (12, 9). A null array gives none. Field types other than these three are
     * ignored.
     */
    private void createOfflineCORelation(String server, int relatedCoId, CustomInstance related, CField field) throws SQLException {
        if (field.getType() == CFType.REFERENCE) {
            CFReference reference = (CFReference) field;

            int coID = reference.getCoID();
            int ciID = (Integer) reference.getValueBySpecifyType();

            int parentFieldId = getParentFieldId(related);
            createOfflineCORelation(server, coID, ciID, parentFieldId, relatedCoId, related.getID());
        } else if (field.getType() == CFType.GLOBAL_REFERENCE) {
            CFGlobalReference reference = (CFGlobalReference) field;

            ReferenceValue referenceValue = reference.getReferenceValue();

            int parentFieldId = getParentFieldId(related);
            createOfflineCORelation(server, referenceValue.coId.intValue(), referenceValue.id, parentFieldId, relatedCoId, related.getID());
        } else if (field.getType() == CFType.REFERENCE_TO_LIST) {
            CFReferenceToList reference = (CFReferenceToList) field;

            int coID = reference.getCoID();
            int parentFieldId = getParentFieldId(related);
            int[] ids = (int[]) reference.getValueBySpecifyType();

            if (ids != null) {
                for (int ciID : ids) {
                    createOfflineCORelation(server, coID, ciID, parentFieldId, relatedCoId, related.getID());
                }
            }
        }
    }

    /**
     * Writes no row when the parent model is unknown or a system model, or when the parent record
     * is not saved in the local database. The row is then inserted through ORMLite's
     * createIfNotExists.
     */
    private void createOfflineCORelation(String server, int parentCoId, int parentCiId, int parentFieldId, int relatedCoId, int relatedCiId) throws SQLException {
        if (isModelAbsentOrSystem(server, parentCoId)) {
            return;
        }

        if (!instanceProvider.isSavedToDB(server, parentCoId, parentCiId)) {
            return;
        }

        OfflineCORelation relation = new OfflineCORelation(server, parentCoId, parentCiId, parentFieldId, relatedCoId, relatedCiId);
        log.toDebug(String.format("Create offline relation: %s", relation));

        getDAO().createIfNotExists(relation);
    }

    /**
     * A NoSuchElementException from the lookup counts as absent, so an unknown object id returns
     * true just as a null result does.
     */
    private boolean isModelAbsentOrSystem(String server, int parentCoId) {
        try {
            CustomObject parentObject = coProvider.getCustomBy(parentCoId, server);
            return parentObject == null || parentObject.isSystem();
        } catch (NoSuchElementException e) {
            return true;
        }
    }

    /**
     * Loads every row for the parent whatever its field id, then filters that list in place. The
     * predicate deletes from the database any row whose related record is no longer saved locally,
     * and drops it. It also drops rows for other related objects, rows whose instance fails the
     * view filter, and rows whose lookup throws. Any failure before filtering, for example a
     * closed database, returns an empty list.
     */
    @Override
    public List<OfflineCORelation> getRelationsFor(final String server, CustomInstance parentInstance, final int relatedCO, final int relatedView) {
        try {
            final GeneralDao<OfflineCORelation, Integer> dao = getDAO();
            List<OfflineCORelation> relations = getAllRelationsFor(server, parentInstance, dao);

            CollectionUtils.filter(relations, new Predicate<OfflineCORelation>() {
                @Override
                public boolean evaluate(OfflineCORelation obj) {
                    if (!instanceProvider.isSavedToDB(server, obj.getRelatedObj(), obj.getRelatedRec())) {
                        try {
                            dao.delete(obj);
                        } catch (SQLException e) {
                            log.toError(e);
                        }
                        return false;
                    }

                    if (obj.getRelatedObj() != relatedCO) {
                        return false;
                    }

                    try {
                        // The object and the view are looked up again for each row; the instance
                        // is loaded only when the view has a filter.
                        CustomObject relatedObject = coProvider.getCustomBy(relatedCO, server);

                        CustomView view = viewProvider.getResource(server, relatedCO, relatedView);
                        if (view.filter != null) {
                            CustomInstance instance = instanceProvider.getInstance(server, relatedCO, obj.getRelatedRec());
                            return CustomFilterHelper.matchesFilter(server, relatedObject, view.filter, instance);
                        }
                    } catch (Exception e) {
                        log.toError(e);
                        return false;
                    }

                    return true;
                }
            });

            return relations;
        } catch (Exception e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    /**
     * Same filtering as the overload without a field id, but the starting rows are limited to
     * relatedFieldId or to rows stored without a field id (negative).
     */
    @Override
    public List<OfflineCORelation> getRelationsFor(final String server, CustomInstance parentInstance, final int relatedCO, final int relatedView, final int relatedFieldId) {
        try {
            final GeneralDao<OfflineCORelation, Integer> dao = getDAO();
            List<OfflineCORelation> relations = getAllRelationsFor(server, parentInstance, relatedFieldId, dao);

            CollectionUtils.filter(relations, new Predicate<OfflineCORelation>() {
                @Override
                public boolean evaluate(OfflineCORelation obj) {
                    if (!instanceProvider.isSavedToDB(server, obj.getRelatedObj(), obj.getRelatedRec())) {
                        try {
                            dao.delete(obj);
                        } catch (SQLException e) {
                            log.toError(e);
                        }
                        return false;
                    }

                    if (obj.getRelatedObj() != relatedCO) {
                        return false;
                    }

                    try {
                        CustomObject relatedObject = coProvider.getCustomBy(relatedCO, server);

                        CustomView view = viewProvider.getResource(server, relatedCO, relatedView);
                        if (view.filter != null) {
                            CustomInstance instance = instanceProvider.getInstance(server, relatedCO, obj.getRelatedRec());
                            return CustomFilterHelper.matchesFilter(server, relatedObject, view.filter, instance);
                        }
                    } catch (Exception e) {
                        log.toError(e);
                        return false;
                    }

                    return true;
                }
            });

            return relations;
        } catch (Exception e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    /**
     * Gives server = s AND parent_obj = o AND parent_rec = r AND (parent_field_id = f OR
     * parent_field_id < 0). The and(where, ...) and or(where, ...) forms combine the clauses built
     * just before them. With f = 7, rows stored with 7 or -1 match and a row with 3 does not.
     */
    private List<OfflineCORelation> getAllRelationsFor(String server, CustomInstance parentInstance, int relatedFieldId, GeneralDao<OfflineCORelation, Integer> dao) throws SQLException {
        Where<OfflineCORelation, Integer> where = dao.queryBuilder().where()
                .eq("server", server)
                .and()
                .eq("parent_obj", parentInstance.getCoID())
                .and()
                .eq("parent_rec", parentInstance.getID());

        return where.and(where,
                where.eq("parent_field_id", relatedFieldId)
                        .or(where, where.lt("parent_field_id", 0))
        ).query();
    }

    /**
     * Returns at once for a sent id above zero, so only records that had a non-positive id have
     * references to rewrite. The old rows are deleted only after every relation has been
     * processed. An exception on any relation skips the deletion, so the rows stay.
     */
    @Override
    public void onSaveInstanceOnServer(String server, CustomInstance sent, CustomInstance received) {
        if (sent.getID() > 0) {
            return;
        }

        try {
            List<OfflineCORelation> relations = getAllRelationsFor(server, sent, getDAO());
            for (OfflineCORelation relation : relations) {
                processRelation(server, sent, received, relation);
            }

            deleteRelationsForParent(server, sent);
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * Skips the row when the related record is no longer saved locally or its object is unknown.
     * Otherwise it loads the record, rewrites its fill parameters in memory and saves it back with
     * createOrUpdateInstanceLocally. A StatusException propagates and stops
     * onSaveInstanceOnServer.
     */
    private void processRelation(String server, CustomInstance sent, CustomInstance received, OfflineCORelation relation) throws StatusException {
        int obj = relation.getRelatedObj();
        int rec = relation.getRelatedRec();

        if (!instanceProvider.isSavedToDB(server, obj, rec)) {
            return;
        }

        CustomObject relatedObject = coProvider.getCustomBy(obj, server);
        if (relatedObject == null) {
            return;
        }

        CustomInstance relatedRecord = instanceProvider.getInstance(server, obj, rec);
        processFillParameters(server, sent, received, relatedRecord, relatedObject);

        instanceProvider.createOrUpdateInstanceLocally(relatedRecord);
    }

    /**
     * Only parameters with a non-empty value whose field (found by parameter id) is one of the
     * three reference kinds are passed on for rewriting. Null fields and other types are skipped.
     */
    private void processFillParameters(String server, CustomInstance sent, CustomInstance received, CustomInstance relatedRecord, CustomObject relatedObject) throws StatusException {
        ArrayList<CustomFillParameter> fillParameters = relatedRecord.getFillParameters();
        for (CustomFillParameter parameter : fillParameters) {
            if (TextUtils.isEmpty(parameter.getValue())) {
                continue;
            }

            CField field = relatedObject.getCopyCustomFieldBy(parameter.id);
            if (!isReferenceField(field)) {
                continue;
            }

            updateReferenceField(server, sent, received, parameter, field);
        }
    }

    private boolean isReferenceField(CField field) {
        if (field == null) {
            return false;
        }

        return field.getType() == CFType.REFERENCE
                || field.getType() == CFType.REFERENCE_TO_LIST
                || field.getType() == CFType.GLOBAL_REFERENCE;
    }

    /**
     * Casts by type and dispatches. Any other type leaves the parameter unchanged, although
     * isReferenceField has already filtered those out.
     */
    private void updateReferenceField(String server, CustomInstance sent, CustomInstance received, CustomFillParameter parameter, CField field) throws StatusException {
        switch (field.getType()) {
            case REFERENCE:
                updateReference(server, (CFReference) field, parameter, sent, received);
                break;
            case GLOBAL_REFERENCE:
                updateGlobalReference(server, (CFGlobalReference) field, parameter, sent, received);
                break;
            case REFERENCE_TO_LIST:
                updateReferenceToList(server, (CFReferenceToList) field, parameter, sent, received);
                break;
            default:
                break;
        }
    }

    /**
     * Rewrites only when the field targets sent's object and the value is the decimal text of
     * sent's id; for sent id -3 the value must equal "-3". The new value is the id of the details
     * built from the received instance, and the default value is their JSON. Null details clear
     * both.
     */
    private void updateReference(String server, CFReference field, CustomFillParameter parameter, CustomInstance sent, CustomInstance received) throws StatusException {
        if (field.getCoID() != sent.getCoID() || !parameter.getValue().equals(String.valueOf(sent.getID()))) {
            return;
        }
        log.toTrace(String.format(Locale.US, "Update offline dynamic for ref field '%s %d' from '%s' to '%d'",
                field.getAlias(), field.getId(), parameter.getValue(), received.getID()));

        ReferenceValue referenceDetails = fieldProvider.makeReferenceValueLocally(
                server, field.getCoID(), field.getViewID(), field.getDisplayFormat(), received);

        if (referenceDetails == null) {
            setEmptyRefValue(parameter);
        } else {
            parameter.setValue(String.valueOf(referenceDetails.id));
            parameter.setDefaultValue(Converter.toJSON(referenceDetails));
        }
    }

    /**
     * Clears both the value and the default value, so no old reference text is kept next to an
     * empty id.
     */
    private void setEmptyRefValue(CustomFillParameter parameter) {
        parameter.setValue("");
        parameter.setDefaultValue("");
    }

    /**
     * With no reference items configured, the parameter is applied to the field and the field's
     * parsed reference value is compared with sent's object and id. On a match it is rebuilt with
     * view -1 and an empty display format. With items, each item on sent's object whose parameter
     * value equals sent's id text rewrites the parameter, using that item's view and display
     * format.
     */
    private void updateGlobalReference(String server, CFGlobalReference field, CustomFillParameter parameter, CustomInstance sent, CustomInstance received) throws StatusException {
        if (field.getReferences().size() == 0) {
            parameter.setFieldType(CFType.GLOBAL_REFERENCE);
            COFieldHelper.applyDynamic(field, parameter);

            if (field.getReferenceValue() != null && field.getReferenceValue().coId.intValue() == sent.getCoID() && field.getReferenceValue().id == sent.getID()) {
                log.toTrace(String.format(Locale.US, "Update offline dynamic for glob ref field '%s %d' from '%s' to '%d'",
                        field.getAlias(), field.getId(), parameter.getValue(), received.getID()));

                updateGlobalReferenceValue(server, sent.getCoID(), -1, "", parameter, received);
            }
        } else {
            for (CFGlobalReferenceItem referenceItem : field.getReferences()) {
                if (referenceItem.getCoID() != sent.getCoID() || !parameter.getValue().equals(String.valueOf(sent.getID()))) {
                    continue;
                }
                log.toTrace(String.format(Locale.US, "Update offline dynamic for glob ref field '%s %d' from '%s' to '%d'",
                        field.getAlias(), field.getId(), parameter.getValue(), received.getID()));

                updateGlobalReferenceValue(server, referenceItem.getCoID(), referenceItem.getViewID(), referenceItem.getDisplayFormat(), parameter, received);
            }
        }
    }

    /**
     * Stores the value as the GlobalReferenceValue text of the details' object id and record id,
     * and the default value as their JSON. Null details clear both.
     */
    private void updateGlobalReferenceValue(String server, int coId, int viewId, String displayFormat, CustomFillParameter parameter, CustomInstance received) throws StatusException {
        ReferenceValue referenceDetails = fieldProvider.makeReferenceValueLocally(server, coId, viewId, displayFormat, received);
        if (referenceDetails == null) {
            setEmptyRefValue(parameter);
        } else {
            parameter.setValue(new GlobalReferenceValue(referenceDetails.coId, referenceDetails.id).toString());
            parameter.setDefaultValue(Converter.toJSON(referenceDetails));
        }
    }

    /**
     * Rebuilds the id list in order: ids other than sent's are copied, and sent's id is replaced
     * by the new id, or dropped when no details can be made. Example: [4, -2, 8] with sent -2
     * resolving to 51 gives [4, 51, 8]. Only the value is set; the default value is left
     * untouched. Fields on another object, or a null list, leave the parameter as it is.
     */
    private void updateReferenceToList(String server, CFReferenceToList field, CustomFillParameter parameter, CustomInstance sent, CustomInstance received) throws StatusException {
        if (field.getCoID() != sent.getCoID()) {
            return;
        }

        parameter.setFieldType(CFType.REFERENCE_TO_LIST);
        ArrayList<Integer> valueAsRTL = parameter.getValueAsRTL();
        if (valueAsRTL == null) {
            return;
        }

        ArrayList<Integer> resultRTL = new ArrayList<>(valueAsRTL.size());
        for (Integer rtl : valueAsRTL) {
            if (rtl != sent.getID()) {
                resultRTL.add(rtl);
                continue;
            }
            log.toTrace(String.format(Locale.US, "Update offline dynamic for rtl field '%s %d' from '%s' - '%d' to '%d'",
                    field.getAlias(), field.getId(), parameter.getValue(), sent.getID(), received.getID()));

            ReferenceValue referenceDetails = fieldProvider.makeReferenceValueLocally(server, field.getCoID(), field.getViewID(), field.getDisplayFormat(), received);
            if (referenceDetails != null) {
                resultRTL.add(referenceDetails.id);
            }
        }

        parameter.setValue(resultRTL);
    }

    /**
     * The reverse of getAllRelationsFor: it returns the rows in which the given record is the
     * related side. Any failure is logged and returns an empty list.
     */
    @Override
    public List<OfflineCORelation> getAllParentsFor(String server, int relatedCO, int relatedInstance) {
        try {
            return getDAO().queryBuilder().where()
                    .eq("server", server).and()
                    .eq("related_obj", relatedCO).and()
                    .eq("related_rec", relatedInstance).query();
        } catch (Exception e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    /**
     * Matches the parent on server, object and record id only. Unlike the private overload, it
     * does not filter by field id.
     */
    public List<OfflineCORelation> getAllRelationsFor(String server, CustomInstance parentInstance, GeneralDao<OfflineCORelation, Integer> dao) throws SQLException {
        return dao.queryBuilder().where()
                .eq("server", server).and()
                .eq("parent_obj", parentInstance.getCoID()).and()
                .eq("parent_rec", parentInstance.getID()).query();
    }

    /**
     * Called only after every relation of the old parent has been processed; it removes all rows
     * keyed by the parent's old object and record id.
     */
    private void deleteRelationsForParent(String server, CustomInstance parentInstance) throws SQLException {
        log.toTrace(String.format("Delete all relations for %s", parentInstance));
        DeleteBuilder<OfflineCORelation, Integer> deleteBuilder = getDAO().deleteBuilder();

        deleteBuilder.where()
                .eq("server", server).and()
                .eq("parent_obj", parentInstance.getCoID()).and()
                .eq("parent_rec", parentInstance.getID());

        deleteBuilder.delete();
    }

    /**
     * Fails fast with IllegalStateException when the database is not open. The catch-all handlers
     * in the public methods turn this into a logged error and an empty or no-op result.
     */
    private GeneralDao<OfflineCORelation, Integer> getDAO() {
        GeneralDao<OfflineCORelation, Integer> dao = dbManager.getDao(OfflineCORelation.class);
        if (!dao.isOpen()) {
            throw new IllegalStateException("Database not Open");
        }
        return dao;
    }
}
