/*
 * Turns a GeoJSON properties object into GeoJsonProperties by reading the "draw-enable" flag,
 * where a missing flag means false. Only when the flag is true does it look under "draw" for
 * "point" and "line" objects, whose "properties" become the default maps. The defaults live in two
 * fields that parsing only overwrites. So one instance returns whatever it last parsed, or empty
 * maps, when a later object disables drawing or leaves a part out.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

internal class JsonPropertiesDeserializer : JsonDeserializer<GeoJsonProperties> {
  private var pointDefault: Map<String, Any?> = emptyMap()
  private var lineDefault: Map<String, Any?> = emptyMap()

  override fun deserialize(
    json: JsonElement,
    typeOfT: Type,
    context: JsonDeserializationContext
  ): GeoJsonProperties = json.asJsonObject.let { propsJson ->
    val isDrawEnabled = if (propsJson.has(KEY_DRAW_ENABLED)) {
      propsJson[KEY_DRAW_ENABLED].asBoolean
    } else {
      false
    }
    if (isDrawEnabled) {
      parseDefaultProperties(context, propsJson)
    }
    GeoJsonProperties(pointDefault, lineDefault, isDrawEnabled)
  }

  private fun parseDefaultProperties(
    context: JsonDeserializationContext,
    propsJson: JsonObject
  ) {
    // An absent or non-object "draw" leaves both stored defaults as they were.
    if (!propsJson.has(KEY_DRAW) || propsJson[KEY_DRAW]?.isJsonObject == false) {
      return
    }
    propsJson[KEY_DRAW].asJsonObject.also { drawJson ->
      if (drawJson.has(KEY_POINT) && drawJson[KEY_POINT] != null && drawJson[KEY_POINT].isJsonObject) {
        pointDefault = findProperties(context, drawJson[KEY_POINT].asJsonObject)
      }
      if (drawJson.has(KEY_LINE) && drawJson[KEY_LINE] != null && drawJson[KEY_LINE].isJsonObject) {
        lineDefault = findProperties(context, drawJson[KEY_LINE].asJsonObject)
      }
    }
  }

  private fun findProperties(
    context: JsonDeserializationContext,
    jsonObj: JsonObject
  ): Map<String, Any?> = if (jsonObj.has(KEY_PROPERTIES) &&
    jsonObj[KEY_PROPERTIES] != null) {
    // Gson converts the "properties" value through the context as a string-keyed map; an object
    // without that key yields an empty map.
    context.deserialize<Map<String, Any?>>(
      jsonObj[KEY_PROPERTIES],
      object : TypeToken<Map<String, Any?>>(){}.type
    )
  } else {
    emptyMap()
  }

  companion object {
    private const val KEY_DRAW_ENABLED = "draw-enable"
    private const val KEY_DRAW = "draw"
    private const val KEY_POINT = "point"
    private const val KEY_LINE = "line"
    private const val KEY_PROPERTIES = "properties"
  }
}
