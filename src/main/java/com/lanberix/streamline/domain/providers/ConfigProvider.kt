/*
 * Reads typed configuration values by key; getInt returns -1 unless another default is given.
 */
package com.lanberix.streamline.domain.providers

interface ConfigProvider {
    fun getBool(key: String): Boolean
    fun getBool(key: String, defaultValue: Boolean): Boolean

    fun getString(key: String): String?

    fun getInt(key: String, defaultValue: Int = -1): Int
}
