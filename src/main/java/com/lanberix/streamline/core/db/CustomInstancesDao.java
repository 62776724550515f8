/*
 * Adapts the records repository to the CustomInstance model: reads turn Record results into
 * instances through CustomInstanceMapper, and writes map instances back to Record, Attachment and
 * RelatedItem objects. Saving goes through createOrUpdate, which first reloads any locally stored
 * copy of the same instance and merges its fill parameters and attachments into the incoming
 * instance before the record is written. The repository, custom object provider and attachment
 * file sender are taken from DependencyInjector when the DAO is built, so the injector has to be
 * ready before construction. Note that the repository takes instance id, then coID, then server,
 * the reverse of this class's signatures.
 */
package com.lanberix.streamline.core.db;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.delegates.OldAttachmentsFilesSender;
import com.lanberix.streamline.co.delegates.OldAttachmentsFilesSenderImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.mapper.AttachmentMapper;
import com.lanberix.streamline.co_core.mapper.CustomAttachmentMapper;
import com.lanberix.streamline.co_core.mapper.CustomInstanceMapper;
import com.lanberix.streamline.co_core.mapper.ModelMapper;
import com.lanberix.streamline.co_core.mapper.RecordMapper;
import com.lanberix.streamline.co_core.mapper.RecordStatusMapper;
import com.lanberix.streamline.co_core.mapper.RelatedRecordsCountMapper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.Attachment;
import com.lanberix.streamline.domain.entity.ModelDefault;
import com.lanberix.streamline.domain.entity.Record;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.entity.RecordStatus;
import com.lanberix.streamline.domain.entity.RelatedItem;
import com.lanberix.streamline.domain.entity.ValueCondition;
import com.lanberix.streamline.domain.repository.RecordsRepository;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class CustomInstancesDao {

    protected final Logger log = LoggerFactory.getLogger(CustomInstancesDao.class);

    /**
     * Resolved once per DAO instance, at field initialisation.
     */
    private final RecordsRepository recordsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getRecordsRepository();
    private final COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
    private final OldAttachmentsFilesSender oldAttachmentsFilesSender = DependencyInjector.getInstance(OldAttachmentsFilesSenderImpl.class);

    public CustomInstancesDao() {
    }

    public List<CustomInstance> queryForAll(String server, int coID) {
        return queryForAll(server, coID, RecordParts.Companion.getFULL());
    }

    public List<CustomInstance> queryForAll(String server, int coID, RecordParts recordParts) {
        List<Record> records = recordsRepository.getAll(coID, server, recordParts);
        return CustomInstanceMapper.fromRecordsList(records);
    }

    /**
     * Iterator variant: the mapper wraps the repository's record iterator instead of this method
     * building a list.
     */
    public Iterator<CustomInstance> queryForAllIterator(String server, int coID, RecordParts recordParts) {
        Iterator<Record> records = recordsRepository.getAllIterator(coID, server, recordParts);
        return CustomInstanceMapper.fromRecordsIterator(records);
    }

    /**
     * Paged read; offset and limit go to the repository unchanged.
     */
    public List<CustomInstance> queryForAll(String server, int coID, RecordParts recordParts, int offset, int limit) {
        List<Record> records = recordsRepository.getAll(coID, server, recordParts, offset, limit);
        return CustomInstanceMapper.fromRecordsList(records);
    }

    /**
     * Saves with fill parameter merging switched on.
     */
    public void createOrUpdate(CustomInstance instance) {
        createOrUpdate(instance, true);
    }

    /**
     * A null instance is ignored. The merge step changes the passed instance in place before it is
     * mapped. The custom object definition for the instance's coID and server is used to build
     * both the model and the record.
     */
    public void createOrUpdate(CustomInstance instance, boolean mergeFillParameters) {
        if (instance == null) {
            return;
        }
        beforeSaveToDB(instance, mergeFillParameters);
        CustomObject customObject = coProvider.getCustomBy(instance.getCoID(), instance.getServer());
        ModelDefault model = ModelMapper.fromCustomObject(customObject);
        Record record = RecordMapper.fromCustomInstance(customObject, instance);
        recordsRepository.saveLocally(model, record);
    }

    /**
     * Merging only happens for an instance already stored locally; a new one, or one whose full
     * record cannot be read, is saved exactly as given. Attachments are merged even when fill
     * parameter merging is off.
     */
    private void beforeSaveToDB(CustomInstance newInstance, boolean mergeFillParameters) {
        int id = newInstance.getCiID();
        int coID = newInstance.getCoID();
        String server = newInstance.getServer();
        if (!recordsRepository.isSavedLocally(id, coID, server)) {
            return;
        }
        Record record = recordsRepository.get(id, coID, server, RecordParts.Companion.getFULL());
        if (record == null) {
            return;
        }
        CustomInstance stored = CustomInstanceMapper.fromRecord(record);
        if (mergeFillParameters) {
            mergeFillParameters(stored, newInstance);
        }
        mergeFieldAttachments(stored, newInstance);
    }

    /**
     * For each stored parameter that has a match by id in the new instance with a different value,
     * sets the stored value as the new parameter's old value. If the new instance has no
     * parameters at all, it takes the stored list whole. Parameters present in only one of the two
     * lists are left as they are, and nothing happens when nothing is stored.
     */
    private void mergeFillParameters(CustomInstance stored, CustomInstance newInstance) {
        ArrayList<CustomFillParameter> storedParams = stored.getFillParameters();
        if (storedParams == null || storedParams.isEmpty()) {
            return;
        }
        ArrayList<CustomFillParameter> mergedParams = newInstance.getFillParameters();

        if (mergedParams == null || mergedParams.isEmpty()) {
            newInstance.setFillParameters(storedParams);
            return;
        }

        for (CustomFillParameter param : storedParams) {
            CustomFillParameter newParam = CollectionUtils.find(mergedParams, COPredicates.dynamicById(param.id));
            if (newParam == null) {
                continue;
            }
            if (Objects.equals(newParam.getValue(), param.getValue())) {
                continue;
            }
            // An UNKNOWN type on the new parameter falls back to the stored parameter's type.
            CFType type;
            if (newParam.getType() == CFType.UNKNOWN) {
                type = param.getType();
            } else {
                type = newParam.getType();
            }
            switch (type) {
                // When the stored value is empty but a default exists, the old value is taken from
                // the default instead: the id parsed from the default's ReferenceValue JSON,
                // turned into a string. If that id is null, the stored value is used.
                case REFERENCE:
                    if ((param.getValue() == null || param.getValue().length() == 0) &&
                            param.getDefaultValue().length() > 0) {
                        Object specifiedValue = getReferenceValueBySpecifyType(param.getDefaultValue());
                        if (specifiedValue != null) {
                            newParam.setOldValue(String.valueOf(specifiedValue));
                            break;
                        }
                    }
                    newParam.setOldValue(param.getValue());
                    break;
                // A global reference default is used as the old value as it stands.
                case GLOBAL_REFERENCE:
                    if ((param.getValue() == null || param.getValue().length() == 0) &&
                            param.getDefaultValue().length() > 0) {
                        Object specifiedValue = getGlobalReferenceValueBySpecifyType(param.getDefaultValue());
                        if (specifiedValue != null) {
                            newParam.setOldValue(String.valueOf(specifiedValue));
                            break;
                        }
                    }
                    newParam.setOldValue(param.getValue());
                    break;
                // A reference-to-list default becomes a list of ids. getRTLValueBySpecifyType
                // gives a non-null array for any non-empty default, so a default that cannot be
                // parsed yields an empty list here rather than the stored value.
                case REFERENCE_TO_LIST:
                    if ((param.getValue() == null || param.getValue().length() == 0) &&
                            param.getDefaultValue().length() > 0) {
                        Object specifiedValue = getRTLValueBySpecifyType(param.getDefaultValue());
                        if (specifiedValue != null) {
                            newParam.setOldValue(specifiedValueToList(specifiedValue));
                            break;
                        }
                    }
                    newParam.setOldValue(param.getValue());
                    break;
                // Every other type copies the stored value unchanged.
                default:
                    newParam.setOldValue(param.getValue());
                    break;
            }
        }
    }

    /**
     * Unboxes the int array produced by getRTLValueBySpecifyType into a list in the same order;
     * any other object type fails with ClassCastException.
     */
    private ArrayList<Integer> specifiedValueToList(Object specifiedValue) {
        int[] array = (int[]) specifiedValue;
        ArrayList<Integer> result = new ArrayList<>(array.length);
        for (int arrayValue : array) {
            result.add(arrayValue);
        }
        return result;
    }


    /**
     * Parses the default as ReferenceValue JSON and returns its id; a null or empty default gives
     * null.
     */
    public Object getReferenceValueBySpecifyType(String defaultValue) {
        if (!TextUtils.isEmpty(defaultValue)) {
            ReferenceValue refVal = Converter.fromJSON(ReferenceValue.class, defaultValue);
            return refVal.id;
        }
        return null;
    }

    /**
     * A null or empty default gives null, otherwise the same string.
     */
    private Object getGlobalReferenceValueBySpecifyType(String defaultValue) {
        if (!TextUtils.isEmpty(defaultValue)) {
            return defaultValue;
        }
        return null;
    }

    /**
     * Parses the default as an array of reference-to-list values and returns their ids as an int
     * array in the same order. A default that cannot be parsed gives an empty array; a null or
     * empty one gives null.
     */
    public Object getRTLValueBySpecifyType(String defaultValue) {
        if (!TextUtils.isEmpty(defaultValue)) {
            ReferenceToListValue[] rtlValues = getReferenceToListValues(getDefaultRtlValue(defaultValue));
            int[] result = new int[rtlValues.length];
            for (int i = 0; i < rtlValues.length; i++) {
                result[i] = rtlValues[i].id;
            }
            return result;
        }
        return null;
    }

    /**
     * Wraps a bare value in square brackets so it parses as a JSON array; a default holding one
     * object becomes a one-element array. A string containing either bracket is returned
     * unchanged, as is null.
     */
    private String getDefaultRtlValue(String defaultValue) {
        if (defaultValue != null &&
                !defaultValue.contains("[") &&
                !defaultValue.contains("]")) {
            return "[" + defaultValue + "]";
        } else {
            return defaultValue;
        }
    }

    /**
     * Any exception from the parser becomes an empty array, so the caller sees no ids instead of
     * an error.
     */
    private ReferenceToListValue[] getReferenceToListValues(String json) {
        try {
            return Converter.fromJSON(ReferenceToListValue[].class, json);
        } catch (Exception e) {
            return new ReferenceToListValue[0];
        }
    }

    /**
     * Builds the attachment list to be saved from the stored and incoming lists and puts it on the
     * incoming instance. Nothing changes when nothing is stored. Matching with contains, indexOf
     * and remove depends on CustomAttachment.equals.
     */
    protected void mergeFieldAttachments(CustomInstance stored, CustomInstance newInstance) {
        ArrayList<CustomAttachment> storedAttachments = stored.getAttachments();
        if (storedAttachments == null || storedAttachments.isEmpty()) {
            return;
        }
        // Stored attachments that are not yet synced with the server.
        ArrayList<CustomAttachment> storedNotSyncAttachments = new ArrayList<>(storedAttachments.size());
        for (CustomAttachment attachment : storedAttachments) {
            if (!attachment.isSyncedWithServer()) {
                storedNotSyncAttachments.add(attachment);
            }
        }
        ArrayList<CustomAttachment> mergedAttachments = newInstance.getAttachments();

        // For an instance that is not new and an incoming list that is null or empty, only the
        // stored unsynced attachments are kept and the synced ones are dropped.
        if (!stored.isNew() && (mergedAttachments == null || mergedAttachments.isEmpty())) {
            newInstance.setAttachments(storedNotSyncAttachments);
            return;
        }

        if (mergedAttachments == null) {
            mergedAttachments = new ArrayList<>();
        }
        // Iterates the stored list while changing only the merged list, so removing and re-adding
        // entries does not disturb the loop.
        for (CustomAttachment storedAttachment : storedAttachments) {
            if (!mergedAttachments.contains(storedAttachment)) {
                // A stored attachment missing from the incoming list is kept only if it is not
                // marked for deletion, not synced and the instance is not new; otherwise it is
                // left out.
                if (storedAttachment.isNotForDelete() && !storedAttachment.isSyncedWithServer() && !stored.isNew()) {
                    mergedAttachments.add(storedAttachment);
                }
                continue;
            }
            CustomAttachment mergedAttachment = mergedAttachments.get(mergedAttachments.indexOf(storedAttachment));

            // A stored attachment marked for deletion replaces its incoming copy only when that
            // copy has a positive id, after taking data from it through mergeWithServer; with an
            // id of zero or less the attachment drops out of the list.
            if (!storedAttachment.isNotForDelete()) {
                mergedAttachments.remove(mergedAttachment);
                if (mergedAttachment.id > 0) {
                    storedAttachment.mergeWithServer(mergedAttachment);
                    mergedAttachments.add(storedAttachment);
                }
                continue;
            }

            // Treated as an unsent file when the incoming copy has no status and the stored one is
            // CREATE: the stored status becomes SYNC and the instance is reported to the old
            // attachment file sender.
            boolean isAttachmentFileNotSent = mergedAttachment.status == null &&
                    storedAttachment.status == AttachmentStatuses.CREATE;

            if (isAttachmentFileNotSent) {
                storedAttachment.status = AttachmentStatuses.SYNC;
                markNeedSendAttachmentFiles(newInstance);
            }

            // When neither side is marked for deletion and the stored copy is synced, the stored
            // object takes the incoming copy's place after mergeWithServer, which moves it to the
            // end of the list.
            if (mergedAttachment.isNotForDelete() && storedAttachment.isSyncedWithServer()) {
                mergedAttachments.remove(mergedAttachment);

                storedAttachment.mergeWithServer(mergedAttachment);
                mergedAttachments.add(storedAttachment);
            }
        }
        newInstance.setAttachments(mergedAttachments);
    }

    private void markNeedSendAttachmentFiles(CustomInstance newInstance) {
        oldAttachmentsFilesSender.onNewAttachmentSentToServer(newInstance.getServer(), newInstance.getCoID(), newInstance.getID());
    }

    /**
     * Reads the stored attachments, filters them with attachmentsWithoutId for this attachment's
     * id and writes the result back. Instance ids come from the instance, while server comes from
     * the argument.
     */
    public void deleteAttachment(String server, CustomInstance instance, CustomAttachment attachment) {
        List<Attachment> stored = recordsRepository.getAttachmentsFor(instance.getID(), instance.getCoID(), server);
        CollectionUtils.filter(stored, COPredicates.attachmentsWithoutId(attachment.id));
        recordsRepository.updateAttachmentsFor(instance.getID(), instance.getCoID(), server, stored);
    }

    public void deleteById(String server, int coID, int ciID) {
        recordsRepository.delete(ciID, coID, server);
    }

    public void deleteByIds(String server, int coID, List<Integer> ciIDs) {
        recordsRepository.deleteAll(ciIDs, coID, server);
    }

    /**
     * Looks up by the instance's coID and ciID; server comes from the argument, not from the
     * instance.
     */
    public CustomInstance queryForId(String server, CustomInstance instance) {
        return queryForId(server, instance.getCoID(), instance.getCiID());
    }

    public CustomInstance queryForId(String server, int coID, int ciID) {
        return queryForId(server, coID, ciID, RecordParts.Companion.getFULL());
    }

    /**
     * Returns null when the repository has no record for these ids.
     */
    public CustomInstance queryForId(String server, int coID, int ciID, RecordParts parts) {
        Record record = recordsRepository.get(ciID, coID, server, parts);
        if (record == null) {
            return null;
        }
        return CustomInstanceMapper.fromRecord(record);
    }

    public List<CustomInstance> queryForOfflineEdited(String server, int coID) {
        return CustomInstanceMapper.fromRecordsList(recordsRepository.getAllOfflineEdited(coID, server));
    }

    public List<CustomInstance> queryForEditingOnView(String server, int coID) {
        return CustomInstanceMapper.fromRecordsList(recordsRepository.getAllUpdatingOnView(coID, server));
    }

    /**
     * Collects the ciID of each given instance and queries by them, so results follow the order of
     * the given list.
     */
    public List<CustomInstance> queryForIds(List<CustomInstance> ids, int coID, String server) {
        List<Integer> intIds = new ArrayList<>(ids.size());
        for (CustomInstance instance : ids) {
            intIds.add(instance.getCiID());
        }
        return queryForIds(server, coID, intIds);
    }

    /**
     * Results are sorted into the order of ids. Ids without a stored record are simply absent from
     * the result.
     */
    public List<CustomInstance> queryForIds(String server, int coID, List<Integer> ids) {
        List<Record> records = recordsRepository.getAllByIds(ids, coID, server);
        List<CustomInstance> result = CustomInstanceMapper.fromRecordsList(records);
        Collections.sort(result, new CustomInstanceComparator(ids));
        return result;
    }

    /**
     * Passes the ids of the latitude and longitude fields together with the coordinates to the
     * repository; returns null when no record is found.
     */
    public CustomInstance queryForNearest(String server, int coID, int latitudeId, int longitudeId, double latitude, double longitude) {
        Record record = recordsRepository.queryForNearest(coID, server, latitudeId, longitudeId, latitude, longitude);
        if (record == null) {
            return null;
        }
        return CustomInstanceMapper.fromRecord(record);
    }

    /**
     * Maps the instance's related parameters to RelatedItem objects and stores them for this
     * instance.
     */
    public void updateRelatedParameters(CustomInstance instance) {
        List<RelatedItem> relatedItems = RelatedRecordsCountMapper.INSTANCE.fromList(instance.getRelatedParameters());
        recordsRepository.updateRelatedItemsFor(
                instance.getID(),
                instance.getCoID(),
                instance.getServer(),
                relatedItems
        );
    }

    public List<CustomAttachment> getAttachments(String server, int coID, int ciID) {
        List<Attachment> attachments = recordsRepository.getAttachmentsFor(ciID, coID, server);
        return CustomAttachmentMapper.fromAttachmentList(attachments);
    }

    /**
     * The custom object definition is needed to map the instance's attachments before the stored
     * list is replaced.
     */
    public void updateAttachments(CustomInstance instance) {
        CustomObject customObject = coProvider.getCustomBy(instance.getCoID(), instance.getServer());
        List<Attachment> attachments =
                AttachmentMapper.INSTANCE.fromCustomAttachmentList(
                        customObject,
                        instance.getAttachments()
                );
        recordsRepository.updateAttachmentsFor(
                instance.getID(),
                instance.getCoID(),
                instance.getServer(),
                attachments
        );
    }

    public boolean isSaved(String server, int coID, int ciID) {
        return recordsRepository.isSavedLocally(ciID, coID, server);
    }

    public List<CustomInstance> queryForAllWithAttachments(String server, int coID) {
        return CustomInstanceMapper.fromRecordsList(recordsRepository.getAllWithAttachments(coID, server));
    }

    public void clearTable() {
    }

    /**
     * Returns null when the repository finds no record for this offset.
     */
    public CustomInstance queryForNext(String server, int coID, long offset, boolean ascending) {
        Record record = recordsRepository.queryForNext(coID, server, offset, ascending);
        if (record == null) {
            return null;
        }
        return CustomInstanceMapper.fromRecord(record);
    }

    /**
     * Condition-based variant; returns null when no record matches at the offset.
     */
    public CustomInstance queryForNext(String server, int coID, List<ValueCondition> conditions, RecordParts parts, long offset) {
        Record record = recordsRepository.queryForNext(coID, server, conditions, parts, offset);
        if (record == null) {
            return null;
        }
        return CustomInstanceMapper.fromRecord(record);
    }

    public List<CustomInstance> getAllInstancesByConditions(String server, int coID, List<ValueCondition> conditions, RecordParts parts) {
        return CustomInstanceMapper.fromRecordsList(
                recordsRepository.getAllByConditions(coID, server, conditions, parts)
        );
    }

    public int getCount(String server, int coID) {
        return recordsRepository.getCount(coID, server);
    }

    public int getCountByConditions(String server, int coID, List<ValueCondition> conditions) {
        return recordsRepository.getCountByConditions(coID, server, conditions);
    }

    public void deleteAllSynchronizedNotInList(String server, int coID, List<Integer> ids) {
        recordsRepository.deleteAllSynchronizedNotInList(coID, server, ids);
    }

    public void deleteAllInstances(String server, int coID) {
        recordsRepository.deleteAll(coID, server);
    }

    /**
     * Varargs form; the array is wrapped by Arrays.asList, not copied.
     */
    public void markDeleted(String server, int coID, Integer... ids) {
        markDeleted(server, coID, Arrays.asList(ids));
    }

    /**
     * Marks the records with RecordStatus.DELETING instead of removing them.
     */
    public void markDeleted(String server, int coID, List<Integer> ids) {
        recordsRepository.updateStatusBlocking(RecordStatus.DELETING, coID, server, ids);
    }

    public void updateStatus(InstanceStatuses status, String server, int coID, Integer... ids) {
        updateStatus(status, server, coID, Arrays.asList(ids));
    }

    /**
     * Converts the instance status to a record status before the update.
     */
    public void updateStatus(InstanceStatuses status, String server, int coID, List<Integer> ids) {
        RecordStatus recordStatus = RecordStatusMapper.fromInstanceStatuses(status);
        recordsRepository.updateStatusBlocking(recordStatus, coID, server, ids);
    }

    public List<Integer> queryForAllIds(String server, int coId) {
        return recordsRepository.getAllIds(coId, server);
    }

    /**
     * Orders instances by the position of their ciID in the id list, so the sort matches the
     * requested order. An id not in the list gets position -1 and sorts ahead of every listed id.
     * Each comparison scans the list with indexOf.
     */
    private static class CustomInstanceComparator implements Comparator<CustomInstance> {
        private final List<Integer> intIds;

        public CustomInstanceComparator(List<Integer> intIds) {
            this.intIds = intIds;
        }

        @Override
        public int compare(CustomInstance obj1, CustomInstance obj2) {
            return Double.compare(intIds.indexOf(obj1.getCiID()), intIds.indexOf(obj2.getCiID()));
        }
    }

}
