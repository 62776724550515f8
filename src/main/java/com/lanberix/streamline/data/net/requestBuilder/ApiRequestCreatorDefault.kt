/*
 * Builds outgoing request envelopes. Each call reads the session stored for the given server, the
 * device's current real date and the latest known position, and wraps them with the command, a
 * random id and optional parameters in a BaseRequest. Both create overloads share this path; the
 * two-argument one passes no params argument.
 */
package com.lanberix.streamline.data.net.requestBuilder

import com.lanberix.streamline.data.net.BaseRequest
import com.lanberix.streamline.data.net.GpsRequest
import com.lanberix.streamline.data.net.converter.DateConverter
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.repository.UserRepository
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import java.util.UUID

class ApiRequestCreatorDefault(
    private val userRepository: UserRepository,
    private val deviceService: DeviceService,
    private val positionsRepository: PositionsRepository
) : ApiRequestCreator {

    override fun <T> create(
        server: String,
        command: String,
        params: T?
    ): BaseRequest<T> {
        val session = userRepository.getSession(server)
        val gpsParams = createGpsRequest()
        val time = deviceService.getCurrentRealDate()
        // The id is the upper 64 bits of a random UUID narrowed to Int, which keeps only their low
        // 32 bits and can be negative. The time is sent as text in DateConverter's "yyyy-MM-dd
        // HH:mm:ss Z" pattern in UTC.
        return BaseRequest(
            UUID.randomUUID().mostSignificantBits.toInt(),
            session,
            command,
            gpsParams,
            DateConverter.makeDateTimeFormat().format(time),
            params
        )
    }

    override fun create(
        server: String,
        command: String
    ): BaseRequest<Any> {
        val session = userRepository.getSession(server)
        val gpsParams = createGpsRequest()
        val time = deviceService.getCurrentRealDate()
        return BaseRequest<Any>(
            UUID.randomUUID().mostSignificantBits.toInt(),
            session,
            command,
            gpsParams,
            DateConverter.makeDateTimeFormat().format(time)
        )
    }

    /**
     * Copies the current position into the GPS block sent with every request; altitude is
     * converted to Int on the way.
     */
    private fun createGpsRequest(): GpsRequest {
        val position = positionsRepository.getActualPosition()
        return GpsRequest(
            position.cell,
            position.altitude.toInt(),
            position.rssi,
            position.latitude,
            position.longitude
        )
    }
}
