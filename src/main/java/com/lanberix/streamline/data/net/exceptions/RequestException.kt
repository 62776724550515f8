package com.lanberix.streamline.data.net.exceptions

/**
 * Base of the Retrofit-stack request failures (see FailedRequestException).
 */
open class RequestException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
