/*
 * Lambda-friendly interface whose open method takes a Record and returns an optional result.
 */
package com.lanberix.streamline.domain.js

import com.lanberix.streamline.domain.entity.Record

fun interface PopupFormWrapper {
    fun open(data: Record): Any?
}
