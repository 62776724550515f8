/*
 * Keeps records for each model and server pair in a local store split into a header table plus six
 * child tables (attachments, dynamic parameters, comments, flexible, related and rtl items), and
 * fetches fresh copies from RecordsApi. Reads start from header rows and then attach child rows,
 * either per record with one query per part or in bulk with one grouped query per part for a whole
 * list of headers. Writes go through runInTransaction, and a save first deletes the record across
 * every table before inserting children and finally the header. The tables for a pair are created
 * by prepare, which callers run before other calls for that pair.
 */
package com.lanberix.streamline.data.record.repository

import androidx.collection.ArrayMap
import androidx.collection.SimpleArrayMap
import com.lanberix.streamline.data.dao.attachment.AttachmentEntity
import com.lanberix.streamline.data.dao.attachment.AttachmentsDao
import com.lanberix.streamline.data.dao.comment.CommentEntity
import com.lanberix.streamline.data.dao.comment.CommentsDao
import com.lanberix.streamline.data.dao.dynamic.DynamicParameterEntity
import com.lanberix.streamline.data.dao.dynamic.DynamicParametersDao
import com.lanberix.streamline.data.dao.flexible.FlexibleItemEntity
import com.lanberix.streamline.data.dao.flexible.FlexibleItemsDao
import com.lanberix.streamline.data.dao.record_header.RecordHeaderEntity
import com.lanberix.streamline.data.dao.record_header.RecordHeadersDao
import com.lanberix.streamline.data.dao.related.RelatedItemEntity
import com.lanberix.streamline.data.dao.related.RelatedItemsDao
import com.lanberix.streamline.data.dao.rtl.RtlItemEntity
import com.lanberix.streamline.data.dao.rtl.RtlItemsDao
import com.lanberix.streamline.data.mapper.AttachmentEntityMapper
import com.lanberix.streamline.data.mapper.AttachmentMapper
import com.lanberix.streamline.data.mapper.CommentEntityMapper
import com.lanberix.streamline.data.mapper.CommentMapper
import com.lanberix.streamline.data.mapper.DynamicParameterEntityMapper
import com.lanberix.streamline.data.mapper.DynamicParameterMapper
import com.lanberix.streamline.data.mapper.FlexibleItemEntityMapper
import com.lanberix.streamline.data.mapper.FlexibleItemMapper
import com.lanberix.streamline.data.mapper.RecordHeaderMapper
import com.lanberix.streamline.data.mapper.RecordMapper
import com.lanberix.streamline.data.mapper.RelatedItemEntityMapper
import com.lanberix.streamline.data.mapper.RelatedItemMapper
import com.lanberix.streamline.data.mapper.RtlItemEntityMapper
import com.lanberix.streamline.data.mapper.RtlItemMapper
import com.lanberix.streamline.data.record.api.RecordsApi
import com.lanberix.streamline.data.record.api.ShowRequestParams
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ErrorType
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.entity.Attachment
import com.lanberix.streamline.domain.entity.Comment
import com.lanberix.streamline.domain.entity.FlexibleItem
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.RecordStatus
import com.lanberix.streamline.domain.entity.RecordsRange
import com.lanberix.streamline.domain.entity.RelatedItem
import com.lanberix.streamline.domain.entity.RtlItem
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.entity.serialized.DynamicParameter
import com.lanberix.streamline.domain.repository.RecordsRepository

/**
 * Every read, write and delete is keyed by the triple of record id, model id and server string, so
 * the same record id can exist independently for different models or servers.
 */
