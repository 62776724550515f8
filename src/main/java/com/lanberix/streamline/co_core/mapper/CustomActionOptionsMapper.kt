/*
 * Converts action options between core and domain form, translating the MC execution mode value by
 * value and copying fieldRelated.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.action.CustomActionMCOptions
import com.lanberix.streamline.co_core.action.CustomActionOptions
import com.lanberix.streamline.co_core.action.MCExec
import com.lanberix.streamline.domain.entity.ActionOptions
import com.lanberix.streamline.domain.entity.mcExec

object CustomActionOptionsMapper {

    fun map(customActionOptions: CustomActionOptions): ActionOptions {
        val actionOptions = ActionOptions()
        // A missing mc block or a null exec value defaults to mcExec.OFF.
        actionOptions.mc.exec = customActionOptions.mc?.exec?.let {
            when (it) {
                MCExec.OFF -> mcExec.OFF
                MCExec.ON -> mcExec.ON
                MCExec.ONLY -> mcExec.ONLY
            }
        } ?: mcExec.OFF
        // A null fieldRelated becomes an empty string in the domain.
        actionOptions.fieldRelated = customActionOptions.fieldRelated ?: ""
        return actionOptions
    }

    fun map(actionOptions: ActionOptions): CustomActionOptions {
        val customActionOptions = CustomActionOptions()
        // A fresh mc block is always created, so the core result never has a null mc, even when
        // exec is OFF.
        customActionOptions.mc = CustomActionMCOptions()
        // Every domain mode maps to the core constant of the same name, so no default is needed in
        // this direction.
        customActionOptions.mc?.exec = actionOptions.mc.exec.let {
            when (it) {
                mcExec.OFF -> MCExec.OFF
                mcExec.ON -> MCExec.ON
                mcExec.ONLY -> MCExec.ONLY
            }
        }
        customActionOptions.fieldRelated = actionOptions.fieldRelated
        return customActionOptions
    }
}
