/*
 * Contract for building a Legend from a Rhino NativeArray of items.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import org.mozilla.javascript.NativeArray

interface LegendParserNative {
    fun parse(items: NativeArray): Legend
}
