/*
 * Bundles a model's id and alias with its IdTime records.
 */
package com.lanberix.streamline.domain.uscheduler

import com.lanberix.streamline.domain.entity.IdTime

data class UScheduledSyncItem(
        val modelId: Int,
        val modelAlias: String,
        val records: List<IdTime>
)
