/*
 * Contract for filling UI from a Legend, with a settable fallback section name.
 */
package com.lanberix.streamline.ui.fragments.geojsonview

import com.lanberix.streamline.ui.fragments.geojsonview.logic.Legend

interface LegendFiller {
    fun setDefaultSectionName(name: String)
    fun fill(legend: Legend)
}
