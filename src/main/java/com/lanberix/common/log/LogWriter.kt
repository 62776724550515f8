/*
 * Contract for logging arbitrary values at five severity levels.
 */
package com.lanberix.common.log

interface LogWriter {

    fun info(loggableData: Any?)

    fun warn(loggableData: Any?)

    fun debug(loggableData: Any?)

    fun trace(loggableData: Any?)

    fun error(loggableData: Any?)
}
