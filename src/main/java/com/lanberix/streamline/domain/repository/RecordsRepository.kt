/*
 * Declares record storage for a model on a server: preparation, reads by id, page, condition,
 * position or status, attachment and related-item updates, deletion, status changes and sync. Only
 * syncRecords, syncRecord and updateStatus are suspend functions. The rest are plain calls, and
 * updateStatusBlocking bridges updateStatus for non-coroutine callers.
 */
package com.lanberix.streamline.domain.repository

import com.lanberix.streamline.domain.entity.Attachment
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.RecordStatus
import com.lanberix.streamline.domain.entity.RelatedItem
import com.lanberix.streamline.domain.entity.ValueCondition

import kotlinx.coroutines.runBlocking

interface RecordsRepository {

  fun prepare(model: Int, server: String)
  fun prepare(models: List<Int>, server: String)

  /**
   * parts defaults to RecordParts.FULL, so get(id, model, server) asks for full records. The
   * result is null-capable.
   */
  fun get(id: Int, model: Int, server: String, parts: RecordParts = RecordParts.FULL): Record?
  fun getAll(
      model: Int,
      server: String,
      parts: RecordParts = RecordParts.FULL
  ): List<Record>

  /**
   * Here parts has a default but is followed by offset and limit, which do not. To keep FULL, a
   * caller must name offset and limit. A call with only model and server resolves to the
   * three-parameter overload above.
   */
  fun getAll(
      model: Int,
      server: String,
      parts: RecordParts = RecordParts.FULL,
      offset: Int,
      limit: Int
  ): List<Record>

  fun getAllByConditions(
      model: Int,
      server: String,
      conditions: List<ValueCondition>,
      parts: RecordParts
  ): List<Record>

  /**
   * Takes the same arguments as getAllByConditions but returns a String rather than records.
   */
  fun getAllByConditionsSqlRequestString(
      model: Int,
      server: String,
      conditions: List<ValueCondition>,
      parts: RecordParts
  ): String

  /**
   * This overload pages by Long offset with an explicit direction. The one below adds conditions
   * and parts but takes no direction flag.
   */
  fun queryForNext(model: Int, server: String, offset: Long, ascending: Boolean): Record?

  fun queryForNext(
      model: Int,
      server: String,
      conditions: List<ValueCondition>,
      parts: RecordParts,
      offset: Long
  ): Record?

  fun getFirst(
      model: Int,
      server: String,
      conditions: List<ValueCondition>,
      parts: RecordParts
  ): Record?

  fun queryForNearest(
      model: Int,
      server: String,
      latitudeId: Int,
      longitudeId: Int,
      latitude: Double,
      longitude: Double
  ): Record?

  fun getCount(model: Int, server: String): Int

  /**
   * Counterpart of getCount that takes the same condition list as getAllByConditions.
   */
  fun getCountByConditions(model: Int, server: String, conditions: List<ValueCondition>): Int
  fun getAllIds(model: Int, server: String): List<Int>
  fun getAllWithAttachments(model: Int, server: String): List<Record>

  /**
   * Also defaults parts to FULL. It returns an Iterator instead of a List, so callers can step
   * through records one at a time.
   */
  fun getAllIterator(model: Int, server: String, parts: RecordParts = RecordParts.FULL): Iterator<Record>

  fun getAllOfflineEdited(model: Int, server: String): List<Record>

  fun getAllUpdatingOnView(model: Int, server: String): List<Record>
  fun getAllByIds(ids: List<Int>, model: Int, server: String): List<Record>

  fun updateAttachmentsFor(id: Int, model: Int, server: String, attachments: List<Attachment>)
  fun getAttachmentsFor(id: Int, model: Int, server: String): List<Attachment>

  /**
   * Both sync calls suspend and take the full ModelDefault rather than a model id.
   */
  suspend fun syncRecords(ids: List<Int>, model: ModelDefault, server: String)

  suspend fun syncRecord(id: Int, model: ModelDefault, server: String)

  fun delete(id: Int, model: Int, server: String)
  fun deleteAll(model: Int, server: String)
  /**
   * Differs from the deleteAll above only by the forDelete id list, which limits deletion to the
   * listed ids.
   */
  fun deleteAll(forDelete: List<Int>, model: Int, server: String)
  fun deleteAllSynchronizedNotInList(model: Int, server: String, recordsIds: List<Int>)

  fun updateRelatedItemsFor(id: Int, model: Int, server: String, relatedItems: List<RelatedItem>)
  /**
   * The result is nullable, so callers must handle a missing time.
   */
  fun getTimeOfOldestRecord(model: Int, server: String): Long?
  suspend fun updateStatus(status: RecordStatus, model: Int, server: String, recordsIds: IntArray)

  /**
   * This is an interface default: every implementation inherits it. It converts the List<Int> to
   * an IntArray and runs the suspend updateStatus inside runBlocking, so the calling thread waits
   * until the update finishes. The deprecation points callers to updateStatus.
   */
  @Deprecated("from .java usage", ReplaceWith("suspend fun updateStatus()"))
  fun updateStatusBlocking(
      status: RecordStatus, model: Int, server: String, recordsIds: List<Int>
  ) = runBlocking { updateStatus(status, model, server, recordsIds.toIntArray()) }

  /**
   * Takes the ModelDefault and Record but no server argument, unlike the other write methods.
   */
  fun saveLocally(model: ModelDefault, record: Record)

  fun isSavedLocally(id: Int, model: Int, server: String): Boolean
}
