/*
 * Finds the record nearest to a point by growing a degree box around it and counting the records
 * inside through range conditions on the latitude and longitude fields. find stores the query
 * parameters in fields that every helper reads, then doubles the box until it holds records. If
 * more than 100 are inside, it binary-searches an offset between the last empty size and the first
 * non-empty one. The box's records are ranked by Location distance, and findNearestRecordInRadius
 * widens the box when a closer record could lie outside it.
 */
package com.lanberix.streamline.data.record.repository

import android.location.Location

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.Range
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.helper.firstValue
import com.lanberix.streamline.domain.repository.RecordsRepository

class NearestRecordFinderImpl(
    private val recordsRepository: RecordsRepository,
    private val logger: Logger
) : NearestRecordFinder {

    /**
     * Query state copied from the latest find call; the helpers read these fields instead of
     * parameters, so find must set them before any helper runs.
     */
    private var model: Int = 0
    private var server: String = ""
    private var latitudeId: Int = 0
    private var longitudeId: Int = 0

    /**
     * Box half-width per scale unit, in degrees: scale 8 gives an offset of 8e-4.
     */
    val DEGREES_STEP: Double = 1e-4
    /**
     * Nudge applied to the search limits so that low and high move past mid and the loop ends.
     */
    val LESS_THAN_METER_IN_DEGREES: Double = 1e-6
    /**
     * Largest count a box may hold before find narrows it with binarySearch.
     */
    val PERMISSIBLE_RECORDS_COUNT = 100

    override fun find(
        model: Int,
        server: String,
        latitudeId: Int,
        longitudeId: Int,
        latitude: Double,
        longitude: Double
    ): Record? {
        logger.toDebug("NearestRecordFinder.find start model: $model | server: $server | lat/long field's ids: [${latitudeId}; ${longitudeId}] | location: [${latitude}; ${longitude}]")
        val totalRecordsCount = recordsRepository.getCount(model, server)
        if (totalRecordsCount == 0) {
            logger.toDebug("Records doesn't exists for model: $model and server: $server")
            return null
        }
        this.model = model
        this.server = server
        this.latitudeId = latitudeId
        this.longitudeId = longitudeId
        val center = GeoPoint(latitude, longitude)
        logger.toDebug("NearestRecordFinder center: ${center}")
        val bounds = findBoundsWithRecords(center)
        logger.toDebug("NearestRecordFinder bounds: ${bounds}")
        // A small box is searched directly; it holds no records only if widening stopped at the
        // whole world.
        if (bounds.count <= PERMISSIBLE_RECORDS_COUNT) {
            logger.toDebug("NearestRecordFinder bounds.count: ${bounds.count} <= ${PERMISSIBLE_RECORDS_COUNT}")
            return findNearestRecordInRadius(bounds)
        }
        logger.toDebug("NearestRecordFinder bounds.count: ${bounds.count} > ${PERMISSIBLE_RECORDS_COUNT}")

        // Every scale before the final one counted zero, so the target offset lies between the
        // previous and the current offset: scale 8 gives a range from 4e-4 to 8e-4 degrees.
        val minOffset = calcPrevOffset(bounds.scale)
        val maxOffset = calcOffset(bounds.scale)

        logger.toDebug("NearestRecordFinder minOffset: ${minOffset} | maxOffset: ${maxOffset}")

        val newBounds = binarySearch(center, minOffset, maxOffset)

        logger.toDebug("NearestRecordFinder new bounds after binarySearch bounds: ${newBounds}")

        return findNearestRecordInRadius(newBounds)
    }

    /**
     * Widens the box until it holds the whole circle through the box's nearest record, then
     * compares again.
     */
    private fun findNearestRecordInRadius(bounds: RecordsGeoBounds): Record? {
        val record = findNearestRecord(bounds) ?: return null
        val centerLocation = Location("")
        centerLocation.latitude = bounds.center.latitude
        centerLocation.longitude = bounds.center.longitude
        val distance = calcDistanceToRecord(centerLocation, record, latitudeId, longitudeId)
        // A record no farther than the distance from the center to the nearest edge midpoint is
        // returned without another query.
        if (calcInnerRadius(bounds, centerLocation) >= distance) return record
        var scale = 1
        var covering: RecordsGeoBounds
        // Scale restarts at 1 and doubles until the box's inner radius reaches that distance or
        // the box covers the world.
        do {
            covering = createRecordsGeoBounds(bounds.center, calcOffset(scale))
            scale *= 2
        } while (calcInnerRadius(covering, centerLocation) < distance && !covering.isWholeWorld())
        // If the wider query returns nothing, the first record is kept.
        return findNearestRecord(covering) ?: record
    }

    /**
     * Takes the smallest distance in metres from the center to the four edge midpoints, so a
     * clamped edge near a pole shortens the radius.
     */
    private fun calcInnerRadius(bounds: RecordsGeoBounds, centerLocation: Location): Float {
        val edges = listOf(
            GeoPoint(bounds.northEast.latitude, bounds.center.longitude),
            GeoPoint(bounds.southWest.latitude, bounds.center.longitude),
            GeoPoint(bounds.center.latitude, bounds.northEast.longitude),
            GeoPoint(bounds.center.latitude, bounds.southWest.longitude)
        )
        return edges.minOf { edge ->
            val edgeLocation = Location("")
            edgeLocation.latitude = edge.latitude
            edgeLocation.longitude = edge.longitude
            edgeLocation.distanceTo(centerLocation)
        }
    }

    /**
     * Tries offsets of 1e-4, 2e-4, 4e-4 and so on; the returned box keeps the scale it was counted
     * with, because scale doubles only after the count.
     */
    private fun findBoundsWithRecords(center: GeoPoint): RecordsGeoBounds {
        var scale = 1
        var bounds: RecordsGeoBounds
        do {
            bounds = calcCountInBounds(center, scale)
            scale *= 2
        } while (bounds.count == 0 && !bounds.isWholeWorld())
        return bounds
    }

    private fun calcCountInBounds(center: GeoPoint, scale: Int): RecordsGeoBounds {
        val offset = calcOffset(scale)
        // Scale is set before counting because the count step returns a copy that keeps it.
        return createRecordsGeoBounds(center, offset).also {
            it.scale = scale
        }.let { calcCountInBounds(it) }
    }

    /**
     * Scale 1 has no smaller tried box, so the search starts at offset 0.
     */
    private fun calcPrevOffset(currentScale: Int) =
        if (currentScale > 1) calcOffset(currentScale / 2) else 0.0

    private fun calcOffset(scale: Int) = scale * DEGREES_STEP

    /**
     * Both corners are the center plus or minus the same offset on each axis, each clamped, so
     * boxes near a pole or at ±180 longitude are cut short rather than wrapped.
     */
    private fun createRecordsGeoBounds(center: GeoPoint, offset: Double): RecordsGeoBounds {
        val northEast =
            with(center) { GeoPoint(moveLatitude(offset), moveLongitude(offset)) }
        val southWest =
            with(center) { GeoPoint(moveLatitude(-offset), moveLongitude(-offset)) }
        return RecordsGeoBounds(center, northEast, southWest)
    }

    private fun findNearestRecord(bounds: RecordsGeoBounds): Record? {
        logger.toDebug("NearestRecordFinder.findNearestRecord started for bounds: $bounds")
        val retrieveConditions = getInBoundsConditions(latitudeId, longitudeId, bounds)
        // Only the dynamic parts are loaded for ranking; the winner is fetched again with all its
        // parts, and an empty list gives null.
        val records =
            recordsRepository.getAllByConditions(
                model,
                server,
                retrieveConditions,
                RecordParts.DYNAMICS
            )

        val centerLocation = Location("")
        with(bounds.center) {
            centerLocation.latitude = bounds.center.latitude
            centerLocation.longitude = bounds.center.longitude
        }

        logger.toDebug("NearestRecordFinder.findNearestRecord records count: ${records.size}")

        records.forEachIndexed { index, element ->
            logger.toDebug(
                "NearestRecordFinder.findNearestRecord record#$index distance: ${
                    calcDistanceToRecord(
                        centerLocation,
                        element,
                        latitudeId,
                        longitudeId
                    )
                } | record: $element"
            )
        }

        val nearestRecord =
            records.minByOrNull { calcDistanceToRecord(centerLocation, it, latitudeId, longitudeId) }

        logger.toDebug("NearestRecordFinder.findNearestRecord nearestRecord: $nearestRecord")

        return nearestRecord?.let { recordsRepository.get(it.id, model, server, RecordParts.FULL) }
    }

    /**
     * Restricts the latitude and longitude fields to the span from the south-west corner to the
     * north-east corner, with the limits passed as strings.
     */
    private fun getInBoundsConditions(
        latitudeId: Int,
        longitudeId: Int,
        bounds: RecordsGeoBounds
    ): List<ValueCondition> =
        listOf(
            Range(
                latitudeId,
                bounds.southWest.latitude.toString(),
                bounds.northEast.latitude.toString(),
                true
            ),
            Range(
                longitudeId,
                bounds.southWest.longitude.toString(),
                bounds.northEast.longitude.toString(),
                true
            )
        )

    /**
     * Parses the record's first latitude and longitude values as doubles and returns the Location
     * distance to them in metres.
     */
    private fun calcDistanceToRecord(
        location: Location,
        record: Record,
        latitudeId: Int,
        longitudeId: Int
    ): Float {
        val recordLatitude = record.dynamicParameters.firstValue(latitudeId).toDouble()
        val recordLongitude = record.dynamicParameters.firstValue(longitudeId).toDouble()
        val recordLocation = Location("")
        recordLocation.latitude = recordLatitude
        recordLocation.longitude = recordLongitude
        return recordLocation.distanceTo(location)
    }

    /**
     * Looks for an offset whose box holds between 1 and 100 records.
     */
    private fun binarySearch(
        center: GeoPoint,
        lowOffset: Double,
        highOffset: Double
    ): RecordsGeoBounds {
        var low = lowOffset
        var high = highOffset
        while (low <= high) {
            // With limits of 4e-4 and 8e-4, mid is 6e-4; more than 100 records sets high to 6e-4
            // minus 1e-6, and none raises low by the same amount.
            val mid = (low + high) / 2
            val currentBounds = createRecordsGeoBounds(center, mid)
                .let { calcCountInBounds(it) }
            if (currentBounds.count > PERMISSIBLE_RECORDS_COUNT)
                high = mid - LESS_THAN_METER_IN_DEGREES
            else if (currentBounds.count != 0)
                return currentBounds
            else
                low = mid + LESS_THAN_METER_IN_DEGREES
        }
        // Once the range is used up, the box at the original high offset is rebuilt without a
        // recount, so its count stays 0.
        return createRecordsGeoBounds(center, highOffset)
    }

    /**
     * Returns a copy of the box carrying the count of matching records; the center, corners and
     * scale stay the same.
     */
    private fun calcCountInBounds(bounds: RecordsGeoBounds): RecordsGeoBounds {
        val retrieveConditions = getInBoundsConditions(latitudeId, longitudeId, bounds)
        return bounds.copy(
            count = recordsRepository.getCountByConditions(
                model,
                server,
                retrieveConditions
            )
        )
    }

}
