/*
 * Pairs an icon drawable with the pixel size used to build it.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker

import com.lanberix.streamline.ui.utils.fontawesome.FontDrawable

internal data class CachedIcon(val size: Int, val drawable: FontDrawable)
