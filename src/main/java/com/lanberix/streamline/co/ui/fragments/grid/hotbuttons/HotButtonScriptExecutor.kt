/*
 * Sets up a grid button script: execBy, form and parent field are set, and then the script is run
 * for a record and action. executeAsync serves Java callers, which cannot call suspend execute.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.core.json.parameters.custom.ExecBy

/**
 * Контракт выполнения скрипта кнопки на гриде и установки его зависимостей
 */
interface HotButtonScriptExecutor {
    fun setExecBy(execBy: ExecBy)
    fun setForm(formId: Int)
    fun setParentFieldId(fieldId: Int)
    @Deprecated(message = "from .java usage", replaceWith = ReplaceWith("suspend fun execute()"))
    fun executeAsync(record: CustomInstance, actionId: Int)
    suspend fun execute(record: CustomInstance, actionId: Int)
}
