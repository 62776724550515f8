/*
 * Builds the stored header row for a record from its id, its three timestamps, status, offline
 * edit and inserted flag only.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.record_header.RecordHeaderEntity
import com.lanberix.streamline.domain.entity.Record

object RecordHeaderMapper {

  fun fromRecord(from: Record) =
    RecordHeaderEntity(
      from.id,
      from.time,
      from.lastSyncTime,
      from.lastModTime,
      from.status,
      from.offlineEdit,
      from.inserted,
    )

}
