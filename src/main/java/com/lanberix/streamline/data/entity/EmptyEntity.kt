/*
 * Data class holding only an integer id, with value-based equality.
 */
package com.lanberix.streamline.data.entity

data class EmptyEntity(val id: Int)
