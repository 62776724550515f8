/*
 * Single-method callback, usable as a Kotlin lambda, that receives a reported Exception.
 */
package com.lanberix.streamline.domain.js

fun interface ExceptionListener {
    fun onException(e: Exception)
}
