package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.record.api.RecordResponse
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.entity.RecordStatus

object RecordMapper {

  fun fromResponses(
    model: ModelDefault,
    server: String,
    responses: List<RecordResponse>,
  ): List<Record> = responses.map { fromResponse(model, server, it) }

  /**
   * A fetched record is marked SYNCHRONIZED, and the response time fills time, lastSyncTime and
   * lastModTime alike. No offline edit; related items and flexible items start empty here.
   */
  fun fromResponse(
    model: ModelDefault,
    server: String,
    response: RecordResponse,
  ): Record = Record(
    id = response.id,
    model = model.id,
    server = server,
    time = response.time,
    lastSyncTime = response.time,
    lastModTime = response.time,
    status = RecordStatus.SYNCHRONIZED,
    inserted = response.inserted,
    dynamicParameters = DynamicParameterMapper.fromResponses(model, response.dynamicParameters),
    attachments = AttachmentMapper.fromResponses(response.attachments),
    comments = CommentMapper.fromResponses(response.comments),
    offlineEdit = null,
    relatedItems = emptyList(),
    flexibleItems = emptyList(),
    rtlItems = RtlItemMapper.fromResponses(response.referenceToList),
  )
}
