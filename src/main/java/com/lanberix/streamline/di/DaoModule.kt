/*
 * Groups the data-access objects into one Koin module. Each entry calls its own definition
 * function and passes it the current scope and any parameters given at lookup.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.dao.attachment.AttachmentsDao
import com.lanberix.streamline.data.dao.comment.CommentsDao
import com.lanberix.streamline.data.dao.dynamic.DynamicParametersDao
import com.lanberix.streamline.data.dao.dynamic.RawSqlDynamicParametersDao
import com.lanberix.streamline.data.dao.dynamic.SqlQueryCreatorFactory
import com.lanberix.streamline.data.dao.dynamic.SqlQueryCreatorFactoryImpl
import com.lanberix.streamline.data.dao.flexible.FlexibleItemsDao
import com.lanberix.streamline.data.dao.flexible.RawSqlFlexibleItemsDao
import com.lanberix.streamline.data.dao.record_header.RecordHeadersDao
import com.lanberix.streamline.data.dao.related.RelatedItemsDao
import com.lanberix.streamline.data.dao.rtl.RtlItemsDao
import org.koin.dsl.module

/**
 * Koin creates each single on its first request and hands back that same instance afterwards.
 */
internal val daoModule = module {
    single { RecordHeadersDaoDefinition(this, it) }
    single { AttachmentsDaoDefinition(this, it) }
    single { CommentsDaoDefinition(this, it) }
    // The explicit type argument binds this entry to the interface, so callers must ask for
    // DynamicParametersDao rather than the concrete class.
    single<DynamicParametersDao> { RawSqlDynamicParametersDaoDefinition(this, it) }
    single<SqlQueryCreatorFactory> { SqlQueryCreatorFactoryImplDefinition(this, it) }
    single<FlexibleItemsDao> { RawSqlFlexibleItemsDaoDefinition(this, it) }
    single { RelatedItemsDaoDefinition(this, it) }
    single { RtlItemsDaoDefinition(this, it) }
}
