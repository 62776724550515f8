/*
 * Copies an Action's id, model id, server and name into a navigation ActionItem, in that
 * constructor order.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.domain.entity.Action
import com.lanberix.streamline.navigation.ActionItem

object ActionItemMapper {

    fun from(from: Action): ActionItem {
        return ActionItem(from.id, from.modelId, from.server, from.name)
    }
}
