/*
 * Posts a byte payload over HTTP or HTTPS with OkHttp and hands the reply to a ResponseHandler
 * that can be swapped. The constructor sets Content-Type to a byte stream or JSON, and addHeader
 * can add or overwrite entries before sendRequest copies all of them into each request.
 * sendRequest builds the URL from the host's scheme, the host and the provider's extra path, picks
 * that host's client, and blocks until the call finishes. The date and encrypted header getters
 * read what the current handler kept.
 */
package com.lanberix.streamline.net.transmitter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.RequestLogMeta
import com.lanberix.streamline.net.HttpClients
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class HttpUploaderDecorator(hasMixed: Boolean): Uploadable{

    private val multiServerProvider: MultiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
    private val httpClients = DependencyInjector.getInstance(HttpClients::class.java)

    /**
     * Shared by every request; a TAG_CONTENT_TYPE entry from addHeader replaces the constructor
     * value and also sets the body's media type.
     */
    private val httpHeaders: MutableMap<String, String> = mutableMapOf()

    private var responseHandler: ResponseHandler = ResponseHandler()

    override fun getResponseHandler(): ResponseHandler = responseHandler

    /**
     * The header getters then read only from the new handler.
     */
    override fun setResponseHandler(responseHandler: ResponseHandler) {
        this.responseHandler = responseHandler
    }

    init {
        httpHeaders[TAG_CONTENT_TYPE] =
            if (hasMixed) TAG_HEADER_STREAM else TAG_HEADER_JSON
    }

    override fun addHeader(key: String, value: Any) {
        httpHeaders[key]= value.toString()
    }

    override fun sendRequest(host: String, requestPortion: ByteArray, logMeta: RequestLogMeta): ByteArray? {
        val scheme = this.getHttpScheme(host)
        // The host goes straight after the scheme, so it must not carry its own scheme.
        val url = scheme + host + multiServerProvider.getAdditionalPath(host)

        val header = httpHeaders[TAG_CONTENT_TYPE] ?: TAG_HEADER_JSON
        // A Content-Type set through addHeader that is not a valid media type makes this throw.
        val mediaType = MediaType.get(header)
        val jsonData = RequestBody.create(mediaType, requestPortion)
        val request: Request = Request.Builder()
            .url(url)
            .headers(getOkHttpHeaders())
            .post(jsonData)
            .tag(RequestLogMeta::class.java, logMeta)
            .build()

        // A host with no client in httpClients ends the call with a NullPointerException.
        val httpClient: OkHttpClient = httpClients[host]!!

        // Blocks until the call finishes. use closes the response; the response handler records its
        // Date and encrypt headers and returns the body of a 200 reply.
        return httpClient.newCall(request).execute().use {
            response -> responseHandler.handleResponse(response)
        }
    }

    override fun getDateResponseHeader(): String =
        responseHandler.dateResponseHeader

    override fun getEncryptedResponseHeader() =
        responseHandler.encryptedResponseHeader

    private fun getHttpScheme(server: String): String {
        val useSSL = multiServerProvider.isSecureConnectionOn(server)
        return if (useSSL) HTTPS_SCHEME else HTTP_SCHEME
    }

    private fun getOkHttpHeaders(): Headers {
        // mutableMapOf keeps insertion order, so Content-Type is added first.
        val headersBuilder = Headers.Builder()
        for (headerName in httpHeaders.keys) {
            val headerValue = httpHeaders[headerName]
            if (headerValue != null) {
                headersBuilder.add(headerName, headerValue)
            }
        }
        return headersBuilder.build()
    }

    companion object{
        private const val HTTP_SCHEME = "http://"
        private const val HTTPS_SCHEME = "https://"

        const val TAG_CONTENT_TYPE= "Content-Type"
        const val TAG_HEADER_STREAM= "application/octet-stream"
        const val TAG_HEADER_JSON= "application/json; charset=UTF-8"
    }

}
