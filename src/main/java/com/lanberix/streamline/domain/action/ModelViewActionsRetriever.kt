/*
 * Contract for deciding, for a given server, model and view, whether creation is allowed and which
 * actions are available; fetching the actions suspends.
 */
package com.lanberix.streamline.domain.action

import com.lanberix.streamline.domain.entity.Action
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.ModelViewDefault

interface ModelViewActionsRetriever {
    fun createAllowed(server: String, model: ModelDefault, view: ModelViewDefault): Boolean
    suspend fun getAvailableActions(
        server: String,
        model: ModelDefault,
        view: ModelViewDefault
    ): List<Action>
}
