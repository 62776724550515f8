/*
 * Implements LogWriter by forwarding each level to the matching XLog call, with trace going
 * through XLog's generic log method at a custom level.
 */
package com.lanberix.common.log

import com.elvishew.xlog.XLog

class XLogWriter : LogWriter {
    override fun info(loggableData: Any?) {
        XLog.i(loggableData)
    }

    override fun warn(loggableData: Any?) {
        XLog.w(loggableData)
    }

    override fun debug(loggableData: Any?) {
        XLog.d(loggableData)
    }

    override fun trace(loggableData: Any?) {
        // XLog has no trace shortcut, so the level number comes from LogLevel.TRACE.
        XLog.log(LogLevel.TRACE.level, loggableData)
    }

    override fun error(loggableData: Any?) {
        XLog.e(loggableData)
        // A Throwable is logged a second time with the throwable attached, so its stack trace
        // reaches the log as well as its toString text.
        if (loggableData is Throwable) {
            XLog.e(loggableData.toString(), loggableData)
        }
    }
}
