package com.lanberix.streamline.ui.fragments.geojsonview.logic

/**
 * Root of the legend tree; find searches these sections in order.
 */
data class Legend(val sections: List<LegendSection>)
