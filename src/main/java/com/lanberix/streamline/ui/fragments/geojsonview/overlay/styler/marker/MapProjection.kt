package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker

/** Converts lengths in meters to length in pixels. */
interface MapProjection {
  /**
   * Returns a Float, so each caller decides how to round the pixel length.
   */
  fun metersToPixels(meters: Float): Float
}
