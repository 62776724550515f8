package com.lanberix.streamline.domain.co_report

import com.lanberix.streamline.domain.navigation.Destination
import com.lanberix.streamline.domain.repository.COReport

/**
 * Listener отчетов
 */
interface COReportsListener {

    /**
     * Вызывается записе бесшовного перехода на другое представление
     */
    fun onSelectedViewChanged()

    /**
     * Вызывается при перезагрузке бесшовного представления
     */
    fun onSelectedViewReloaded()

    /**
     * Вызывается при запросе на скрытие индикаторов, если данных отчета нет ни по факту.
     */
    fun showEmptyData()

    /**
     * Вызывается при передаче локальных данных отчета отчета для отображения ( иницационно)
     */
    fun onGetLocalCOReport(coReport: COReport)

    /**
     * Вызывается при передаче данных [COReport] для отображения (гарантированно с сервера)
     */
    fun onGetRemoteCOReport(coReport: COReport)

    /**
     * Вызывается когда после нажатия на "линию" графика, пользователь должен получить окно тултипа.
     *
     * @see COReportsLogic.showGraphLineTooltip
     *
     * @param modelName Модель для загрузки
     * @param destination Диалоговое окно для отображения
     */
    fun showGraphLineTooltipDialog(modelName: String, destination: Destination)
}
