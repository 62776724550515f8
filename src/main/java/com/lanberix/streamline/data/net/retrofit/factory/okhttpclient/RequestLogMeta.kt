/*
 * Per-request logging options. Empty holds the defaults: id 0, not mixable, first packet,
 * maxLength Int.MAX_VALUE.
 */
package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

data class RequestLogMeta(
    val transmissionId: Int = 0,
    val isMixableContent: Boolean = false,
    val isFirstPacket: Boolean = true,
    val maxLength: Int = Int.MAX_VALUE
) {
    companion object {
        val Empty: RequestLogMeta = RequestLogMeta()
    }
}
