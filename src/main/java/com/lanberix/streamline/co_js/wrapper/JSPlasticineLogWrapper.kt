/*
 * Gives scripts a logger that formats a message, passes it to the injected Logger at one of four
 * levels, and returns a message code. Each level has three overloads: message only, message with a
 * tag prefixed as "tag: ", and message with a tag and a code chosen by the caller. warn forwards
 * to info, and http, verbose and silly forward to debug, so only trace, info, error and debug call
 * the Logger directly. The returned code is either the caller's code cut to MAX_MSG_CODE_LENGTH
 * characters or a newly generated request ID.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.utils.Converter
import com.lanberix.streamline.utils.Generation

class JSPlasticineLogWrapper(private val logger: Logger) {

    fun trace(msg: Any?): String {
        val logMessage = stringifyMessage(msg)
        logger.toTrace(logMessage)
        return generateMsgCode()
    }

    fun trace(msg: Any?, tag: String?): String {
        // The tag is interpolated as it is, so a null tag yields "null: ..." and a null message
        // yields "tag: null".
        val logMessage = "$tag: ${stringifyMessage(msg)}"
        logger.toTrace(logMessage)
        return generateMsgCode()
    }

    /**
     * Only the three-argument overloads let the caller choose the returned code; the shorter
     * overloads always generate one.
     */
    fun trace(msg: Any?, tag: String?, msgCode: String?): String {
        val logMessage = "$tag: ${stringifyMessage(msg)}"
        logger.toTrace(logMessage)
        return generateMsgCode(msgCode)
    }

    /**
     * Logs at info level, since no method in this class uses a separate warning level.
     */
    fun warn(msg: Any?): String {
        return info(msg)
    }

    fun warn(msg: Any?, tag: String?): String {
        return info(msg, tag)
    }

    fun warn(msg: Any?, tag: String?, msgCode: String?): String {
        return info(msg, tag, msgCode)
    }

    fun info(msg: Any?): String {
        val logMessage = stringifyMessage(msg)
        logger.toInfo(logMessage)
        return generateMsgCode()
    }

    fun info(msg: Any?, tag: String?): String {
        val logMessage = "$tag: ${stringifyMessage(msg)}"
        logger.toInfo(logMessage)
        return generateMsgCode()
    }

    fun info(msg: Any?, tag: String?, msgCode: String?): String {
        val logMessage = "$tag: ${stringifyMessage(msg)}"
        logger.toInfo(logMessage)
        return generateMsgCode(msgCode)
    }

    fun error(msg: Any?): String {
        val logMessage = stringifyMessage(msg)
        logger.toError(logMessage)
        return generateMsgCode()
    }

    fun error(msg: Any?, tag: String?): String {
        val logMessage = "$tag: ${stringifyMessage(msg)}"
        logger.toError(logMessage)
        return generateMsgCode()
    }

    fun error(msg: Any?, tag: String?, msgCode: String?): String {
        val logMessage = "$tag: ${stringifyMessage(msg)}"
        logger.toError(logMessage)
        return generateMsgCode(msgCode)
    }

    fun debug(msg: Any?): String {
        val logMessage = stringifyMessage(msg)
        logger.toDebug(logMessage)
        return generateMsgCode()
    }

    fun debug(msg: Any?, tag: String?): String {
        val logMessage = "$tag: ${stringifyMessage(msg)}"
        logger.toDebug(logMessage)
        return generateMsgCode()
    }

    fun debug(msg: Any?, tag: String?, msgCode: String?): String {
        val logMessage = "$tag: ${stringifyMessage(msg)}"
        logger.toDebug(logMessage)
        return generateMsgCode(msgCode)
    }

    fun http(msg: Any?): String {
        return debug(msg)
    }

    fun http(msg: Any?, tag: String?): String {
        return debug(msg, tag)
    }

    fun http(msg: Any?, tag: String?, msgCode: String?): String {
        return debug(msg, tag, msgCode)
    }

    fun verbose(msg: Any?): String {
        return debug(msg)
    }

    fun verbose(msg: Any?, tag: String?): String {
        return debug(msg, tag)
    }

    fun verbose(msg: Any?, tag: String?, msgCode: String?): String {
        return debug(msg, tag, msgCode)
    }

    fun silly(msg: Any?): String {
        return debug(msg)
    }

    fun silly(msg: Any?, tag: String?): String {
        return debug(msg, tag)
    }

    fun silly(msg: Any?, tag: String?, msgCode: String?): String {
        return debug(msg, tag, msgCode)
    }

    /**
     * Strings pass through unchanged, Booleans become "true" or "false", and null stays null and
     * reaches the Logger as null; every other value goes through Converter.toJSON.
     */
    private fun stringifyMessage(msg: Any?): String? {
        return when (msg) {
            null -> null
            is String -> msg
            is Boolean -> return msg.toString()
            else -> Converter.toJSON(msg)
        }
    }

    /**
     * With a caller code, returns its first 20 characters, so a 25-character code loses its last
     * five; without one, returns Generation.generateRequestID() converted to a string.
     */
    private fun generateMsgCode(msgCode: String? = null): String {
        return if (msgCode != null) {
            msgCode.take(MAX_MSG_CODE_LENGTH)
        } else {
            Generation.generateRequestID().toString()
        }
    }

    companion object {
        private const val MAX_MSG_CODE_LENGTH = 20
    }
}
