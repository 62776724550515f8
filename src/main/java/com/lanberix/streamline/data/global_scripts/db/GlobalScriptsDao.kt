/*
 * Room data access for global_script rows, with every call suspending. Writes act on whole rows
 * keyed by server, and reads fetch all rows, one row, its count or its hash.
 */
package com.lanberix.streamline.data.global_scripts.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface GlobalScriptsDao {

	/**
	 * REPLACE means saving a server that is already present overwrites its row, replacing the hash
	 * and rules together.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insertOrReplace(entity: GlobalScriptEntity)

	@Update
	suspend fun update(entity: GlobalScriptEntity)

	@Delete
	suspend fun delete(entity: GlobalScriptEntity)

	@Query("SELECT * FROM global_script")
	suspend fun getAll(): Array<GlobalScriptEntity>

	/**
	 * The return type is non-null, so countByServer can be used first to learn whether a row
	 * exists.
	 */
	@Query("SELECT * FROM global_script WHERE server = :server")
	suspend fun getByServer(server: String): GlobalScriptEntity

	@Query("SELECT COUNT() FROM global_script WHERE server = :server")
	suspend fun countByServer(server: String): Int

	/**
	 * server is the primary key, so DISTINCT yields at most one hash.
	 */
	@Query("SELECT DISTINCT hash FROM global_script WHERE server = :server")
	suspend fun getHash(server: String): String

	@Query("DELETE FROM global_script")
	suspend fun clear()
}
