/*
 * Logging contract with one method per severity, accepting any value, including null.
 */
package com.lanberix.streamline.domain

interface Logger {
    fun toDebug(data: Any?)
    fun toWarn(data: Any?)
    fun toInfo(data: Any?)
    fun toError(data: Any?)
    fun toTrace(data: Any?)
}
