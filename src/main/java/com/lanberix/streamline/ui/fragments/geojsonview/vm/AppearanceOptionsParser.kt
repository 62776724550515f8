/*
 * Turns appearance settings, given as raw JSON text or as a parsed object, into AppearanceOptions;
 * only the text form may yield null.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.google.gson.JsonObject

interface AppearanceOptionsParser {
    fun parse(options: String): AppearanceOptions?
    fun parse(options: JsonObject): AppearanceOptions
}
