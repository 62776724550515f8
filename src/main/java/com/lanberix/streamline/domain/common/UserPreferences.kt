package com.lanberix.streamline.domain.common

/**
 * Пользовательские настройки
 */
interface UserPreferences {

    /**
     * Записать Int
     */
    fun putIntAsync(key: String, value: Int)

    /**
     * Записать Long
     */
    fun putLongAsync(key: String, value: Long)

    /**
     * Записать String
     */
    fun putStringAsync(key: String, value: String)

    /**
     * Извлечь логическое значение
     */
    fun getBoolean(key: String): Boolean

    /**
     * Извлечь значение Int
     */
    fun getInt(key: String, defaultValue: Int): Int

    /**
     * Извлечь значение Long
     */
    fun getLong(key: String, defaultValue: Long): Long

    /**
     * Извлечь значение String
     */
    fun getString(key: String): String
}
