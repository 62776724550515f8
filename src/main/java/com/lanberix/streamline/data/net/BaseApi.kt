/*
 * Runs a suspend Retrofit call returning the BaseResponse envelope and maps it to an LCE. In turn,
 * it handles thrown exceptions, HTTP status, a missing body, the envelope status and a null
 * payload, and only a present payload yields Success.
 */
package com.lanberix.streamline.data.net

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ErrorType
import com.lanberix.streamline.domain.base.LCE
import java.io.IOException
import kotlinx.coroutines.CancellationException
import retrofit2.Response

/**
 * Base of the *ApiDefault classes: runs one Retrofit call and turns its outcome into an LCE.
 */
abstract class BaseApi(protected val logger: Logger) {

    /**
     * this::class is the runtime subclass, so logs carry the concrete API's name.
     */
    private val TAG = this::class.qualifiedName

    protected suspend fun <T> lceFromResponse(call: suspend () -> Response<BaseResponse<T>>): LCE<T> {
        // CancellationException is caught first because it is itself an Exception. It maps to
        // JOB_CANCELED without logging.
        val response = try {
            call()
        } catch (e: CancellationException) {
            return LCE.Error(e.message ?: "Request canceled", ErrorType.JOB_CANCELED)
        } catch (e: IOException) {
            logger.toError("$TAG request failed: ${e.message}")
            return LCE.Error(e.message ?: "No connection", ErrorType.NO_CONNECTION)
        } catch (e: Exception) {
            logger.toError("$TAG request failed: ${e.message}")
            return LCE.Error(e.message ?: "Request failed", ErrorType.UNKNOWN)
        }
        // A non-2xx reply, such as 500, becomes "HTTP 500: " followed by its reason phrase.
        if (!response.isSuccessful) {
            return LCE.Error("HTTP ${response.code()}: ${response.message()}", ErrorType.UNKNOWN)
        }
        val body = response.body()
            ?: return LCE.Error("Empty response from server", ErrorType.UNKNOWN)
        // A server status other than success yields BY_RESPONSE_STATUS, with the server's message
        // or "Status N".
        if (!body.isSuccess()) {
            return LCE.Error(body.message ?: "Status ${body.status}", ErrorType.BY_RESPONSE_STATUS)
        }
        // A success envelope with no payload is Empty, not an error.
        val data = body.response ?: return LCE.Empty
        return LCE.Success(data)
    }
}
