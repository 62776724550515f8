package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler

/**
 * Adds a leading '#' when absent, e.g. "ff0000" becomes "#ff0000"; null or empty gives null.
 */
internal fun String?.toHexOrNull(): String? =
    if (this.isNullOrEmpty()) null else if (this[0] != '#') "#$this" else this
