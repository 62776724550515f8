/*
 * A request failure that carries an integer error code alongside the usual message and cause. Each
 * of the four constructors passes its message and cause to RequestException and stores the code.
 */
package com.lanberix.streamline.data.net.exceptions

class FailedRequestException : RequestException {
    /**
     * Declared var, so holders can change the code after construction.
     */
    var errorCode: Int

    constructor(errorCode: Int) : super() {
        this.errorCode = errorCode
    }

    constructor(errorCode: Int, message: String) : super(message) {
        this.errorCode = errorCode
    }

    constructor(errorCode: Int, cause: Throwable) : super(cause) {
        this.errorCode = errorCode
    }

    constructor(errorCode: Int, message: String, cause: Throwable) : super(
        message,
        cause
    ) {
        this.errorCode = errorCode
    }
}
