/*
 * Immutable pair of an integer id and a Long time value.
 */
package com.lanberix.streamline.domain.entity

data class IdTime(val id:Int, val time: Long)
