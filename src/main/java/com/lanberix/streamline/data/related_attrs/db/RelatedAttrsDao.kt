/*
 * Room queries over related_attrs_table, where each row holds a reliability flag under a
 * five-column key. Reads return one row, its flag or all rows of a related model. Writes upsert
 * rows or clear the flag in bulk.
 */
package com.lanberix.streamline.data.related_attrs.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RelatedAttrsDao {

    @Query("SELECT * FROM related_attrs_table WHERE server = :server AND related_model_id = :relatedModelId")
    suspend fun getAll(server: String, relatedModelId: Int): List<RelatedAttrsEntity>

    /**
     * Returns null when no row matches all five key columns.
     */
    @Query("SELECT * FROM related_attrs_table WHERE server = :server AND model_id = :modelId AND record_id = :recordId AND related_item_id = :relatedItemId AND related_model_id = :relatedModelId")
    suspend fun get(server:String, modelId: Int, recordId: Int, relatedItemId: Long, relatedModelId: Int): RelatedAttrsEntity?

    @Query("SELECT is_reliable FROM related_attrs_table WHERE server = :server AND model_id = :modelId AND record_id = :recordId AND related_item_id = :relatedItemId AND related_model_id = :relatedModelId")
    suspend fun isReliable(server:String, modelId: Int, recordId: Int, relatedItemId: Long, relatedModelId: Int): Boolean?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(entity: RelatedAttrsEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(entities: List<RelatedAttrsEntity>)

    /**
     * Rows stay in the table and only their flag becomes false, for every model and record under
     * that related model.
     */
    @Query("UPDATE related_attrs_table SET is_reliable = 0 WHERE server = :server AND related_model_id = :relatedModelId")
   suspend fun makeUnreliable(server: String, relatedModelId: Int)
}
