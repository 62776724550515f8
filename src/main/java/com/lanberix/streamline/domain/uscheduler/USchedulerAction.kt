/*
 * Pairs an Action with the model and the view id it belongs to in the scheduler.
 */
package com.lanberix.streamline.domain.uscheduler

import com.lanberix.streamline.domain.entity.Action
import com.lanberix.streamline.domain.entity.ModelDefault

data class USchedulerAction(
        val model: ModelDefault,
        val viewId: Int,
        val action: Action
)
