/*
 * Holds subtitle text and an optional icon; icon clicks do nothing by default.
 */
package com.lanberix.streamline.ui.fragments.base

data class SubtitleData(
    val text: String? = null,
    val iconRes: Int? = null,
    val onIconClick: () -> Unit = {}
)
