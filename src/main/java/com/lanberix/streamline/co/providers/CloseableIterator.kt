/*
 * Wraps an iterator as an Iterable that can also be closed, so callers never touch the ORMLite
 * type. The companion factories set what closing does. An ORMLite iterator gets a close action
 * that closes it and rethrows SQLException unchecked. A plain or empty iterator gets no action, so
 * closing it does nothing.
 */
package com.lanberix.streamline.co.providers

import com.j256.ormlite.support.DatabaseResults
import java.io.Closeable
import java.sql.SQLException
import java.util.NoSuchElementException

/**
 * Wrapper class to hide usage of com.j256.ormlite.dao.CloseableIterator from the rest of the code.
 */
class CloseableIterator<T> private constructor(
    private val iterator: Iterator<T>,
    private val closeAction: (() -> Unit)?
) : Iterable<T>, Closeable {

    /**
     * Returns the same wrapped object every time, so a second loop resumes where the first stopped
     * instead of starting over.
     */
    override fun iterator(): Iterator<T> {
        return iterator
    }

    override fun close() {
        closeAction?.invoke()
    }

    companion object {
        @JvmStatic
        fun <T> from(iterator: com.j256.ormlite.dao.CloseableIterator<T>): CloseableIterator<T> {
            // Overloads are chosen by static type, so an ORMLite iterator typed only as Iterator
            // goes to the plain overload, and closing the wrapper then leaves it open.
            return CloseableIterator(iterator) {
                try {
                    iterator.close()
                } catch (e: SQLException) {
                    // Turns the checked SQLException into an unchecked one, because close()
                    // declares no SQL failure.
                    throw RuntimeException("Failed to close ORMLite iterator", e)
                }
            }
        }

        @JvmStatic
        fun <T> from(iterator: Iterator<T>): CloseableIterator<T> {
            return CloseableIterator(iterator, null)
        }

        @JvmStatic
        fun <T> empty() : CloseableIterator<T> {
            return CloseableIterator(emptyCloseableIterator<T>(), null)
        }

        private fun <T> emptyCloseableIterator(): com.j256.ormlite.dao.CloseableIterator<T> {
            return object : com.j256.ormlite.dao.CloseableIterator<T> {

                /**
                 * Only hasNext and next are reached through the wrapper, so a loop ends at once
                 * and yields nothing.
                 */
                override fun hasNext(): Boolean {
                    return false
                }

                override fun next(): T {
                    throw NoSuchElementException()
                }

                override fun remove() {
                    TODO("Not yet implemented")
                }

                override fun close() {

                }

                override fun closeQuietly() {

                }

                override fun getRawResults(): DatabaseResults {
                    TODO("Not yet implemented")
                }

                override fun moveToNext() {
                    TODO("Not yet implemented")
                }

                override fun first(): T {
                    TODO("Not yet implemented")
                }

                override fun previous(): T {
                    TODO("Not yet implemented")
                }

                override fun current(): T {
                    TODO("Not yet implemented")
                }

                override fun nextThrow(): T {
                    TODO("Not yet implemented")
                }

                override fun moveRelative(offset: Int): T {
                    TODO("Not yet implemented")
                }
            }
        }
    }
}
