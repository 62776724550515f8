/*
 * Contract for building, as a suspending call, the legend groups of a model's view on a given
 * server from its appearance settings.
 */
package com.lanberix.streamline.domain.uscheduler.legendRetriever

import com.lanberix.streamline.domain.entity.AppearanceDefault
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.ModelViewDefault

interface LegendRetriever {

    suspend fun makeLegendGroups(
        server: String,
        model: ModelDefault,
        view: ModelViewDefault,
        appearance: AppearanceDefault
    ): List<LegendGroup>

}
