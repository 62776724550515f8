/*
 * Pairs a map overlay with an integer z-index; equality compares both.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import org.osmdroid.views.overlay.Overlay

data class ZOverlay(val overlay: Overlay, val zIndex: Int)
