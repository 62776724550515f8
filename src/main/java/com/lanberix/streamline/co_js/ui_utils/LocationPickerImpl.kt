/*
 * Lets a script pick a location in "picker" mode only. It exposes a fresh AtomicReference to the
 * script runtime under a unique field name, runs a script that stores the result of
 * utils.askActualCoordinates there, then reads it back. A stored JSLocationWrapper becomes a
 * one-point FeatureCollection string, and any other result becomes Undefined.
 */
package com.lanberix.streamline.co_js.ui_utils

import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.js.wrapper.JSLocationWrapper
import java.util.concurrent.atomic.AtomicReference
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Undefined

class LocationPickerImpl(private val globalEnvironment: JSEnvironment) : LocationPicker {

    override fun pickLocation(options: NativeObject?): Any? {
        val mode = options?.get("mode")
        // A missing, null or non-string mode falls through to the throw below, just like any
        // string other than "picker".
        return if (mode as? String == "picker") {
            val initialPoint = options?.get("init_point") as? NativeObject
            // A missing init_point, or a lat or lon that is not a Double, gives 0.0, so the script
            // is then called with (0.0, 0.0).
            val latitude = initialPoint?.get("lat") as? Double ?: 0.0
            val longitude = initialPoint?.get("lon") as? Double ?: 0.0
            // The millisecond timestamp keeps each call's field name distinct from earlier ones,
            // e.g. openView_result_1700000000000.
            val resultFieldName = "openView_result_" + System.currentTimeMillis()
            val resultContainer = AtomicReference<Any?>()
            globalEnvironment.changeFieldOnRuntime(resultFieldName, resultContainer)
            globalEnvironment.compileScript("$resultFieldName.set(utils.askActualCoordinates($latitude, $longitude))")
            // This is read right after compileScript returns. If nothing, or something other than
            // a JSLocationWrapper, was stored, the result is Undefined.
            val resultLocation = resultContainer.get() as? JSLocationWrapper
            // Longitude comes before latitude in coordinates. All whitespace is then stripped, so
            // lon 10.5 and lat 20.25 give
            // {"type":"FeatureCollection","features":[{"type":"Feature","geometry":{"type":"Point","coordinates":[10.5,20.25]}}]}.
            if (resultLocation != null) {
                """{
                    "type":"FeatureCollection",
                    "features": [
                        {
                            "type":"Feature",
                            "geometry":{
                                "type":"Point",
                                "coordinates": [${resultLocation.longitude}, ${resultLocation.latitude}]
                            }
                        }
                    ]
                }""".replace("\\s".toRegex(), "")
            } else {
                Undefined.instance
            }
        } else {
            throw IllegalArgumentException("p.uiUtils.openView: only picker mode is supported now")
        }
    }

}