internal class RecordsRepositoryDefault(
    private val logger: Logger,
    private val headersDao: RecordHeadersDao,
    private val dynamicParametersDao: DynamicParametersDao,
    private val attachmentsDao: AttachmentsDao,
    private val commentsDao: CommentsDao,
    private val flexibleItemsDao: FlexibleItemsDao,
    private val relatedItemsDao: RelatedItemsDao,
    private val rtlItemsDao: RtlItemsDao,
    private val recordsApi: RecordsApi,
) : RecordsRepository {

    /**
     * Creates the seven tables for one model and server in a single transaction; the IfNotExists
     * calls make repeated calls harmless for the same pair.
     */
    override fun prepare(model: Int, server: String) {
        runInTransaction {
            logger.toDebug("Create tables if not exists for $model $server")
            headersDao.createTableIfNotExists(model, server)
            attachmentsDao.createTableIfNotExists(model, server)
            dynamicParametersDao.createTableIfNotExists(model, server)
            commentsDao.createTableIfNotExists(model, server)
            flexibleItemsDao.createTableIfNotExists(model, server)
            relatedItemsDao.createTableIfNotExists(model, server)
            rtlItemsDao.createTableIfNotExists(model, server)
        }
    }

    /**
     * Batch form of prepare for several models on one server, without the debug log line.
     */
    override fun prepare(models: List<Int>, server: String) {
        runInTransaction {
            headersDao.createTablesIfNotExists(models, server)
            attachmentsDao.createTablesIfNotExists(models, server)
            dynamicParametersDao.createTablesIfNotExists(models, server)
            commentsDao.createTablesIfNotExists(models, server)
            flexibleItemsDao.createTablesIfNotExists(models, server)
            relatedItemsDao.createTablesIfNotExists(models, server)
            rtlItemsDao.createTablesIfNotExists(models, server)
        }
    }

    /**
     * Looks up the header first; a missing header yields null without touching any child table,
     * even if orphan child rows exist.
     */
    override fun get(
        id: Int,
        model: Int,
        server: String,
        parts: RecordParts
    ): Record? {
        val headerEntity = headersDao.queryForFirst(id, model, server)
        return if (headerEntity != null) completeRecord(model, server, headerEntity, parts) else null
    }

    /**
     * Builds a record with one child query per enabled part, and an empty list for each disabled
     * one. Unlike the mapRecord paths, dynamic parameters are mapped without the null-value
     * filter, so placeholder rows are kept here.
     */
    private fun completeRecord(
        model: Int,
        server: String,
        headerEntity: RecordHeaderEntity,
        parts: RecordParts = RecordParts.FULL
    ): Record {
        val id = headerEntity.id
        val attachmentEntities = if (parts.attachments) attachmentsDao.queryForAll(id, model, server) else emptyList()
        val dynamicParameterEntities = if (parts.dynamicParameters) dynamicParametersDao.queryForAll(id, model, server) else emptyList()
        val commentsEntities = if (parts.comments) commentsDao.queryForAll(id, model, server) else emptyList()
        val flexibleItemsEntities = if (parts.flexibleItems) flexibleItemsDao.queryForAll(id, model, server) else emptyList()
        val relatedItemsEntities = if (parts.relatedItems) relatedItemsDao.queryForAll(id, model, server) else emptyList()
        val rtlItemsEntities = if (parts.rtlItems) rtlItemsDao.queryForAll(id, model, server) else emptyList()

        return Record(id, model, server, headerEntity.time, headerEntity.lastSyncTime, headerEntity.lastModTime,
            headerEntity.status, headerEntity.inserted, DynamicParameterMapper.fromList(dynamicParameterEntities),
            AttachmentMapper.fromList(attachmentEntities), CommentMapper.fromList(commentsEntities),
            headerEntity.offlineEdit, FlexibleItemMapper.fromList(flexibleItemsEntities),
            RelatedItemMapper.fromList(relatedItemsEntities), RtlItemMapper.fromList(rtlItemsEntities))
    }

    /**
     * Loads every header for the pair into memory, then fills them in bulk through
     * completeRecords.
     */
    override fun getAll(model: Int, server: String, parts: RecordParts): List<Record> {
        val headers = headersDao.queryForAll(model, server)
        return completeRecords(model, server, headers, parts)
    }

    /**
     * Returns a lazy iterator: nothing is built until next() is called, and each record then
     * triggers up to six child queries through fillRecord. This keeps memory flat for large tables
     * but costs more queries than getAll.
     */
    override fun getAllIterator(model: Int, server: String, parts: RecordParts): Iterator<Record> {
        val headersIterator = headersDao.queryForAllIterator(model, server)
        val recordsSequence = headersIterator.asSequence().map { headerEntity ->
            fillRecord(model, server, headerEntity, parts)
        }
        return recordsSequence.iterator()
    }

    /**
     * Per-record counterpart of completeRecords: it queries the child tables for a single header
     * id and passes the lists to the list-based mapRecord.
     */
    private fun fillRecord(
        model: Int,
        server: String,
        headerEntity: RecordHeaderEntity,
        parts: RecordParts
    ): Record {
        val attachmentEntities = if (parts.attachments) attachmentsDao.queryForAll(headerEntity.id, model, server) else emptyList()
        val dynamicParameterEntities = if (parts.dynamicParameters) dynamicParametersDao.queryForAll(headerEntity.id, model, server) else emptyList()
        val commentEntities = if (parts.comments) commentsDao.queryForAll(headerEntity.id, model, server) else emptyList()
        val flexibleEntities = if (parts.flexibleItems) flexibleItemsDao.queryForAll(headerEntity.id, model, server) else emptyList()
        val relatedItemEntities = if (parts.relatedItems) relatedItemsDao.queryForAll(headerEntity.id, model, server) else emptyList()
        val rtlItemEntities = if (parts.rtlItems) rtlItemsDao.queryForAll(headerEntity.id, model, server) else emptyList()

        return mapRecord(model, server, headerEntity, dynamicParameterEntities, attachmentEntities,
            commentEntities, flexibleEntities, relatedItemEntities, rtlItemEntities
        )
    }

    /**
     * List-based mapper shared by fillRecord; the only transformation beyond plain mapping is the
     * dynamic parameter filter.
     */
    private fun mapRecord(
        model: Int,
        server: String,
        header: RecordHeaderEntity,
        dynamicEntities: List<DynamicParameterEntity>,
        attachmentEntities: List<AttachmentEntity>,
        commentEntities: List<CommentEntity>,
        flexibleEntities: List<FlexibleItemEntity>,
        relatedItemEntities: List<RelatedItemEntity>,
        rtlItemEntities: List<RtlItemEntity>
    ): Record {
        // Drops entities whose value and defaultValue are both null, such as the empty
        // placeholders written by insertNullDynamicParameters; one with only a default survives.
        val dynamics: List<DynamicParameter> = dynamicEntities
            .filter { it.value != null || it.defaultValue != null }
            .run { DynamicParameterMapper.fromList(this) }
        val attachments: List<Attachment> = AttachmentMapper.fromList(attachmentEntities)
        val comments: List<Comment> = CommentMapper.fromList(commentEntities)
        val flexibleItems: List<FlexibleItem> = FlexibleItemMapper.fromList(flexibleEntities)
        val relatedItems: List<RelatedItem> = RelatedItemMapper.fromList(relatedItemEntities)
        val rtlItems: List<RtlItem> = RtlItemMapper.fromList(rtlItemEntities)
        return Record(header.id, model, server, header.time, header.lastSyncTime,
            header.lastModTime, header.status, header.inserted, dynamics, attachments,
            comments, header.offlineEdit, flexibleItems, relatedItems, rtlItems
        )
    }

    /**
     * Paged variant: offset and limit apply to the header query only, and child rows are then
     * loaded just for that page.
     */
    override fun getAll(model: Int, server: String, parts: RecordParts, offset: Int, limit: Int): List<Record> {
        val headers = headersDao.queryForAll(model, server, offset, limit)
        return completeRecords(model, server, headers, parts)
    }

    override fun getAllIds(model: Int, server: String): List<Int> {
        return headersDao.queryForAllIds(model, server)
    }

    /**
     * Collects the ids of records that were edited offline, whether the flag sits on the header,
     * an attachment or a comment. Example: header ids [5], attachment ids [5, 9], comment ids []
     * give [5, 5, 9], reduced by distinct to [5, 9], and full records are loaded for both.
     */
    override fun getAllOfflineEdited(model: Int, server: String): List<Record> {
        val ids = headersDao.queryForAllOfflineEdited(model, server).toMutableList()
        ids.addAll(attachmentsDao.queryForOfflineEditedRecordIds(model, server))
        ids.addAll(commentsDao.queryForOfflineEditedRecordIds(model, server))
        return getAllByIds(ids.distinct(), model, server)
    }

    /**
     * Always loads every part, whatever the caller would otherwise request.
     */
    override fun getAllUpdatingOnView(model: Int, server: String): List<Record> {
        val headers = headersDao.queryForAllUpdatingOnView(model, server)
        return completeRecords(model, server, headers, RecordParts.FULL)
    }

    /**
     * Finds the record ids that have at least one attachment row, then loads those headers with
     * all parts.
     */
    override fun getAllWithAttachments(model: Int, server: String): List<Record> {
        val ids = attachmentsDao.queryForAllRecordIds(model, server)
        val headers = headersDao.queryForAllInRange(ids, model, server)
        return completeRecords(model, server, headers, RecordParts.FULL)
    }

    /**
     * The empty guard skips the header query and the grouped child queries when there is nothing
     * to look up.
     */
    override fun getAllByIds(ids: List<Int>, model: Int, server: String): List<Record> {
        if (ids.isEmpty()) return emptyList()
        val headers = headersDao.queryForAllInRange(ids, model, server)
        return completeRecords(model, server, headers, RecordParts.FULL)
    }

    /**
     * Returns query text rather than results: the plain header query when there are no conditions,
     * otherwise SQL built from the conditions over dynamic parameters. The parts argument does not
     * affect the string.
     */
    override fun getAllByConditionsSqlRequestString(model: Int, server: String, conditions: List<ValueCondition>, parts: RecordParts): String {
        return if (conditions.isEmpty()) {
            headersDao.queryForAllSqlRequestString(model, server)
        } else {
            dynamicParametersDao.createSqlQueryByConditions(model, server, conditions)
        }
    }

    /**
     * Builds the whole filtered list and keeps its first element, so its cost is the same as
     * getAllByConditions.
     */
    override fun getFirst(model: Int, server: String, conditions: List<ValueCondition>, parts: RecordParts): Record? {
        return getAllByConditions(model, server, conditions, parts).firstOrNull()
    }

    override fun getAllByConditions(
        model: Int,
        server: String,
        conditions: List<ValueCondition>,
        parts: RecordParts
    ): List<Record> {
        // With no conditions every record is returned through getAll(model, server, parts).
        if (conditions.isEmpty()) return getAll(model, server, parts)

        // The ids come either straight from a RecordsRange or from a dynamic parameter query, and
        // their order decides the order of the result.
        val recordIds = getRecordIdsByConditions(model, server, conditions)
        // Headers keep the order in which the matching ids were returned
        val sortingMap = recordIds.withIndex().associate { it.value to it.index }
        val headers = headersDao.queryForAllInRange(recordIds, model, server).sortedBy { sortingMap[it.id] }
        return completeRecords(model, server, headers, parts)
    }

    private fun getRecordIdsByConditions(
        model: Int,
        server: String,
        conditions: List<ValueCondition>
    ): List<Int> {
        // A lone RecordsRange short-circuits to its stored ids with no database query. A range
        // mixed with other conditions, or any other single condition, goes to the dynamic
        // parameter DAO.
        return when {
            conditions.size == 1 && conditions[0] is RecordsRange -> {
                (conditions[0] as RecordsRange).recordsIds
            }
            else -> dynamicParametersDao.queryForAllByConditions(model, server, conditions)
        }
    }

    /**
     * Issues one grouped query per enabled part for all header ids together, instead of one query
     * per record. A disabled part gets an empty ArrayMap, so every lookup in mapRecord misses and
     * that part becomes an empty list. The result keeps the order of headers.
     */
    private fun completeRecords(model: Int, server: String, headers: List<RecordHeaderEntity>, parts: RecordParts): List<Record> {
        val recordsIds = headers.map { it.id }
        val attachmentEntities = if (parts.attachments) attachmentsDao.queryForAllGroupedByRecords(recordsIds, model, server) else ArrayMap()
        val dynamicParameterEntities = if (parts.dynamicParameters) dynamicParametersDao.queryForAllGroupedByRecords(recordsIds, model, server) else ArrayMap()
        val commentsEntities = if (parts.comments) commentsDao.queryForAllGroupedByRecords(recordsIds, model, server) else ArrayMap()
        val flexibleItemsEntities = if (parts.flexibleItems) flexibleItemsDao.queryForAllGroupedByRecords(recordsIds, model, server) else ArrayMap()
        val relatedItemsEntities = if (parts.relatedItems) relatedItemsDao.queryForAllGroupedByRecords(recordsIds, model, server) else ArrayMap()
        val rtlItemsEntities = if (parts.rtlItems) rtlItemsDao.queryForAllGroupedByRecords(recordsIds, model, server) else ArrayMap()
        val result = ArrayList<Record>()
        for (header in headers) {
            val record = mapRecord(model, server, header, dynamicParameterEntities, attachmentEntities, commentsEntities, flexibleItemsEntities, relatedItemsEntities, rtlItemsEntities)
            result.add(record)
        }
        return result
    }

    /**
     * Map-based mapper: it picks each header's child rows by id. A header with no entry in a map,
     * for example id 7 with no comments, gets an empty list for that part.
     */
    private fun mapRecord(
        model: Int,
        server: String,
        header: RecordHeaderEntity,
        dynamicEntities: SimpleArrayMap<Int, out List<DynamicParameterEntity>>,
        attachmentEntities: SimpleArrayMap<Int, out List<AttachmentEntity>>,
        commentEntities: SimpleArrayMap<Int, out List<CommentEntity>>,
        flexibleEntities: SimpleArrayMap<Int, out List<FlexibleItemEntity>>,
        relatedItemEntities: SimpleArrayMap<Int, out List<RelatedItemEntity>>,
        rtlItemEntities: SimpleArrayMap<Int, out List<RtlItemEntity>>
    ): Record {
        // The filter runs only when the id has entries; the safe call leaves null, which the let
        // turns into an empty list.
        val dynamics: List<DynamicParameter> = dynamicEntities[header.id]
            ?.filter { it.value != null || it.defaultValue != null }
            .let { DynamicParameterMapper.fromList(it ?: emptyList()) }
        val attachments: List<Attachment> = attachmentEntities[header.id]
                .let { AttachmentMapper.fromList(it ?: emptyList()) }
        val comments: List<Comment> = commentEntities[header.id]
                .let { CommentMapper.fromList(it ?: emptyList()) }
        val flexibleItems: List<FlexibleItem> = flexibleEntities[header.id]
            .let { FlexibleItemMapper.fromList(it ?: emptyList()) }
        val relatedItems = relatedItemEntities[header.id].let { RelatedItemMapper.fromList(it ?: emptyList()) }
        val rtlItems = rtlItemEntities[header.id].let { RtlItemMapper.fromList(it ?: emptyList()) }

        return Record(header.id, model, server, header.time, header.lastSyncTime,
            header.lastModTime, header.status, header.inserted, dynamics, attachments,
            comments, header.offlineEdit, flexibleItems, relatedItems, rtlItems
        )
    }

    /**
     * With no conditions the total header count is returned; otherwise counting is delegated to
     * the dynamic parameter DAO on the same conditions.
     */
    override fun getCountByConditions(
        model: Int,
        server: String,
        conditions: List<ValueCondition>
    ): Int {
        return if (conditions.isEmpty()) getCount(model, server)
        else dynamicParametersDao.countByConditions(model, server, conditions)
    }

    override fun getCount(model: Int, server: String): Int {
        return headersDao.count(model, server)
    }

    override fun getTimeOfOldestRecord(model: Int, server: String): Long? {
        return headersDao.getTimeOfOldestRecord(model, server)
    }

    /**
     * Answers from the header table alone; child rows are not checked.
     */
    override fun isSavedLocally(id: Int, model: Int, server: String): Boolean {
        return headersDao.isInserted(id, model, server)
    }

    /**
     * Replaces the stored copy of the record. The delete wipes old rows in all seven tables first,
     * so child rows that were removed from the record do not linger. Children are inserted next,
     * and the header is written last. Errors are logged by runInTransaction and are not rethrown
     * to the caller.
     */
    override fun saveLocally(model: ModelDefault, record: Record) {
        runInTransaction {
            delete(record.id, record.model, record.server)
            attachmentsDao.insertAll(record.id, record.model, record.server, AttachmentEntityMapper.fromList(record.attachments, record.id))
            commentsDao.insertAll(record.id, record.model, record.server, CommentEntityMapper.fromList(record.comments, record.id))
            flexibleItemsDao.insertAll(record.id, record.model, record.server, FlexibleItemEntityMapper.fromList(record.flexibleItems, record.id))
            relatedItemsDao.insertAll(record.id, record.model, record.server, RelatedItemEntityMapper.fromList(record.relatedItems, record.id))
            rtlItemsDao.insertAll(record.id, record.model, record.server, RtlItemEntityMapper.fromList(record.rtlItems, record.id))
            // Uses the full model definition, not just its id, because placeholders are written
            // for model fields the record lacks.
            insertDynamicParameters(model, record)
            val headerEntity = RecordHeaderMapper.fromRecord(record)
            headersDao.insertOrReplace(record.id, record.model, record.server, headerEntity)
        }
    }

    // Failures inside the operation are logged and the transaction is not marked successful
    private inline fun runInTransaction(operation: () -> Unit) {
        // When getDatabase() returns null, the operation still runs but with no transaction around
        // it. endTransaction in finally runs whether the operation succeeded or threw.
        headersDao.getDatabase()?.beginTransaction()
        try {
            operation()
            headersDao.getDatabase()?.setTransactionSuccessful()
        } catch (e: Exception) {
            logger.toError("Unsuccessful transaction")
            logger.toError(e)
        } finally {
            headersDao.getDatabase()?.endTransaction()
        }
    }

    /**
     * Writes the record's own parameters and then the placeholders inside one runInTransaction
     * block, so a failure in either is logged and does not propagate.
     */
    private fun insertDynamicParameters(model: ModelDefault, record: Record) {
        runInTransaction {
            dynamicParametersDao.insertAll(
                record.id,
                record.model,
                record.server,
                DynamicParameterEntityMapper.fromList(record.dynamicParameters, record.id)
            )
            insertNullDynamicParameters(model, record)
        }
    }

    // Stores empty parameters for the model fields the record has no parameter for
    private fun insertNullDynamicParameters(model: ModelDefault, record: Record) {
        // Example: model fields with ids 1, 2 and 3, and a record holding only parameter 2, leave
        // fields 1 and 3, which become the placeholder parameters.
        val noValuesFields = model.fields.toMutableList()
        noValuesFields.removeAll { field -> record.dynamicParameters.any { it.id == field.id } }
        // Each placeholder keeps the field's id, alias and type, with every other argument null or
        // empty.
        val nullParameters = noValuesFields.map { field ->
            DynamicParameter(field.id, field.alias, field.type, null, null, null, emptyList())
        }
        dynamicParametersDao.insertAll(
            record.id,
            record.model,
            record.server,
            DynamicParameterEntityMapper.fromList(nullParameters, record.id)
        )
    }

    /**
     * Replaces all attachments of one record with the given list; an empty list simply removes
     * them. Other tables and the header are left untouched.
     */
    override fun updateAttachmentsFor(id: Int, model: Int, server: String, attachments: List<Attachment>) {
        runInTransaction {
            attachmentsDao.delete(id, model, server)
            attachmentsDao.insertAll(id, model, server, AttachmentEntityMapper.fromList(attachments, id))
        }
    }

    /**
     * Reads attachments directly, without checking that a header exists for the id.
     */
    override fun getAttachmentsFor(id: Int, model: Int, server: String): List<Attachment> {
        return AttachmentMapper.fromList(attachmentsDao.queryForAll(id, model, server))
    }

    /**
     * Same delete-then-insert replacement as for attachments, applied to related items.
     */
    override fun updateRelatedItemsFor(id: Int, model: Int, server: String, relatedItems: List<RelatedItem>) {
        runInTransaction {
            relatedItemsDao.delete(id, model, server)
            relatedItemsDao.insertAll(id, model, server, RelatedItemEntityMapper.fromList(relatedItems, id))
        }
    }

    /**
     * Picks the header at the given offset in the requested order, then loads it with all parts
     * through completeRecord's default argument.
     */
    override fun queryForNext(model: Int, server: String, offset: Long, ascending: Boolean): Record? {
        val headerEntity = headersDao.queryForFirst(model, server, offset, ascending)
        return if (headerEntity != null) completeRecord(model, server, headerEntity) else null
    }

    /**
     * The dynamic parameter DAO picks the id at the offset among records matching the conditions.
     * That id's header is then loaded, and null is returned when the DAO finds nothing or no
     * header row exists.
     */
    override fun queryForNext(model: Int, server: String, conditions: List<ValueCondition>, parts: RecordParts, offset: Long): Record? {
        return dynamicParametersDao.queryForFirst(model, server, conditions, offset)?.let { id ->
            headersDao.queryForAll(id, model, server).run {
                if (isEmpty()) null else completeRecord(model, server, first(), parts)
            }
        }
    }

    /**
     * A new finder is created per call and given this repository, so it reads records through the
     * same public methods.
     */
    override fun queryForNearest(model: Int, server: String, latitudeId: Int, longitudeId: Int, latitude: Double, longitude: Double): Record? {
        val finder = NearestRecordFinderImpl(this, logger)
        return finder.find(model, server, latitudeId, longitudeId, latitude, longitude)
    }

    /**
     * Removes every record the header DAO selects as synchronized and absent from recordsIds,
     * cascading through all seven tables via deleteAll.
     */
    override fun deleteAllSynchronizedNotInList(model: Int, server: String, recordsIds: List<Int>) {
        val forDelete = headersDao.queryForAllSynchronizedNotInList(model, server, recordsIds)
        deleteAll(forDelete, model, server)
    }

    /**
     * Requests a single id from the server. On success, the first response element is mapped and
     * saved, replacing any local copy. An error result is only logged, and any other result is
     * ignored.
     */
    override suspend fun syncRecord(id: Int, model: ModelDefault, server: String) {
        val request = ShowRequestParams(model.id, false, listOf(id))
        val result = recordsApi.show(server, request)
        when (result) {
            is LCE.Success -> {
                val record = RecordMapper.fromResponse(model, server, result.data.first())
                saveLocally(model, record)
            }
            is LCE.Error -> {
                logger.toError(result.message)
            }
            else -> {}
        }
    }

    /**
     * Requests all ids in one call and saves each mapped record in turn, each in its own
     * transaction, so a failed save for one record does not undo the others.
     */
    override suspend fun syncRecords(ids: List<Int>, model: ModelDefault, server: String) {
        val request = ShowRequestParams(model.id, false, ids)
        val result = recordsApi.show(server, request)
        if (result is LCE.Success) {
            // map is used here only for its side effect of saving inside the success branch; its
            // return value is discarded.
            result.map { responses ->
                RecordMapper.fromResponses(model, server, responses).forEach {
                    saveLocally(model, it)
                }
            }
        } else if (result is LCE.Error) {
            logger.toError(result.message)
        } else {
            val errorMessage = "Wrong response from server"
            logger.toError(errorMessage)
            LCE.Error(errorMessage, ErrorType.UNKNOWN)
        }
    }

    /**
     * Updates only the status column of the headers for the given ids; child tables are not
     * touched.
     */
    override suspend fun updateStatus(status: RecordStatus, model: Int, server: String, recordsIds: IntArray) {
        headersDao.updateStatus(status, model, server, recordsIds)
    }

    /**
     * Deletes one record from all seven tables in a single transaction. saveLocally relies on this
     * to clear the old version before it inserts.
     */
    override fun delete(id: Int, model: Int, server: String) {
        runInTransaction {
            headersDao.delete(id, model, server)
            dynamicParametersDao.delete(id, model, server)
            attachmentsDao.delete(id, model, server)
            commentsDao.delete(id, model, server)
            flexibleItemsDao.delete(id, model, server)
            relatedItemsDao.delete(id, model, server)
            rtlItemsDao.delete(id, model, server)
        }
    }

    /**
     * Bulk form of delete over a list of ids, using one deleteAll call per table.
     */
    override fun deleteAll(forDelete: List<Int>, model: Int, server: String) {
        runInTransaction {
            headersDao.deleteAll(forDelete, model, server)
            dynamicParametersDao.deleteAll(forDelete, model, server)
            attachmentsDao.deleteAll(forDelete, model, server)
            commentsDao.deleteAll(forDelete, model, server)
            flexibleItemsDao.deleteAll(forDelete, model, server)
            relatedItemsDao.deleteAll(forDelete, model, server)
            rtlItemsDao.deleteAll(forDelete, model, server)
        }
    }

    /**
     * Clears all seven tables for the model and server pair. The tables themselves remain, so
     * prepare is not needed again before new saves.
     */
    override fun deleteAll(model: Int, server: String) {
        runInTransaction {
            headersDao.clearTableFor(model, server)
            dynamicParametersDao.clearTableFor(model, server)
            attachmentsDao.clearTableFor(model, server)
            commentsDao.clearTableFor(model, server)
            flexibleItemsDao.clearTableFor(model, server)
            relatedItemsDao.clearTableFor(model, server)
            rtlItemsDao.clearTableFor(model, server)
        }
    }
}
