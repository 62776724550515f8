package com.lanberix.streamline.domain.db

/**
 * Сервис для работы с базой данных
 */
interface DatabaseService {

    /**
     * Подключиться к [server]
     */
    fun connect(server: String)
}
