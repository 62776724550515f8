/*
 * Builds scheduler legends in one of two layouts, chosen by the numeric co_engine config value. In
 * the tile layout, each appearance data tile with named background options becomes its own group.
 * Otherwise a single group titled with the model name lists the default color and the colored
 * background rules.
 */
package com.lanberix.streamline.domain.uscheduler.legendRetriever

import com.lanberix.streamline.domain.entity.AppearanceDefault
import com.lanberix.streamline.domain.entity.AppearanceRule
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.ModelViewDefault
import com.lanberix.streamline.domain.providers.ConfigProvider

class LegendRetrieverDefault(private val configProvider: ConfigProvider) : LegendRetriever {

    override suspend fun makeLegendGroups(
        server: String,
        model: ModelDefault,
        view: ModelViewDefault,
        appearance: AppearanceDefault
    ): List<LegendGroup> =
        if (isCO2()) getLegendGroupsForCo2(appearance)
        else getLegendGroupsForCo1(model.name, appearance)


    // Engine versions above 1 build the legend from tile background options
    private fun isCO2(): Boolean {
        // A missing or non-numeric value gives null and selects the single-group layout, so "2" or
        // "1.5" picks tiles while "1" does not.
        val engine = configProvider.getString("co_engine")?.toFloatOrNull()
        return engine != null && engine > 1
    }

    private fun getLegendGroupsForCo2(appearance: AppearanceDefault): List<LegendGroup> {
        val groups = mutableListOf<LegendGroup>()
        appearance.data.forEach { appearanceData ->
            val tile = appearanceData.tile
            // Options without a name are dropped and a missing color becomes an empty string,
            // while a null anywhere in the chain yields an empty list.
            val options = tile?.props?.background?.options
                ?.mapNotNull { option ->
                    option.name?.let { name ->
                        LegendGroupItem(option.color ?: "", name)
                    }
                }
                ?: listOf()

            // Tiles with no named options add no group, so the result can be an empty list.
            if (options.isNotEmpty()) {
                var title = ""
                tile?.props?.background?.name?.let { title = it }
                groups.add(LegendGroup(title, options))
            }
        }

        return groups
    }

    private fun getLegendGroupsForCo1(modelName: String, appearance: AppearanceDefault): List<LegendGroup> {
        val items = mutableListOf<LegendGroupItem>()

        // The Default item comes first and is added only when a default color is set.
        appearance.defaultBackgroundColor
            .takeIf { it.isNotEmpty() }
            ?.let { items.add(LegendGroupItem(it, "Default")) }

        // Rules with an empty color are left out, and the rest keep their order.
        items.addAll(appearance.backgroundColorRules
            .filter { it.color.isNotEmpty() }
            .map { mapLegendGroupItem(it) })

        // Exactly one group is returned, even when it has no items.
        val legendGroup = LegendGroup(modelName, items)

        return listOf(legendGroup)
    }

    private fun mapLegendGroupItem(appearanceRule: AppearanceRule) =
        LegendGroupItem(appearanceRule.color, appearanceRule.nameOnLegend)

}
