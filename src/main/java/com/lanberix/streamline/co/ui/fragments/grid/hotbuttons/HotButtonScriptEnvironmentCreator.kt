package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.js.JSEnvironment

/**
 * Интерфейс для создание окружения в котором выполняется скрипт выполнения кнопки на гриде
 */
interface HotButtonScriptEnvironmentCreator {
    /**
     * Builds the JS environment in which the hot button script runs for this record.
     */
    fun create(record: CustomInstance): JSEnvironment

    fun getFilledFields(): List<CField>
}
