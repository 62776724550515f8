package com.lanberix.streamline.domain.co_report

/**
 * Интерфейс коммутатора загрузки данных View
 */
interface ViewContentSwitcher {

    /**
     * Адаптер бесшовного перехода
     */
    var orientationLocker: OrientationLocker

    /**
     * Обеспечение перехода ян другую бесшовную ссылку [viewId]
     *
     * @param viewId Идентификатор бесшовной ссылки
     * @param modelId Идентификатор модели
     * @param server Сервер, на котором находится отчет
     */
    suspend fun switch(
        viewId: Int,
        modelId: Int,
        server: String
    )

    /**
     * Перейти по бесшовной ссылке, асинхронно
     */
    fun switchAsync(
        viewId: Int,
        modelId: Int,
        server: String
    )
}
