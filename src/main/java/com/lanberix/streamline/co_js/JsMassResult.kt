/*
 * Result of a bulk script run: a success flag, error text present only on failure, and a duration,
 * which failures set to -1.
 */
package com.lanberix.streamline.co_js

data class JsMassResult( private val isSuccess: Boolean,
                         private var errors: String?,
                         private var duration: Float) {
    companion object {
        fun error(errors: String) = JsMassResult(false, errors, -1f)
        fun success(duration: Float = 0f) = JsMassResult(true, null, duration)
    }

    val result get() = isSuccess

    fun getErrors(): String? = errors

    fun getDuration(): Float = duration
}
