/*
 * Kinds of failure that an LCE error result can carry.
 */
package com.lanberix.streamline.domain.base

enum class ErrorType {
    UNKNOWN,
    NO_CONNECTION,
    BY_RESPONSE_STATUS,
    JOB_CANCELED,
    NOT_READY,
    EXPIRED,
    RUNTIME
}
