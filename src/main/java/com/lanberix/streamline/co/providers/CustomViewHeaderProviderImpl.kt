/*
 * Marks cached custom view headers as unreliable for one server and CO, either all of them or one
 * by view id, and saves each change through the DAO. Reading, logging and the dao come from the
 * base provider, and an SQLException is logged rather than thrown.
 */
package com.lanberix.streamline.co.providers

import com.lanberix.common.injector.Global
import com.lanberix.streamline.co_core.CustomViewHeader
import com.lanberix.streamline.core.db.CustomResourceDao
import com.lanberix.streamline.net.NetCommands
import java.sql.SQLException

@Global
class CustomViewHeaderProviderImpl : BaseCustomResourceProvider<CustomViewHeader>(),
    CustomViewHeaderProvider {

    override fun markViewsUnreliable(server: String, coId: Int) {
        log.toDebug("Mark all views as unreliable for server: $server, coId: $coId")

        try {
            val views = getResources(server, coId)
            // Each header is saved on its own, so an exception partway leaves the headers before
            // it already marked and saved.
            views.forEach { view ->
                view.isReliable = false
                dao.createOrUpdate(server, coId, view)
            }
        } catch (e: SQLException) {
            log.toError(e)
        }
    }

    override fun markViewUnreliable(server: String, coId: Int, viewId: Int) {
        log.toDebug("Mark view($viewId) as unreliable for server: $server, coId: $coId")

        try {
            // If no view has this id, getResource yields null and nothing is written.
            getResource(server, coId, viewId)?.let {
                it.isReliable = false
                dao.createOrUpdate(server, coId, it)
            }
        } catch (e: SQLException) {
            log.toError(e)
        }
    }

    override fun getDeserializableType() = Array<CustomViewHeader>::class.java

    override fun getDao() = dbManager.getDao(CustomViewHeader::class.java) as CustomResourceDao<CustomViewHeader>

    override fun getNetCommand() = NetCommands.CI_LIST
}
