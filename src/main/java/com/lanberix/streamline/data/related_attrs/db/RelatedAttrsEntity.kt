/*
 * Room entity that stores one reliability flag per combination of server, model, record, related
 * item and related model.
 */
package com.lanberix.streamline.data.related_attrs.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 *  Marks whether a related item of a record is still reliable.
 */
@Entity(
    tableName = "related_attrs_table",
    primaryKeys = ["server", "model_id", "record_id", "related_item_id", "related_model_id"]
)
/**
 * With the DAO's REPLACE strategy, saving an existing key overwrites the whole row.
 */
data class RelatedAttrsEntity(
    val server: String,
    @ColumnInfo(name = "model_id")
    val modelId: Int,
    @ColumnInfo(name = "record_id")
    val recordId: Int,
    @ColumnInfo(name = "related_item_id")
    val relatedItemId: Long,
    @ColumnInfo(name = "related_model_id")
    val relatedModelId: Int,
    @ColumnInfo(name = "is_reliable")
    val isReliable: Boolean,
)
