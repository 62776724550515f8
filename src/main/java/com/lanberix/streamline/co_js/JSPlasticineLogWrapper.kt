/*
 * Exposes a logger to scripts under the level names they call, turning each message into text and
 * returning a message code. The debug, error, info and trace overloads write through the matching
 * Logger method; http, silly and verbose forward to debug, and warn forwards to info. Every call
 * returns either the caller's code cut to MAX_MSG_CODE_LENGTH characters or, when none is given, a
 * newly generated request id as text.
 */
package com.lanberix.streamline.co_js

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.utils.Converter
import com.lanberix.streamline.utils.Generation

/**
 * @suppress
 */
class JSPlasticineLogWrapper(private val logger: Logger) {

    /**
     * A non-null msgCode is truncated, so a 25-character code comes back as its first 20
     * characters; null falls through to a fresh Generation.generateRequestID() converted with
     * toString.
     */
    private fun generateMsgCode(msgCode: String? = null): String =
        msgCode?.take(MAX_MSG_CODE_LENGTH) ?: Generation.generateRequestID().toString()

    /**
     * Strings pass through unchanged, Booleans become "true" or "false", and any other object is
     * serialised with Converter.toJSON; null stays null, so the single-argument overloads hand
     * null to the logger.
     */
    private fun stringifyMessage(msg: Any?): String? {
        if (msg == null) return null
        return when (msg) {
            is String -> msg
            is Boolean -> msg.toString()
            else -> {
                Converter.toJSON(msg)
            }
        }
    }

    fun debug(msg: Any?): String {
        logger.toDebug(stringifyMessage(msg))
        return generateMsgCode()
    }

    fun debug(msg: Any?, tag: String?): String {
        // The tag is interpolated as it is, so a null tag with a null message logs the text "null:
        // null".
        logger.toDebug("$tag: ${stringifyMessage(msg)}")
        return generateMsgCode()
    }

    fun debug(msg: Any?, tag: String?, msgCode: String?): String {
        logger.toDebug("$tag: ${stringifyMessage(msg)}")
        return generateMsgCode(msgCode)
    }

    fun error(msg: Any?): String {
        logger.toError(stringifyMessage(msg))
        return generateMsgCode()
    }

    fun error(msg: Any?, tag: String?): String {
        logger.toError("$tag: ${stringifyMessage(msg)}")
        return generateMsgCode()
    }

    fun error(msg: Any?, tag: String?, msgCode: String?): String {
        logger.toError("$tag: ${stringifyMessage(msg)}")
        return generateMsgCode(msgCode)
    }

    fun http(msg: Any?): String = debug(msg)

    fun http(msg: Any?, tag: String?): String = debug(msg, tag)

    fun http(msg: Any?, tag: String?, msgCode: String?): String = debug(msg, tag, msgCode)

    fun info(msg: Any?): String {
        logger.toInfo(stringifyMessage(msg))
        return generateMsgCode()
    }

    fun info(msg: Any?, tag: String?): String {
        logger.toInfo("$tag: ${stringifyMessage(msg)}")
        return generateMsgCode()
    }

    fun info(msg: Any?, tag: String?, msgCode: String?): String {
        logger.toInfo("$tag: ${stringifyMessage(msg)}")
        return generateMsgCode(msgCode)
    }

    fun silly(msg: Any?): String = debug(msg)

    fun silly(msg: Any?, tag: String?): String = debug(msg, tag)

    fun silly(msg: Any?, tag: String?, msgCode: String?): String = debug(msg, tag, msgCode)

    fun trace(msg: Any?): String {
        logger.toTrace(stringifyMessage(msg))
        return generateMsgCode()
    }

    fun trace(msg: Any?, tag: String?): String {
        logger.toTrace("$tag: ${stringifyMessage(msg)}")
        return generateMsgCode()
    }

    fun trace(msg: Any?, tag: String?, msgCode: String?): String {
        logger.toTrace("$tag: ${stringifyMessage(msg)}")
        return generateMsgCode(msgCode)
    }

    fun verbose(msg: Any?): String = debug(msg)

    fun verbose(msg: Any?, tag: String?): String = debug(msg, tag)

    fun verbose(msg: Any?, tag: String?, msgCode: String?): String = debug(msg, tag, msgCode)

    /**
     * Warnings are written at info level; there is no separate warning call on the logger.
     */
    fun warn(msg: Any?): String = info(msg)

    fun warn(msg: Any?, tag: String?): String = info(msg, tag)

    fun warn(msg: Any?, tag: String?, msgCode: String?): String = info(msg, tag, msgCode)

    companion object {
        private const val MAX_MSG_CODE_LENGTH = 20
    }

}
