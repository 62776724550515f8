/*
 * Contract for running scheduler actions, either one action by id against a server or a forced
 * creation for a model at a given time.
 */
package com.lanberix.streamline.domain.uscheduler

import com.lanberix.streamline.domain.entity.ModelDefault
import java.util.Date
import kotlinx.coroutines.CoroutineScope

interface USchedulerActionsExecutor {
    /**
     * The user interface may be null, but a CoroutineScope for UI work is still required.
     */
    fun execute(actionId: Int, modelId: Int, server: String, ui: USchedulerUserInterface?, uiScope: CoroutineScope)
    fun forceCreate(ui: USchedulerUserInterface?, uiScope: CoroutineScope, actions: List<USchedulerAction>, model: ModelDefault, time: Date)
}
