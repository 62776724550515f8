/*
 * Persistence operations on job entities, keyed by the pair of job id and group id.
 */
package com.lanberix.streamline.data.job

interface JobsDao {

    fun queryById(id: Int, groupId: Int): JobEntity?

    fun getCountById(id: Int, groupId: Int): Int

    fun insert(entity: JobEntity)

    fun delete(entity: JobEntity)

    fun deleteAllByGroup(groupId: Int)

    fun deleteAll()
}
