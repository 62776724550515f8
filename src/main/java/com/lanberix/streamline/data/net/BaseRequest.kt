package com.lanberix.streamline.data.net

import com.google.gson.annotations.SerializedName

/**
 * Envelope of every Retrofit request: id, session, command, device fix, client time and the
 * command's params (absent for commands that take none).
 */
data class BaseRequest<T>(
    @SerializedName("id") val id: Int,
    @SerializedName("session") val session: String?,
    @SerializedName("command") val command: String,
    @SerializedName("gps") val gps: GpsRequest,
    @SerializedName("time") val time: String,
    @SerializedName("params") val params: T? = null
)
