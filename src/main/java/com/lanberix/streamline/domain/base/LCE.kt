/*
 * Result state with done, success, error and empty cases; map transforms only Success data, and
 * every other case passes through unchanged.
 */
package com.lanberix.streamline.domain.base

sealed class LCE<out T> {
    /**
     * Only Success overrides this, so the other cases yield null.
     */
    open val data: T? get() = null

    object Done: LCE<Nothing>() {
        override fun <R> map(f: (Nothing) -> R): LCE<R> = this
    }

    data class Success<out T>(override val data: T) : LCE<T>() {
        override fun <R> map(f: (T) -> R): LCE<R> = Success(f(data))
    }

    data class Error(val message: String, val type: ErrorType) : LCE<Nothing>() {
        override fun <R> map(f: (Nothing) -> R): LCE<R> = this
    }

    object Empty: LCE<Nothing>() {
        override fun <R> map(f: (Nothing) -> R): LCE<R> = this
    }

    abstract fun <R> map(f: (T) -> R): LCE<R>
}
