/*
 * Wraps one custom object instance for display in a list. The constructor rebuilds the given
 * layout cells with their rules cleared. It then swaps each field cell's field for the one the
 * custom object returns and applies the instance's dynamic values to it. applyAppearance later
 * attaches the appearance rules whose filter matches this instance to the cells.
 */
package com.lanberix.streamline.co.presenter.quick_search

import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co.utils.CustomFilterHelper
import com.lanberix.streamline.co_core.CustomFillParameterHolder
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.LayoutCell
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule
import com.lanberix.streamline.co_core.ext.appearance.RuleApplyTo
import com.lanberix.streamline.core.exception.StatusException

open class RecordItem(
    private val customObject: CustomObject,
    private val customInstance: CustomFillParameterHolder,
    layoutCells: List<LayoutCell>
){

    /**
     * Rules are cleared here so that only rules added by applyAppearance end up on these cells.
     */
    private val layoutCells = layoutCells.map { LayoutCell(it).apply { clearRules() } }

    init {
        applyDynamicParameters()
    }

    private fun applyDynamicParameters() {
        for(cell in layoutCells) {
            if(cell.field != null && cell.type == LayoutCellVisibilityType.FIELD) {
                val field = customObject.getCopyCustomFieldBy(cell.field.id)
                // A field the custom object can't resolve leaves the cell's original field in
                // place, without dynamic values.
                if(field != null) {
                    cell.setField(field)
                    COFieldHelper.findAndApplyDynamic(cell.field, customInstance)
                }
            }
        }
    }

    val id: Int get() = customInstance.id
    val cells: List<LayoutCell> get() = layoutCells
    val instance: CustomFillParameterHolder get() = customInstance

    fun applyAppearance(appearanceRules: List<AppearanceRule>) {
        // With no cells or no rules there is nothing to attach, so the filter evaluation is
        // skipped.
        if(layoutCells.isEmpty() || appearanceRules.isEmpty()) {
            return
        }
        appearanceRules.filter {
            try {
                CustomFilterHelper.matchesFilter(customObject.server, customObject, CustomFilter(it.filter), customInstance)
            } catch (e: StatusException) {
                false
            }
        }.forEach { rule ->
            layoutCells.forEach { cell ->
                applyRule(cell, rule)
            }
        }
    }

    private fun applyRule(cell: LayoutCell, rule: AppearanceRule) {
        if (rule.applyTo == RuleApplyTo.ROW) {
            cell.addRule(rule)
        } else if (rule.applyTo == RuleApplyTo.COLUMN && rule.field?.isNotEmpty() == true && rule.field == cell.field?.alias) {
            cell.addRule(rule)
        }
    }

}
