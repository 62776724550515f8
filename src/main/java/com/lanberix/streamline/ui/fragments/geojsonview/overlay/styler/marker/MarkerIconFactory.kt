/*
 * Contract for building keyed marker icons, where create may return a null drawable alongside its
 * key.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker

import android.content.Context
import android.graphics.drawable.Drawable

interface MarkerIconFactory {
    fun create(context: Context, iconName: String, color: Int, size: Int): Pair<String, Drawable?>
    fun release()
}
