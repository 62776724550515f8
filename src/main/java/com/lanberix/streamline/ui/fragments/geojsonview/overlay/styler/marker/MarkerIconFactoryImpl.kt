/*
 * Builds FontAwesome icon drawables for markers and caches them by name, color and pixel size. On
 * a cache miss, create resolves the free-form icon name through getFaIconName. That method tries
 * the whole name, then a two-word swap, then ever shorter prefixes. Names that resolve to nothing
 * are cached as null, so the lookup is not repeated. release only empties the cache.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue

import com.lanberix.streamline.ui.utils.fontawesome.FontAwesome
import com.lanberix.streamline.ui.utils.fontawesome.FontDrawable

/// A FontAwesome based marker icon factory. Icons are cached per name, color and size.
/// The icon is changed dynamically to the requested size.
class MarkerIconFactoryImpl: MarkerIconFactory {

    /**
     * A null value marks a name that failed to resolve.
     */
    private val drawables = mutableMapOf<String, CachedIcon?>()

    override fun create(context: Context, iconName: String, color: Int, size: Int): Pair<String, Drawable?> {
        val key = "${iconName}_${color}_${size}"

        // Sizes of 1 or less are never built or cached, so such calls return the key with a null
        // drawable.
        if (!drawables.containsKey(key) && size > 1) {
            drawables[key] = buildCachedIcon(iconName, size, context, color)
        }
        val cachedIcon = drawables[key]
        if (cachedIcon != null) {
            if (cachedIcon.size != size) {
                cachedIcon.drawable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            }
        }
        return Pair(key, cachedIcon?.drawable)
    }

    private fun buildCachedIcon(iconName: String, size: Int, context: Context, color: Int) =
        getFaIconName(iconName)?.let {
            // The third argument is false when the raw name contains "outline" and true otherwise.
            val drawable = FontDrawable(context, it, !iconName.contains("outline"))
            drawable.run {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
                setTextColor(color)
            }
            CachedIcon(size, drawable)
        }

    private fun getFaIconName(iconName: String): String? {
        // Example: "map marker alternate" becomes ["map", "marker", "alt"]. Splitting is on single
        // spaces, and the blanks left by repeated spaces are dropped.
        val candidates = iconName
            .replace("alternate", "alt")
            .split(" ")
            .filter { !it.isBlank() }
            .toMutableList()

        if (candidates.isEmpty()) {
            return null
        }

        var firstGuess = candidates.joinToString(" ")
        if (FontAwesome.getFaIconString(firstGuess) != null) {
            return firstGuess
        }
        if (candidates.size == 2) { // Flip words if only 2.
            firstGuess = "${candidates[1]} ${candidates[0]}"
            if (FontAwesome.getFaIconString(firstGuess) != null) {
                return firstGuess
            }
        }
        // Continuing the example, "map marker" and then "map" are tried. When the list runs out,
        // the loop ends and null is returned.
        while (candidates.size > 0) {
            candidates.removeAt(candidates.size-1) // Remove the last element, and retry.
            if (candidates.isNotEmpty()) {
                firstGuess = candidates.joinToString(" ")
                if (FontAwesome.getFaIconString(firstGuess) != null) {
                    return firstGuess
                }
            }
        }
        return null
    }

    override fun release() {
        drawables.clear()
    }
}
