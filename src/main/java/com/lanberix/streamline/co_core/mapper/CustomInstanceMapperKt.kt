@file:JvmName("CustomInstanceMapperKt")

package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.domain.entity.Record

// Lazily applies transform to each element of the read-only input iterator
fun <T, R> mapIterator(input: Iterator<T>, transform: (T) -> R): Iterator<R> {
    // Nothing is buffered, so advancing the result also advances input, and either can be consumed
    // only once.
    return object : Iterator<R> {
        override fun hasNext(): Boolean = input.hasNext()

        /**
         * An exhausted input throws from input.next(), and transform never sees it.
         */
        override fun next(): R = transform(input.next())
    }
}

fun Record.toCustomInstance(): CustomInstance {
    return CustomInstanceMapper.fromRecord(this)
}
