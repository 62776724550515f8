/*
 * Gson deserializer that maps a JSON string to the MCExec constant whose name matches it, ignoring
 * case, so "off" and "OFF" both match. Unknown strings fall back to MCExec.OFF, and a null element
 * throws at the !! call.
 */
package com.lanberix.streamline.core.json.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.lanberix.streamline.co_core.action.MCExec
import java.lang.reflect.Type

class MCExecConverter: JsonDeserializer<MCExec> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): MCExec {
        val stringValue = json!!.asString
        MCExec.values().forEach {
            if (stringValue.equals(it.name, true)) {
                return it
            }
        }
        return MCExec.OFF
    }

}
