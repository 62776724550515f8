/*
 * Builds CustomInstance objects from domain Record entries: eagerly from a list, lazily through an
 * iterator, or in reduced form from IdTime pairs. fromRecord copies identifiers, status and times,
 * and hands each nested collection to its own mapper, so changes in those mappers show up here.
 * fromIdTime yields a light instance with only ids and time. The top-level mapIterator helper
 * backs the lazy path.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.domain.entity.IdTime
import com.lanberix.streamline.domain.entity.Record
import java.util.Date
import kotlin.jvm.JvmStatic

object CustomInstanceMapper {

    @JvmStatic
    fun fromRecordsIterator(from: Iterator<Record>): Iterator<CustomInstance> {
        return mapIterator(from) { fromRecord(it) }
    }

    @JvmStatic
    fun fromRecordsList(from: List<Record>): List<CustomInstance> {
        return from.map { fromRecord(it) }
    }

    @JvmStatic
    fun fromRecord(from: Record): CustomInstance {
        return CustomInstance().apply {
            setIDs(from.server, from.id, from.model)
            status = InstanceStatusesMapper.fromRecordStatus(from.status)
            time = from.time
            lastSyncTime = from.lastSyncTime
            // A lastModTime of 0 or below means no modification time and yields null; for example,
            // 1500 becomes a Date 1500 milliseconds after the epoch.
            lastMod = if (from.lastModTime > 0) Date(from.lastModTime) else null
            attachments = CustomAttachmentMapper.fromAttachmentList(from.attachments)
            comments = CommentsMapper.fromCommentsList(from.comments)
            fillParameters = CustomFillParameterMapper.fromDynamicParameterList(from.dynamicParameters)
            offlineEdit = OfflineEditMapper.coFromDomain(from.offlineEdit)
            isInserted = from.inserted
            flexibleParameters = CustomFlexibleDynamicCountMapper.fromList(from.flexibleItems)
            relatedParameters = CustomRelatedDynamicCountMapper.fromList(from.relatedItems)
            referenceToList = ReferenceToListDynamicCountMapper.fromList(from.rtlItems)
        }
    }

    fun fromIdTimesList(from: List<IdTime>): List<CustomInstance> {
        return from.map { fromIdTime(it) }
    }

    fun fromIdTime(from: IdTime): CustomInstance {
        return CustomInstance().apply {
            // The server and coID arguments are not read from the IdTime; only id and time come
            // from the input.
            setIDs(server, from.id, coID)
            time = from.time
        }
    }

}

// Lazily applies transform to each element of the read-only input iterator
fun <T, R> mapIterator(input: Iterator<T>, transform: (T) -> R): Iterator<R> {
    // hasNext and next forward straight to input, so exhaustion and any exception from input.next
    // reach the caller unchanged.
    return object : Iterator<R> {
        override fun hasNext(): Boolean = input.hasNext()

        override fun next(): R = transform(input.next())
    }
}

fun Record.toCustomInstance(): CustomInstance {
    return CustomInstanceMapper.fromRecord(this)
}
