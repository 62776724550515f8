/*
 * Common contract for anything identified by an integer id.
 */
package com.lanberix.streamline.domain.entity

interface Value {
    val id: Int
}
