/*
 * Holds a success flag, exposed read-only as result, with optional error text and a duration.
 */
package com.lanberix.streamline.co_js.wrapper

data class JsMassResult(private val isSuccess: Boolean, val errors: String?, val duration: Float) {
    val result: Boolean
        get() = isSuccess


    companion object {

        fun success(duration: Float = 0f): JsMassResult {
            return JsMassResult(true, null, duration)
        }

        fun error(errors: String): JsMassResult {
            // Every error result carries a duration of -1.
            return JsMassResult(false, errors, -1f)
        }
    }
}
