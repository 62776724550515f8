package com.lanberix.streamline.domain.co_report

/**
 * Интерфейс, обеспечивающий заблокирование экрана при загрузке именно данной бесшовной ссылки,
 */
interface OrientationLocker {

    /**
     * Takes no argument and returns nothing; unlocking is not part of this contract.
     */
    fun lock()
}
