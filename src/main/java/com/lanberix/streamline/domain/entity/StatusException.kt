/*
 * Holds a numeric status together with a message that may be null.
 */
package com.lanberix.streamline.domain.entity

data class StatusException(
    val status: Int,
    val message: String?
)
