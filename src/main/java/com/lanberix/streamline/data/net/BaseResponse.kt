package com.lanberix.streamline.data.net

import com.google.gson.annotations.SerializedName
import com.lanberix.streamline.core.controller.ResponseStatusProvider

/**
 * Reply wrapper of the Retrofit commands: the request id, the server status code (0 = success),
 * its message and the payload.
 */
data class BaseResponse<T>(
    @SerializedName("id") val id: Int?,
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("response") val response: T?
) {
    fun isSuccess(): Boolean = status == ResponseStatusProvider.CODE_SUCCESS
}
