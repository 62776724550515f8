/*
 * Wires the records repository to seven DAOs, a RecordsApi and a logger for its class. The DAOs
 * cover headers, dynamic parameters, attachments, comments, flexible items, related items and RTL
 * items. Every dependency except the logger comes from the same Koin scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.dao.attachment.AttachmentsDao
import com.lanberix.streamline.data.dao.comment.CommentsDao
import com.lanberix.streamline.data.dao.dynamic.DynamicParametersDao
import com.lanberix.streamline.data.dao.flexible.FlexibleItemsDao
import com.lanberix.streamline.data.dao.record_header.RecordHeadersDao
import com.lanberix.streamline.data.dao.related.RelatedItemsDao
import com.lanberix.streamline.data.dao.rtl.RtlItemsDao
import com.lanberix.streamline.data.record.api.RecordsApi
import com.lanberix.streamline.data.record.repository.RecordsRepositoryDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RecordsRepositoryDefinition {
    /**
     * Lookups run in the written order, so a missing DAO definition fails before the API is ever
     * requested.
     */
    operator fun invoke(scope: Scope, parameters: DefinitionParameters) = RecordsRepositoryDefault(
        logger = LoggerFactory.getLogger(RecordsRepositoryDefault::class.java),
        headersDao = scope.get<RecordHeadersDao>(),
        dynamicParametersDao = scope.get<DynamicParametersDao>(),
        attachmentsDao = scope.get<AttachmentsDao>(),
        commentsDao = scope.get<CommentsDao>(),
        flexibleItemsDao = scope.get<FlexibleItemsDao>(),
        relatedItemsDao = scope.get<RelatedItemsDao>(),
        rtlItemsDao = scope.get<RtlItemsDao>(),
        recordsApi = scope.get<RecordsApi>(),
    )
}
