/*
 * Holds one record of a custom object together with its own list of layout cells, built from the
 * given cells with their rules cleared. On construction, each field cell takes the object's field
 * with the matching id, and that field gets dynamic parameters applied from this record.
 * applyAppearance then checks each appearance rule's filter against the record and attaches the
 * matching rules to the cells. Rules added by later calls add onto the ones already attached.
 */
package com.lanberix.streamline.ui.dialog.base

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

class RecordItem(
    private val customObject: CustomObject,
    private val customInstance: CustomFillParameterHolder,
    layoutCells: List<LayoutCell>
) {

    /**
     * Each cell is rebuilt and its rules cleared, so the rules start empty for this record before
     * applyAppearance adds any.
     */
    private val layoutCells = layoutCells.map { cell ->
        LayoutCell(cell).also {
            it.clearRules()
        }
    }

    init {
        applyDynamicParameters()
    }

    private fun applyDynamicParameters() {
        // Only field-type cells that have a field are touched; if the object has no field with
        // that id, the cell keeps its field.
        layoutCells
            .filter { it.field != null && it.type == LayoutCellVisibilityType.FIELD }
            .forEach { cell ->
                customObject.getCopyCustomFieldBy(cell.field.id)?.apply {
                    cell.field = this
                    COFieldHelper.findAndApplyDynamic(cell.field, customInstance)
                }
            }
    }

    val id: Int
        get() = customInstance.getID()

    val cells: List<LayoutCell>
        get() = layoutCells

    val instance: CustomFillParameterHolder
        get() = customInstance

    fun applyAppearance(appearanceRules: List<AppearanceRule>) {
        if (layoutCells.isNotEmpty() && appearanceRules.isNotEmpty()) {
            appearanceRules.filter { rule ->
                try {
                    CustomFilterHelper.matchesFilter(
                        customObject.server,
                        customObject,
                        CustomFilter(rule.filter),
                        customInstance
                    )
                } catch (e: StatusException) {
                    // A rule whose filter check throws StatusException counts as not matching, so
                    // the other rules are still applied.
                    false
                }
            }.forEach { rule ->
                layoutCells.forEach {
                    applyRule(it, rule)
                }
            }
        }
    }

    private fun applyRule(cell: LayoutCell, rule: AppearanceRule) {
        // Row rules go to every cell. Column rules with a non-empty field go only to cells whose
        // field alias equals it. Any other applyTo value adds nothing.
        if (rule.applyTo == RuleApplyTo.ROW) {
            cell.addRule(rule)
        } else if (rule.applyTo == RuleApplyTo.COLUMN && rule.field.isNotEmpty()) {
            if (rule.field == cell.field?.alias) {
                cell.addRule(rule)
            }
        }
    }

}
