/*
 * Looks up a model by numeric id or by alias through the custom-object provider, then converts the
 * result with toModel. Both overloads return null when nothing is found, and also when the lookup
 * or the conversion throws, because any exception is caught and handled as a missing model.
 */
package com.lanberix.streamline.co.repositories

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co_core.mapper.toModel
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.repository.ModelsRepository

internal class ModelsRepositoryDefault : ModelsRepository {

    /**
     * Fetched once from the injector when this repository is built, and shared by both lookups.
     */
    private val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider

    override suspend fun getModel(id: Int, server: String): ModelDefault? {
        var md: ModelDefault?
        md = null
        try {
            val customObject = coProvider.getCustomBy(id, server)
            if(customObject != null) {
                md = customObject.toModel()
            }
        } catch (e: Exception) {

        }
        return md
    }

    /**
     * Same steps as the id overload, but the provider is queried by alias.
     */
    override suspend fun getModel(alias: String, server: String): ModelDefault? {
        var md: ModelDefault?
        md = null
        try {
            val customObject = coProvider.getCustomBy(alias, server)
            if(customObject != null) {
                md = customObject.toModel()
            }
        } catch (e: Exception) {

        }
        return md
    }

}
