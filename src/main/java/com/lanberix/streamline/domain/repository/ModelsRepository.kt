/*
 * Looks up a model on a server, either by numeric id or by alias.
 */
package com.lanberix.streamline.domain.repository

import com.lanberix.streamline.domain.entity.ModelDefault

interface ModelsRepository {
    suspend fun getModel(id: Int, server: String): ModelDefault?

    suspend fun getModel(alias: String, server: String): ModelDefault?
}
