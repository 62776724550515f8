/*
 * Schedulable work with typed params, identified by id, group and hash.
 */
package com.lanberix.streamline.data.job

interface Job<in P> {
    fun execute(params: P)

    var id: Int
    var hash: Long
    val groupId: Int
}
